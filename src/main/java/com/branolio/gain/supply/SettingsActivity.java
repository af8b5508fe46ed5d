/*
 * Settings screen offering password change, cache clearing, push-notification management and
 * logout. Clicks routed through onClick either start child activities for a result, or open a
 * confirmation dialog whose positive button starts background work. Cache deletion runs on a plain
 * thread that reports back through SettingsHandler on the creating looper, while LogoutTask always
 * ends in exit(). Push status is shared with the application object: initData reuses GCApp's copy
 * when present, otherwise GetPushTask fetches it, and onRestart fetches it again. The
 * push-management entry will not open until pushStatus is non-null.
 */
package com.branolio.gain.supply;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.CodeGCActivity;
import com.branolio.gain.personal.MeFragment;
import com.branolio.gain.personal.ModifyPasswordActivity;
import com.branolio.gain.personal.PushManageActivity;
import com.branolio.gain.util.CommonUtil;
import com.branolio.gain.util.Constants;
import com.branolio.gain.util.FileUtil;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.util.PreferenceTool;
import com.branolio.gain.util.TaskResult;
import com.branolio.gain.vo.PushStatusVo;
import com.branolio.gain.vo.UserVo;
import com.branolio.gain.webservice.ClientRequest;
import com.branolio.gain.webservice.ServiceUrl;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置
 */
public class SettingsActivity extends CodeGCActivity implements View.OnClickListener {
	/**
	 * Request code for the password screen; an OK result from it closes this screen too, as
	 * onActivityResult shows.
	 */
	private static final int REQUEST_CODE_MODIFY = 1;// 通知activity 修改密码
	/**
	 * Request code for push management; its OK result carries the edited PushStatusVo back under
	 * the "pushStatus" extra.
	 */
	private static final int REQUEST_CODE_PUT_SET = 2; // 通知 推送管理
	private SettingsHandler mHandler;
	private GCApp myApp;
	/**
	 * Stays null until GetPushTask parses a status of 1 or the application already holds one;
	 * while null, the push settings entry only shows a toast.
	 */
	private PushStatusVo pushStatus;
	
	/**
	 * Message codes handled by SettingsHandler; they share values with the request codes but are
	 * used only as Message.what.
	 */
	private static final int MSG_FILE_OR_FOLDER_NOT_EXIST = 1;
	private static final int MSG_DELETE_CACHE_SUCCESSFULLY = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.supply_activity_settings);
		bindActivity(this);
		initView();
		// initData creates mHandler, which ClearCacheThread posts to, so it must run before any
		// cache clearing can start.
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
	protected void onRestart() {
		super.onRestart();
		// 查询推送
		GetPushTask task = new GetPushTask();
		// Fetches again on each return to the screen, even when the application already holds a
		// status, unlike initData.
		task.execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_MODIFY && resultCode == RESULT_OK) {
			// A successful password change ends this screen as well.
			finish();
		}
		if (requestCode == REQUEST_CODE_PUT_SET && resultCode == RESULT_OK) {
			// Takes the edited status as returned; myApp.pushStatus is not updated here.
			pushStatus = (PushStatusVo) data.getSerializableExtra("pushStatus");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_title_bar_ib_left:
			finish();
			break;
			
		case R.id.supply_activity_settings_tv_modifyPassword: // 修改密码
			startNextActivityForResult(ModifyPasswordActivity.class, REQUEST_CODE_MODIFY);
			break;
			
		case R.id.supply_activity_settings_tv_clearCache: // 清除缓存
			showAlertDialogForClear();
			break;
			
		case R.id.supply_activity_settings_tv_pushSet: // 推送管理
			// Null means no fetch has succeeded yet (no user, no reply, bad JSON, a non-200 code
			// or a status other than 1), so the editor is not opened without data.
			if (pushStatus == null) {
				Toast.makeText(this, "该功能故障，请稍后再试", Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent(this, PushManageActivity.class);
				intent.putExtra("pushStatus", pushStatus);
				startActivityForResult(intent, REQUEST_CODE_PUT_SET);
			}
			break;
			
		case R.id.supply_activity_settings_tv_logoutExit: // 退出登录
			showAlertDialogForExit();
			break;
		}
	}

	private void initView() {
		showArrowLeft();
		setArrowLeftClickListener(this);
		setTitleText(R.string.supply_settings);
		
		TextView tvModifyPassword = (TextView) findViewById(R.id.supply_activity_settings_tv_modifyPassword);
		tvModifyPassword.setOnClickListener(this);
		
		TextView tvClearCache = (TextView) findViewById(R.id.supply_activity_settings_tv_clearCache);
		tvClearCache.setOnClickListener(this);
		
		TextView tvPushSet = (TextView) findViewById(R.id.supply_activity_settings_tv_pushSet);
		tvPushSet.setOnClickListener(this);
		
		TextView tvLogoutExit = (TextView) findViewById(R.id.supply_activity_settings_tv_logoutExit);
		tvLogoutExit.setOnClickListener(this);
	}

	private void initData() {
		// Looper of the thread running onCreate, the main thread, so messages posted from
		// ClearCacheThread are handled where toasts can be shown.
		Looper looper = Looper.myLooper();
		mHandler = new SettingsHandler(this, looper);
		myApp = (GCApp) getApplication();
		// Reuses the status the application already holds to skip a network request; only a null
		// one triggers GetPushTask.
		if (myApp.pushStatus == null) {
			// 查询推送
			GetPushTask task = new GetPushTask();
			task.execute();
		} else {
			pushStatus = myApp.pushStatus;
		}
	}

	/**
	 * Turns the worker thread's result codes into toasts on the handler's looper; any other code
	 * is ignored.
	 */
	private static class SettingsHandler extends Handler {
		SettingsActivity theActivity;
		public SettingsHandler(SettingsActivity activity,Looper looper) {
			super(looper);
			WeakReference<SettingsActivity> refActivity = new WeakReference<SettingsActivity>(activity);
			theActivity = refActivity.get();
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_FILE_OR_FOLDER_NOT_EXIST:
				CommonUtil.showToast(theActivity, "暂无缓存，无需清理");
				break;
			case MSG_DELETE_CACHE_SUCCESSFULLY:
				CommonUtil.showToast(theActivity, "清除缓存成功");
				break;
			}
		}
	}

	/**
	 * Runs off the main thread because it walks and deletes directories; it touches no views and
	 * reports only through mHandler.
	 */
	private class ClearCacheThread extends Thread {
		@Override
		public void run() {
			// 清空缓存
			mImageLoader.clearDiscCache();
			mImageLoader.clearMemoryCache();

			List<File> targetFiles = new ArrayList<File>();
			
			File tempFile = FileUtil.getExternalCacheDir(SettingsActivity.this, "gcgain/temp");
			File picassoFile = new File(Constants.PICASSO_CACHE_PATH);
			// Only directories present now are collected; if neither exists, the not-exist message
			// is sent instead of the success one.
			if (tempFile.exists()) {
				targetFiles.add(tempFile);
			}
			if (picassoFile.exists()) {
				targetFiles.add(picassoFile);
			}
			
			if (!targetFiles.isEmpty()) { // file exists
				for (File file : targetFiles) {
					if (file.exists()) { // folder exists
						FileUtil.RecursionDeleteFile(file);
						// Recreates the path after the recursive delete so it exists for later
						// use; mkdirs does nothing when the directory is still there.
						file.mkdirs();
					}
				}
				// Sent once after the loop for any non-empty list.
				mHandler.sendEmptyMessage(MSG_DELETE_CACHE_SUCCESSFULLY);
			} else { // files don't exist
				mHandler.sendEmptyMessage(MSG_FILE_OR_FOLDER_NOT_EXIST);
			}
		}
	}

	/**
	 * 退出
	 */
	private void exit() {
		// Clears the saved login flag and stores the current role next to it; commit must follow
		// both puts to write them.
		PreferenceTool.putBoolean("key.is.login", false);
		PreferenceTool.putInt("user.role", GCApp.userRole);
		PreferenceTool.commit();
		MyGCSupplierView.needInitLogo = true;
		// 置空可能的之前的供应商界面
		MeFragment.instance.clearSupplierView();
		// Clears process-wide session state; afterwards GCApp.getUerVo is null, which GetPushTask
		// turns into 60301.
		GCApp.setUserVo(null);
		GCApp.setComInfoVo(null);
		GCApp.isLogin = false;
		// RESULT_OK tells the caller that logout happened.
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * 退出的弹出对话框
	 */
	private void showAlertDialogForExit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle("提醒");
		builder.setMessage("您确定要退出吗?");
		builder.setPositiveButton("确定",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// A missing user still sends the logout request, with an empty uid and
						// random code.
						UserVo uv = GCApp.getUerVo();
						String uid = "";
						String randCode = "";
						if (uv != null) {
							uid = String.valueOf(uv.getUid());
							randCode = uv.getRandCode();
						}
						LogoutTask task = new LogoutTask(SettingsActivity.this);
						// Argument order must match PARAMETERS in LogoutTask: uid, uniquestr,
						// randcode, pushno.
						task.execute(uid, GCApp.secretToken, randCode,
								GCApp.getPushId());
					}
				});
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * 清除缓存的提示框
	 */
	private void showAlertDialogForClear() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle("提醒");
		builder.setMessage("确定要清除缓存？");
		builder.setPositiveButton("确定",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Each confirmation starts its own thread.
						ClearCacheThread thread = new ClearCacheThread();
						thread.start();
					}
				});
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Sends the logout request in the background, then on the main thread dismisses its dialog and
	 * calls exit() whatever the server replied, including an empty or unparsable response.
	 */
	public class LogoutTask extends AsyncTask<String, Integer, TaskResult> {
		// request parameter names
		private final String[] PARAMETERS = { "uid", "uniquestr", "randcode",
				"pushno" };
		// references to activity
		private SettingsActivity theActivity;
		// progress dialog
		private ProgressDialog mProgressDialog;

		// constructor
		public LogoutTask(SettingsActivity activity) {
			WeakReference<SettingsActivity> wrActivity = new WeakReference<SettingsActivity>(
					activity);
			theActivity = wrActivity.get();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(theActivity);
				mProgressDialog
						.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setMessage("正在退出...");
				// Dismissing the dialog does not cancel the request; onPostExecute still runs and
				// logs out.
				mProgressDialog.setCancelable(true);
				mProgressDialog.setCanceledOnTouchOutside(true);
			}
			mProgressDialog.show();
		}

		protected TaskResult doInBackground(String... params) {
			TaskResult tr = new TaskResult();
			// Keys and values are paired by position, so params must arrive in PARAMETERS order.
			ServiceUrl su = new ServiceUrl("clearrandcode");
			su.setServiceKey(PARAMETERS);
			su.setServiceValue(params);

			ClientRequest cr = new ClientRequest(
					theActivity.getApplicationContext(), 5000);
			try {
				String strResponse = cr.getJson(su.getServiceValue());
				if (!TextUtils.isEmpty(strResponse)) {
					JSONObject jsonResponse = new JSONObject(strResponse);
					int status = 0;
					String message = "";
					// code comes from the top level, status and message from the nested data
					// object; missing fields give 0 and an empty string. Example:
					// {"code":200,"data":{"status":1}} yields code 200, status 1, message "".
					int code = jsonResponse.optInt("code");
					JSONObject jsonData = jsonResponse
							.optJSONObject("data");
					if (jsonData != null) {
						status = jsonData.optInt("status");
						message = jsonData.optString("message");
					}
					tr.setCode(code);
					tr.setMessage(message);
					tr.setStatus(status);
				}
			} catch (Exception e) {
				// Any failure leaves tr at its defaults, which onPostExecute does not read.
				e.printStackTrace();
			}
			return tr;
		}

		protected void onProgressUpdate(Integer... statusCode) {
			super.onProgressUpdate(statusCode);
		}

		protected void onPostExecute(TaskResult result) {
			super.onPostExecute(result);
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			// Local logout runs once the request finishes, whether it succeeded or not.
			theActivity.exit();
		}
	}

	/**
	 * Fetches push settings and returns a code: 0 for a 200 reply (whatever its status) or any
	 * code other than 601 and 603, 2 for no reply or bad JSON, 601 and 603 from the server, and
	 * 60301 when no user is logged in.
	 */
	class GetPushTask extends AsyncTask<Void, Integer, Integer> {
		public GetPushTask() {
			super();
		}

		protected Integer doInBackground(Void... params) {
			int result = 0;
			ServiceUrl su = new ServiceUrl("pushmanage");
			su.setServiceKey("pushno", "randcode", "uid", "type", "val");
			if (GCApp.getUerVo() == null) {
				// Local code, not sent by the server; onPostExecute maps it to error603Finish.
				result = 60301;
			} else {
				// 推送编号,随机串,用户编号,修改类型(all:总开关)
				su.setServiceValue(GCApp.getPushId(), GCApp.getUerVo()
						.getRandCode(), GCApp.getUerVo().getUid(), "all", "1");
				ClientRequest client = new ClientRequest(
						getApplicationContext());
				String json = client.getJson(su.getServiceValue());
				if (json == null) {
					result = 2;
				} else {
					try {
						JSONObject jsonObj = new JSONObject(json);
						int nCode = jsonObj.optInt("code");
						if (nCode == 601) {
							result = 601;
						} else if (nCode == 603) {
							result = 603;
						} else if (nCode == 200) {
							// data is nested twice: the outer object holds status, and its own
							// data holds the switches. A missing object makes getJSONObject throw
							// JSONException, which gives 2.
							jsonObj = jsonObj.getJSONObject("data");
							int nStatus = jsonObj.optInt("status");
							if (nStatus == 1) {
								PushStatusVo pushStatus = new PushStatusVo();
								jsonObj = jsonObj.getJSONObject("data");
								pushStatus.setCard(jsonObj
										.optInt("is_pushcard"));
								pushStatus.setDontDisturb(jsonObj
										.optInt("is_nodisturb"));
								pushStatus.setStartTime(jsonObj
										.optString("starttime"));
								pushStatus.setEndTime(jsonObj
										.optString("endtime"));
								JSONObject innerJsonObj = jsonObj
										.getJSONObject("is_pushmsg");
								// is_pushmsg and is_pushenq are sub-objects of per-category
								// switches read with optInt, so any absent key reads as 0.
								pushStatus.setMsgAll(innerJsonObj.optInt("all"));
								pushStatus.setMsgSys(innerJsonObj
										.optInt("system"));
								pushStatus.setMsgService(innerJsonObj
										.optInt("service"));
								pushStatus.setMsgLeave(innerJsonObj
										.optInt("msg"));
								innerJsonObj = jsonObj
										.getJSONObject("is_pushenq");
								pushStatus.setEnquiryAll(innerJsonObj
										.optInt("all"));
								pushStatus.setEnquiryNew(innerJsonObj
										.optInt("newenq"));
								pushStatus.setEnquiryReplay(innerJsonObj
										.optInt("renewenq"));
								pushStatus.setSign(jsonObj
										.optInt("is_pushsign"));
								// 存入全局
								myApp.pushStatus = pushStatus;
								// Both copies are written from the background thread; the screen's
								// copy is what the push entry checks.
								SettingsActivity.this.pushStatus = pushStatus;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// An unparsable reply keeps the status fetched earlier.
						result = 2;
					}
				}

			}
			return result;
		}

		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Result 2 has no branch, so a failed or unparsable fetch shows nothing and pushStatus
			// keeps its earlier value.
			if (result == 0) {
				// completed successfully
			} else {
				if (result == 601) {
					error601Refresh();
				} else if (result == 603) {
					error603();
				} else if (result == 60301) {
					// no logged-in user
					error603Finish();
				}
			}
		}
	}
}
