/*
 * Exercises SettingsActivity as the supplier: logging out from the screen that hub grid position 6
 * opens, changing the password, clearing the cache, and opening push settings with the server
 * stopped. The first test reuses SupplierHubTest.openHub so that the result can go back to
 * MainActivity. The others sign in and build SettingsActivity without an intent. confirm checks
 * and accepts each confirmation dialog.
 */
package com.branolio.gain.supply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.GridView;

import com.branolio.gain.AppTest;
import com.branolio.gain.MainActivity;
import com.branolio.gain.R;
import com.branolio.gain.TestSupport;
import com.branolio.gain.personal.ModifyPasswordActivity;
import com.branolio.gain.util.FileUtil;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.util.PreferenceTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Supplier settings: change password, clear cache, push settings, log out. */
@RunWith(RobolectricTestRunner.class)
public class SupplierSettingsTest extends AppTest {

    /** Confirms the latest dialog after checking its message. */
    static void confirm(String message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        // The positive button runs the dialog's confirm action; a latest dialog that is not an
        // AlertDialog fails at the cast above.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void logOutEndsTheSessionAndTheMeTabTurnsToTheBuyer() {
        MainActivity main = SupplierHubTest.openHub();
        ((GridView) main.findViewById(R.id.me_fragment_layout_supplier_gridview)).performItemClick(null, 6, 6);
        Intent toSettings = shadowOf(main).getNextStartedActivity();
        // Built from the hub's own intent, so it runs as started from MainActivity and its result
        // can be handed back.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, toSettings).setup().get();

        settings.findViewById(R.id.supply_activity_settings_tv_logoutExit).performClick();
        confirm("您确定要退出吗?");
        // Waits because the screen finishes only once the logout has run.
        TestSupport.waitFor(settings::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertFalse(GCApp.isLogin);
        assertNull(GCApp.getUerVo());
        assertNull(GCApp.getComInfoVo());
        // The defaults here and below are the opposite of the expected values, so both checks pass
        // only on stored values, not on missing keys.
        assertFalse(PreferenceTool.getBoolean("key.is.login", true));
        assertEquals(1, PreferenceTool.getInt("user.role", 0));
        // The hub's company label is already empty before MainActivity receives the result.
        assertEquals("", SupplierHubTest.text(main, R.id.me_fragment_layout_supplier_tv_companyName));

        shadowOf(main).receiveResult(toSettings, Activity.RESULT_OK, null);
        assertTrue(main.findViewById(R.id.me_fragment_purchaser_view).isShown());
        assertFalse(main.findViewById(R.id.me_fragment_supplier_view).isShown());
        assertEquals("登录", SupplierHubTest.text(main, R.id.me_fragment_layout_purchaser_tv_login));
    }

    @Test
    public void passwordChangeClosesSettingsAndCacheIsCleared() throws Exception {
        SupplierHubTest.signInOnMe();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.supply_activity_settings_tv_modifyPassword).performClick();
        // The ForResult record keeps the intent that receiveResult later needs to answer this
        // request.
        ShadowActivity.IntentForResult modify = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(ModifyPasswordActivity.class.getName(), modify.intent.getComponent().getClassName());

        File temp = FileUtil.getExternalCacheDir(settings, "gcgain/temp");
        File cached = new File(temp, "a.jpg");
        // mkdirs gives false when the directory already exists, so isDirectory covers a rerun.
        assertTrue(temp.mkdirs() || temp.isDirectory());
        // createNewFile gives false if the file was left over, so the test starts from a freshly
        // made file.
        assertTrue(cached.createNewFile());
        settings.findViewById(R.id.supply_activity_settings_tv_clearCache).performClick();
        confirm("确定要清除缓存？");
        TestSupport.waitFor(() -> "清除缓存成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cached.exists());

        // An OK result from the password screen closes settings.
        shadowOf(settings).receiveResult(modify.intent, Activity.RESULT_OK, null);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void pushSettingsWithoutTheServersStatusSaySo() {
        SupplierHubTest.signInOnMe();
        // Stopped before settings are built, so the push status cannot be fetched; the click must
        // then show the fault toast and start nothing.
        server.stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.supply_activity_settings_tv_pushSet).performClick();
        assertEquals("该功能故障，请稍后再试", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(settings).getNextStartedActivity());
    }
}
