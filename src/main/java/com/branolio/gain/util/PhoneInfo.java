/*
 * Three independent getters query the telephony and Wi-Fi system services, and nonNull turns any
 * null value into an empty string; each getter wraps its lookup in a catch-all, so a denied
 * permission or a missing service never reaches the caller.
 */
package com.branolio.gain.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/**
 * Device identifiers for the device ID. Each getter gives "" when the value is missing or the app
 * may not read it.
 */
public class PhoneInfo {

    /**
     * The suppression covers getDeviceId, which the platform marks deprecated.
     */
    @SuppressWarnings("deprecation")
    public static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm == null ? "" : nonNull(tm.getDeviceId());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getImsi(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm == null ? "" : nonNull(tm.getSubscriberId());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getLocalMacAddress(Context context) {
        try {
            // The Wi-Fi service is looked up on the application context, whatever context the
            // caller passes.
            WifiManager wm = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm == null ? null : wm.getConnectionInfo();
            return info == null ? "" : nonNull(info.getMacAddress());
        } catch (Exception e) {
            return "";
        }
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
