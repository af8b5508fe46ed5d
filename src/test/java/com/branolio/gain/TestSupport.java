package com.branolio.gain;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branolio.gain.common.GetTokenThread;
import com.branolio.gain.personal.LoginActivity;
import com.branolio.gain.personal.MeFragment;
import com.branolio.gain.util.GCApp;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;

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
        GCApp.userRole = 0;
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

    /** Scrolls the list to its end and pulls it up by a finger's drag, which asks a pull-up list for more. */
    public static void pullUp(PullToRefreshAdapterViewBase<?> list) {
        for (int i = 0; i < 100 && list.getRefreshableView().canScrollList(1); i++) {
            list.getRefreshableView().scrollListBy(list.getHeight());
        }
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        float y = list.getHeight() - 10f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y - 40 * i, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y - 400, 0));
    }

    /** The intent as another screen gets it: through a parcel, so it holds copies of what was put in. */
    private static Intent parcelled(Intent intent) {
        if (intent == null) {
            return null;
        }
        Parcel p = Parcel.obtain();
        intent.writeToParcel(p, 0);
        p.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        copy.setExtrasClassLoader(TestSupport.class.getClassLoader());
        return copy;
    }

    /** Opens the screen that this one started last, with the intent it gave (through a parcel). */
    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        return Robolectric.buildActivity(cls, parcelled(shadowOf(from).getNextStartedActivity())).setup().get();
    }

    /** Hands the result of a finished screen back to the one that started it. */
    public static void back(Activity done, Activity to) {
        shadowOf(to).receiveResult(done.getIntent(), shadowOf(done).getResultCode(),
                parcelled(shadowOf(done).getResultIntent()));
    }
}
