// Stand-in for the Tencent QQ / Qzone SDK (not served): only the members this app calls.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The QQ API object. The stand-in answers a Qzone share as a user who posts it: the parameters are kept in
 * {@link #lastShareParams} and the listener hears onComplete on the calling thread's looper (the main looper
 * when the caller has none, as the SDK's own screen would answer).
 */
public class Tencent {

    /** The parameters of the last Qzone share. */
    public static Bundle lastShareParams;

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void shareToQzone(Activity activity, Bundle params, final IUiListener listener) {
        lastShareParams = params;
        final JSONObject response = new JSONObject();
        try {
            response.put("ret", 0);
            response.put("appid", appId);
        } catch (JSONException e) {
            // cannot happen with these values
        }
        Looper looper = Looper.myLooper();
        new Handler(looper != null ? looper : Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onComplete(response);
                }
            }
        });
    }
}
