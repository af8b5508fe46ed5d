// Stand-in for the Sina Weibo SDK (not served): only the members this app calls.
package com.sina.weibo.sdk.net;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sina.weibo.sdk.exception.WeiboException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Runs Sina Weibo requests. The stand-in keeps the last request ({@link #lastUrl}, {@link #lastParams},
 * {@link #lastMethod}) and answers it later on the calling thread's looper (the main looper when the caller has
 * none): posting a status (statuses/update.json, statuses/upload.json) with a token and a text answers the
 * created status, as the server does; anything else fails.
 */
public class AsyncWeiboRunner {

    public static String lastUrl;
    public static WeiboParameters lastParams;
    public static String lastMethod;

    private static long nextId = 1;

    public static void requestAsync(String url, WeiboParameters params, String httpMethod,
            final RequestListener listener) {
        lastUrl = url;
        lastParams = params;
        lastMethod = httpMethod;
        String response = null;
        WeiboException error = null;
        Object token = params == null ? null : params.get("access_token");
        Object status = params == null ? null : params.get("status");
        if (!(token instanceof String) || TextUtils.isEmpty((String) token)) {
            error = new WeiboException("no access_token");
        } else if (url == null
                || !(url.endsWith("/statuses/update.json") || url.endsWith("/statuses/upload.json"))) {
            error = new WeiboException("not served: " + url);
        } else if (!(status instanceof String) || TextUtils.isEmpty((String) status)) {
            error = new WeiboException("content is null");
        } else {
            String createdAt = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date());
            response = "{\"created_at\":" + JSONObject.quote(createdAt) + ",\"id\":" + (nextId++)
                    + ",\"text\":" + JSONObject.quote((String) status) + "}";
        }
        final String answer = response;
        final WeiboException failure = error;
        Looper looper = Looper.myLooper();
        new Handler(looper != null ? looper : Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (failure != null) {
                    listener.onWeiboException(failure);
                } else {
                    listener.onComplete(answer);
                }
            }
        });
    }
}
