// Stand-in for the WeChat open SDK (not served): only the members this app calls.
package com.tencent.mm.sdk.openapi;

/**
 * A request sent to WeChat.
 */
public abstract class BaseReq {

    /** The caller's tag for the request; WeChat's reply carries it back. */
    public String transaction;
}
