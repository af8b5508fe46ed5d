// Stand-in for the Sina Weibo SDK (not served): only the members this app calls.
package com.sina.weibo.sdk.net;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of a Sina Weibo request, text values and pictures, in the order they were put.
 */
public class WeiboParameters {

    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void put(String key, Bitmap value) {
        values.put(key, value);
    }

    /** The value put under the key (a String or a Bitmap), or null. */
    public Object get(String key) {
        return values.get(key);
    }
}
