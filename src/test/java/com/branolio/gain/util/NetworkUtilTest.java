/*
 * Checks NetworkUtil.isGpsEnabled against Robolectric's LocationManager shadow by switching the
 * three providers: the passive one alone reads as off, and adding the network provider turns it
 * on.
 */
package com.branolio.gain.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilTest {

    /** Location counts as on with GPS or the network provider, not with the passive one alone. */
    @Test
    public void locationIsOffWithOnlyThePassiveProvider() {
        Context context = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, true);
        assertFalse(NetworkUtil.isGpsEnabled(context));
        // GPS stays off here, so the network provider alone is enough.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(NetworkUtil.isGpsEnabled(context));
    }
}
