/*
 * Robolectric tests of app start-up against the stub server. They cover the handshake that fills
 * GCApp.secretToken, the choice between the guide and MainActivity by the first-run flag, and the
 * tip stored in GCApp.tipsStr when the handshake is refused or the server is unreachable. openMain
 * builds MainActivity and drains the main looper, so work posted during setup has run before a
 * test inspects the views.
 */
package com.branolio.gain;

import static com.branolio.gain.TestSupport.launch;
import static com.branolio.gain.TestSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.branolio.gain.util.Constants;
import com.branolio.gain.util.GCApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** The app's start under Robolectric against the server stand-in: handshake, guide, main tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    static MainActivity openMain(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void firstRunReachesMainThroughGuideWithTheHandshakeToken() {
        Intent next = launch();
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
        // The token must be the one the server issues for this device's unique string.
        assertEquals(server.tokenFor(GCApp.uniqueStr), GCApp.secretToken);

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
        System.out.println("GuideActivity shows: " + shown(guide.getWindow().getDecorView()));
        guide.findViewById(R.id.guide_activity_btn_back).performClick();
        Intent toMain = shadowOf(guide).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        // The guide must finish itself as it starts MainActivity.
        assertTrue(guide.isFinishing());

        MainActivity main = openMain(toMain);
        System.out.println("MainActivity shows: " + shown(main.getWindow().getDecorView()));
        // Paired by index: tapping tabs[i] must make views[i] shown; home comes last, so the loop
        // also checks switching back to it.
        int[] tabs = {R.id.main_activity_search, R.id.main_activity_card, R.id.main_activity_me, R.id.main_activity_home};
        int[] views = {R.id.search_fragment_tv_search, R.id.card_contacts_fragemnt_listView,
                R.id.me_fragment_purchaser_view, R.id.home_fragment_search};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            View tab = main.findViewById(views[i]);
            assertNotNull(tab);
            assertTrue(tab.isShown());
        }
    }

    @Test
    public void laterRunGoesStraightToMain() {
        // With the first-run flag cleared before launch, start-up skips the guide.
        RuntimeEnvironment.getApplication().getSharedPreferences(Constants.getSharedPreferencesName(), Context.MODE_PRIVATE)
                .edit().putBoolean("key.firstrun", false).commit();
        Intent next = launch();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(GCApp.secretToken.length() > 0);
    }

    @Test
    public void wrongCheckcodeIsRefusedAndReported() throws InterruptedException {
        server.stop(); // earlier tests' background calls fail against the closed ports meanwhile
        Thread.sleep(500);
        server = StubServer.start();
        // After this server call for the device's unique string, launch is expected to end with no
        // token and the parameter-error tip.
        server.rechallenge(GCApp.uniqueStr);
        Intent next = launch();
        assertEquals("", GCApp.secretToken);
        assertEquals("验证参数错误,请重试", GCApp.tipsStr);
        server.stop(); // keeps MainActivity's own calls from fetching a token meanwhile
        MainActivity main = openMain(next);
        // Tapping search without a token shows the stored tip in a dialog, the same text as
        // GCApp.tipsStr.
        main.findViewById(R.id.main_activity_search).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("验证参数错误,请重试", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void serverDownGivesTheTimeoutTip() {
        // A stopped server makes the handshake fail to connect, which the app reports with the
        // timeout tip rather than the parameter-error one.
        server.stop();
        launch();
        assertEquals("验证链接超时,请重试", GCApp.tipsStr);
    }
}
