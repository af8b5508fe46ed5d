// Stand-in for the WeChat open SDK (not served): only the members this app calls.
package com.tencent.mm.sdk.openapi;

/**
 * A message shared to WeChat: title, description, thumbnail and the web page it links to.
 */
public class WXMediaMessage {

    public String title;
    public String description;
    public byte[] thumbData;
    public WXWebpageObject mediaObject;

    public WXMediaMessage(WXWebpageObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
