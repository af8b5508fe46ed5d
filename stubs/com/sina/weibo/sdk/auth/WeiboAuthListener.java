// Stand-in for the Sina Weibo SDK (not served): only the members this app calls.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

/**
 * The outcome of a Sina Weibo sign-in.
 */
public interface WeiboAuthListener {

    /** Signed in: the values hold access_token, expires_in (seconds) and uid. */
    void onComplete(Bundle values);

    void onWeiboException(WeiboException e);

    void onCancel();
}
