/*
 * Declares the names of the two custom permissions as string constants.
 */
package com.branolio.gain;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
        public static final java.lang.String MIPUSH_RECEIVE="com.branolio.gain.permission.MIPUSH_RECEIVE";
    }
}
