// Stand-in for the WeChat open SDK (not served): only the members this app calls.
package com.tencent.mm.sdk.openapi;

/**
 * A web page link inside a WeChat message.
 */
public class WXWebpageObject {

    public String webpageUrl;
}
