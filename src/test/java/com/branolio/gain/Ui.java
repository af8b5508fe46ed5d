package com.branolio.gain;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.branolio.gain.personal.MeFragment;
import com.branolio.gain.util.GCApp;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/** Taps a person makes on the inquiry and quote screens: forms, dialogs, lists and the screens they open. */
public final class Ui {

    private Ui() {
    }

    /**
     * Signs in from the Me tab, the way a person reaches the login screen (LoginActivity then
     * refreshes the Me tab, so that tab must exist).
     */
    public static void signIn(String account, String password) {
        if (MeFragment.instance == null || GCApp.secretToken.isEmpty()) {
            TestSupport.launch();
            MainActivity main = open(MainActivity.class, new Intent().putExtra("fromSplash", true));
            click(main, R.id.main_activity_me);
        }
        TestSupport.signIn(account, password);
    }

    /** Opens the screen as the system would for the intent. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        T a = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Opens the screen the activity just started (for a result or not) with the intent it built. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent i = shadowOf(from).peekNextStartedActivity();
        assertNotNull("nothing started", i);
        if (!type.getName().equals(i.getComponent().getClassName())) {
            throw new AssertionError("started " + i.getComponent().getClassName());
        }
        return open(type, shadowOf(from).getNextStartedActivity());
    }

    /** Hands the finished screen's result back to the screen that started it for that result. */
    public static void back(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the item of the list dialog now showing. */
    public static void pick(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = (ListView) d.findViewById(R.id.list);
        list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The item texts of the list dialog now showing, joined by "|". */
    public static String items() {
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            sb.append(i > 0 ? "|" : "").append(list.getAdapter().getItem(i));
        }
        return sb.toString();
    }

    /** Waits until no progress dialog shows (the screen's request came back). */
    public static void settle() {
        TestSupport.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The title of the alert dialog shown last ("" when the last dialog has none). */
    public static String dialogTitle() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) d).getTitle()) : "";
    }

    /** Presses the alert dialog's button (AlertDialog.BUTTON_POSITIVE...). */
    public static void confirm(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a row of a pull-to-refresh list (its header takes position 0). */
    public static void tapRow(PullToRefreshListView p, int row) {
        ListView list = p.getRefreshableView();
        int pos = row + list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Scrolls the list to its end and drags it up past the footer, as a person pulls for more. */
    public static void pullUp(PullToRefreshListView p) {
        ListView list = p.getRefreshableView();
        list.setSelection(list.getAdapter().getCount() - 1 - list.getFooterViewsCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        float x = p.getWidth() / 2f;
        float y = p.getHeight() - 5;
        long t = SystemClock.uptimeMillis();
        p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            p.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y - 20 * i, 0));
        }
        p.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, y - 400, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row views' texts as shown, one line a row ("" while the list has no adapter yet). */
    public static String rows(PullToRefreshListView p) {
        ListView list = p.getRefreshableView();
        StringBuilder sb = new StringBuilder();
        int count = list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount();
        for (int i = list.getHeaderViewsCount(); i < count; i++) {
            sb.append(texts(list.getAdapter().getView(i, null, list))).append('\n');
        }
        return sb.toString();
    }

    /** The texts of the visible text views under v, joined by " | ". */
    public static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView) {
            return ((TextView) v).getText().length() > 0 ? ((TextView) v).getText() + " | " : "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /** A server table row from key, value pairs, in that order. */
    public static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
