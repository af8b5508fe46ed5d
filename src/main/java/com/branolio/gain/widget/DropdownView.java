/*
 * Username input with a drop-down list of saved accounts, made from a ClearableEditText, an arrow
 * button and a ListPopWindow anchored to this view. setAccountAdpter fills the list and shows the
 * arrow, and arrow taps open or close the popup as tracked in arrowState. Picking a row copies its
 * name, plus its stored password when a password field is bound, and closes the list. A row's
 * delete icon removes that account from the list and the database, and the optional footer clears
 * every saved account and the stored credentials. bindPwdEditText and bindRmbPassCheck go
 * together, because picking a row sets the check box whenever a password field is bound.
 */
package com.branolio.gain.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branolio.gain.R;
import com.branolio.gain.util.DBHelper;
import com.branolio.gain.util.PreferenceTool;
import com.branolio.gain.util.RegexUtil;
import com.branolio.gain.vo.UserVo;

import java.util.ArrayList;
import java.util.List;

public class DropdownView extends LinearLayout {
	private ClearableEditText clearEditText;
	private ImageButton ibArrow;
	private EditText edtPasswd;
	private CheckBox checkBox;
	private ListPopWindow listPop;
	/**
	 * 0 means the list is closed with the arrow down, 1 means open with the arrow up; every path
	 * here that dismisses the popup resets it to 0.
	 */
	private int arrowState = 0;
	private List<UserVo> users = new ArrayList<UserVo>();
	private AccountAdapter adapter;
	private OnClearIconClickListener mOnClearIconClickListener;
	private OnAccountDelClickListener mOnAccountDelClickListener;

	public DropdownView(Context context) {
		super(context);
	}

	public DropdownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.dropdown_view_layout,
				this);
		initView();
	}

	private void initView() {
		clearEditText = (ClearableEditText) findViewById(R.id.drop_input);
		// In the layout editor no listeners or popup are created and ibArrow stays unset.
		if (!isInEditMode()) {
			clearEditText.setOnClearBtnClickListener(new ClearableEditText.OnClearBtnClickListener() {

				@Override
				public void onClearBtnClick() {
					if (mOnClearIconClickListener != null) {
						mOnClearIconClickListener.onClearIconClick();
					}
				}
			});

			ibArrow = (ImageButton) findViewById(R.id.drop_arrow);
			if (!isInEditMode()) {
				ibArrow.setOnClickListener(ImgButtonClickListener);
				listPop = new ListPopWindow(getContext());
				// Anchored to this whole view, so the popup opens below it and, without a
				// background, takes its width.
				listPop.setAnchorView(this);
				listPop.setListBackgroundResource(R.color.login_drop_list_bg);
			}
		}
	}

	public String getUserName() {
		return clearEditText.getText().toString().trim();
	}

	public void setUserName(String username) {
		clearEditText.setText(username);
	}

	public void setEditTextSelection(int index) {
		clearEditText.setSelection(index);
	}

	public void setAccountAdpter(List<UserVo> users) {
		if (users == null || users.isEmpty()) {
			return;
		}

		// Users are appended, not replaced, so calling this twice lists each account twice; every
		// call also installs a new adapter.
		this.users.addAll(users);
		adapter = new AccountAdapter();
		listPop.setAdapter(adapter);

		ibArrow.setVisibility(View.VISIBLE);
	}

	public void destroyListDrop() {
		if (listPop != null) {
			listPop.destroy();
		}
	}

	private View.OnClickListener ImgButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// With no accounts the arrow does nothing and arrowState stays as it was.
			if (users == null || users.isEmpty()) {
				return;
			}

			if (arrowState == 0) {
				ibArrow.setImageResource(R.drawable.group_arrow_up);
				listPop.showAsDropDown();
				arrowState = 1;
			} else if (arrowState == 1) {
				ibArrow.setImageResource(R.drawable.group_arrow_down);
				listPop.dismiss();
				arrowState = 0;
			}
		}
	};

	public void setOnClearIconClickListener(OnClearIconClickListener listener) {
		mOnClearIconClickListener = listener;
	}

	public void setOnAccountDelClickListener(
			OnAccountDelClickListener listener) {
		mOnAccountDelClickListener = listener;
	}

	public void bindPwdEditText(EditText edtPwd) {
		edtPasswd = edtPwd;
	}

	public void bindRmbPassCheck(CheckBox checkBox) {
		this.checkBox = checkBox;
	}

	public void addFooterView() {
		listPop.addFooterView();
		listPop.setOnFooterClickListener(onFooterclickListener);
	}

	public void removeFooterView() {
		listPop.removeFooterView();
	}
	
	private OnClickListener onFooterclickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Clears the in-memory list, the stored user table and the remembered username and
			// password, then hides the arrow and closes the popup in its reset state.
			users.clear();
			adapter.notifyDataSetChanged();
			
			DBHelper.clearUser(getContext());
			
			PreferenceTool.putString("key.username", "");
			PreferenceTool.putString("key.password", "");
			PreferenceTool.commit();
			
			removeFooterView();
			ibArrow.setVisibility(View.GONE);
			ibArrow.setImageResource(R.drawable.group_arrow_down);
			arrowState = 0;
			listPop.dismiss();
		}
	};

	public interface OnClearIconClickListener {
		void onClearIconClick();
	}

	public interface OnAccountDelClickListener {
		void onAccountDelClick(UserVo uv);
	}

	private class AccountAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return users.size();
		}

		@Override
		public UserVo getItem(int position) {
			return users.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; nothing here reads item ids.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;

			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.dropdown_list_item, parent, false);
				holder = new ViewHolder();
				holder.uin = (TextView) convertView
						.findViewById(R.id.item_uin);
				holder.del = (ImageView) convertView
						.findViewById(R.id.item_delete);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final UserVo uv = getItem(position);
			if (uv != null) {
				String uin = uv.getUsername();
				
				// "gc" + mobile number usernames are shown as the mobile number
				String subUin = uin.startsWith("gc", 0) ? uin.substring(2) : "";
				// A username such as "gc" followed by a string RegexUtil.isMobile accepts is
				// replaced by getMobile(), while "gcabc" or a name without the prefix shows
				// unchanged; subUin is empty without the prefix, so isMobile never sees the full
				// name.
				if (uin.startsWith("gc", 0) && RegexUtil.isMobile(subUin)) {
					uin = uv.getMobile();
				}
				
				holder.uin.setText(uin);
				// Listeners are reassigned on every bind, so a recycled row acts on the item it
				// currently shows.
				holder.del.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (users.contains(uv)) {
							users.remove(uv);
							notifyDataSetChanged();
							
							// The database row is removed by getUid, and the listener is told only
							// when the user was still in the list.
							DBHelper.deleteAccount(getContext(), uv.getUid());

							if (mOnAccountDelClickListener != null) {
								mOnAccountDelClickListener.onAccountDelClick(uv);
							}
						}

						// Deleting the last account hides the arrow and closes the list the same
						// way the footer does.
						if (users.isEmpty()) {
							ibArrow.setVisibility(View.GONE);
							ibArrow.setImageResource(R.drawable.group_arrow_down);
							arrowState = 0;
							listPop.dismiss();
						}
					}
				});

				final String s = uin;
				convertView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (uv == null) {
							return;
						}

						// The input gets the displayed text, so a "gc" mobile account fills in the
						// mobile number.
						clearEditText.setText(s);
						if (edtPasswd != null) {
							edtPasswd.setText(uv.getPasswd());
							
							String pass = uv.getPasswd();
							if (!TextUtils.isEmpty(pass)) {
								// Checked exactly when the stored password is non-empty; this
								// needs bindRmbPassCheck to have been called.
								checkBox.setChecked(true);
							} else {
								checkBox.setChecked(false);
							}
						}
						ibArrow.setImageResource(R.drawable.group_arrow_down);
						arrowState = 0;
						listPop.dismiss();
					}
				});
			}

			return convertView;
		}

	}

	private static class ViewHolder {
		public TextView uin;
		public ImageView del;
	}

}
