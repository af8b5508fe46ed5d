// Stand-in for the Tencent Weibo SDK (not served): only the members this app calls.
package com.tencent.weibo.sdk.android.api.util;

import android.content.Context;

import java.util.Properties;

/**
 * The SDK's saved values (token, open id…) and its configuration.
 */
public class Util {

    private static final String PREFS = "tencent_weibo_sdk";

    /** The saved value, or "" when there is none. */
    public static String getSharePersistent(Context context, String key) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void saveSharePersistent(Context context, String key, String value) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /** The app's key (numeric) and secret; placeholders, as the app's other keys are. */
    public static Properties getConfig() {
        Properties config = new Properties();
        config.setProperty("APP_KEY", "100000000");
        config.setProperty("APP_KEY_SEC", "YOUR_TENCENT_WEIBO_APP_SECRET");
        return config;
    }
}
