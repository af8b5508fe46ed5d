/*
 * Receives Mi Push callbacks and turns each pass-through message into shared static state on GCApp
 * (type, tid, pushStr), then launches an activity. After registration succeeds it binds the device
 * to the alias given by GCApp.getPushId().
 */
package com.branolio.gain.push;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.branolio.gain.MainActivity;
import com.branolio.gain.SplashActivity;
import com.branolio.gain.util.GCApp;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 小米推送消息接收
 */
public class MPushMessageReceiver extends PushMessageReceiver {

	public MPushMessageReceiver() {
		super();
	}

	@Override
	public void onReceiveMessage(Context context, MiPushMessage message) {

		System.out.println("#######################message = " + message.getContent());
		updateContent(context, message.getContent());
	}

	@Override
	public void onCommandResult(Context context, MiPushCommandMessage message) {
		String command = message.getCommand();
		List<String> arguments = message.getCommandArguments();
		String log = "";
		// Result code 0 means success, and only then is the first argument the registration ID.
		// The alias is set right away. A failed register or alias command leaves log empty; only
		// other commands log their reason.
		if (MiPushClient.COMMAND_REGISTER.equals(command)) {
			if (message.getResultCode() == 0L) {
				String mRegID = arguments.get(0);
				System.out.println("################mRegID = " + mRegID);
				MiPushClient.setAlias(context, GCApp.getPushId(), null);
			}
		} else if (MiPushClient.COMMAND_SET_ALIAS.equals(command)) {
			if (message.getResultCode() == 0L) {
				String mAlias = arguments.get(0);
				System.out.println("################mAlias = " + mAlias);

			}
		} else {
			log = message.getReason();
		}
		System.out.println("################log = " + log);

	}

	/**
	 * 更新内容
	 */
	private void updateContent(Context context, String content) {
		if (content != null && !TextUtils.isEmpty(content)) {
			try {
				JSONObject customJson = new JSONObject(content);
				// type is read first because it decides how tid is stored below. If this message
				// has no type, the value left from an earlier message is used. A non-integer type
				// throws, which skips the rest, but the activity is still launched.
				if (!customJson.isNull("type")) {
					GCApp.type = customJson.getInt("type");
					System.out.println("************type = " + GCApp.type);
				}
				if (!customJson.isNull("tid")) {
					// With type 4, tid is kept as text in pushStr; otherwise it must be an
					// integer. A later upgradedata field overwrites pushStr.
					if (GCApp.type == 4) {
						GCApp.pushStr = customJson.optString("tid");
					} else {
						GCApp.tid = customJson.getInt("tid");
					}
					System.out.println("************opid = " + GCApp.tid);
				}
				if (!customJson.isNull("upgradedata")) {
					GCApp.pushStr = customJson.optString("upgradedata");
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		// Runs even when the content is empty or unparsable. NEW_TASK is needed because the start
		// comes from the application context, not an activity. A running app goes to MainActivity
		// with CLEAR_TOP; otherwise it starts at SplashActivity.
		Intent intent = new Intent();
		if (GCApp.isOpen) {
			intent.setClass(context.getApplicationContext(), MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else {
			intent.setClass(context.getApplicationContext(), SplashActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		context.getApplicationContext().startActivity(intent);
	}

	/**
	 * Returns the current local time without a year, for example 03-07 14:05:09.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getSimpleDate() {
		// HH is a 24-hour clock, so 14:05:09 prints as 14:05:09.
		SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss");
		return format.format(new Date());
	}

}
