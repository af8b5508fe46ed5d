/*
 * Builds a horizontal strip of account items, one per UserVo, each with an avatar, a name and a
 * delete button. initData inflates the items into mHSVLinear and wires three actions: a tap goes
 * to OnAccountClickListener, a long press turns on delete mode, and the delete button goes to
 * OnAccountDelClickListener. mUsers and mChildArray, keyed by real uid, let removeAccount drop an
 * item's view and its database row. setDelVisibility toggles the delete button on every item and
 * records the mode in isDelStatus.
 */
package com.branolio.gain.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branolio.gain.R;
import com.branolio.gain.util.DBHelper;
import com.branolio.gain.vo.UserVo;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class AccountManageView extends LinearLayout {
	private LinearLayout mHSVLinear;
	/**
	 * Copy of the last non-empty list given to initData; removeAccount shrinks it and
	 * isAccountsEmpty reads it.
	 */
	private List<UserVo> mUsers = new ArrayList<UserVo>();
	/**
	 * Item views keyed by getRealUid so removeAccount can find the view to take out; when two
	 * users share a real uid, only the later view is kept here.
	 */
	private SparseArray<View> mChildArray = new SparseArray<View>();
	private OnAccountClickListener mOnAccountClickListener;
	private OnAccountDelClickListener mOnAccountDelClickListener;
	private Vibrator mVibrator;
	/**
	 * True only when the delete buttons were last set to View.VISIBLE.
	 */
	private boolean isDelStatus = false;

	public AccountManageView(Context context) {
		super(context);
	}

	public AccountManageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only this constructor inflates the layout and looks up the item row.
		LayoutInflater.from(context).inflate(R.layout.account_manage_view, this);
		initView();
	}

	private void initView() {
		mHSVLinear = (LinearLayout) findViewById(R.id.account_manage_view_hsv_linear);
	}

	@SuppressLint("InflateParams")
	public void initData(List<UserVo> users) {
		// A null or empty list returns early and keeps the previous users and items.
		if (users == null || users.isEmpty()) {
			return;
		}

		this.mUsers.clear();
		this.mUsers.addAll(users);

		int size = mUsers.size();
		for (int i=0; i<size; i++) {
			final UserVo uv = mUsers.get(i);
			View child = LayoutInflater.from(getContext()).inflate(R.layout.account_manage_item, null);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.ivHead = (ImageView) child.findViewById(R.id.item_iv_head);
			viewHolder.ibDelete = (ImageButton) child.findViewById(R.id.item_ib_delete);
			viewHolder.tvName = (TextView) child.findViewById(R.id.item_tv_name);
			// The holder is stored as the tag so setDelVisibility can reach each item's delete
			// button later.
			child.setTag(viewHolder);

			mChildArray.put(uv.getRealUid(), child);
			
			child.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mOnAccountClickListener != null) {
						mOnAccountClickListener.onAccountClick(uv);
					}
				}
			});

			child.setOnLongClickListener(new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					// A long press on any item shows the delete button on every item, not just the
					// pressed one.
					setDelVisibility(View.VISIBLE);
					
					if (mVibrator == null) {
						mVibrator = (Vibrator) getContext()
								.getSystemService(Context.VIBRATOR_SERVICE);
					}

					// A repeat index of -1 plays the pattern once instead of looping.
					mVibrator.vibrate(new long[] { 0, 1, 20, 30 }, -1);
					return true;
				}
			});
			
			String url = uv.getUserPic();
			if (!TextUtils.isEmpty(url)) {
				Picasso.with(getContext()).load(url).into(viewHolder.ivHead);
			}
			
			String username;
			// A negative real uid shows the mobile number, otherwise the username; an empty result
			// leaves the layout's default text.
			if (uv.getRealUid() < 0) {
				username = uv.getMobile();
			} else {
				username = uv.getUsername();
			}
			if (!TextUtils.isEmpty(username)) {
				viewHolder.tvName.setText(username);
			}

			viewHolder.ibDelete.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (mOnAccountDelClickListener != null) {
						mOnAccountDelClickListener.onAccountDelClick(uv);
					}
				}
			});
			// gap before every item but the first, and a trailing gap after the last one
			int willLeft = 0;
			int willRight = 0;
			// With three users the left/right margins come out as 0/0, 18/0 and 18/18; a single
			// user gets 0/18.
			if (i != 0) {
				willLeft = 18;
			}
			if (i == (size - 1)) {
				willRight = 18;
			}
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			lp.setMargins(
					willLeft,
					0,
					willRight, 
					0);
			mHSVLinear.addView(child, lp);
		}
	}

	public void removeAccount(UserVo uv) {
		if (mUsers != null) {
			mUsers.remove(uv);
		}

		int uid = uv.getRealUid();
		// indexOfKey is negative when the uid is absent, so an unknown uid only skips the view
		// removal; the database delete below still runs.
		if (mChildArray.indexOfKey(uid) > -1) {
			View child = mChildArray.get(uid);
			mHSVLinear.removeView(child);
		}

		DBHelper.deleteAccount(getContext(), uid);
	}

	public boolean isAccountsEmpty() {
		return mUsers.isEmpty();
	}

	public boolean isDelStatus() {
		return isDelStatus;
	}

	public View getContentView() {
		return mHSVLinear;
	}

	public void setDelVisibility(int visibility) {
		int childSize = mHSVLinear.getChildCount();
		for (int i = 0; i < childSize; i++) {
			View view = mHSVLinear.getChildAt(i);
			if (view != null) {
				ViewHolder holder = (ViewHolder) view.getTag();
				if (holder.ibDelete != null) {
					holder.ibDelete.setVisibility(visibility);
				}
			}
		}

		// INVISIBLE and GONE both count as leaving delete mode.
		isDelStatus = (visibility == View.VISIBLE);
		invalidate();
	}

	public void setOnAccountClickListener(OnAccountClickListener listener) {
		mOnAccountClickListener = listener;
	}

	public void setOnAccountDelClickListener(OnAccountDelClickListener listener) {
		mOnAccountDelClickListener = listener;
	}

	public interface OnAccountClickListener {
		void onAccountClick(UserVo user);
	}

	public interface OnAccountDelClickListener {
		void onAccountDelClick(UserVo user);
	}

	private static class ViewHolder {
		public ImageView ivHead;
		public ImageButton ibDelete;
		public TextView tvName;
	}
}
