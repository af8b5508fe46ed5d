/*
 * Splash screen that makes back a two-press exit and, when destroyed, asks the server on a
 * background thread to clear the tokens for the device id copied in onCreate. A first back press
 * arms isExit for 2000 ms, and a second press inside that window kills the process.
 */
package com.branolio.gain;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.branolio.gain.util.GCApp;
import com.branolio.gain.webservice.ClientRequest;
import com.branolio.gain.webservice.ServiceUrl;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 欢迎页，当用户在欢迎页按退出键的时候要退出应用
 */
public class WelcomeActivity extends Activity {
	private Boolean isExit = false;
	private String uniqueStr;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//用于唯一标识设备: the id the token handshake sent, so cleartoken finds the device's tokens
		uniqueStr = GCApp.uniqueStr;
		setContentView(R.layout.splash_activity);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ClearToken clearToken = new ClearToken();
		clearToken.start();
	}

	/**
	 * When not armed, it arms, shows a toast and schedules a one-shot reset whose Timer cancels
	 * itself after firing; when already armed, it kills the process at once.
	 */
	private void exitBy2Click() {
		Timer tExit = null;
		if (isExit == false) {
			isExit = true; // 准备退出
			Toast.makeText(this, "\u518d\u6309\u4e00\u6b21\u9000\u51fa\u7a0b\u5e8f",
					Toast.LENGTH_SHORT).show();
			tExit = new Timer();
			final Timer timer = tExit;
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false; // 取消退出
					timer.cancel();
				}
			}, 2000); // 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务

		} else {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitBy2Click(); // 调用双击退出函数
		}
		// Returns false for every key and never calls the superclass handler.
		return false;
	}
	/**
	 * Runs the cleartoken request on its own thread, so onDestroy returns without waiting for it.
	 */
	class ClearToken extends Thread{

		@Override
		public void run() {
			ServiceUrl su = new ServiceUrl("cleartoken");
			su.setServiceKey("uniquestr");
			su.setServiceValue(uniqueStr);
			ClientRequest client =  new ClientRequest(WelcomeActivity.this.getApplicationContext());
			client.getJson(su.getServiceValue());
		}
		
	}
}
