/*
 * Drives the buyer's Me tab inside MainActivity under Robolectric by clicking each entry and
 * reading which activity the click started from the shadow activity's queue of started intents.
 * The two static helpers are shared by both tests: opens clicks a view and returns the class it
 * started, and login reads the login label. The guest test checks two things: the user's own
 * entries raise a must-log-in dialog whose positive button leads to LoginActivity, and the general
 * entries open directly. The signed-in test reaches the same entries through
 * SupplierHubTest.signInOnMe, then logs out and checks that the tab returns to its guest state.
 */
package com.branolio.gain.supply;

import static com.branolio.gain.supply.SupplierSettingsTest.confirm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.appkefu.lib.interfaces.KFAPIs;
import com.branolio.gain.AppTest;
import com.branolio.gain.GuideActivity;
import com.branolio.gain.MainActivity;
import com.branolio.gain.R;
import com.branolio.gain.TestSupport;
import com.branolio.gain.personal.CollectActivity;
import com.branolio.gain.personal.LoginActivity;
import com.branolio.gain.personal.ModifyPasswordActivity;
import com.branolio.gain.personal.PersonalInfoActivity;
import com.branolio.gain.personal.about.AboutActivity;
import com.branolio.gain.util.GCApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The buyer's Me tab: where each entry leads, signed in or not, the service chat, and logging out. */
@RunWith(RobolectricTestRunner.class)
public class PurchaserHubTest extends AppTest {

    /**
     * Returns null when the click started nothing, so callers can assert that an entry stayed put.
     * getNextStartedActivity removes the oldest unread started intent from the queue, so any
     * unread earlier start would be returned here first.
     */
    static String opens(MainActivity main, int id) {
        main.findViewById(id).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    static String login(MainActivity main) {
        return ((TextView) main.findViewById(R.id.me_fragment_layout_purchaser_tv_login)).getText().toString();
    }

    @Test
    public void aGuestIsAskedToLogInForTheUsersOwnEntries() {
        TestSupport.launch();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_activity_me).performClick();
        assertEquals("登录", login(main));
        assertEquals(LoginActivity.class.getName(), opens(main, R.id.me_fragment_layout_purchaser_tv_login));
        // Each of these three entries must start nothing on its own and must show the must-log-in
        // dialog. Only after the dialog's positive button is pressed does it start LoginActivity.
        for (int id : new int[] {R.id.me_fragment_layout_purchaser_tv_inquiry,
                R.id.me_fragment_layout_purchaser_tv_collect, R.id.me_fragment_layout_purchaser_tv_modify}) {
            main.findViewById(id).performClick();
            assertEquals(null, shadowOf(main).getNextStartedActivity());
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("您必须先登录才能继续操作", shadowOf(ask).getMessage().toString());
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs anything the button queued before the started intent is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        }
        assertEquals(com.branolio.gain.personal.SettingsActivity.class.getName(),
                opens(main, R.id.me_fragment_layout_purchaser_tv_more));
        assertEquals(AboutActivity.class.getName(), opens(main, R.id.me_fragment_layout_purchaser_tv_about));
        main.findViewById(R.id.me_fragment_layout_purchaser_tv_welcome).performClick();
        Intent guide = shadowOf(main).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        // The guide learns through this boolean extra that the Me tab opened it, and the test
        // expects it set to true.
        assertTrue(guide.getBooleanExtra("extra.from.me.fragment", false));

        // As a guest, the service chat logs in under the first ten characters of GCApp.uniqueStr,
        // targets agent appkefu1 and shows a dialog titled 客服小秘书.
        main.findViewById(R.id.me_fragment_layout_purchaser_tv_feedback).performClick();
        assertEquals(GCApp.uniqueStr.substring(0, 10), KFAPIs.loginUser);
        assertEquals("appkefu1", KFAPIs.lastChatAgent);
        assertEquals("客服小秘书", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void aSignedInUserReachesThemAndLogsOut() {
        MainActivity main = SupplierHubTest.signInOnMe();
        // Once signed in, the label shows the account name instead of the log-in prompt, and it
        // leads to PersonalInfoActivity.
        assertEquals("supplier01", login(main));
        assertEquals(PersonalInfoActivity.class.getName(), opens(main, R.id.me_fragment_layout_purchaser_tv_login));
        assertEquals(com.branolio.gain.personal.InquiryActivity.class.getName(),
                opens(main, R.id.me_fragment_layout_purchaser_tv_inquiry));
        assertEquals(CollectActivity.class.getName(), opens(main, R.id.me_fragment_layout_purchaser_tv_collect));
        assertEquals(ModifyPasswordActivity.class.getName(), opens(main, R.id.me_fragment_layout_purchaser_tv_modify));
        main.findViewById(R.id.me_fragment_layout_purchaser_tv_feedback).performClick();
        // When signed in, the chat logs in under the account name rather than the device string.
        assertEquals("supplier01", KFAPIs.loginUser);

        // The logout click clears KFAPIs.loginUser before the confirm dialog is answered.
        // GCApp.isLogin only drops after confirming, so the test waits for it before checking the
        // label and the now hidden logout row.
        main.findViewById(R.id.me_fragment_layout_purchaser_linear_logout_exit).performClick();
        assertEquals(null, KFAPIs.loginUser);
        confirm("您确定要退出吗?");
        TestSupport.waitFor(() -> !GCApp.isLogin);
        assertEquals("登录", login(main));
        assertFalse(main.findViewById(R.id.me_fragment_layout_purchaser_linear_logout_exit).isShown());
        // Once logged out, the login label leads to LoginActivity again instead of
        // PersonalInfoActivity.
        assertEquals(LoginActivity.class.getName(), opens(main, R.id.me_fragment_layout_purchaser_tv_login));
    }
}
