/*
 * Exercises SignActivity, the supplier's daily check-in screen, against the fake server's users
 * and signs tables after signing in through SupplierHubTest.signInOnMe. The first test seeds four
 * earlier sign days this month, signs today and claims the 5-day reward. It then reopens the
 * screen and checks that the same day's state is shown from what the screen kept, not from the
 * server's changed balance. A second test spoils the session's rand code and expects a
 * log-in-again dialog. The last swaps in LoadingWebView to check that the help dialog loads the
 * bundled rules page and closes.
 */
package com.branolio.gain.supply;

import static com.branolio.gain.supply.SupplierHubTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.branolio.gain.AppTest;
import com.branolio.gain.R;
import com.branolio.gain.TestSupport;
import com.branolio.gain.util.GCApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Map;

/** Daily sign-in on SignActivity: one check-in a day, step rewards by the month's days, the rules page. */
@RunWith(RobolectricTestRunner.class)
public class SignTest extends AppTest {

    /** A WebView that finishes loading its page, as a device's does. */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        /**
         * Firing the success callbacks on each loadUrl lets the help dialog see a finished page,
         * while super still records the URL for getLastLoadedUrl.
         */
        @Implementation
        @Override
        protected void loadUrl(String url) {
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url);
        }
    }

    static String text(SignActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Finds view id inside the i-th child of the row of reward steps; child 0 is the 5-day step.
     */
    static TextView step(SignActivity a, int i, int id) {
        return (TextView) ((ViewGroup) a.findViewById(R.id.supply_activity_sign_linear)).getChildAt(i).findViewById(id);
    }

    /**
     * The second users row is read as supplier01's, and its gcbs column holds the coin balance the
     * server keeps.
     */
    private Map<String, Object> supplier01() {
        return server.rows("users").get(1);
    }

    @Test
    public void signOnceADayThenClaimTheStepTheDaysReach() {
        LocalDate today = LocalDate.now();
        // Adds four sign days this month for uid 2 and skips today's day, so today stays unsigned.
        // d walks the days and n counts the rows added; for example, on the 2nd this seeds days 1,
        // 3, 4 and 5.
        for (int d = 1, n = 0; n < 4; d++) {
            if (d != today.getDayOfMonth()) {
                server.rows("signs").add(row("uid", 2, "day", today.withDayOfMonth(d).toString()));
                n++;
            }
        }
        SupplierHubTest.signInOnMe();
        SignActivity sign = Robolectric.buildActivity(SignActivity.class).setup().get();
        // The screen starts at 0 coins with 4 of 5 days reached, so the 5-day claim is not yet
        // clickable.
        TestSupport.waitFor(() -> text(sign, R.id.supply_activity_sign_tv_coin).equals("工厂币:0"));
        assertEquals("签到", text(sign, R.id.supply_activity_sign_tv_sign));
        assertEquals("4/5天", step(sign, 0, R.id.supply_activity_sign_item_tv_days).getText().toString());
        assertFalse(step(sign, 0, R.id.supply_activity_sign_item_tv_draw).isClickable());

        // Signing gives one coin and a fifth day. The sign button then stops taking clicks, the
        // 5-day claim opens, and the next step stays locked.
        sign.findViewById(R.id.supply_activity_sign_tv_sign).performClick();
        TestSupport.waitFor(() -> text(sign, R.id.supply_activity_sign_tv_sign).equals("本月已签到5天"));
        assertEquals("签到成功，工厂币+1", ShadowToast.getTextOfLatestToast());
        assertEquals("工厂币:1", text(sign, R.id.supply_activity_sign_tv_coin));
        assertFalse(sign.findViewById(R.id.supply_activity_sign_tv_sign).isClickable());
        assertEquals(1L, supplier01().get("gcbs"));
        TextView draw = step(sign, 0, R.id.supply_activity_sign_item_tv_draw);
        assertTrue(draw.isClickable());
        assertFalse(step(sign, 1, R.id.supply_activity_sign_item_tv_draw).isClickable());

        // Claiming adds 5 coins, so 1 + 5 = 6 on screen and in gcbs. The claim then reads 已领取 and
        // locks.
        draw.performClick();
        TestSupport.waitFor(() -> draw.getText().toString().equals("已领取"));
        assertEquals("领取成功，工厂币+5", ShadowToast.getTextOfLatestToast());
        assertEquals("工厂币:6", text(sign, R.id.supply_activity_sign_tv_coin));
        assertFalse(draw.isClickable());
        assertEquals(6L, supplier01().get("gcbs"));

        // the same day the screen shows what it kept, without asking the server again
        supplier01().put("gcbs", 50L);
        // The server now holds 50, so seeing 6 on the new screen shows it used its stored values.
        SignActivity again = Robolectric.buildActivity(SignActivity.class).setup().get();
        assertEquals("工厂币:6", text(again, R.id.supply_activity_sign_tv_coin));
        assertEquals("本月已签到5天", text(again, R.id.supply_activity_sign_tv_sign));
        assertEquals("已领取", step(again, 0, R.id.supply_activity_sign_item_tv_draw).getText().toString());
    }

    @Test
    public void anExpiredSessionAsksToLogInAgain() {
        SupplierHubTest.signInOnMe();
        // With a changed rand code the server refuses the screen's request, and the screen answers
        // with the 请重新登录 dialog.
        GCApp.getUerVo().setRandCode("stale");
        Robolectric.buildActivity(SignActivity.class).setup();
        TestSupport.waitFor(() -> "请重新登录".equals(String.valueOf(
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
    }

    @Test
    @Config(shadows = LoadingWebView.class)
    public void helpShowsTheRulesPage() throws Exception {
        SupplierHubTest.signInOnMe();
        SignActivity sign = Robolectric.buildActivity(SignActivity.class).setup().get();
        sign.findViewById(R.id.supply_activity_sign_tv_help).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.supply_activity_sign_help_dialog_webView) != null);
        Dialog help = ShadowDialog.getLatestDialog();
        WebView page = (WebView) help.findViewById(R.id.supply_activity_sign_help_dialog_webView);
        assertEquals("file:///android_asset/html/sign_regulation_help.html", shadowOf(page).getLastLoadedUrl());
        try (InputStream in = sign.getAssets().open("html/sign_regulation_help.html")) {
            String rules = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(rules.contains("签到满5、10、15、20、25天"));
        }
        help.findViewById(R.id.supply_activity_sign_help_dialog_tv_close).performClick();
        assertFalse(help.isShowing());
    }
}
