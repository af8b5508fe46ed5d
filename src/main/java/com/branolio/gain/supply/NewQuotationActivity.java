/*
 * Collects a unit price and a remark for the inquiry passed in the launching intent, shows a live
 * total of unit price times the inquiry's buy count, and posts the quotation from a background
 * task. initView must run before initData, because initData writes the buy count into tvAmount,
 * and the price watcher multiplies by the count that initData stores. excuteSend starts at most
 * one SendTask at a time through mIsRuning, which onPostExecute clears. SendTask pairs its
 * positional arguments with the names in PARAMETERS, turns the server reply into a TaskResult, and
 * onPostExecute picks the toast or the finish from that result's code and status.
 */
package com.branolio.gain.supply;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.CodeGCActivity;
import com.branolio.gain.util.CommonUtil;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.util.NetworkUtil;
import com.branolio.gain.util.TaskResult;
import com.branolio.gain.vo.InquiryVo;
import com.branolio.gain.vo.UserVo;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 发新报价
 * 
 */
public class NewQuotationActivity extends CodeGCActivity implements View.OnClickListener {

	/**
	 * Used only to prefix the printed server response.
	 */
	private static final String TAG = NewQuotationActivity.class.getSimpleName();

	private EditText edtUnitPrice;
	private EditText edtRemark;
	private TextView tvAmount;
	private TextView tvTotalPrice;

	private InquiryVo mInquiryVo;
	/**
	 * Multiplier for the live total; it stays 0 until initData reads it from the inquiry.
	 */
	private int mInquiryBuyCount;

	/**
	 * Set right after a SendTask starts and cleared at the end of onPostExecute, so taps on send
	 * while a request is in flight start no second task.
	 */
	private boolean mIsRuning = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.supply_activity_qutotation_new);
		bindActivity(this);
		initView();
		initData();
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_title_bar_ib_left:
			finish();
			break;

		case R.id.common_title_bar_tv_right:
			excuteSend();
			break;

		default:
			break;
		}
	}

	private void initView() {
		showArrowLeft();
		setArrowLeftClickListener(this);
		setTitleText(R.string.supply_send_quotation);
		showTextRight(R.string.supply_send);
		setTextRightClickListener(this);

		edtUnitPrice = (EditText) findViewById(R.id.supply_activity_quotation_new_edt_unitPrice);
		edtUnitPrice.addTextChangedListener(unitPriceTextWatcher);
		tvAmount = (TextView) findViewById(R.id.supply_activity_quotation_new_tv_amountPurchased);
		tvTotalPrice = (TextView) findViewById(R.id.supply_activity_quotation_new_tv_totalPrice);
		edtRemark = (EditText) findViewById(R.id.supply_activity_quotation_new_edt_remark);
	}

	private void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			// getBuyCount is called on the result straight away, so the launching intent must
			// carry an InquiryVo under "extra.inquiry".
			mInquiryVo = (InquiryVo) intent.getSerializableExtra("extra.inquiry");
			mInquiryBuyCount = mInquiryVo.getBuyCount();
			tvAmount.setText(String.valueOf(mInquiryBuyCount));
		}
	}

	private TextWatcher unitPriceTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// An emptied field clears the total and returns early.
			if (s == null || s.length() == 0) {
				tvTotalPrice.setText("");
				return;
			}

			try {
				double unitPrice = Double.parseDouble(s.toString());
				// Example: typing "2.5" with a buy count of 40 gives 100.0, shown as "100.0"; text
				// that does not parse leaves the previous total in place and shows a toast.
				double totalPrice = unitPrice * mInquiryBuyCount;
				tvTotalPrice.setText(String.valueOf(totalPrice));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				CommonUtil.showToast(NewQuotationActivity.this, "请确认单价的格式是否正确");
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private void excuteSend() {
		String unitPrice = edtUnitPrice.getEditableText().toString().trim();
		String remark = edtRemark.getEditableText().toString().trim();

		// Both fields are trimmed and required, and the price is checked first, so only one toast
		// appears; the price is sent as typed and is not parsed here.
		if (TextUtils.isEmpty(unitPrice)) {
			CommonUtil.showToast(NewQuotationActivity.this, "请输入单价");
		} else if (TextUtils.isEmpty(remark)) {
			CommonUtil.showToast(NewQuotationActivity.this, "请输入备注");
		} else {
			hideSoftKeyboard();
			if (!mIsRuning) {
				// Without a logged-in user, uid and randcode stay empty strings and are still
				// sent.
				UserVo uv = GCApp.getUerVo();
				String uid = "";
				String randcode = "";
				if (uv != null) {
					uid = String.valueOf(uv.getUid());
					randcode = uv.getRandCode();
				}

				SendTask task = new SendTask(NewQuotationActivity.this);
				// The argument order must match PARAMETERS in SendTask, because doInBackground
				// pairs them by index: ten values for ten names.
				task.execute(String.valueOf(mInquiryVo.getEid()), String.valueOf(mInquiryVo.getRid()), unitPrice,
						remark, uid, randcode, GCApp.secretToken, GCApp.getPushId(), "1.7.1", "2");
				mIsRuning = true;
			}
		}
	}

	private class SendTask extends AsyncTask<String, Integer, TaskResult> {

		private NewQuotationActivity theActivity;
		private ProgressDialog mProgressDialog;
		private final String[] PARAMETERS = { "eid", "rid", "price", "remark", "uid", "randcode", "token", "pushno",
				"version", "device", };

		public SendTask(NewQuotationActivity activity) {
			WeakReference<NewQuotationActivity> weakActivity = new WeakReference<NewQuotationActivity>(activity);
			theActivity = weakActivity.get();
		}

		@Override
		protected void onPreExecute() {
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(theActivity);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setMessage("正在发送...");
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);
			}
			mProgressDialog.show();
		}

		@Override
		protected TaskResult doInBackground(String... params) {
			TaskResult tr = new TaskResult();
			try {
				Map<String, String> forms = new HashMap<String, String>();
				// The loop runs over params, so passing more values than PARAMETERS has names
				// throws inside the try, and the task reports code -1.
				int length = params.length;
				for (int i = 0; i < length; i++) {
					forms.put(PARAMETERS[i], params[i]);
				}

				HttpResponse httpResponse = NetworkUtil.doPost("https://api.example/enquiry", forms);
				// A null response becomes code -2, which onPostExecute shows as the timeout tip.
				if (httpResponse == null) {
					tr.setCode(-2);
					return tr;
				}

				int statusCode = httpResponse.getStatusLine().getStatusCode();
				// A status other than 200, or an empty body, returns tr without setting a code.
				if (statusCode == HttpStatus.SC_OK) {
					String strResponse = EntityUtils.toString(httpResponse.getEntity());
					if (!TextUtils.isEmpty(strResponse)) {
						System.out.println(TAG + "************Response = " + strResponse);

						JSONObject jsonResponse = new JSONObject(strResponse);

						// code
						int code = jsonResponse.optInt("code");
						tr.setCode(code);

						// data
						JSONObject jsonData = jsonResponse.optJSONObject("data");
						// When "data" is missing, status stays 0 and the message stays empty, so
						// even a code of 200 shows no success.
						int status = 0;
						String message = "";
						if (jsonData != null) {
							status = jsonData.optInt("status");
							message = jsonData.optString("message");
						}

						tr.setCode(code);
						tr.setMessage(message);
						tr.setStatus(status);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, including a body that is not valid JSON, becomes code -1.
				tr.setCode(-1);
			}
			return tr;
		}

		@Override
		protected void onPostExecute(TaskResult result) {
			// Only code 200 with status 1 counts as success, setting RESULT_OK and finishing; 601
			// and 603 hand off to the inherited error handlers, and other codes show the server
			// message or a generic failure toast.
			int code = result.getCode();
			if (code == 200) {
				dismissProgressDialog();
				int status = result.getStatus();
				if (status == 1) {
					CommonUtil.showToast(theActivity, "发送成功");
					theActivity.setResult(RESULT_OK);
					theActivity.finish();
				} else {
					String message = result.getMessage();
					if (!TextUtils.isEmpty(message)) {
						CommonUtil.showToast(theActivity, message);
					}
				}
			} else if (code == 601) {
				error601Refresh();
				dismissProgressDialog();
				CommonUtil.showToast(theActivity, "暂时无法发送，请稍后再试");
			} else if (code == 603) {
				dismissProgressDialog();
				error603();
			} else if (code == -2) {
				dismissProgressDialog();
				CommonUtil.showToast(theActivity, R.string.request_timeout_tip);
			} else if (code == -1) {
				dismissProgressDialog();
				CommonUtil.showToast(theActivity, "暂时无法发送，请稍后再试");
			} else {
				dismissProgressDialog();
				String message = result.getMessage();
				if (!TextUtils.isEmpty(message)) {
					CommonUtil.showToast(theActivity, message);
				} else {
					CommonUtil.showToast(theActivity, "发送失败");
				}
			}

			// Cleared on every branch, so the user can send again after any outcome.
			theActivity.mIsRuning = false;
		}

		private void dismissProgressDialog() {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		}
	}

}
