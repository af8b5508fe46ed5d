/*
 * Shows one quotation's details from the "enquiry" service and lets the user delete it. onCreate
 * inflates the layout and wires the title bar. initData then reads the quotation id and list
 * position from the launching Intent and starts DetailTask, which runs the request off the UI
 * thread and passes a QuotationVo to fillData. Tapping the right title text starts DeleteTask;
 * when it gets code 200 with status 1, it returns the position to the caller as RESULT_OK and
 * finishes. Both tasks send the same four values: quotation id, user id, random code and push id,
 * with empty user fields when no user is available.
 */
package com.branolio.gain.supply;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.CodeGCActivity;
import com.branolio.gain.util.CommonUtil;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.util.NetworkUtil;
import com.branolio.gain.util.TaskResult;
import com.branolio.gain.vo.QuotationVo;
import com.branolio.gain.vo.UserVo;
import com.branolio.gain.webservice.ClientRequest;
import com.branolio.gain.webservice.ServiceUrl;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class QuotationDetailActivity extends CodeGCActivity implements View.OnClickListener {

	/* 报价的ID */
	private int mQuotaionId;
	/* 报价的位置 */
	private int mQuotationPos;
	/* Content */
	private View mContent;

	/**
	 * Filled only by fillData after a successful detail request.
	 */
	private TextView tvUnitPrice;
	private TextView tvAmount;
	private TextView tvTotalPrice;
	private TextView tvRemark;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.supply_activity_qutotation_detail);
		this.bindActivity(this);

		// initView must run first, because fillData later writes into the views it looks up.
		initView();

		initData();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Paired with StatService.onPause below so the statistics service sees this page's visible
		// time.
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		StatService.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The left arrow and the right delete text share this listener, so the view id decides the
		// action.
		case R.id.common_title_bar_ib_left:
			finish();
			break;

		case R.id.common_title_bar_tv_right:// 删除
			String uid = "";
			String randcode = "";

			// When no user is stored, uid and randcode stay empty strings and the delete request
			// is still sent.
			UserVo uv = GCApp.getUerVo();

			if (uv != null) {
				uid = String.valueOf(uv.getUid());
				randcode = uv.getRandCode();
			}

			DeleteTask task = new DeleteTask(this);
			// Argument order must match DeleteTask.PARAMETERS: oid, uid, randcode, pushno.
			task.execute(String.valueOf(mQuotaionId), uid, randcode, GCApp.getPushId());

			break;
		}

	}

	private void initView() {
		showArrowLeft();
		setArrowLeftClickListener(this);

		// 1、Title
		setTitleText(R.string.supply_quotation_detail);
		// The right-hand title text acts as the delete button handled in onClick.
		showTextRight(R.string.supply_delete);
		setTextRightClickListener(this);

		// 2、RetryLayout
		setReloadClickListener(this);

		// 3、Content
		mContent = (View) findViewById(R.id.supply_activity_quotation_detail_layout_content);

		tvUnitPrice = (TextView) findViewById(R.id.supply_activity_quotation_detail_tv_unitPrice);

		tvAmount = (TextView) findViewById(R.id.supply_activity_quotation_detail_tv_amountPurchased);

		tvTotalPrice = (TextView) findViewById(R.id.supply_activity_quotation_detail_tv_totalPrice);

		tvRemark = (TextView) findViewById(R.id.supply_activity_quotation_detail_tv_remark);
	}

	private void initData() {
		Intent intent = getIntent();

		if (intent != null) {

			// 提取报价变量
			mQuotaionId = intent.getIntExtra("extra.quotation.id", -1);
			// A missing extra gives -1, which is still sent as the oid and is returned unchanged
			// after a delete.
			mQuotationPos = intent.getIntExtra("extra.quotation.position", -1);

			// 查询更详细的信息
			String uid = "";
			String randcode = "";

			// This branch checks the isLogin flag and uses the stored user without a null check.
			if (GCApp.isLogin) {
				UserVo uv = GCApp.getUerVo();
				uid = String.valueOf(uv.getUid());
				randcode = uv.getRandCode();
			}

			DetailTask task = new DetailTask(this);
			task.execute(String.valueOf(mQuotaionId), uid, randcode, GCApp.getPushId());
		}
	}

	private class DetailTask extends AsyncTask<String, Integer, DetailTaskResult> {

		/**
		 * Keys are paired by position with the four strings passed to execute.
		 */
		private final String PARAMETERS[] = { "oid", "uid", "randcode", "pushno" };

		private QuotationDetailActivity theActivity;
		private ProgressDialog mProgressDialog;

		public DetailTask(QuotationDetailActivity activity) {
			WeakReference<QuotationDetailActivity> wrActivity = new WeakReference<QuotationDetailActivity>(activity);
			theActivity = wrActivity.get();
		}

		@Override
		protected void onPreExecute() {
			// The spinner cannot be cancelled, so the screen stays blocked until onPostExecute
			// dismisses it.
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
		protected DetailTaskResult doInBackground(String... params) {
			// An empty QuotationVo is still attached on failure, so the result never carries null.
			QuotationVo qv = new QuotationVo();
			DetailTaskResult dtr = new DetailTaskResult();

			ServiceUrl su = new ServiceUrl("enquiry");
			su.setServiceKey(PARAMETERS);
			su.setServiceValue(params);

			ClientRequest cr = new ClientRequest(theActivity);

			try {
				// 调用webService
				String strResponse = cr.getJson(su.getServiceValue());

				// Result codes: an empty response gives -2. Any exception gives -1, including a
				// 200 reply with no "data" object, because jsonData would then be null.
				if (!TextUtils.isEmpty(strResponse)) {

					JSONObject jsonResponse = new JSONObject(strResponse);

					// optInt returns 0 when "code" is absent, which ends in the generic failure
					// branch of onPostExecute.
					int code = jsonResponse.optInt("code");
					dtr.setCode(code);

					if (code == 200) {
						JSONObject jsonData = jsonResponse.optJSONObject("data");

						// QuotationVo
						qv.setProName(jsonData.optString("proname"));
						qv.setEid(jsonData.optInt("eid"));
						qv.setBuyCount(jsonData.optInt("buycount"));
						qv.setUnit(jsonData.optString("unit"));
						// optDouble yields NaN if "price" is missing, and NaN would then show in
						// both price fields.
						qv.setPrice(jsonData.optDouble("price"));
						qv.setRemark(jsonData.optString("remark"));

						qv.setStatus(jsonData.optInt("status"));

					} else {
						String message = "";
						JSONObject jsonData = jsonResponse.optJSONObject("data");
						if (jsonData != null) {
							message = jsonData.optString("message");
						}

						dtr.setMessage(message);
					}
				} else {
					dtr.setCode(-2);
				}
			} catch (Exception e) {
				e.printStackTrace();
				dtr.setCode(-1);
			}

			dtr.setQuotationVo(qv);

			return dtr;
		}

		@Override
		protected void onPostExecute(DetailTaskResult result) {
			int code = result.getCode();

			// Every branch dismisses the spinner before it acts on the result.
			if (code == 200) {
				dismissProgressDialog();
				theActivity.fillData(result.getQuotationVo());
			} else if (code == 601) {
				dismissProgressDialog();
				error601Finish();
			} else if (code == 603) {
				dismissProgressDialog();
				error603Finish();
			} else if (code == -2) {
				dismissProgressDialog();
				// Code -2 means the service returned an empty body.
				CommonUtil.showToast(theActivity, R.string.request_timeout_tip);

			} else if (code == -1) {
				dismissProgressDialog();
				CommonUtil.showToast(theActivity, "暂时无法获取报价详情，请稍后再试");
			} else {
				dismissProgressDialog();
				String message = result.getMessage();
				if (!TextUtils.isEmpty(message)) {
					CommonUtil.showToast(theActivity, message);
				} else {
					CommonUtil.showToast(theActivity, "获取失败");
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
	 * The total is computed here rather than read from the reply: a price of 2.5 and a count of 4
	 * show "2.5", "4" and "10.0".
	 */
	private void fillData(QuotationVo qv) {
		if (qv != null) {
			double unitPrice = qv.getPrice();

			tvUnitPrice.setText(String.valueOf(unitPrice));

			int count = qv.getBuyCount();

			tvAmount.setText(String.valueOf(count));

			double totalPrice = unitPrice * count;

			tvTotalPrice.setText(String.valueOf(totalPrice));

			tvRemark.setText(qv.getRemark());

			// The content area becomes visible only once data has been filled in.
			mContent.setVisibility(View.VISIBLE);
		}
	}

	private class DetailTaskResult extends TaskResult {
		/**
		 * Starts with an empty object so getQuotationVo is non-null even if setQuotationVo is
		 * never called.
		 */
		private QuotationVo mQuotationVo = new QuotationVo();

		public QuotationVo getQuotationVo() {
			return mQuotationVo;
		}

		public void setQuotationVo(QuotationVo quotationVo) {
			mQuotationVo = quotationVo;
		}
	}

	private class DeleteTask extends AsyncTask<String, Integer, TaskResult> {

		/**
		 * Same keys and order as DetailTask, sent to the same "enquiry" service.
		 */
		private final String PARAMETERS[] = { "oid", "uid", "randcode", "pushno" };

		private QuotationDetailActivity theActivity;
		private ProgressDialog mProgressDialog;

		public DeleteTask(QuotationDetailActivity activity) {
			WeakReference<QuotationDetailActivity> wrActivity = new WeakReference<QuotationDetailActivity>(activity);
			theActivity = wrActivity.get();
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
				// 调用webService
				String strResponse = NetworkUtil.doDelete(su.getServiceValue());

				// On an empty body or an exception, the TaskResult is returned as it was
				// constructed, with nothing set.
				if (!TextUtils.isEmpty(strResponse)) {

					JSONObject jsonResponse = new JSONObject(strResponse);

					int code = 0;
					int status = 0;

					String message = "";

					code = jsonResponse.optInt("code");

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
			// The dialog is dismissed first, so every branch below runs with the spinner gone.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}

			int code = result.getCode();

			if (code == 200) {
				// Only status 1 counts as a completed delete. The position lets the launching
				// screen locate the removed entry.
				if (result.getStatus() == 1) {
					Intent data = new Intent();
					data.putExtra("extra.quotation.position", theActivity.mQuotationPos);
					QuotationDetailActivity.this.setResult(RESULT_OK, data);

					theActivity.setResult(RESULT_OK, data);
					theActivity.finish();
				}

				// The server message is shown for any code 200 reply, whether or not the delete
				// succeeded.
				CommonUtil.showToast(theActivity, result.getMessage());

			} else if (code == 601) {
				// These call the non-finishing 601/603 handlers, while the detail load uses the
				// variants that finish.
				error601();
			} else if (code == 603) {
				error603();
			} else {
				String message = result.getMessage();
				if (!TextUtils.isEmpty(message)) {
					CommonUtil.showToast(theActivity, message);
				} else {
					CommonUtil.showToast(theActivity, "删除失败");
				}
			}
		}
	}
}
