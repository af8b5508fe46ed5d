/*
 * Gets a token in two steps, off the UI thread. run checks the network and claims the class-wide
 * isRun flag, so only one fetch runs at a time. It then requests a challenge array and sums chosen
 * elements into a check value. The nested GetToken thread sends that value with uniqueStr and
 * stores the returned token in GCApp.secretToken. With no network the Handler gets
 * HANDLER_STATUS_NONET. Every other outcome sends the prepared message, and GCApp.tipsStr holds
 * the error text when a step fails. A thread that finds isRun already set does nothing and sends
 * nothing.
 */
package com.branolio.gain.common;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.branolio.gain.util.Constants;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.util.NetworkUtil;
import com.branolio.gain.webservice.ClientRequest;
import com.branolio.gain.webservice.ServiceUrl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTokenThread extends Thread {
	private Context activity;
	private Handler mHandler;
	private int secretValue;
	private String uniqueStr;
	/**
	 * One flag for all instances. It is volatile so other threads see when it is cleared, and it
	 * is set under the class lock.
	 */
	public static volatile boolean isRun = false;	
	public boolean flag;
	public int autoGetToken;
	/**
	 * Obtained in the constructor and sent once with sendToTarget. Its code and its payload,
	 * uniqueStr, are fixed when the thread is built.
	 */
	private Message message;

	public GetTokenThread(Context activity,Handler mHandler) {
		this.activity = activity;
		this.mHandler = mHandler;
		// Takes a copy of the shared identifier when the thread is built. Later changes to it are
		// not picked up.
		this.uniqueStr = GCApp.uniqueStr;
		message = mHandler.obtainMessage(Constants.HANDLER_STATUS_NORMAL,uniqueStr);
	}
	
	public GetTokenThread(Context activity,Handler mHandler,boolean flag) {
		this.activity = activity;
		this.mHandler = mHandler;
		this.uniqueStr = GCApp.uniqueStr;
		this.flag = flag;
		message = mHandler.obtainMessage(Constants.HANDLER_STATUS_NORMAL,uniqueStr);
	}
	
	public GetTokenThread(Context activity,Handler mHandler,int autoGetToken) {
		this.activity = activity;
		this.mHandler = mHandler;
		this.uniqueStr = GCApp.uniqueStr;
		this.autoGetToken = autoGetToken;
		// The value 1 selects the auto-next code and 2 selects the auto-refresh code.
		if(autoGetToken == 1){
			message = mHandler.obtainMessage(Constants.HANDLER_TOKEN_AUTO_NEXT,uniqueStr);
		}
		if(autoGetToken == 2){
			message = mHandler.obtainMessage(Constants.HANDLER_TOKEN_AUTO_REFRESH,uniqueStr);
		}
	}
	
	public void run() {
		
		if (!NetworkUtil.isNetworkConnected(activity.getApplicationContext())) {
			GCApp.tipsStr = "请检查你的网络连接";
			mHandler.sendEmptyMessage(Constants.HANDLER_STATUS_NONET);
		} else {
			boolean claimed;
			// Testing and setting under one lock stops two threads from both seeing false and both
			// going on.
			synchronized (GetTokenThread.class) {
				claimed = !isRun;
				if (claimed) {
					isRun = true;
				}
			}
			if (claimed) {
				ServiceUrl su = new ServiceUrl("frequest");
				su.setServiceKey("uniquestr");
				su.setServiceValue(uniqueStr);
				ClientRequest client = new ClientRequest(activity.getApplicationContext());
				String json = client.getJson(su.getServiceValue());
				if (json == null) {
					GCApp.tipsStr = "验证链接超时,请重试";
					message.sendToTarget();
					// Each failure path here releases the flag before returning.
					isRun = false;
				} else {
					try {
						JSONObject jsonObj = new JSONObject(json);
						if (jsonObj.optInt("code") == 200) {
							JSONArray jsonArr = jsonObj.getJSONArray("data");
							// Example: elements 1, 8, 12, 16 and 18 holding 3, 5, 7, 2 and 4 give
							// secretValue 21, sent as "21". Indexes past the array's end are
							// simply not summed.
							for (int i = 0; i < jsonArr.length(); i++) {
								// 第1,8,12,16,18位累加为校验值
								if (i==1||i == 8 || i == 12 || i == 16 || i == 18) {
									secretValue += jsonArr.getInt(i);
								}
							}
							// isRun stays set on this path, and GetToken clears it.
							new GetToken().start();

						} else {
							GCApp.tipsStr = "验证参数错误,请重试";
							message.sendToTarget();
							isRun = false;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						GCApp.tipsStr = "验证解析错误,请重试";
						message.sendToTarget();
						isRun = false;
					}
				}

			}
		}

	}

	class GetToken extends Thread {

		@Override
		public void run() {
			ServiceUrl su = new ServiceUrl("srequest");
			su.setServiceKey("uniquestr", "checkcode");
			su.setServiceValue(uniqueStr, secretValue + "");
			ClientRequest client = new ClientRequest(activity.getApplicationContext());
			String json = client.getJson(su.getServiceValue());
			// The flag is cleared as soon as the response arrives and before it is parsed, so a
			// new fetch can start while this one is still reporting.
			isRun = false;
			if (json == null) {
				GCApp.tipsStr = "验证链接超时,请重试";
				message.sendToTarget();
			} else {
				try {
					JSONObject jsonObj = new JSONObject(json);
					int nCode = jsonObj.optInt("code");
					// data is read before the code is checked, so a response without a data object
					// goes to the parse-error path whatever its code.
					JSONObject jsonObj1 = jsonObj.getJSONObject("data");
					if (nCode != 200) {
						GCApp.tipsStr = "验证参数错误,请重试";
						message.sendToTarget();
						return;
					}
					GCApp.secretToken = jsonObj1.optString("token");
				} catch (JSONException e) {
					e.printStackTrace();
					GCApp.tipsStr = "验证解析错误,请重试";
					message.sendToTarget();
					return;
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				message.sendToTarget();
			}

		}
	}
}
