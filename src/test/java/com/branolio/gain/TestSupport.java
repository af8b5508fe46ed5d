package com.branolio.gain;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branolio.gain.common.GetTokenThread;
import com.branolio.gain.personal.LoginActivity;
import com.branolio.gain.personal.MeFragment;
import com.branolio.gain.util.GCApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** What the app's tests share: the start through the handshake, signing in, waiting for background work. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Clears the app's static session state that outlives one test in the same sandbox. */
    public static void reset() {
        GCApp.secretToken = "";
        GCApp.tipsStr = "";
        GCApp.isOpen = false;
        GCApp.isLogin = false;
        GCApp.setUserVo(null);
        GCApp.setComInfoVo(null);
        GetTokenThread.isRun = false;
    }

    /** Launches SplashActivity and waits until it starts the next screen; returns that intent. */
    public static Intent launch() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity();
    }

    /** Signs in through LoginActivity as a person would: the app started and open at MainActivity. */
    public static void signIn(String account, String password) {
        if (GCApp.secretToken.isEmpty()) {
            launch();
        }
        if (MeFragment.instance == null
                || MeFragment.instance.getActivity().getApplication() != RuntimeEnvironment.getApplication()) {
            Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("fromSplash", true)).setup();
        }
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.login_activity_edit_account)).setText(account);
        ((TextView) login.findViewById(R.id.login_activity_edit_password)).setText(password);
        login.findViewById(R.id.login_activity_tv_login).performClick();
        waitFor(login::isFinishing);
        assertTrue(GCApp.isLogin);
    }

    /** Runs the main looper until the condition holds (background threads post to it). */
    public static void waitFor(BooleanSupplier done) {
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
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts a person sees on the screen, in order. */
    public static String shown(View v) {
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
}
