// Stand-in for the WeChat open SDK (not served): only the members this app calls.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

/**
 * The WeChat API object made by {@link WXAPIFactory#createWXAPI}.
 */
public interface IWXAPI {

    /**
     * Reads a WeChat reply carried by the intent and passes it to the handler.
     *
     * @return true when the intent held a reply
     */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

    /**
     * Sends a request to WeChat.
     *
     * @return true when the request was accepted
     */
    boolean sendReq(BaseReq req);
}
