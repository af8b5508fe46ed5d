/*
 * Shows the signed-in user's in-app messages for one category, fetched page by page from the
 * "message" service and extended each time the user pulls up at the end of the list. The loaded
 * messages live in list, which MsgAdapter renders directly, while selectedPosition holds the
 * subset ticked in edit mode; page and type decide what GetDateTask asks for next. SetReadTask and
 * DelMsgTask send the comma-joined ids of the selection and, only on success, change list locally
 * and then clear the selection. Tapping a row opens the detail screen for a result, and
 * onActivityResult applies its delete or read change to the message remembered at tap time.
 */
package com.branolio.gain.message;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.CodeActivity;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.vo.MsgEntityVo;
import com.branolio.gain.webservice.ClientRequest;
import com.branolio.gain.webservice.ServiceUrl;
import com.branolio.gain.widget.ListPopWindow;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 站内信活动页面
 */
public class MessageListActivity extends CodeActivity implements OnClickListener, OnItemClickListener,
		OnCheckedChangeListener {
	/**
	 * Request code passed to startActivityForResult in onItemClick and matched again in
	 * onActivityResult.
	 */
	public static final int TO_MESSAGE_DETAIL = 1;

	private PullToRefreshListView puListView;
	private ListView listView;
	private MsgAdapter adapter;
	private ListPopWindow listPop;
	private CheckBox allSelectView;

	private TextView titleView;
	private ImageButton backView;
	private TextView editView;
	private TextView delView;
	private TextView readView;
	private LinearLayout bottomView;

	/**
	 * Toggled by the edit button; getView shows row checkboxes only while it is true, and the
	 * bottom delete/read bar is visible in the same state.
	 */
	private boolean isEditModel;
	/**
	 * Every message loaded for the current category, in load order across pages; the adapter reads
	 * it directly, so it must only change on the UI thread followed by notifyDataSetChanged.
	 */
	private List<MsgEntityVo> list = new ArrayList<MsgEntityVo>();
	/**
	 * Holds message objects, not indexes: the ticked subset of list, used to build the id string
	 * for the server and to update or remove those same objects afterwards.
	 */
	private List<MsgEntityVo> selectedPosition = new ArrayList<MsgEntityVo>();
	private LinearLayout errorView;

	/**
	 * Index of the category picked in the popup, sent as the "type" parameter; reloads and retries
	 * reuse it.
	 */
	private int type = 0;// 消息类别
	/**
	 * Next page to request, starting at 1; it only advances after a successful load and goes back
	 * to 1 when the category changes.
	 */
	private int page = 1;

	private int delPosition;
	/**
	 * Message of the last tapped row; onActivityResult applies the detail screen's outcome to this
	 * object.
	 */
	private MsgEntityVo msg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_list_activity);
		initView();
		initListener();
		adapter = new MsgAdapter();
		listView.setAdapter(adapter);
		puListView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// initView makes PULL_FROM_END the only mode, so each pull-up here fetches the
				// next page of the current category.
				if (PullToRefreshBase.Mode.PULL_FROM_END == puListView.getCurrentMode()) {
					GetDateTask task = new GetDateTask();
					task.execute(type);
				}

			}
		});
		// First load asks for category 0, which matches the initial value of type.
		GetDateTask task = new GetDateTask();
		task.execute(0);
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (listPop != null)
			listPop.destroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode == TO_MESSAGE_DETAIL) && (resultCode == 1)) {// 表明详情页进行了删除
			list.remove(msg);
			selectedPosition.remove(msg);
			adapter.notifyDataSetChanged();
		} else if ((requestCode == TO_MESSAGE_DETAIL) && (resultCode == 2)) {// 标记为已读
			msg.setIsRead(1);
			adapter.notifyDataSetChanged();
		} else if ((requestCode == TO_MESSAGE_DETAIL) && (resultCode == 3)) {
			msg.setIsRead(0);
			adapter.notifyDataSetChanged();
		}
	}

	private void initView() {
		bottomView = (LinearLayout) findViewById(R.id.message_list_activity_bottom);
		titleView = (TextView) findViewById(R.id.message_list_activity_title);
		backView = (ImageButton) findViewById(R.id.message_list_activity_back);

		puListView = (PullToRefreshListView) findViewById(R.id.message_list_activity_list);
		puListView.setMode(Mode.PULL_FROM_END);// 只允许上拉加载更多
		puListView.getLoadingLayoutProxy(false, true).setPullLabel("向上滑动加载更多");
		// The inner ListView gets the adapter and item clicks; positions it reports are one higher
		// than list indexes, which onItemClick corrects for.
		listView = puListView.getRefreshableView();

		editView = (TextView) findViewById(R.id.message_list_activity_edit);
		delView = (TextView) findViewById(R.id.message_list_activity_bottom_del);
		readView = (TextView) findViewById(R.id.message_list_activity_bottom_read);
		allSelectView = (CheckBox) findViewById(R.id.message_list_activity_bottom_all);
	}

	private void initListener() {
		listView.setOnItemClickListener(this);
		titleView.setOnClickListener(this);
		backView.setOnClickListener(this);
		editView.setOnClickListener(this);
		delView.setOnClickListener(this);
		readView.setOnClickListener(this);
		allSelectView.setOnCheckedChangeListener(this);
	}

	/**
	 * Prefixes every id with a comma and then drops the first character, e.g. ids 5 and 9 give
	 * ",5,9" and then "5,9". An empty selection would make substring(1) throw, so callers only run
	 * after onClick has checked that something is selected.
	 */
	private String getSelectedId() {
		StringBuffer stb = new StringBuffer();
		Iterator<MsgEntityVo> it = selectedPosition.iterator();
		while (it.hasNext()) {
			MsgEntityVo e = it.next();
			stb.append(",").append(e.getMsgId());
		}
		String temp = stb.toString().substring(1);
		return temp;
	}

	/**
	 * Removes the selected objects from list but leaves selectedPosition alone; callers clear it
	 * afterwards through initSelected.
	 */
	private void removeMsg() {
		Iterator<MsgEntityVo> it = selectedPosition.iterator();
		while (it.hasNext()) {
			MsgEntityVo position = it.next();
			list.remove(position);
		}
	}

	/**
	 * Changes only the local flag of each selected message so the rows redraw with the new state
	 * after the server has accepted the change.
	 */
	private void setReadStatus(int isRead) {
		Iterator<MsgEntityVo> it = selectedPosition.iterator();
		while (it.hasNext()) {
			MsgEntityVo position = it.next();
			position.setIsRead(isRead);
		}
	}

	/**
	 * 将对应的选中状态都重置为false
	 */
	private void initSelected() {
		Iterator<MsgEntityVo> it = selectedPosition.iterator();
		while (it.hasNext()) {
			MsgEntityVo msg = it.next();
			msg.setCheck(false);
		}
		// When the select-all box was checked this fires onCheckedChanged, which also clears the
		// flags of every loaded message and redraws the list.
		allSelectView.setChecked(false);
		selectedPosition.clear();
	}

	/**
	 * Used on a category switch: the next fetch starts from page 1 into an empty list with nothing
	 * selected.
	 */
	private void resetListView() {
		page = 1;
		list.clear();
		selectedPosition.clear();
		setAllCheckFalse();
		allSelectView.setChecked(false);
		adapter.notifyDataSetChanged();
	}

	private void setTitleDrawableUp() {
		Drawable img_up = getResources().getDrawable(R.drawable.arrow_white_up);
		// setCompoundDrawables draws the image at its current bounds, so without setBounds the
		// arrow would have no size.
		img_up.setBounds(0, 0, img_up.getMinimumWidth(), img_up.getMinimumHeight());
		titleView.setCompoundDrawables(null, null, img_up, null);
	}

	private void setTitleDrawableDown() {
		Drawable img_down = getResources().getDrawable(R.drawable.arrow_white_down);
		img_down.setBounds(0, 0, img_down.getMinimumWidth(), img_down.getMinimumHeight());
		titleView.setCompoundDrawables(null, null, img_down, null);
	}

	/**
	 * Picks the tip from the result code: 204 means the server has no more rows, and any other
	 * code shows the network tip with a retry action.
	 */
	private void initErrorTips(int errorCode) {
		if (errorView == null)
			errorView = (LinearLayout) findViewById(R.id.message_list_error);
		TextView tips0View = (TextView) errorView.findViewById(R.id.error_tips0);// 无数据提示
		TextView tips1View = (TextView) errorView.findViewById(R.id.error_tips1);// 网络异常提示
		// The retry click goes on the container of the network tip, so tapping anywhere in that
		// area reloads.
		View uploadiew = (View) tips1View.getParent();
		switch (errorCode) {
		case 601:
			errorView.setVisibility(View.VISIBLE);
			tips0View.setVisibility(View.GONE);
			tips1View.setVisibility(View.VISIBLE);
			// Retry reloads the current category at the current page and hides the tip again.
			uploadiew.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GetDateTask task = new GetDateTask();
					task.execute(type);
					errorView.setVisibility(View.GONE);
				}
			});
			break;
		case 204:
			// No rows at all means the category is empty; otherwise earlier pages exist and the
			// server has simply run out, e.g. a third pull after two full pages.
			if (list.size() == 0) {
				errorView.setVisibility(View.VISIBLE);
				tips0View.setVisibility(View.VISIBLE);
				tips1View.setVisibility(View.GONE);
			} else {
				errorView.setVisibility(View.GONE);
				Toast.makeText(this, "已加载完所有数据", 500).show();
			}
			break;
		default:
			errorView.setVisibility(View.VISIBLE);
			tips0View.setVisibility(View.GONE);
			tips1View.setVisibility(View.VISIBLE);
			uploadiew.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GetDateTask task = new GetDateTask();
					task.execute(type);
					errorView.setVisibility(View.GONE);
				}
			});
		}
	}

	// 显示类型选择ListView
	private void showListPop() {
		// The popup is built once and reused; the negative x offset shifts it left by a third of
		// the title width, e.g. -100 for a 300-pixel title.
		if (listPop == null) {
			listPop = new ListPopWindow(this);
			Resources res = getResources();
			Drawable d = res.getDrawable(R.drawable.pop_down_bg);
			listPop.setBackgroundDrawable(d);
			listPop.setFocusable(true);
			listPop.setAnchorView(titleView);
			listPop.setListPadding(0, 18, 0, 0);
			listPop.setListSelector(R.drawable.list_item_selector);
			listPop.setListFocusable(true);
			listPop.setListFocusableInTouchMode(true);

			String[] items = res.getStringArray(R.array.message_type);
			listPop.setAdapter(items, R.layout.pop_down_list_item);
			listPop.showAsDropDown(-titleView.getWidth() / 3, 18);
		} else {
			listPop.showAsDropDown(-titleView.getWidth() / 3, 18);
		}
		// The arrow points up while the popup is open; the dismiss listener below turns it down
		// again.
		setTitleDrawableUp();
		listPop.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String item = (String) parent.getItemAtPosition(position);
				titleView.setText(item);
				// The list is cleared and type is set before the fetch starts, so the new category
				// is loaded from page 1 into an empty list.
				resetListView();// 重置
				GetDateTask task = new GetDateTask();
				type = position;
				task.execute(type);
				listPop.dismiss();
			}
		});
		listPop.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				setTitleDrawableDown();
			}
		});
	}

	/**
	 * Clears the check flag of every loaded message and drops each one from the selection.
	 */
	private void setAllCheckFalse() {
		for (MsgEntityVo msg : list) {
			msg.isCheck = false;
			selectedPosition.remove(msg);
		}
	}

	/**
	 * Adds every loaded message. A message that was already selected is not added again.
	 */
	private void setAllCheckTrue() {
		for (MsgEntityVo msg : list) {
			msg.isCheck = true;
			if (!selectedPosition.contains(msg))
				selectedPosition.add(msg);
		}
	}

	/**
	 * Listener of the select-all box; the redraw makes the visible row checkboxes match the new
	 * flags.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			setAllCheckTrue();
		} else {
			setAllCheckFalse();
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Subtracts one from the reported position to get the list index, e.g. the first message
		// arrives as position 1 and maps to list index 0.
		delPosition = position - 1;
		msg = list.get(position - 1);
		int msgId = msg.getMsgId();
		Intent intent = new Intent(this, MessageDetailAct.class);
		intent.putExtra("msgId", msgId);
		// The detail screen gets only the message id; its result code is handled in
		// onActivityResult.
		startActivityForResult(intent, TO_MESSAGE_DETAIL);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.message_list_activity_back) {// 返回
			finish();
		} else if (v.getId() == R.id.message_list_activity_title) {// 点击选择类型
			showListPop();
		} else if (v.getId() == R.id.message_list_activity_bottom_del) {// 执行删除操作
			// Delete and mark-read both need at least one selected message, which getSelectedId
			// requires.
			if (selectedPosition.size() == 0) {
				Toast.makeText(this, "请选择后操作", Toast.LENGTH_SHORT).show();
			} else {
				DelMsgTask task = new DelMsgTask();
				task.execute();
			}
		} else if (v.getId() == R.id.message_list_activity_bottom_read) {// 执行标记为已读操作
			if (selectedPosition.size() == 0) {
				Toast.makeText(this, "请选择后操作", Toast.LENGTH_SHORT).show();
			} else {
				SetReadTask task = new SetReadTask();
				// Argument 1 asks SetReadTask to mark the selection as read.
				task.execute(1);
			}
		} else if (v.getId() == R.id.message_list_activity_edit) {// 点击“编辑”
			isEditModel = isEditModel ? false : true;
			if (isEditModel) {
				bottomView.setVisibility(View.VISIBLE);
				editView.setText("完成");
				adapter.notifyDataSetChanged();
			} else {
				bottomView.setVisibility(View.GONE);
				editView.setText("编辑");
				// Leaving edit mode always empties the selection: an unchecked select-all box is
				// cleared by hand, because setChecked(false) on an already unchecked box fires no
				// listener, while a checked box is unchecked, and its listener does the clearing.
				if (!allSelectView.isChecked()) {
					setAllCheckFalse();
					allSelectView.setChecked(false);
				} else
					allSelectView.setChecked(false);
			}
		}
	}

	/**
	 * Loads one page of the current category; an empty page is reported as code 204.
	 */
	class GetDateTask extends AsyncTask<Integer, Integer, Integer> {

		private ProgressDialog pd;
		private String message;
		/**
		 * Category captured from the execute argument, separate from the activity's type field.
		 */
		private int type;
		// Rows of this page, added to list on the UI thread: the ListView must not see list change
		// before notifyDataSetChanged.
		private List<MsgEntityVo> rows = new ArrayList<MsgEntityVo>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (errorView != null)
				errorView.setVisibility(View.GONE);
			pd = ProgressDialog.show(MessageListActivity.this, null, getResources()
					.getString(R.string.loading_text), true, false);
			pd.setCanceledOnTouchOutside(true);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// Result codes: 0 for success, 2 for no response, an unknown code or malformed JSON,
			// and 204, 601 or 603 passed on from the server.
			type = params[0];
			ServiceUrl su = new ServiceUrl("message");
			// Keys and values are paired by order, so both lists must change together.
			su.setServiceKey("pushno", "randcode", "uid", "type", "page");
			su.setServiceValue(GCApp.getPushId(), GCApp.getUerVo().getRandCode(), GCApp.getUerVo().getUid(), type,
					page);
			ClientRequest client = new ClientRequest(getApplicationContext());
			String json = client.getJsonByRest("GET", su.getServiceValue());
			if (json == null)
				return 2;// "操作失败，请重新操作";

			try {
				JSONObject jsonObj = new JSONObject(json);
				// optInt returns 0 when "code" is missing, which falls through to the failure
				// result 2.
				int nCode = jsonObj.optInt("code");
				if (nCode == 601)
					return 601;// 数据交换异常
				else if (nCode == 603)
					return 603;// 身份过期
				else if (nCode == 200) {
					// A 200 reply without "data" or "lists" throws JSONException and ends as
					// failure 2.
					JSONObject dataObj = jsonObj.getJSONObject("data");
					JSONArray jsonArr = dataObj.getJSONArray("lists");
					for (int i = 0; i < jsonArr.length(); i++) {// 取出每一条消息
						JSONObject innerObj = jsonArr.getJSONObject(i);
						MsgEntityVo enquiry = new MsgEntityVo();
						enquiry.setMsgId(innerObj.optInt("mid"));
						enquiry.setMsgName(innerObj.optString("title"));
						enquiry.setIsRead(innerObj.optInt("is_read"));
						rows.add(enquiry);
					}
				} else if (nCode == 204)
					return 204;// 提示无数据
				else
					return 2;// "操作失败，请重新操作";
			} catch (JSONException e) {
				e.printStackTrace();
				return 2;
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			pd.dismiss();
			// The pull indicator is reset on every outcome, not only on success.
			puListView.onRefreshComplete();
			if (result == 0) {
				// page advances only here, so a failed or empty fetch is retried for the same
				// page, e.g. after page 1 loads the next pull asks for page 2.
				page++;
				list.addAll(rows);
				adapter.notifyDataSetChanged();
			} else if (result == 2) {
				initErrorTips(2);
			} else if (result == 204) {
				initErrorTips(204);
			} else if (result == 601) {
				// The 601 handler runs before the retry tip is shown.
				error601Refresh();
				initErrorTips(601);
			} else if (result == 603) {
				error603Finish();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

	}

	/**
	 * 标记为已读或者未读
	 */
	class SetReadTask extends AsyncTask<Integer, Integer, Integer> {
		private ProgressDialog pd;
		/**
		 * Stays -1 unless the argument is 0 or 1; the only caller passes 1.
		 */
		private int isRead = -1;// 标记为已读 or 标记为未读 1已读 0未读

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = ProgressDialog.show(MessageListActivity.this, null, getResources()
					.getString(R.string.loading_text), true, false);
			pd.setCanceledOnTouchOutside(false);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			ServiceUrl su = new ServiceUrl("message");
			su.setServiceKey("pushno", "randcode", "uid", "isread", "mid");
			if (params[0] == 0) {// 表明为标记未读
				isRead = 0;
			} else if (params[0] == 1) {// 表明为标记已读
				isRead = 1;
			}
			su.setServiceValue(GCApp.getPushId(), GCApp.getUerVo().getRandCode(), GCApp.getUerVo().getUid(), isRead,
					getSelectedId());
			ClientRequest client = new ClientRequest(getApplicationContext());
			String json = client.getJsonByRest("PUT", su.getServiceValue());

			if (json == null)
				return 2;// "操作失败，请重新操作";

			try {
				JSONObject jsonObj = new JSONObject(json);
				int nCode = jsonObj.optInt("code");
				if (nCode == 601)
					return 601;// 数据交换异常
				else if (nCode == 603)
					return 603;// 身份过期
				else if (nCode == 200) {
					JSONObject dataObj = jsonObj.getJSONObject("data");
					// Even a 200 reply counts as failure when data.status is 0.
					int status = dataObj.optInt("status");
					if (status == 0)
						return 2;// "操作失败，请重新操作";
				} else
					return 2;// "操作失败，请重新操作";
			} catch (JSONException e) {
				e.printStackTrace();
				return 2;
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			pd.dismiss();
			if (result == 0) {
				// The local flags are updated before initSelected, because initSelected empties
				// the selection that setReadStatus walks.
				setReadStatus(isRead);
				initSelected();// 重置选择状态
				adapter.notifyDataSetChanged();
			} else if (result == 2) {
				Toast.makeText(MessageListActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
			} else if (result == 601) {
				error601();
			} else if (result == 603) {
				error603();
			}
		}

	}

	/**
	 * 批量删除站内信息
	 */
	class DelMsgTask extends AsyncTask<Void, Integer, Integer> {
		private ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = ProgressDialog.show(MessageListActivity.this, null, getResources()
					.getString(R.string.loading_text), true, false);
			pd.setCanceledOnTouchOutside(false);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			ServiceUrl su = new ServiceUrl("message");
			// The comma-joined ids of the selection are sent as "mid" in a DELETE request; success
			// needs code 200 and a non-zero data.status.
			su.setServiceKey("pushno", "randcode", "uid", "mid");
			su.setServiceValue(GCApp.getPushId(), GCApp.getUerVo().getRandCode(), GCApp.getUerVo().getUid(),
					getSelectedId());
			ClientRequest client = new ClientRequest(getApplicationContext());
			String json = client.getJsonByRest("DELETE", su.getServiceValue());

			if (json == null)
				return 2;// "操作失败，请重新操作";

			try {
				JSONObject jsonObj = new JSONObject(json);
				int nCode = jsonObj.optInt("code");
				if (nCode == 601)
					return 601;// 数据交换异常
				else if (nCode == 603)
					return 603;// 身份过期
				else if (nCode == 200) {
					JSONObject dataObj = jsonObj.getJSONObject("data");
					int status = dataObj.optInt("status");
					if (status == 0)
						return 2;// "操作失败，请重新操作";
				} else
					return 2;// "操作失败，请重新操作";
			} catch (JSONException e) {
				e.printStackTrace();
				return 2;
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			pd.dismiss();
			if (result == 0) {
				// The messages leave list before initSelected empties the selection that removeMsg
				// walks.
				removeMsg();
				initSelected();// 重置选择状态
				adapter.notifyDataSetChanged();
			} else if (result == 2) {
				Toast.makeText(MessageListActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
			} else if (result == 601) {
				error601();
			} else if (result == 603) {
				error603();
			}
		}
	}

	class MsgAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null for a position past the end instead of throwing.
			return position < getCount() ? list.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Views are recycled: a holder stored in the tag avoids finding the child views again,
			// so every field must be set on each call.
			final MsgEntityVo cev = list.get(position);
			MsgHolder holder;
			if (convertView == null) {
				holder = new MsgHolder();
				convertView = View.inflate(MessageListActivity.this, R.layout.message_list_item, null);
				holder.msgStatus = (ImageView) convertView.findViewById(R.id.a_message_list_item_status);
				holder.msgName = (TextView) convertView.findViewById(R.id.a_message_list_item_name);
				holder.msgCheck = (CheckBox) convertView.findViewById(R.id.a_message_list_item_check);
				convertView.setTag(holder);
			} else {
				holder = (MsgHolder) convertView.getTag();
			}
			// Read state 0 shows the unread marker and 1 hides it; any other value leaves the
			// marker as the recycled view had it.
			if (cev.getIsRead() == 0)
				holder.msgStatus.setVisibility(View.VISIBLE);
			else if (cev.getIsRead() == 1)
				holder.msgStatus.setVisibility(View.GONE);
			holder.msgName.setText(cev.getMsgName());
			if (isEditModel) {
				holder.msgCheck.setVisibility(View.VISIBLE);
				// A recycled row still holds the listener of the message it showed before.
				holder.msgCheck.setOnCheckedChangeListener(null);
				// Set while no listener is attached, so restoring the stored state does not change
				// the selection.
				holder.msgCheck.setChecked(cev.isCheck);
				System.out.println("*****************isCheck = " + cev.isCheck);
				holder.msgCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						cev.setCheck(isChecked);
						// "select all" may already have put this message into selectedPosition,
						// so it is only added when it is not there yet.
						if (isChecked && !selectedPosition.contains(cev)) {// 表明是点击，非程序自动操作
							selectedPosition.add(cev);
						} else if (!isChecked) {
							selectedPosition.remove(cev);
						}
					}
				});
			} else
				holder.msgCheck.setVisibility(View.INVISIBLE);

			return convertView;
		}

		/**
		 * Caches the three child views of one row for reuse through the view tag.
		 */
		class MsgHolder {
			ImageView msgStatus;
			TextView msgName;
			CheckBox msgCheck;
		}

	}
}
