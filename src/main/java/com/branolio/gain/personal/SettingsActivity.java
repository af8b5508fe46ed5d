/*
 * Shows the settings screen: a switch for loading HD images, a clear-cache entry and a
 * push-settings entry. The push status is taken from the app-wide copy on GCApp when one exists;
 * otherwise GetPushTask fetches it in the background, and it is fetched again on every onRestart.
 * A successful fetch is written both to this activity and to GCApp in onPostExecute. Cache
 * clearing runs on a ClearCacheThread started from a confirmation dialog, and the thread reports
 * back through SettingsHandler, which is bound to the UI thread's looper in initDatas, so its
 * toasts are shown on that thread.
 */
package com.branolio.gain.personal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.CodeGCActivity;
import com.branolio.gain.util.CommonUtil;
import com.branolio.gain.util.Constants;
import com.branolio.gain.util.FileUtil;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.util.PreferenceTool;
import com.branolio.gain.vo.PushStatusVo;
import com.branolio.gain.webservice.ClientRequest;
import com.branolio.gain.webservice.ServiceUrl;
import com.branolio.gain.widget.SwitchButton;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends CodeGCActivity
		implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	
	/**
	 * Message codes that ClearCacheThread sends to SettingsHandler: 1 when neither cache folder
	 * existed, 2 when at least one folder was found and emptied.
	 */
	private static final int MSG_FILE_OR_FOLDER_NOT_EXIST = 1;
	private static final int MSG_DELETE_CACHE_SUCCESSFULLY = 2;
	
	private GCApp myApp;

	/**
	 * Created in initDatas during onCreate, before the clear dialog can start a thread that posts
	 * to it.
	 */
	private SettingsHandler mHandler;
	/**
	 * Null until GCApp already holds a status, GetPushTask succeeds, or the push screen returns
	 * one; while it is null, the push entry only shows a toast.
	 */
	private PushStatusVo pushStatus;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		myApp = (GCApp) getApplication();
		
		setContentView(R.layout.personal_activity_settings);
		bindActivity(this);
		
		initViews();
		initDatas();
		
		// Reuses a status already fetched in this process, and starts a network request only when
		// there is none.
		if(myApp.pushStatus == null){
			GetPushTask task = new GetPushTask();
			task.execute();
		}else{
			pushStatus = myApp.pushStatus;
		}
		
	}
	
	@Override
	public void onResume(){
	    super.onResume();
	    StatService.onResume(this);
	}
	
	@Override
	public void onPause(){
	    super.onPause();
	    StatService.onPause(this);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to this screen, for example from the push screen, fetches the status again
		// even if one is cached; the current copy is replaced only if the new request succeeds.
		GetPushTask task = new GetPushTask();
		task.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On RESULT_OK, the status the push screen sends back under "pushStatus" replaces the
		// local one; any other result keeps the current copy.
		if(resultCode == Activity.RESULT_OK){
			pushStatus = (PushStatusVo) data.getSerializableExtra("pushStatus");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_title_bar_ib_left:
			finish();
			break;

		case R.id.settings_activity_tv_clear_cache:
			showAlertDialogForClear();
			break;

		case R.id.settings_activity_tv_push_set:
			// A null status means no fetch has succeeded yet, so a try-again-later toast is shown
			// instead of opening the push screen.
			if(pushStatus == null){
			    Toast.makeText(this, "网络不太给力，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
	     	}
			Intent pushIntent = new Intent(this, PushManageActivity.class);
			// The status travels as a Serializable extra, and the edited copy comes back in
			// onActivityResult.
			pushIntent.putExtra("pushStatus", pushStatus);
			startActivityForResult(pushIntent, 0);
			break;
			
		default:
			break;
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Updates the process-wide flag at once and also stores it as a preference, followed by
		// commit.
		GCApp.isLoadHDImage = isChecked;
		PreferenceTool.putBoolean("key.laod.hd.image", isChecked);
		PreferenceTool.commit();
	}

	private void initViews() {
		showArrowLeft();
		setArrowLeftClickListener(this);
		setTitleText(R.string.settings);
		
		SwitchButton swicth = (SwitchButton)findViewById(R.id.settings_activity_sb_load_image);
		// The initial state is set before the listener is attached, so it does not write the
		// preference again.
		swicth.setChecked(GCApp.isLoadHDImage);
		swicth.setOnCheckedChangeListener(this);
		
		TextView tvClear = (TextView) findViewById(R.id.settings_activity_tv_clear_cache);
		tvClear.setOnClickListener(this);
		
		TextView pushSet = (TextView) findViewById(R.id.settings_activity_tv_push_set);
		pushSet.setOnClickListener(this);
	}
	
	private void initDatas(){
		// Runs from onCreate, so this is the UI thread's looper and handleMessage runs on the UI
		// thread.
		Looper looper = Looper.myLooper();
		mHandler = new SettingsHandler(this, looper);
	}
	
	private void showAlertDialogForClear(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle("提醒");
		builder.setMessage("确定要清除缓存？");
		builder.setPositiveButton("确定", 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The deletion runs on a new thread so file work stays off the UI thread; each
				// confirm starts another thread.
				ClearCacheThread thread = new ClearCacheThread();
				thread.start();
			}
		});
		builder.setNegativeButton("取消", 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	private class ClearCacheThread extends Thread {
		@Override
		public void run(){
			// The image loader caches are cleared first, whether or not the folders below exist.
			mImageLoader.clearDiscCache();
			mImageLoader.clearMemoryCache();
			
			List<File> targetFiles = new ArrayList<File>();
			File tempFile = FileUtil.getExternalCacheDir(SettingsActivity.this, "gcgain/temp");
			// Only folders that exist are collected. The "no cache" message is sent only when both
			// are absent, even though the image loader caches above were cleared anyway.
			if(tempFile.exists()){
				targetFiles.add(tempFile);
			}

			File picassoFile = new File(Constants.PICASSO_CACHE_PATH);
			if(picassoFile.exists()){
				targetFiles.add(picassoFile);
			}

			if(!targetFiles.isEmpty()){
				for(File file : targetFiles){
					if(file.exists()){
						/*
						 * 递归删除某个目录下的所有文件  
						 */
						FileUtil.RecursionDeleteFile(file);
						/*
						 * 清除以后文件夹还存在(需新建)
						 */
						file.mkdirs();
					}
				}
				// Posted to the UI-thread handler, which shows the success toast.
				mHandler.sendEmptyMessage(MSG_DELETE_CACHE_SUCCESSFULLY);
			}else{
				mHandler.sendEmptyMessage(MSG_FILE_OR_FOLDER_NOT_EXIST);
			}
		}
	}
	
   /**
    * Fetches the push settings using the push id, random code and uid. It returns 0 on success or
    * for any server code it does not check, 2 when there is no response or the JSON is malformed,
    * 60301 when GCApp has no user object, and 601 or 603 as sent by the server.
    */
   class GetPushTask extends AsyncTask<Void, Integer, Integer>{

		/**
		 * Stays null unless the reply has code 200 and data.status 1; onPostExecute publishes it
		 * only on the UI thread.
		 */
		private PushStatusVo fetched;

		@Override
		protected Integer doInBackground(Void... params) {
			int code = 0;
			ServiceUrl su = new ServiceUrl("pushmanage");
			// These keys are paired by position with the values set below: pushno with the push
			// id, randcode, uid, then type "all" and val "1".
			su.setServiceKey("pushno", "randcode", "uid", "type", "val");
			
			if(GCApp.getUerVo() == null){
				code = 60301;  //用户信息为空
				return code;
			}
			
			su.setServiceValue(GCApp.getPushId()
					, GCApp.getUerVo().getRandCode()
					, GCApp.getUerVo().getUid()
					, "all", "1");
			ClientRequest client = new ClientRequest(getApplicationContext());
			String json = client.getJson(su.getServiceValue());
			
			if(json == null){
				code = 2; //网络异常
				return code;
			}
			try {
				JSONObject jsonObj = new JSONObject(json);
				// optInt yields 0 when "code" is missing, so such a reply falls through and
				// returns 0 with no status.
				int nCode = jsonObj.optInt("code");
				if(nCode == 601){
					code = 601;
					return code;
				}
				if(nCode == 603){
					code = 603;
					return code;
				}
				if(nCode == 200){
					// Expected shape: {code:200, data:{status:1, data:{is_pushcard, is_nodisturb,
					// starttime, endtime, is_pushmsg:{...}, is_pushenq:{...}, is_pushsign}}}.
					// getJSONObject throws when a nested object is missing, and that case ends as
					// code 2.
					jsonObj = jsonObj.getJSONObject("data");
					if(jsonObj.optInt("status") == 1){
						PushStatusVo pushStatus = new PushStatusVo();
						jsonObj = jsonObj.getJSONObject("data");
						pushStatus.setCard(jsonObj.optInt("is_pushcard"));
						pushStatus.setDontDisturb(jsonObj.optInt("is_nodisturb"));
						pushStatus.setStartTime(jsonObj.optString("starttime"));
						pushStatus.setEndTime(jsonObj.optString("endtime"));
						
						JSONObject innerJsonObj = jsonObj.getJSONObject("is_pushmsg");
						pushStatus.setMsgAll(innerJsonObj.optInt("all"));
						pushStatus.setMsgSys(innerJsonObj.optInt("system"));
						pushStatus.setMsgService(innerJsonObj.optInt("service"));
						pushStatus.setMsgLeave(innerJsonObj.optInt("msg"));
						
						innerJsonObj =jsonObj.getJSONObject("is_pushenq");
						pushStatus.setEnquiryAll(innerJsonObj.optInt("all"));
						pushStatus.setEnquiryNew(innerJsonObj.optInt("newenq"));
						pushStatus.setEnquiryReplay(innerJsonObj.optInt("renewenq"));
						
						pushStatus.setSign(jsonObj.optInt("is_pushsign"));
						
						// Assigned only after every field is read, so a parse failure part way
						// through never publishes a partial status.
						fetched = pushStatus;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				fetched = null;
				// A parse failure is reported with the same code as a missing response.
				code = 2;  //网络异常
			}	
			return code;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Also storing the status on GCApp lets the next SettingsActivity in this process skip
			// the network call.
			if(fetched != null){
				pushStatus = fetched;
				myApp.pushStatus = fetched;
			}
			
			// Code 2 and any other nonzero code have no branch here. 601, 603 and 60301 go to
			// error601Refresh, error603 and error603Finish.
			if(result != 0 ){
				if(result == 601 ){
					error601Refresh();
				}
				if(result == 603){
					error603();
				}
				if(result == 60301){
					error603Finish();
				}
			}
		}
	}
	
	/**
	 * @Description 此Handler必须定义为static, 因为Handler和Java GC回收有关. 
	 * 如果不定义为static，会导致内存泄漏         
	 */
	private static class SettingsHandler extends Handler {
		/**
		 * The activity used for the toasts; set once in the constructor from the activity passed
		 * in.
		 */
		SettingsActivity theActivity;
		public SettingsHandler(SettingsActivity activity, Looper looper){ 
		    super(looper);
		    WeakReference<SettingsActivity> refActivity = new WeakReference<SettingsActivity>(activity);
		    theActivity = refActivity.get();
		}
		
		@Override
        public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only the two cache-clearing codes are handled; other codes are ignored.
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
}
