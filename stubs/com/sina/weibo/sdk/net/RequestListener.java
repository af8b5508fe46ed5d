// Stand-in for the Sina Weibo SDK (not served): only the members this app calls.
package com.sina.weibo.sdk.net;

import com.sina.weibo.sdk.exception.WeiboException;

/**
 * Hears the answer to an asynchronous Sina Weibo request.
 */
public interface RequestListener {

    /** The server's JSON answer. */
    void onComplete(String response);

    void onWeiboException(WeiboException e);
}
