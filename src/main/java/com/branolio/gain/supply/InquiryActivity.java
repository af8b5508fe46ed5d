/*
 * Shows a paged list of inquiries from the "enquiry" service, lets the user filter them by type
 * from a drop-down under the title, open one in QuotationActivity, and delete rows after
 * confirming. A first load (InquiryLoadFirstTask) restarts at page 1 and replaces the adapter.
 * Pulling up (InquiryPullUpTask) appends the next page of 20. Both tasks share mPage,
 * mIsNoMoreData and mIsRefreshing on the activity, which decide the page to ask for and whether
 * another request may start. DeleteTask removes a row only after the server confirms it, and every
 * task does its network call off the main thread and updates views in onPostExecute.
 */
package com.branolio.gain.supply;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.CodeGCActivity;
import com.branolio.gain.util.CommonUtil;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.util.NetworkUtil;
import com.branolio.gain.util.TaskResult;
import com.branolio.gain.util.TimeUtil;
import com.branolio.gain.vo.InquiryVo;
import com.branolio.gain.vo.UserVo;
import com.branolio.gain.webservice.ClientRequest;
import com.branolio.gain.webservice.ServiceUrl;
import com.branolio.gain.widget.ListPopWindow;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnClickListener so the title bar's left arrow, title, right text and the reload view
 * all reach onClick, which tells them apart by view id. The paging state and the selected filter
 * mInquiryType live here because both load tasks read and write them.
 */
public class InquiryActivity extends CodeGCActivity implements View.OnClickListener {

	/**
	 * inquiry types sent to the server, selected by the title pop list
	 */
	public static final String[] INQUIRY_TYPE = { "all", "re", "unre", "fail",
			"unfail" };

	/**
	 * request code for quotation
	 */
	private static final int REQUEST_CODE_QUOTATION = 1;

	/**
	 * page
	 */
	private int mPage = 1;

	/**
	 * whether the right title text currently shows "edit"
	 */
	private boolean mIsEdit = true;

	/**
	 * whether loading
	 */
	private boolean mIsRefreshing = false;

	/**
	 * whether there is no more data on the server
	 */
	private boolean mIsNoMoreData = false;

	/**
	 * inquiries type,default all
	 */
	private String mInquiryType = INQUIRY_TYPE[0];

	/**
	 * whether data was reloaded after a quotation result came back
	 */
	private boolean mIsResultToLoad = false;

	/**
	 * whether have offered or not
	 */
	private boolean mIsOffered = false;

	/**
	 * Pull-to-refresh wrapper; a successful first load switches it to pull-from-end, so paging
	 * goes through the pull-up callback.
	 */
	private PullToRefreshListView mPullRefreshListView;
	/**
	 * Inner ListView taken from the wrapper; the adapter is set on it directly.
	 */
	private ListView actualListView;
	/**
	 * Replaced by each successful non-empty first load and appended to by pull-up; it stays null
	 * until such a load, which is why the edit toggle and notifyAdapter check it.
	 */
	private InquiryAdapter adapter;
	/**
	 * Filter drop-down, built on the first title tap and reused afterwards; destroyed in
	 * onDestroy.
	 */
	private ListPopWindow listPop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.supply_activity_inquiry);
		bindActivity(this);

		// Views must exist before initData, because the load task's onPostExecute touches
		// mPullRefreshListView and sets the adapter.
		initView();
		initData();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with StatService.onPause for page statistics.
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
		// The pop window is created only once the title was tapped, so it may still be null here.
		if (listPop != null) {
			listPop.destroy();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_title_bar_ib_left:
			finish();
			break;
		case R.id.common_title_bar_tv_title:
			showListPop();
			break;
		case R.id.common_title_bar_tv_right:
			// The edit toggle only changes the per-row delete button visibility; with no adapter
			// there are no rows, so the tap does nothing.
			if (adapter != null) {
				// mIsEdit true means the right text reads edit, so this tap enters edit mode: the
				// label becomes complete and the delete buttons show.
				if (mIsEdit) {
					showTextRight(R.string.complete);
					adapter.setRecyleVisibility(View.VISIBLE);
					mIsEdit = false;
				} else {
					showTextRight(R.string.edit);
					adapter.setRecyleVisibility(View.INVISIBLE);
					mIsEdit = true;
				}
				// Rows read mRecyleVisibility in getView, so a redraw is needed for the change to
				// appear.
				adapter.notifyDataSetChanged();
			}
			break;
		case R.id.reload_root_view:
			// Hides the reload view and retries the current filter from page 1.
			setReloadVisibility(View.GONE);
			loadDataFirst(mInquiryType);
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results from the quotation screen that ended with RESULT_OK and carry the position
		// extra are considered.
		if (requestCode == REQUEST_CODE_QUOTATION
				&& resultCode == RESULT_OK) {
			if (data != null
					&& data.hasExtra("extra.inquiry.position")) {
				// Remembered so doBack can report RESULT_OK to whoever opened this screen.
				mIsOffered = data.getBooleanExtra(
						"extra.offer.new.inquiry", false);
				if (mIsOffered) {
					// The flag is set after the task starts but is still seen by its
					// onPostExecute, which runs later on the main thread; it lets an empty reload
					// show the unanswered-specific text.
					loadDataFirst(mInquiryType);
					mIsResultToLoad = true;
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back goes through doBack so an offer made here is reported to the caller.
		doBack();
	}

	/**
	 * pull up or pull down listener
	 */
	private PullToRefreshBase.OnRefreshListener2<ListView> onRefreshListener2 = new PullToRefreshBase.OnRefreshListener2<ListView>() {

		// Pull-down does nothing; a successful first load limits the list to pulling from the end.
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			// After a short page no request is sent; onRefreshComplete is posted so it runs after
			// this callback returns, letting the list leave its refreshing state.
			if (mIsNoMoreData) {
				CommonUtil.showToast(InquiryActivity.this, R.string.no_more_data);
				mPullRefreshListView.post(new Runnable() {

					@Override
					public void run() {
						mPullRefreshListView.onRefreshComplete();
					}
				});
			} else if (!mIsRefreshing) {
				// mIsRefreshing blocks a second pull-up until stopListViewRefresh clears it.
				// Without a logged-in user, uid and randcode are sent as empty strings.
				UserVo uv = GCApp.getUerVo();
				String uid = "";
				String randcode = "";
				if (uv != null) {
					uid = String.valueOf(uv.getUid());
					randcode = uv.getRandCode();
				}
				InquiryPullUpTask task = new InquiryPullUpTask(
						InquiryActivity.this);
				// Arguments follow the task's PARAMETERS order: type, page size 20, uid, page,
				// randcode, push id; the size 20 must match the full-page checks in onPostExecute.
				task.execute(mInquiryType,
						"20", uid,
						String.valueOf(mPage), randcode,
						GCApp.getPushId());
				// Set after execute; onPostExecute runs on the main thread after this callback, so
				// it cannot clear the flag before this line.
				mIsRefreshing = true;
			}
		}
	};

	/**
	 * listview item click listener
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Subtracting one turns the list's click position into the adapter index used by
			// getItem.
			InquiryVo iv = (InquiryVo) adapter.getItem(position - 1);
			if (iv != null) {
				Intent intent = new Intent();
				intent.putExtra("extra.inquiry", iv);
				// Only inquiries still open for an offer are started for a result, with their
				// index, so onActivityResult can reload after a new offer; others open
				// QuotationActivity without expecting a result.
				if (iv.getNeedToOffer()) {
					// need to offer
					intent.putExtra("extra.inquiry.position",
							position - 1);
					startNextActivityForResult(QuotationActivity.class,
							intent, REQUEST_CODE_QUOTATION);
				} else {
					startNextActivity(QuotationActivity.class, intent);
				}
			}
		}
	};

	/**
	 * initialize view
	 */
	private void initView() {
		showArrowLeft();
		setArrowLeftClickListener(this);
		setTitleText(R.string.inquiry_sheet);
		setTitleDrawableRight(R.drawable.arrow_white_down);
		setTitleClickListener(this);
		showTextRight(R.string.edit);
		setTextRightClickListener(this);
		// The reload view calls back into onClick, which retries the first load.
		setReloadClickListener(this);

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.supply_activity_inquiry_listView);
		actualListView = mPullRefreshListView.getRefreshableView();
		actualListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Item clicks are registered on the wrapper, not on the inner list.
		mPullRefreshListView.setOnItemClickListener(onItemClickListener);
		mPullRefreshListView.setOnRefreshListener(onRefreshListener2);
	}

	/**
	 * initialize data,load inquiries from server
	 */
	private void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			// a push (type 3) passes no type: keep the default, all
			if (intent.hasExtra("extra.inquiry.type")) {
				mInquiryType = intent.getStringExtra("extra.inquiry.type");
			}
			// Only the unre filter changes the title on open; other types keep the inquiry_sheet
			// title.
			if (!TextUtils.isEmpty(mInquiryType)) {
				if (mInquiryType.equals(INQUIRY_TYPE[2])) {
					// 未回复
					setTitleText("未回复");
				}
			}
			// Data loads only when there is a launch intent; otherwise the list stays empty.
			loadDataFirst(mInquiryType);
		}
	}

	/**
	 * load data first
	 */
	private void loadDataFirst(String inquiry_type) {
		// a first load (open, reload, filter, after a quotation) starts over at page 1
		mPage = 1;
		// Cleared so a new filter or reload can page again even if the previous listing had ended.
		mIsNoMoreData = false;
		UserVo uv = GCApp.getUerVo();
		String uid = "";
		String randcode = "";
		if (uv != null) {
			uid = String.valueOf(uv.getUid());
			randcode = uv.getRandCode();
		}
		InquiryLoadFirstTask task = new InquiryLoadFirstTask(
				InquiryActivity.this);
		// Same argument order as the pull-up request, with mPage at 1.
		task.execute(inquiry_type,
				"20", uid,
				String.valueOf(mPage), randcode, GCApp.getPushId());
	}

	/**
	 * set adapter
	 * 
	 * @param items
	 */
	private void setAdapter(List<InquiryVo> items) {
		// A new adapter replaces any earlier one, so a first load drops rows from pages pulled up
		// before.
		adapter = new InquiryAdapter(this, items);
		actualListView.setAdapter(adapter);
	}

	/**
	 * notify adapter data changed
	 * 
	 * @param items
	 */
	private void notifyAdapter(List<InquiryVo> items) {
		// Pull-up results are appended; if no first load has yet produced rows there is no adapter
		// and the page is dropped.
		if (adapter != null) {
			adapter.addData(items);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * stop listView pulling when refreshing
	 */
	private void stopListViewRefresh() {
		// Ends the pull animation and lets the next pull-up start a request.
		mPullRefreshListView.onRefreshComplete();
		mIsRefreshing = false;
	}

	/**
	 * delete an inquiry
	 */
	private void deleteInquiry(int position) {
		// position is the adapter index captured when the row was drawn; the row is removed only
		// locally, after DeleteTask reports that the server deleted it.
		if (adapter != null) {
			InquiryVo iv = (InquiryVo) adapter.getItem(position);
			if (iv != null) {
				adapter.removeItem(position);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * do back method
	 */
	private void doBack() {
		Intent thisIntent = getIntent();
		// The result intent carries no extras; RESULT_OK alone signals that an offer was made
		// here.
		if (thisIntent != null && mIsOffered) {
			Intent data = new Intent();
			setResult(RESULT_OK, data);
		}
		finish();
	}

	/**
	 * show a dialog when user click delete button
	 * 
	 * @param position
	 * @param rid
	 */
	private void showDeleteDialog(final int position, final int rid) {
		// The positive button starts DeleteTask with the row's rid for the server and its adapter
		// position for removing the row afterwards.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle("提醒");
		builder.setMessage("确定要删除该条询价单？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				UserVo uv = GCApp.getUerVo();
				String uid = "";
				String randcode = "";
				if (uv != null) {
					uid = String.valueOf(uv.getUid());
					randcode = uv.getRandCode();
				}
				DeleteTask task = new DeleteTask(InquiryActivity.this, position);
				// Argument order matches DeleteTask's PARAMETERS: rid, uid, randcode, pushno.
				task.execute(String.valueOf(rid), uid, randcode,
						GCApp.getPushId());
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create();
		builder.show();
	}

	/**
	 * show pop window
	 */
	private void showListPop() {
		// Built and set up on the first tap; later taps only show it again.
		if (listPop == null) {
			listPop = new ListPopWindow(this);
			Resources res = getResources();
			Drawable d = res.getDrawable(R.drawable.pop_down_bg);
			listPop.setBackgroundDrawable(d);
			listPop.setFocusable(true);
			listPop.setAnchorView(getTitleView());
			listPop.setListPadding(0, 18, 0, 0);
			listPop.setListSelector(R.drawable.list_item_selector);
			listPop.setListFocusable(true);
			listPop.setListFocusableInTouchMode(true);
			String[] items = res
					.getStringArray(R.array.supply_inquiry_received_type);
			listPop.setAdapter(items, R.layout.pop_down_list_item);
			// Offset by minus a quarter of the title width across and 18 down, e.g. a title 200
			// wide gives an x offset of -50.
			listPop.showAsDropDown(-getTitleViewWidth() / 4,
					18);
			// The arrow points up while the list is open; onDismiss turns it back down.
			setTitleDrawableRight(R.drawable.arrow_white_up);
		} else {
			listPop.showAsDropDown(-getTitleViewWidth() / 4,
					18);
			setTitleDrawableRight(R.drawable.arrow_white_up);
		}
		listPop.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mPage = 1;
				String item = (String) parent.getItemAtPosition(position);
				setTitleText(item);
				// The chosen row's index picks the server type, so the string array must list
				// types in INQUIRY_TYPE order and hold no more than five rows.
				mInquiryType = INQUIRY_TYPE[position];
				loadDataFirst(INQUIRY_TYPE[position]);
				listPop.dismiss();
			}
		});
		listPop.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				setTitleDrawableRight(R.drawable.arrow_white_down);
			}
		});

	}

	/**
	 * Keeps its own copy of the rows; addData and removeItem change that copy, and all rows share
	 * one delete-button visibility set by the edit toggle.
	 */
	private class InquiryAdapter extends BaseAdapter {
		private int mRecyleVisibility = View.INVISIBLE;
		private List<InquiryVo> mItems = new ArrayList<InquiryVo>();
		private Context mContext;

		public InquiryAdapter(Context context, List<InquiryVo> items) {
			mContext = context;
			// Copying means later changes to the caller's list don't change the rows shown.
			mItems.clear();
			mItems.addAll(items);
		}

		public void addData(List<InquiryVo> items) {
			if (mItems != null) {
				mItems.addAll(items);
			}
		}

		/**
		 * set recyle button visibility
		 * 
		 * @param visibility
		 */
		public void setRecyleVisibility(int visibility) {
			mRecyleVisibility = visibility;
		}

		public void removeItem(int position) {
			// The index must be below getCount; deleteInquiry passes the index recorded when the
			// row was drawn.
			mItems.remove(position);
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so ids can't tell rows apart; clicks and deletes go by
			// position.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// Inflates and caches the child views once per row view; later binds reuse the
			// ViewHolder stored in the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.supply_activity_inquiry_list_item, parent,
						false);
				holder = new ViewHolder();
				holder.tvProName = (TextView) convertView
						.findViewById(R.id.item_tv_productName);
				holder.tvTime = (TextView) convertView
						.findViewById(R.id.item_tv_time);
				holder.tvStatus = (TextView) convertView
						.findViewById(R.id.item_tv_status);
				holder.ibRecyle = (ImageButton) convertView
						.findViewById(R.id.item_ib_recyle);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final InquiryVo iv = (InquiryVo) getItem(position);
			if (iv != null) {
				holder.tvProName.setText(iv.getProName());

				// End time arrives in seconds; multiplying by a long avoids int overflow, e.g.
				// 1,700,000,000 × 1000 overflows int but as a long is 1,700,000,000,000 ms.
				long endtime = iv.getEndTime() * 1000l;
				holder.tvTime.setText("截止日期："
						+ TimeUtil.getStrTimeFromLong(endtime,
								"yyyy-MM-dd kk:mm"));
				int status = iv.getStatus();
				// Grey unless the status is 2, which is shown green.
				int statusColor = mContext.getResources().getColor(
						R.color.text_grey);
				// set default no drawable
				holder.tvStatus.setCompoundDrawablesWithIntrinsicBounds(null,
						null, null, null);
				// Statuses -3 and -2 show fixed labels; status 1 is checked against the current
				// time, so an unanswered inquiry past its end time is shown as expired although
				// its server status is still 1.
				if (status == -3) {
					// 已失效
					holder.tvStatus.setText("已失效");
				} else if (status == -2) {
					// 已删除
					holder.tvStatus.setText("已删除");
				} else if (status == 2) {
					// 已报价
					statusColor = mContext.getResources().getColor(
							R.color.app_green);
					holder.tvStatus.setText("已报价");
				} else if (status == 1) {
					// 未回复
					long nowTime = System.currentTimeMillis();
					// Both sides are milliseconds; the dot drawable marks rows that still need an
					// offer, and null clears a drawable left from a recycled row.
					if (endtime > nowTime) {
						// 未失效
						holder.tvStatus.setText("未回复");
						Drawable left = null;
						if (iv.getNeedToOffer()) {
							left = mContext.getResources().getDrawable(
									R.drawable.ico_poin_on);
						}
						holder.tvStatus
								.setCompoundDrawablesWithIntrinsicBounds(left,
										null, null, null);
					} else {
						// 已失效
						holder.tvStatus.setText("已失效");
					}
				}

				holder.tvStatus.setTextColor(statusColor);

				// Applies the shared edit-mode visibility to each row as it is drawn.
				holder.ibRecyle.setVisibility(mRecyleVisibility);
				// Rebuilt on each bind so the listener holds this row's position and rid, not
				// those of a row the view showed before.
				holder.ibRecyle.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showDeleteDialog(position, iv.getRid());
					}
				});
			}
			return convertView;
		}

	}

	/**
	 * Per-row cache of child views, stored as the row view's tag.
	 */
	private static class ViewHolder {
		public TextView tvProName;
		public TextView tvTime;
		public TextView tvStatus;
		public ImageButton ibRecyle;
	}

	/**
	 * load data from server,use for first load data
	 * 
	 */
	private class InquiryLoadFirstTask extends
			AsyncTask<String, Integer, InquiryTaskResult> {
		/**
		 * Query keys, in the order the caller passes values: type, page size, uid, page, randcode,
		 * push id.
		 */
		private final String[] PARAMETERS = { "type", "num", "uid", "page",
				"randcode", "pushno" };
		private InquiryActivity theActivity;
		private ProgressDialog mProgressDialog;

		public InquiryLoadFirstTask(InquiryActivity activity) {
			WeakReference<InquiryActivity> wrActivity = new WeakReference<InquiryActivity>(
					activity);
			theActivity = wrActivity.get();
		}

		@Override
		protected void onPreExecute() {
			// An AsyncTask runs once, so the dialog is built here once; it can't be cancelled,
			// keeping the screen blocked until onPostExecute dismisses it.
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(theActivity);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setMessage("正在加载...");
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);
			}
			mProgressDialog.show();
		}

		@Override
		protected InquiryTaskResult doInBackground(String... params) {
			InquiryTaskResult itr = new InquiryTaskResult();
			String strResponse;
			List<InquiryVo> inquiries = new ArrayList<InquiryVo>();
			ServiceUrl su = new ServiceUrl("enquiry");
			su.setServiceKey(PARAMETERS);
			su.setServiceValue(params);
			ClientRequest cr = new ClientRequest(theActivity);

			try {
				// An empty response is treated as a timeout and becomes code -2.
				strResponse = cr.getJson(su.getServiceValue());

				if (!TextUtils.isEmpty(strResponse)) {
					JSONObject jsonResponse = new JSONObject(strResponse);
					// optInt gives 0 when code is missing, which falls to the generic failure
					// branch in onPostExecute.
					int code = jsonResponse.optInt("code");
					itr.setCode(code);

					if (code == 200) {

						JSONArray jsonInqArray = jsonResponse
								.getJSONArray("data");
						int iLength = jsonInqArray.length();
						for (int i = 0; i < iLength; i++) {
							JSONObject jsonInq = jsonInqArray.optJSONObject(i);
							int eid = jsonInq.optInt("eid");
							String proname = jsonInq.optString("proname");
							int endtime = jsonInq.optInt("endtime");
							int status = jsonInq.optInt("status");
							// uid comes from the request arguments, not the JSON; with no user it
							// is empty and parseInt throws, which the catch turns into code -1.
							int uid = Integer.parseInt(params[2]);
							int buycount = jsonInq.optInt("buycount");
							String unit = jsonInq.optString("unit");
							long nowTime = System.currentTimeMillis();
							// An offer is needed only while status is 1 and the end time, in ms,
							// is still ahead of now.
							boolean needToOffer = status == 1
									&& (endtime * 1000l) > nowTime;
							int rid = jsonInq.optInt("rid");
							InquiryVo iv = new InquiryVo();
							iv.setEid(eid);
							iv.setProName(proname);
							iv.setEndTime(endtime);
							iv.setStatus(status);
							iv.setUid(uid);
							iv.setBuyCount(buycount);
							iv.setUnit(unit);
							iv.setNeedToOffer(needToOffer);
							iv.setRid(rid);
							inquiries.add(iv);
						}
					} else {
						// For codes other than 200, the message is read from data.message when
						// data is an object.
						String message = "";
						JSONObject jsonData = jsonResponse
								.optJSONObject("data");
						if (jsonData != null) {
							message = jsonData.optString("message");
						}

						itr.setMessage(message);
					}
				} else {
					// request timeout
					itr.setCode(-2);
				}

			} catch (Exception e) {
				// Any exception, from the request, JSON parsing or parseInt, reports code -1.
				e.printStackTrace();
				itr.setCode(-1);
			}

			// Echoes the requested type so onPostExecute picks the empty text for the filter
			// actually loaded.
			itr.setType(params[0]);
			itr.setInquiries(inquiries);
			return itr;
		}

		@Override
		protected void onPostExecute(InquiryTaskResult result) {
			int code = result.getCode();
			if (code == 200) {
                dismissProgressDialog();

				// On success the empty and reload views are hidden and the list shown, with
				// pulling allowed only from the end.
				if (theActivity.isEmptyVisible()) {
					theActivity.setEmptyVisibility(View.GONE);
				}
				if (theActivity.isReloadVisible()) {
					theActivity.setReloadVisibility(View.GONE);
				}
				theActivity.mPullRefreshListView.setVisibility(View.VISIBLE);
				theActivity.mPullRefreshListView
						.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

				List<InquiryVo> inquiries = result.getInquiries();
				// An empty successful page leaves the previous adapter in place. A short page,
				// e.g. 7 rows, marks the end and disables pulling; exactly 20 moves mPage to 2 so
				// the next pull-up asks for page 2.
				if (!inquiries.isEmpty()) {
					theActivity.setAdapter(inquiries);
					int size = inquiries.size();
					if (size < 20) {
						theActivity.mIsNoMoreData = true;
						CommonUtil.disablePullIfAllShown(theActivity.mPullRefreshListView, size);
					} else if (inquiries.size() == 20) {
						theActivity.mPage++;
					}
				}

			} else if (code == 204) {
                dismissProgressDialog();

				// no content
				if (theActivity.isReloadVisible()) {
					theActivity.setReloadVisibility(View.GONE);
				}
				// 204 means no rows for this type. The all filter shows the resource empty text.
				// Other filters show the unanswered-specific text only when rows are still listed
				// and either a quotation reload happened or the filter is unre, and the general
				// text otherwise; each branch hides the list.
				String type = result.getType();
				if (type.equals(INQUIRY_TYPE[0])) {
					// all inquiries received
					theActivity.setEmptyText(R.string.supply_inquiry_list_empty);
					theActivity.setEmptyVisibility(View.VISIBLE);
					theActivity.mPullRefreshListView.setVisibility(View.GONE);
				} else {
					if (theActivity.adapter != null
							&& !theActivity.adapter.isEmpty()) {
						// old inquiries remain
						if (theActivity.mIsResultToLoad
								|| type.equals(INQUIRY_TYPE[2])) {
							theActivity.setEmptyText("暂时没有未回复的询价单");
							theActivity.setEmptyVisibility(View.VISIBLE);
							theActivity.mPullRefreshListView
									.setVisibility(View.GONE);
						} else {
							theActivity.setEmptyText("暂时没有该类询价单");
							theActivity.setEmptyVisibility(View.VISIBLE);
							theActivity.mPullRefreshListView
									.setVisibility(View.GONE);
						}
					} else {
						theActivity.setEmptyText("暂时没有该类询价单");
						theActivity.setEmptyVisibility(View.VISIBLE);
						theActivity.mPullRefreshListView.setVisibility(View.GONE);
					}
				}

			} else if (code == 601) {
                // 601 calls the activity's handler and offers a retry through the reload view; 603
                // calls error603Finish instead.
                InquiryActivity.this.error601Refresh();
                dismissProgressDialog();
                theActivity.setReloadVisibility(View.VISIBLE);

            } else if (code == 603) {
                dismissProgressDialog();
                InquiryActivity.this.error603Finish();
			} else if (code == -2) {
                // -2 (empty response), -1 (exception) and any other code all show the reload view
                // so the user can retry.
                dismissProgressDialog();
                theActivity.setReloadVisibility(View.VISIBLE);
			} else if (code == -1) {
                dismissProgressDialog();
                theActivity.setReloadVisibility(View.VISIBLE);

            } else {
				// get inquiries failed
                dismissProgressDialog();
                theActivity.setReloadVisibility(View.VISIBLE);
            }

		}

        private void dismissProgressDialog() {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }

	}

	/**
	 * used to refresh adapter's data
	 * 
	 */
	private class InquiryPullUpTask extends
			AsyncTask<String, Integer, InquiryTaskResult> {
		/**
		 * Same keys and argument order as the first load; no progress dialog is shown, and the
		 * pull indicator stays active until stopListViewRefresh.
		 */
		private final String[] PARAMETERS = { "type", "num", "uid", "page",
				"randcode", "pushno" };
		private InquiryActivity theActivity;

		public InquiryPullUpTask(InquiryActivity activity) {
			WeakReference<InquiryActivity> wrActivity = new WeakReference<InquiryActivity>(
					activity);
			theActivity = wrActivity.get();
		}

		/**
		 * Parses rows the same way as the first load but stores no server message for other codes.
		 */
		@Override
		protected InquiryTaskResult doInBackground(String... params) {
			InquiryTaskResult itr = new InquiryTaskResult();
			String strResponse;
			List<InquiryVo> inquiries = new ArrayList<InquiryVo>();
			ServiceUrl su = new ServiceUrl("enquiry");
			su.setServiceKey(PARAMETERS);
			su.setServiceValue(params);
			ClientRequest cr = new ClientRequest(theActivity);

			try {
				strResponse = cr.getJson(su.getServiceValue());
				if (!TextUtils.isEmpty(strResponse)) {
					JSONObject jsonResponse = new JSONObject(strResponse);
					int code = jsonResponse.optInt("code");
					itr.setCode(code);

					if (code == 200) {

						JSONArray jsonInqArray = jsonResponse
								.getJSONArray("data");
						int iLength = jsonInqArray.length();
						for (int i = 0; i < iLength; i++) {
							JSONObject jsonInq = jsonInqArray.optJSONObject(i);
							int eid = jsonInq.optInt("eid");
							String proname = jsonInq.optString("proname");
							int endtime = jsonInq.optInt("endtime");
							int status = jsonInq.optInt("status");
							int uid = Integer.parseInt(params[2]);
							int buycount = jsonInq.optInt("buycount");
							String unit = jsonInq.optString("unit");
							long nowTime = System.currentTimeMillis();
							boolean needToOffer = status == 1
									&& (endtime * 1000l) > nowTime;
							int rid = jsonInq.optInt("rid");
							InquiryVo iv = new InquiryVo();
							iv.setEid(eid);
							iv.setProName(proname);
							iv.setEndTime(endtime);
							iv.setStatus(status);
							iv.setUid(uid);
							iv.setBuyCount(buycount);
							iv.setUnit(unit);
							iv.setNeedToOffer(needToOffer);
							iv.setRid(rid);
							inquiries.add(iv);
						}
					}
				} else {
					// request timeout
					itr.setCode(-2);
				}

			} catch (Exception e) {
				e.printStackTrace();
				itr.setCode(-1);
			}

			itr.setType(params[0]);
			itr.setInquiries(inquiries);
			return itr;
		}

		@Override
		protected void onPostExecute(InquiryTaskResult result) {

			int code = result.getCode();

			// Each branch calls stopListViewRefresh so mIsRefreshing clears and another pull-up
			// can run. A full page of 20 advances mPage; a shorter one, zero rows included, sets
			// mIsNoMoreData so later pulls only toast.
			if (code == 200) {
				theActivity.stopListViewRefresh();
				List<InquiryVo> inquiries = result.getInquiries();
				theActivity.notifyAdapter(inquiries);
				int size = inquiries.size();
				if (size == 20) {
					theActivity.mPage++;
				} else if (size < 20) {
					theActivity.mIsNoMoreData = true;
				}

			} else if (code == 204) {
				// 204 ends paging the same way a short page does.
				theActivity.stopListViewRefresh();
				theActivity.mIsNoMoreData = true;
				CommonUtil.showToast(theActivity, R.string.no_more_data);

			} else if (code == 601) {
				InquiryActivity.this.error601Refresh();
				theActivity.stopListViewRefresh();
			} else if (code == 603) {
				theActivity.stopListViewRefresh();
				InquiryActivity.this.error603();
			} else if (code == -2) {
				theActivity.stopListViewRefresh();
				CommonUtil.showToast(theActivity, R.string.request_timeout_tip);
			} else if (code == -1) {
				theActivity.stopListViewRefresh();
				CommonUtil.showToast(theActivity, "暂时无法加载，请稍后再试");
			} else {
				// get inquiries failed
				theActivity.stopListViewRefresh();
				// Other codes toast the result message when there is one, else a generic failure
				// text.
				String message = result.getMessage();
				if (!TextUtils.isEmpty(message)) {
					CommonUtil.showToast(theActivity, message);
				} else {
					CommonUtil.showToast(theActivity, "获取失败");
				}
			}
		}

	}

	/**
	 * delete inquiry task
	 */
	private class DeleteTask extends AsyncTask<String, Integer, TaskResult> {
		/**
		 * Keys for the delete request; values arrive as rid, uid, randcode, pushno.
		 */
		private final String[] PARAMETERS = { "rid", "uid", "randcode",
				"pushno" };
		private InquiryActivity theActivity;
		/**
		 * Adapter index of the row to remove once the server confirms.
		 */
		private int mPosition;
        private ProgressDialog mProgressDialog;

		public DeleteTask(InquiryActivity activity, int position) {
			WeakReference<InquiryActivity> wrActivity = new WeakReference<InquiryActivity>(
					activity);
			theActivity = wrActivity.get();
			mPosition = position;
		}

		@Override
		protected void onPreExecute() {
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(theActivity);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setMessage("正在删除...");
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);
			}
			mProgressDialog.show();
		}

		@Override
		protected TaskResult doInBackground(String... params) {
			TaskResult tr = new TaskResult();
			String strResponse;
			ServiceUrl su = new ServiceUrl("enquiry");
			su.setServiceKey(PARAMETERS);
			su.setServiceValue(params);
			try {
				// Sent through NetworkUtil.doDelete; an empty response or an exception leaves tr
				// as constructed, so its default code picks the branch in onPostExecute.
				strResponse = NetworkUtil.doDelete(su.getServiceValue());
				if (!TextUtils.isEmpty(strResponse)) {
					JSONObject jsonResponse = new JSONObject(strResponse);
					int code = jsonResponse.optInt("code");
					// status and message stay 0 and empty when data is missing, so a 200 without
					// data removes nothing.
					int status = 0;
					String message = "";
					JSONObject jsonData = jsonResponse.optJSONObject("data");
					if (jsonData != null) {
						status = jsonData.optInt("status");
						message = jsonData.optString("message");
					}
					tr.setCode(code);
					tr.setMessage(message);
					tr.setStatus(status);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return tr;
		}

		@Override
		protected void onPostExecute(TaskResult result) {
			int code = result.getCode();
			if (code == 200) {
                dismissProgressDialog();
				CommonUtil.showToast(theActivity, result.getMessage());
				// Only status 1 removes the row locally; otherwise the list stays as it is and
				// only the message is shown.
				if (result.getStatus() == 1) {
					theActivity.deleteInquiry(mPosition);
				}

			} else if (code == 601) {
				InquiryActivity.this.error601Refresh();
                dismissProgressDialog();
				CommonUtil.showToast(theActivity, "删除失败，请稍后再试");
			} else if (code == 603) {
                dismissProgressDialog();
				InquiryActivity.this.error603();
			} else {
                dismissProgressDialog();
				String message = result.getMessage();
				if (!TextUtils.isEmpty(message)) {
					CommonUtil.showToast(theActivity, message);
				} else {
					CommonUtil.showToast(theActivity, "删除失败");
				}
			}
		}


        private void dismissProgressDialog() {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }
    }

	/**
	 * inquiry task result
	 */
	private class InquiryTaskResult extends TaskResult {
		/**
		 * Adds the parsed rows and the requested type to the code and message that TaskResult
		 * carries.
		 */
		private List<InquiryVo> mInquries = new ArrayList<InquiryVo>();
		private String mType;

		public List<InquiryVo> getInquiries() {
			return mInquries;
		}

		public void setInquiries(List<InquiryVo> inquries) {
			// Copies the given rows into its own list, replacing any earlier ones.
			mInquries.clear();
			mInquries.addAll(inquries);
		}

		public String getType() {
			return mType;
		}

		public void setType(String type) {
			mType = type;
		}
	}

}
