/*
 * Listens for a connectivity broadcast and, when an active network reports itself available,
 * starts a token fetch with a HomeTokenHandler bound to the app's shared preferences. It uses
 * GetTokenThread's constructor without a mode, unlike the activity error handlers.
 */
package com.branolio.gain.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.branolio.gain.util.Constants;

/**
 * 网络连接监听器
 */
public class ConnectionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        System.out.println(conManager.getActiveNetworkInfo());
        // Nothing happens when there is no active network or it is not available.
        if (conManager.getActiveNetworkInfo() != null) {
            if (conManager.getActiveNetworkInfo().isAvailable()) {
                // 可用网络。刷新Token
                SharedPreferences sp = context.getSharedPreferences(Constants.getSharedPreferencesName(), Context.MODE_PRIVATE);
                // The looper of the thread running onReceive; HomeTokenHandler uses it to receive
                // the fetch result.
                Looper looper = Looper.myLooper();
                HomeTokenHandler mHandler = new HomeTokenHandler(context, sp, looper);
                new GetTokenThread(context, mHandler).start();
            }
        }
    }
}
