// Stand-in for the Tencent Weibo SDK (not served): only the members this app calls.
package com.tencent.weibo.sdk.android.component.sso;

/**
 * The token a Tencent Weibo sign-in gives.
 */
public class WeiboToken {

    public String accessToken;
    /** Lifetime in seconds. */
    public long expiresIn;
    public String openID;
}
