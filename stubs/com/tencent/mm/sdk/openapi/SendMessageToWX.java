// Stand-in for the WeChat open SDK (not served): only the members this app calls.
package com.tencent.mm.sdk.openapi;

/**
 * Sharing a message to a WeChat chat or to Moments.
 */
public class SendMessageToWX {

    /**
     * The share request: what to send and where.
     */
    public static class Req extends BaseReq {

        /** To a chat the user picks. */
        public static final int WXSceneSession = 0;
        /** To the user's Moments. */
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;
    }
}
