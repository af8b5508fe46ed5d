// Stand-in for the Sina Weibo SDK (not served): only the members this app calls.
package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

/**
 * Sina Weibo sign-in. The stand-in answers {@link #anthorize} as a user who signs in: the listener hears
 * onComplete at once, on the calling thread, with a new token.
 */
public class WeiboAuth {

    /** Lifetime of a token, in seconds (7 days). */
    private static final long EXPIRES_IN = 7L * 24 * 3600;

    private final String appKey;

    public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
        this.appKey = appKey;
    }

    /** Signs in (the SDK's own spelling). */
    public void anthorize(WeiboAuthListener listener) {
        if (listener == null) {
            return;
        }
        Bundle values = new Bundle();
        values.putString("access_token", UUID.randomUUID().toString().replace("-", ""));
        values.putString("expires_in", String.valueOf(EXPIRES_IN));
        values.putString("uid", String.valueOf(Math.abs((appKey + System.nanoTime()).hashCode())));
        listener.onComplete(values);
    }
}
