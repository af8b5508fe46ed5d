package com.branolio.gain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branolio.gain.common.GetTokenThread;
import com.branolio.gain.util.Constants;
import com.branolio.gain.util.GCApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** The app's start under Robolectric against the server stand-in: handshake, guide, main tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = StubServer.start();
        GCApp.secretToken = "";
        GCApp.tipsStr = "";
        GCApp.isOpen = false;
        GetTokenThread.isRun = false;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Launches SplashActivity and waits until it starts the next screen; returns that intent. */
    static Intent launch() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity();
    }

    /** Runs the main looper until the condition holds (background threads post to it). */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts a person sees on the screen, in order. */
    static String shown(View v) {
        StringBuilder sb = new StringBuilder();
        if (v.isShown() && v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append(" | ");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(shown(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    static MainActivity openMain(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void firstRunReachesMainThroughGuideWithTheHandshakeToken() {
        Intent next = launch();
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.tokenFor(GCApp.uniqueStr), GCApp.secretToken);

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
        System.out.println("GuideActivity shows: " + shown(guide.getWindow().getDecorView()));
        guide.findViewById(R.id.guide_activity_btn_back).performClick();
        Intent toMain = shadowOf(guide).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        assertTrue(guide.isFinishing());

        MainActivity main = openMain(toMain);
        System.out.println("MainActivity shows: " + shown(main.getWindow().getDecorView()));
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
        RuntimeEnvironment.getApplication().getSharedPreferences(Constants.getSharedPreferencesName(), Context.MODE_PRIVATE)
                .edit().putBoolean("key.firstrun", false).commit();
        Intent next = launch();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(GCApp.secretToken.length() > 0);
    }

    @Test
    public void wrongCheckcodeIsRefusedAndReported() {
        server.rechallenge(GCApp.uniqueStr);
        MainActivity main = openMain(launch());
        assertEquals("", GCApp.secretToken);
        assertEquals("验证参数错误,请重试", GCApp.tipsStr);
        main.findViewById(R.id.main_activity_search).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("验证参数错误,请重试", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void serverDownGivesTheTimeoutTip() {
        server.stop();
        launch();
        assertEquals("验证链接超时,请重试", GCApp.tipsStr);
    }
}
