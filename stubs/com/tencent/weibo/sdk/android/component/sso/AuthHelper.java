// Stand-in for the Tencent Weibo SDK (not served): only the members this app calls.
package com.tencent.weibo.sdk.android.component.sso;

import android.content.Context;

import java.util.UUID;

/**
 * Tencent Weibo sign-in through the Weibo client. The stand-in answers {@link #auth} as a user who signs in:
 * the listener given to {@link #register} hears onAuthPassed with a new token, at once on the calling thread.
 */
public class AuthHelper {

    /** Lifetime of a token, in seconds (7 days). */
    private static final long EXPIRES_IN = 7L * 24 * 3600;

    private static OnAuthListener listener;

    public static void register(Context context, long appId, String appSecret, OnAuthListener authListener) {
        listener = authListener;
    }

    public static void unregister(Context context) {
        listener = null;
    }

    public static void auth(Context context, String state) {
        OnAuthListener l = listener;
        if (l == null) {
            return;
        }
        WeiboToken token = new WeiboToken();
        token.accessToken = UUID.randomUUID().toString().replace("-", "");
        token.expiresIn = EXPIRES_IN;
        token.openID = UUID.randomUUID().toString().replace("-", "");
        l.onAuthPassed("腾讯微博用户", token);
    }
}
