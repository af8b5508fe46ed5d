/*
 * Handles the splash screen's message. For the normal and no-network status codes it opens the
 * database and restores a logged-in user and company info from it into GCApp. It then starts the
 * guide on first run and the main screen otherwise, and finishes the splash activity. It also
 * keeps the push id in step between GCApp and preferences: a known id is saved, and otherwise the
 * stored one is loaded, with msg.obj as the fallback. Other message codes do nothing.
 */
package com.branolio.gain.common;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.branolio.gain.GuideActivity;
import com.branolio.gain.MainActivity;
import com.branolio.gain.R;
import com.branolio.gain.util.Constants;
import com.branolio.gain.util.DBHelper;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.vo.ComInfoVo;
import com.branolio.gain.vo.UserVo;

import java.lang.ref.WeakReference;

	/**
	 * 启动页跳转Handler
	 */
	public class SplashHandler extends Handler {
		/**
		 * Used for database access, navigation and finish, so it must still be non-null when the
		 * message arrives.
		 */
		private Activity theActivity;
		private SharedPreferences sp;
		
		public SplashHandler(Activity activity, SharedPreferences p, Looper looper) {
			super(looper);
			WeakReference<Activity> mActivity = new WeakReference<Activity>(activity);
			this.theActivity = mActivity.get();
			this.sp = p;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == Constants.HANDLER_STATUS_NORMAL ||
					msg.what == Constants.HANDLER_STATUS_NONET) {
				DBHelper helper = new DBHelper();
				helper.initDatabase(theActivity.getApplicationContext());
				// The user is restored only when the login flag is set and the stored username
				// matches a database account; otherwise GCApp login state is left unchanged.
				boolean isLogin = sp.getBoolean("key.is.login", false);
				if(isLogin){
					//用户已登录
					String username = sp.getString("key.username", "");
					UserVo uv = DBHelper.queryAccountByEncryptedUin(theActivity, username);
					if(null != uv){
						//账号存在数据库
						GCApp.setUserVo(uv);
						GCApp.isLogin = true;
						ComInfoVo civ = DBHelper.queryComInfo(theActivity, uv.getUid());
						GCApp.setComInfoVo(civ);
						sp.edit().putBoolean("key.is.login", true);
					}
				}
				Intent intent = new Intent();
				// key.firstrun defaults to true, so a fresh install goes to GuideActivity.
				boolean isFirst = sp.getBoolean("key.firstrun", true);
				if(isFirst){
					intent.setClass(theActivity, GuideActivity.class);
				}else{
					intent.setClass(theActivity, MainActivity.class);
				}
				intent.putExtra("fromSplash", true);
				theActivity.startActivity(intent);
				theActivity.finish();
				int version = Integer.valueOf(Build.VERSION.SDK_INT);
				// The zoom transition is applied right after finish, only on API level 5 and
				// above.
				if (5 <= version) {
					theActivity.overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
				}
				// msg.obj is the default for a missing stored id, so it must be a String or null.
				if (!TextUtils.isEmpty(GCApp.pushId)) {
					sp.edit().putString("key.pushid", GCApp.pushId).commit();
				}else{
					 GCApp.pushId = sp.getString("key.pushid", (String) msg.obj);
				}
			}
		}
		
	}
