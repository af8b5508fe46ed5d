// Stand-in for the Baidu push SDK (not served): only the members this app calls.
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

/**
 * Baidu push. The stand-in only notes the start: pushes reach this app through the Xiaomi push stand-in.
 */
public class PushManager {

    public static void startWork(Context context, int loginType, String apiKey) {
        Log.i("PushManager", "startWork, api key " + apiKey);
    }
}
