// Stand-in for the WeChat open SDK (not served): only the members this app calls.
package com.tencent.mm.sdk.openapi;

/**
 * WeChat's reply to a request: errCode 0 means the user went through with it.
 */
public class BaseResp {

    public int errCode;

    /** The tag of the request this reply answers. */
    public String transaction;
}
