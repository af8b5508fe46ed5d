// Stand-in for the Sina Weibo SDK (not served): only the members this app calls.
package com.sina.weibo.sdk.api.share;

/**
 * The Sina Weibo share API made by {@link WeiboShareSDK#createWeiboAPI}.
 */
public interface IWeiboShareAPI {

    /** Whether the Sina Weibo client is on this device. */
    boolean isWeiboAppInstalled();
}
