package com.branolio.gain.common;

import android.app.Activity;

import com.branolio.gain.util.GCApp;
import com.branolio.gain.webservice.ClientRequest;
import com.branolio.gain.webservice.ServiceUrl;

/**
 * 访问日志批传线程
 */
public class VerifyLogThread extends Thread {

	public final int DEV_TYPE = 2; // 设备类型
	private int code;
	private Activity activity;
	private String log;

	/**
	 * activity is used only for its application context.
	 */
	public VerifyLogThread(int code, Activity activity) {
		this.code = code;
		this.activity = activity;
		// Read on the caller's thread: a token request started right after overwrites it.
		this.log = GCApp.accessLog;
	}

	@Override
	public void run() {
		ServiceUrl su = new ServiceUrl("log");
		su.setServiceKey("code", "plat", "data");
		// Sends the GCApp.accessLog read when the thread was made, tagged with code and DEV_TYPE.
		su.setServiceValue(code, DEV_TYPE, log);
		ClientRequest client = new ClientRequest(activity.getApplicationContext());
		client.getJson(su.getService(), su.getParams());
		
		// 清空信息
		GCApp.accessLog = "";
		GCApp.tempLog = "";
	}

}
