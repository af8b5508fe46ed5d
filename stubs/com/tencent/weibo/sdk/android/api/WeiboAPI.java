// Stand-in for the Tencent Weibo SDK (not served): only the members this app calls.
package com.tencent.weibo.sdk.android.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.weibo.sdk.android.model.AccountModel;
import com.tencent.weibo.sdk.android.model.ModelResult;
import com.tencent.weibo.sdk.android.network.HttpCallback;

/**
 * Tencent Weibo posts. The stand-in keeps the last post in {@link #lastContent} / {@link #lastPic} and answers
 * later on the calling thread's looper (the main looper when the caller has none): success when the account has
 * a token and the text is not empty.
 */
public class WeiboAPI {

    /** Text of the last post. */
    public static String lastContent;
    /** Picture of the last post. */
    public static Bitmap lastPic;

    private final AccountModel account;

    public WeiboAPI(AccountModel account) {
        this.account = account;
    }

    /** Posts text with a picture; lon/lat, flags, target class and result type are not used here. */
    public void addPic(Context context, String content, String format, double longitude, double latitude,
            Bitmap pic, int syncFlag, int compatibleFlag, final HttpCallback callback, Class<?> targetClass,
            int resultType) {
        lastContent = content;
        lastPic = pic;
        final ModelResult result = new ModelResult();
        result.setSuccess(account != null && !TextUtils.isEmpty(account.getAccessToken())
                && !TextUtils.isEmpty(content));
        Looper looper = Looper.myLooper();
        new Handler(looper != null ? looper : Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }
}
