/*
 * Changes the account password. The three fields are checked, then a background task posts to the
 * "modifypwd" service with uid, username, old and new password, rand code and push id. Code 200
 * with status 1 signs the user out locally and sends them to login. Other codes become toasts or
 * go to the inherited 601/603 handlers. mIsRefreshing blocks a second request until onPostExecute
 * clears it.
 */
package com.branolio.gain.personal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.CodeGCActivity;
import com.branolio.gain.util.CommonUtil;
import com.branolio.gain.util.DBHelper;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.util.PreferenceTool;
import com.branolio.gain.util.TaskResult;
import com.branolio.gain.vo.UserVo;
import com.branolio.gain.webservice.ClientRequest;
import com.branolio.gain.webservice.ServiceUrl;
import com.branolio.gain.widget.ClearableEditText;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * 修改密码Activity
 */
public class ModifyPasswordActivity extends CodeGCActivity implements View.OnClickListener {

	/**
	 * True from the start of a task until its onPostExecute, so extra taps pass validation but
	 * start nothing.
	 */
	private boolean mIsRefreshing = false;

	private ClearableEditText edtOld;
	private ClearableEditText edtNew;
	private ClearableEditText edtConfirm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_activity_modify_password);
		bindActivity(this);
		initViews();
	}

	@Override
	public void onResume() {
		super.onResume();
		// 百度移动统计
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// 百度移动统计
		StatService.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.common_title_bar_ib_left:
				finish();
				break;
			case R.id.modify_password_activity_tv_save:
				executeSubmit();
				break;
		}
	}

	private void initViews() {
		// ===================头部开始===================
		showArrowLeft();
		setArrowLeftClickListener(this);
		setTitleText(R.string.modify_password);
		// ===================头部结束===================

		// 旧密码
		edtOld = (ClearableEditText) findViewById(R.id.modify_password_activity_edit_old);
		// 新密码
		edtNew = (ClearableEditText) findViewById(R.id.modify_password_activity_edit_new);
		// 确认密码
		edtConfirm = (ClearableEditText)findViewById(R.id.modify_password_activity_edit_confirm);
		// 保存
		TextView tvSave = (TextView) findViewById(R.id.modify_password_activity_tv_save);
		tvSave.setOnClickListener(this);
	}

	/**
	 *
	 * 提交任务
	 */
	private void executeSubmit() {
		// Input is trimmed, so spaces alone count as empty and edge spaces are never sent.
		String oldPwd = edtOld.getEditableText().toString().trim();
		if (TextUtils.isEmpty(oldPwd)) {
			CommonUtil.showToast(this, "请输入旧密码");
			return;
		}
		String newPwd = edtNew.getEditableText().toString().trim();
		if (TextUtils.isEmpty(newPwd)) {
			CommonUtil.showToast(this, "请输入新密码");
			return;
		}
		String confirm = edtConfirm.getEditableText().toString().trim();
		if (TextUtils.isEmpty(confirm)) {
			CommonUtil.showToast(this, "请确认新密码");
			return;
		}
		// Once the two fields match, confirm is what gets sent as the new password.
		if (!confirm.equals(newPwd)) {
			CommonUtil.showToast(this, "两次输入的新密码不一致");
			return;
		}
		hideSoftKeyboard();
		if (!mIsRefreshing) {
			// Assumes a logged-in user; with a null UserVo, uv.getUid() throws.
			UserVo uv = GCApp.getUerVo();
			SubmitTask task = new SubmitTask(this);
			// The argument order must match PARAMETERS: uid, username, oldpwd, newpwd, randcode,
			// pushno.
			task.execute(String.valueOf(uv.getUid()), uv.getUsername(), oldPwd, confirm, uv.getRandCode(), GCApp.getPushId());
			mIsRefreshing = true;
		}
	}

	private class SubmitTask extends AsyncTask<String, Integer, TaskResult> {

		/**
		 * Each key is paired by position with the value at the same index in params.
		 */
		private final String[] PARAMETERS = { "uid", "username", "oldpwd", "newpwd", "randcode", "pushno" };

		private ProgressDialog mProgressDialog;
		private ModifyPasswordActivity theActivity;

		public SubmitTask(ModifyPasswordActivity activity) {
			WeakReference<ModifyPasswordActivity> mActivity = new WeakReference<ModifyPasswordActivity>(activity);
			theActivity = mActivity.get();
		}

		@Override
		protected void onPreExecute() {
			// The dialog cannot be cancelled, so the user waits for the result.
			if (null == mProgressDialog) {
				mProgressDialog = new ProgressDialog(theActivity);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setMessage("正在提交...");
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);
			}
			mProgressDialog.show();
		}

		@Override
		protected TaskResult doInBackground(String... params) {
			TaskResult tr = new TaskResult();
			ServiceUrl su = new ServiceUrl("modifypwd");
			su.setServiceKey(PARAMETERS);
			su.setServiceValue(params);
			ClientRequest cr = new ClientRequest(theActivity);
			String strResponse;
			try {
				// An empty response becomes code -2, shown as a timeout. Any exception, network or
				// JSON, becomes code -1.
				strResponse = cr.getJson(su.getServiceValue());
				if (!TextUtils.isEmpty(strResponse)) {
					JSONObject jsonResponse = new JSONObject(strResponse);
					String message = "";
					// optInt gives 0 when "code" is missing, so such a reply takes the generic
					// failure branch. Without "data", status is never set and the message stays
					// "".
					int code = jsonResponse.optInt("code");
					JSONObject jsonData = jsonResponse.optJSONObject("data");
					if (null != jsonData) {
						message = jsonData.optString("message");
						int status = jsonData.optInt("status");
						tr.setStatus(status);
						// Only code 200 together with status 1 logs the user out locally. It
						// clears the saved password and login flag, then deletes the account rows
						// (+uid, and -uid as a mobile login saves it).
						// params[0] came from String.valueOf(uid), so parseInt gets the same
						// number back.
						if (code == 200 && (status == 1)) {
							PreferenceTool.putString("key.password", "");
							PreferenceTool.putBoolean("key.is.login", false);
							PreferenceTool.commit();
							GCApp.setUserVo(null);
							GCApp.isLogin = false;
							// 数据库中删除账号
							DBHelper.deleteAccount(theActivity, Integer.parseInt(params[0]));
							DBHelper.deleteAccount(theActivity, -Integer.parseInt(params[0]));
						}
					}
					tr.setCode(code);
					tr.setMessage(message);
				} else {
					tr.setCode(-2);
				}
			} catch (Exception e) {
				e.printStackTrace();
				tr.setCode(-1);
			}
			return tr;
		}

		@Override
		protected void onPostExecute(TaskResult result) {
			int code = result.getCode();
			// Code 200 with a status other than 0 or 1 only closes the dialog.
			if (200 == code) {
				dismissProgressDialog();
				int status = result.getStatus();
				if (1 == status) {
					// doInBackground has already signed the user out, so the screen closes
					// whatever the message.
					CommonUtil.showToast(theActivity, "密码修改成功，请重新登录");
					// Needs MeFragment.instance to exist. doLogin brings the purchaser view
					// forward and refreshes it.
					MeFragment.instance.doLogin();
					startNextActivity(LoginActivity.class);
					theActivity.setResult(Activity.RESULT_OK);
					theActivity.finish();
				} else if (0 == status) {
					if (!TextUtils.isEmpty(result.getMessage())) {
						CommonUtil.showToast(theActivity, result.getMessage());
					}
				}
			} else if (601 == code) {
				// Codes 601 and 603 go to handlers inherited from CodeGCActivity. For 601 the
				// handler runs before the dialog closes, for 603 after.
				error601Refresh();
				dismissProgressDialog();
			} else if (603 == code) {
				dismissProgressDialog();
				error603();
			} else if (code == -2) {
				dismissProgressDialog();
				CommonUtil.showToast(theActivity, R.string.request_timeout_tip);
			} else {
				// Catches -1 and every unlisted code. For -1 no message was set, so the "提交失败"
				// text is used unless getMessage returns something non-empty.
				dismissProgressDialog();
				String message = result.getMessage();
				if (!TextUtils.isEmpty(message)) {
					CommonUtil.showToast(theActivity, message);
				} else {
					CommonUtil.showToast(theActivity, "提交失败");
				}
			}
			// Cleared on every path so that a later tap can submit again.
			theActivity.mIsRefreshing = false;
		}

		// 关闭ProgressDialog
		private void dismissProgressDialog() {
			if (null != mProgressDialog) {
				mProgressDialog.dismiss();
			}
		}
	}
}
