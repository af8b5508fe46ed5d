// Stand-in for the Sina Weibo SDK (not served): only the members this app calls.
package com.sina.weibo.sdk.api.share;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Makes the Sina Weibo share API.
 */
public class WeiboShareSDK {

    private static final String WEIBO_PACKAGE = "com.sina.weibo";

    public static IWeiboShareAPI createWeiboAPI(final Context context, String appKey) {
        return new IWeiboShareAPI() {
            @Override
            public boolean isWeiboAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }
        };
    }
}
