// Stand-in for the Tencent Weibo SDK (not served): only the members this app calls.
package com.tencent.weibo.sdk.android.network;

/**
 * Hears the result of a Tencent Weibo request.
 */
public interface HttpCallback {

    /** The result, a {@link com.tencent.weibo.sdk.android.model.ModelResult}. */
    void onResult(Object result);
}
