// Stand-in for the Baidu statistics SDK (not served): only the members this app calls; they do nothing.
package com.baidu.mobstat;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * Page statistics: each screen reports when it shows and hides. No-ops here.
 */
public class StatService {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onResume(Fragment fragment) {
    }

    public static void onPause(Fragment fragment) {
    }
}
