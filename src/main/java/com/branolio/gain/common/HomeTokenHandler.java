/*
 * Handles the results of GetTokenThread on the given Looper. On a normal result it restores the
 * logged-in user from the local database when the login preference is set. It then shows a failure
 * toast if no token is stored. With no network it shows a dialog with GCApp.tipsStr, and the two
 * auto codes ask the user to repeat the action or reload.
 */
package com.branolio.gain.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.branolio.gain.util.Constants;
import com.branolio.gain.util.DBHelper;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.vo.ComInfoVo;
import com.branolio.gain.vo.UserVo;

import java.lang.ref.WeakReference;

public class HomeTokenHandler extends Handler {
	private SharedPreferences sp;

	private Context theActivity;

	public HomeTokenHandler(Context activity,SharedPreferences sp,Looper looper) {
		super(looper);
		WeakReference<Context> mActivity = new WeakReference<Context>(activity);
		theActivity = mActivity.get();
		this.sp = sp;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		if (msg.what == Constants.HANDLER_STATUS_NORMAL) {
			DBHelper helper = new DBHelper();
			// The database must be initialised before the queries below.
			helper.initDatabase(theActivity.getApplicationContext());
			boolean isLogin = sp.getBoolean("key.is.login", false);
			if (isLogin) {
				String username = sp.getString("key.username", "");
				// The username saved in preferences is the lookup key for the stored account.
				UserVo uv = DBHelper.queryAccountByEncryptedUin(theActivity,username);
				if (uv != null) {
					GCApp.setUserVo(uv);
					GCApp.isLogin = true;
					ComInfoVo civ = DBHelper.queryComInfo(theActivity, uv.getUid());
					GCApp.setComInfoVo(civ);
					sp.edit().putBoolean("key.is.login", true);
				}
			}
			// This check runs whether or not the login was restored, so a normal message sent
			// after a timeout or a parse error also shows this toast.
			if(TextUtils.isEmpty(GCApp.secretToken)){
				Toast.makeText(theActivity, "验证失败", Toast.LENGTH_SHORT).show();
			}
			
		} else if (msg.what == Constants.HANDLER_STATUS_NONET) {
			new AlertDialog.Builder(theActivity).setTitle("网络错误")
				.setMessage(GCApp.tipsStr)
				.setNegativeButton("取消", null)
				.setPositiveButton("确定",null).show();
			
		} else if (msg.what == Constants.HANDLER_TOKEN_AUTO_NEXT) {
			Toast.makeText(theActivity, "请重复刚才操作", Toast.LENGTH_SHORT).show();
		} else if (msg.what == Constants.HANDLER_TOKEN_AUTO_REFRESH) {
			Toast.makeText(theActivity, "请重新加载", Toast.LENGTH_SHORT).show();
		}

	}
}
