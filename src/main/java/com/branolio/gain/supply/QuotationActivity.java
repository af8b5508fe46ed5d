/*
 * Shows the quotations received for one inquiry, which arrives as a serialized InquiryVo in the
 * launching intent. onCreate sets up the pull-to-refresh list and then loads from the "enquiry"
 * service on a QuotationTask, whose result either fills a fresh QuotationAdapter or switches to
 * the empty or reload view. A tap opens the quotation detail for a result, and a long press offers
 * deletion through a DeleteTask; both can remove the row locally by adapter index. Adding a
 * quotation reloads the whole list. Leaving returns whether any quotation was loaded, so the
 * caller can update its inquiry row.
 */
package com.branolio.gain.supply;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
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
import com.branolio.gain.vo.QuotationVo;
import com.branolio.gain.vo.UserVo;
import com.branolio.gain.webservice.ClientRequest;
import com.branolio.gain.webservice.ServiceUrl;
import com.branolio.gain.widget.GCListDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuotationActivity extends CodeGCActivity implements View.OnClickListener {

	/**
	 * Request codes that onActivityResult uses to tell a returning detail screen from a returning
	 * new-quotation screen.
	 */
	private static final int REQUEST_CODE_DETAIL = 1;
	private static final int REQUEST_CODE_ADDNEW = 2;

	private PullToRefreshListView mPullRefreshListView;
	private ListView actualListView;
	private QuotationAdapter adapter;
	/**
	 * Set to true once a load returns at least one quotation and never reset here; doBack sends it
	 * back as "extra.offer.new.inquiry".
	 */
	private boolean mIsOffer;
	/**
	 * Read from the intent in initData; its eid and status drive every load, and it is passed on
	 * to NewQuotationActivity.
	 */
	private InquiryVo mInquiryVo;
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// List positions are shifted by one against adapter indices: position 1, the first
			// data row, maps to adapter index 0. The same index is sent to the detail screen so it
			// can be echoed back for local removal.
			QuotationVo qv = (QuotationVo) adapter.getItem(position - 1);
			if (qv != null) {
				Intent intent = new Intent();
				intent.putExtra("extra.quotation.id", qv.getOid());
				intent.putExtra("extra.quotation.position", position - 1);
				startNextActivityForResult(QuotationDetailActivity.class,
						intent, REQUEST_CODE_DETAIL);
			}
		}
	};
	/**
	 * Long press shows a one-item operation list whose only entry deletes the pressed quotation on
	 * the server.
	 */
	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id) {
			final QuotationVo qv = (QuotationVo) adapter.getItem(position - 1);
			if (qv != null) {
				GCListDialog.Builder builder = new GCListDialog.Builder(
						QuotationActivity.this);
				builder.setTitleVisible(true);
				builder.setTitle(R.string.operation);
				List<String> items = new ArrayList<String>();
				items.add("删除");
				builder.setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// With no logged-in user, empty uid and randcode strings are still sent.
						String uid = "";
						String randcode = "";
						UserVo uv = GCApp.getUerVo();
						if (uv != null) {
							uid = String.valueOf(uv.getUid());
							randcode = uv.getRandCode();
						}
						// 列表位置含下拉刷新头部，需减一得到适配器位置
						DeleteTask task = new DeleteTask(
								QuotationActivity.this, position - 1);
						// The argument order must match DeleteTask.PARAMETERS (oid, uid, randcode,
						// pushno), because keys and values are paired by index.
						task.execute(String.valueOf(qv.getOid()), uid, randcode,
								GCApp.getPushId());
					}
				});
				builder.create().show();
			}
			// handled: the press must not also open the detail as a click
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.supply_activity_quotation);
		bindActivity(this);
		initView();
		initData();
	}

	@Override
	public void onResume() {
		super.onResume();
		// 百度统计
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// 百度统计
		StatService.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_title_bar_ib_left:
			// 退回上个Activity
			doBack();
			break;

		case R.id.common_title_bar_tv_right:
			Intent intent = new Intent();
			intent.putExtra("extra.inquiry", mInquiryVo);
			startNextActivityForResult(NewQuotationActivity.class, intent,
					REQUEST_CODE_ADDNEW);
			break;

		case R.id.reload_root_view:
			setReloadVisibility(View.GONE);
			// 重新加载数据
			loadData();
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An OK result from the detail screen carrying a position removes that row locally without
		// a new request.
		if (requestCode == REQUEST_CODE_DETAIL && resultCode == Activity.RESULT_OK) {
			if (data != null && data.hasExtra("extra.quotation.position")) {
				int position = data.getIntExtra("extra.quotation.position",
						-1);
				deleteQuotation(position);
			}
		}
		// A newly sent quotation is fetched again in full rather than inserted, so the list
		// reflects the server.
		if (requestCode == REQUEST_CODE_ADDNEW && resultCode == Activity.RESULT_OK) {
			loadData();
		}
	}

	/**
	 * 系统返回键的监听
	 */
	@Override
	public void onBackPressed() {
		doBack();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		showArrowLeft();
		setArrowLeftClickListener(this);
		setTitleText(R.string.supply_quotation_sheet);
		setReloadClickListener(this);
		// The refreshable view inside the pull-to-refresh wrapper is the plain ListView that
		// receives the adapter and listeners.
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.supply_activity_quotation_listView);
		actualListView = mPullRefreshListView.getRefreshableView();
		actualListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		actualListView.setOnItemLongClickListener(onItemLongClickListener);
		actualListView.setOnItemClickListener(onItemClickListener);
		initEmptyView(R.string.supply_quotation_list_empty);
		mPullRefreshListView.setEmptyView(emptyView);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			mInquiryVo = (InquiryVo) intent.getSerializableExtra("extra.inquiry");
			// Status 2 always offers the quote button; status 1 offers it only before the end
			// time. endTime is in seconds and is scaled to milliseconds for the comparison, so
			// endTime 100 becomes 100000 ms.
			int status = mInquiryVo.getStatus();
			if (status == 2
					|| (status == 1 && (mInquiryVo.getEndTime()*1000L > System.currentTimeMillis()))) {
				showTextRight("报价");
				setTextRightClickListener(this);
			}
			// Data is loaded only when the activity has an intent, so mInquiryVo is set before
			// loadData reads it.
			loadData();
		}
	}

	/**
	 * 加载数据
	 */
	private void loadData() {
		String uid = "";
		String randcode = "";
		UserVo uv = GCApp.getUerVo();
		if (uv != null) {
			uid = String.valueOf(uv.getUid());
			randcode = uv.getRandCode();
		}
		QuotationTask task = new QuotationTask(this);
		// Values must follow QuotationTask.PARAMETERS (eid, status, uid, randcode, pushno);
		// doInBackground also reads params[0] and params[2] back by position.
		task.execute(String.valueOf(mInquiryVo.getEid()),
				String.valueOf(mInquiryVo.getStatus()), uid, randcode,
				GCApp.getPushId());
	}

	/**
	 * 设置数据源
	 */
	private void setAdapter(List<QuotationVo> items) {
		// Each call builds a new adapter, so a reload replaces all earlier rows instead of
		// appending to them.
		adapter = new QuotationAdapter(this, items);
		actualListView.setAdapter(adapter);
	}

	/**
	 * 删除一条报价记录
	 */
	private void deleteQuotation(int position) {
		if (adapter != null) {
			// Takes an adapter index, not a list position; callers have already subtracted the
			// header offset.
			QuotationVo qv = (QuotationVo) adapter.getItem(position);
			if (qv != null) {
				adapter.removeItem(position);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 退回上个Activity
	 */
	private void doBack() {
		// A result is set only when the launcher supplied "extra.inquiry.position", which is
		// echoed back with mIsOffer. Otherwise the activity finishes without a result.
		Intent thisIntent = getIntent();
		if (thisIntent != null) {
			if (thisIntent.hasExtra("extra.inquiry.position")) {
				int position = thisIntent.getIntExtra(
						"extra.inquiry.position", -1);
				Intent data = new Intent();
				data.putExtra("extra.offer.new.inquiry",
						mIsOffer);
				data.putExtra("extra.inquiry.position",
						position);
				setResult(Activity.RESULT_OK, data);
			}
		}
		finish();
	}

	/**
	 * 加载收到报价数据的AsyncTask
	 */
	private class QuotationTask extends
			AsyncTask<String, Integer, QuotationTaskResult> {

		/**
		 * Request keys, paired by index with the values passed to execute.
		 */
		private final String[] PARAMETERS = { "eid", "status", "uid",
				"randcode", "pushno" };
		private ProgressDialog mProgressDialog;
		private QuotationActivity theActivity;

		public QuotationTask(QuotationActivity activity) {
			// The referent is read at once, so theActivity is an ordinary field that holds the
			// activity for the task's lifetime.
			WeakReference<QuotationActivity> mActivity = new WeakReference<QuotationActivity>(
					activity);
			theActivity = mActivity.get();
		}

		@Override
		protected void onPreExecute() {
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(theActivity);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setMessage("正在加载...");
				// No cancel listener is set, so dismissing the dialog hides the spinner but does
				// not stop the request.
				mProgressDialog.setCancelable(true);
				mProgressDialog.setCanceledOnTouchOutside(true);
			}
			mProgressDialog.show();
		}

		@Override
		protected QuotationTaskResult doInBackground(String... params) {
			QuotationTaskResult qtr = new QuotationTaskResult();
			List<QuotationVo> quotations = new ArrayList<QuotationVo>();
			ServiceUrl su = new ServiceUrl("enquiry");
			su.setServiceKey(PARAMETERS);
			su.setServiceValue(params);
			ClientRequest cr = new ClientRequest(theActivity);
			try {
				// Code 200 parses the "data" array; any other code keeps only data.message; an
				// empty response becomes code -2 and any exception code -1. quotations is attached
				// in every case and stays empty on failure.
				String strResponse = cr.getJson(su.getServiceValue());
				if (!TextUtils.isEmpty(strResponse)) {
					JSONObject jsonResponse = new JSONObject(strResponse);
					// 返回Code
					int code = jsonResponse.optInt("code");
					qtr.setCode(code);
					if (code == 200) {
						// 解析返回的结果集
						JSONArray jsonInqReplyArray = jsonResponse
								.optJSONArray("data");
						int iLength = jsonInqReplyArray.length();
						JSONObject jsonInqReply;
						for (int i = 0; i < iLength; i++) {
							jsonInqReply = jsonInqReplyArray.optJSONObject(i);
							// eid and uid come from the request arguments, not the response. An
							// empty uid makes parseInt throw inside the loop, which the catch
							// turns into code -1 for the whole load.
							int eid = Integer.parseInt(params[0]);
							int oid = jsonInqReply.optInt("oid");
							double price = jsonInqReply.optDouble("price");
							// pubtime is kept in seconds; getView multiplies it by 1000 before
							// formatting.
							int pubtime = jsonInqReply.optInt("pubtime");
							int status = jsonInqReply.optInt("status");
							int uid = Integer.parseInt(params[2]);
							QuotationVo replyVo = new QuotationVo();
							replyVo.setEid(eid);
							replyVo.setOid(oid);
							replyVo.setPrice(price);
							replyVo.setPubTime(pubtime);
							replyVo.setStatus(status);
							replyVo.setUid(uid);
							quotations.add(replyVo);
						}
					} else {
						String message = "";
						JSONObject jsonData = jsonResponse.optJSONObject(
								"data");
						if (jsonData != null) {
							message = jsonData.optString("message");
						}
						qtr.setMessage(message);
					}
				} else {
					// -2: 返回结果集为空
					qtr.setCode(-2);
				}

			} catch (Exception e) {
				e.printStackTrace();
				// -1: 出现异常
				qtr.setCode(-1);
			}
			qtr.setQuotations(quotations);
			return qtr;
		}

		@Override
		protected void onPostExecute(QuotationTaskResult result) {
			// 200 with rows fills the list. 200 with no rows and 204 both show the list, with its
			// empty view, and disable pulling. 601, -2, -1 and any other code show the reload
			// view, which onClick turns back into loadData. 603 hands off to error603Finish.
			int code = result.getCode();
			if (code == 200) { // 成功返回
				dismissProgressDialog();
				if (theActivity.isReloadVisible())
					theActivity.setReloadVisibility(View.GONE);
				theActivity.mPullRefreshListView.setVisibility(View.VISIBLE);
				List<QuotationVo> quotations = result.getQuotations();
				if (!quotations.isEmpty()) {
					mIsOffer = true;
					setAdapter(quotations);
				} else {
					if (theActivity.isReloadVisible())
						theActivity.setReloadVisibility(View.GONE);
					theActivity.mPullRefreshListView
							.setMode(PullToRefreshBase.Mode.DISABLED);
				}
			} else if (code == 204) { // 返回结果集为空
				dismissProgressDialog();
				if (theActivity.isReloadVisible())
					theActivity.setReloadVisibility(View.GONE);
				theActivity.mPullRefreshListView.setVisibility(View.VISIBLE);
				theActivity.mPullRefreshListView
						.setMode(PullToRefreshBase.Mode.DISABLED);
			} else if (code == 601) {
				// error601Refresh runs before the reload view is shown, so the user can retry
				// afterwards.
				error601Refresh();
				dismissProgressDialog();
				theActivity.setReloadVisibility(View.VISIBLE);
			} else if (code == 603) {
				dismissProgressDialog();
				error603Finish();
			} else if (code == -2) { // 返回结果集为空
				dismissProgressDialog();
				theActivity.setReloadVisibility(View.VISIBLE);
			} else if (code == -1) { // 出现异常
				dismissProgressDialog();
				theActivity.setReloadVisibility(View.VISIBLE);
			} else { // 其他错误
				dismissProgressDialog();
				theActivity.setReloadVisibility(View.VISIBLE);
			}
		}

		/**
		 * Guards against a dialog that onPreExecute never created.
		 */
		private void dismissProgressDialog() {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		}
	}

	/**
	 * Holds its own copy of the rows, so removals here do not touch the list returned by the task.
	 * Every item id is 0, so rows are told apart only by index.
	 */
	private class QuotationAdapter extends BaseAdapter {

		private Context mContext;
		private List<QuotationVo> mItems = new ArrayList<QuotationVo>();

		public QuotationAdapter(Context context, List<QuotationVo> items) {
			mContext = context;
			mItems.clear();
			mItems.addAll(items);
		}

		public void removeItem(int position) {
			// Later items shift down one index, and callers must call notifyDataSetChanged for the
			// list to redraw.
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
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates and caches the three text views only for a new row; recycled rows reuse the
			// holder stored in the view tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.supply_activity_quotation_list_item, parent,
						false);
				holder = new ViewHolder();
				holder.tvPrice = (TextView) convertView
						.findViewById(R.id.item_tv_price);
				holder.tvTime = (TextView) convertView
						.findViewById(R.id.item_tv_time);
				holder.tvStatus = (TextView) convertView
						.findViewById(R.id.item_tv_status);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			QuotationVo qv = (QuotationVo) getItem(position);
			if (qv != null) {
				StringBuilder sb = new StringBuilder();
				sb.append("单价").append(qv.getPrice()).append("元");
				holder.tvPrice.setText(sb);
				// The same builder is emptied and reused for the time line.
				sb.delete(0, sb.length());
				Long pubtime = Long.valueOf(qv.getPubTime());
				sb.append("发送日期：").append(
						TimeUtil.getStrTimeFromLong(pubtime * 1000L,
								"yyyy-MM-dd kk:mm"));
				holder.tvTime.setText(sb);

				// Status 1 is shown as still quoting; every other value is shown as expired.
				String s = qv.getStatus() == 1 ? "报价中"
						: "已失效";
				holder.tvStatus.setText(s);
			}
			return convertView;
		}

	}

	private static class ViewHolder {
		public TextView tvPrice;
		public TextView tvTime;
		public TextView tvStatus;
	}

	/**
	 * 删除一条报价的AsyncTask
	 */
	private class DeleteTask extends AsyncTask<String, Integer, TaskResult> {
		private final String[] PARAMETERS = { "oid", "uid", "randcode",
				"pushno" };
		private ProgressDialog mProgressDialog;
		private QuotationActivity theActivity;
		private int mPosition;

		public DeleteTask(QuotationActivity activity, int position) {
			WeakReference<QuotationActivity> wrActivity = new WeakReference<QuotationActivity>(
					activity);
			theActivity = wrActivity.get();
			// Adapter index captured when the long press happened, used as is once the server
			// confirms.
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
			ServiceUrl su = new ServiceUrl("enquiry");
			su.setServiceKey(PARAMETERS);
			su.setServiceValue(params);
			try {
				// An empty response or an exception leaves tr as constructed, so onPostExecute
				// reads its default code and message.
				String strResponse = NetworkUtil.doDelete(su.getServiceValue());
				if (!TextUtils.isEmpty(strResponse)) {
					JSONObject jsonResponse = new JSONObject(strResponse);
					int status = 0;
					String message = "";
					int code = jsonResponse.optInt("code");
					JSONObject jsonData = jsonResponse.optJSONObject(
							"data");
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
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}

			int code = result.getCode();
			if (code == 200) {
				// Code 200 with any other status keeps the row but still toasts the server
				// message.
				if (result.getStatus() == 1) {
					theActivity.deleteQuotation(mPosition);
				}
				CommonUtil.showToast(theActivity, result.getMessage());
			} else if (code == 601) {
				error601();
			} else if (code == 603) {
				error603();
			} else {
				// Unrecognised codes show the server message, falling back to a generic failure
				// text when the message is empty.
				String message = result.getMessage();
				if (!TextUtils.isEmpty(message)) {
					CommonUtil.showToast(theActivity, message);
				} else {
					CommonUtil.showToast(theActivity, "删除失败");
				}
			}

		}
	}

	/**
	 * Adds the parsed quotation list to the common code and message fields.
	 */
	private class QuotationTaskResult extends TaskResult {
		private List<QuotationVo> mQuotations = new ArrayList<QuotationVo>();

		/**
		 * @return the quotations
		 */
		public List<QuotationVo> getQuotations() {
			return mQuotations;
		}

		/**
		 * @param quotations
		 *            the quotations to set
		 */
		public void setQuotations(List<QuotationVo> quotations) {
			// Copies into its own list, so the result never shares the list built in
			// doInBackground; getQuotations returns this internal list.
			mQuotations.clear();
			mQuotations.addAll(quotations);
		}

	}

}
