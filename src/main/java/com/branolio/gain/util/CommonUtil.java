package com.branolio.gain.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * Shared UI helpers (toasts, keyboard, highlight, shake, empty-list tips) and the encryption of
 * the account fields kept in the user table and preferences.
 */
public class CommonUtil {

    /** Passphrase of the account encryption key (see {@link AES}). */
    private static final String ACCOUNT_KEY = "gcgain#account@2014";

    /**
     * Encrypts an account field. The same text always gives the same result (a hex string of at
     * least 32 characters), so stored rows can be found by it. Null or empty gives "".
     */
    public static String AESEncrypt(Context context, String text) {
        try {
            return AES.encrypt(ACCOUNT_KEY, text);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Reverses {@link #AESEncrypt}. Null, empty or anything that is not such cipher text gives "".
     */
    public static String AESDecrypt(Context context, String encrypted) {
        try {
            return AES.decrypt(ACCOUNT_KEY, encrypted);
        } catch (Exception e) {
            return "";
        }
    }

    /** Shows a short toast; safe to call from any thread. */
    public static void showToast(final Context context, final String message) {
        if (context == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /** Shows a short toast with a string resource. */
    public static void showToast(Context context, int resId) {
        if (context == null) {
            return;
        }
        showToast(context, context.getString(resId));
    }

    /**
     * The tip shown in place of an empty list, by key. An unknown key gives "".
     */
    public static String getAlertMessage(Context context, String key) {
        if ("NULLContactPerson".equals(key)) {
            return "您还没有名片，快去和供应商交换名片吧";
        } else if ("NULLContactHistory".equals(key)) {
            return "暂无通话记录";
        } else if ("NULLDenyProduct".equals(key)) {
            return "暂无审核中或未通过审核的产品";
        } else if ("NULLOnSale".equals(key)) {
            return "暂无在售产品";
        }
        return "";
    }

    /** Hides the soft keyboard of the activity's focused view, if any. */
    public static void hideSoftKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View focus = activity.getCurrentFocus();
        if (focus == null) {
            return;
        }
        IBinder token = focus.getWindowToken();
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (token != null && imm != null) {
            imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * The text with every occurrence of word drawn in the color colorResId. A null text gives an
     * empty builder; an empty word leaves the text plain.
     */
    public static SpannableStringBuilder makeHighLight(Context context, String word, String text,
            int colorResId) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(text == null ? "" : text);
        if (TextUtils.isEmpty(word) || TextUtils.isEmpty(text)) {
            return ssb;
        }
        int color = context.getResources().getColor(colorResId);
        int start = text.indexOf(word);
        while (start >= 0) {
            ssb.setSpan(new ForegroundColorSpan(color), start, start + word.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            start = text.indexOf(word, start + word.length());
        }
        return ssb;
    }

    /** Shakes the view sideways for half a second. */
    public static void setShakeAnimation(View view) {
        if (view == null) {
            return;
        }
        Animation shake = new TranslateAnimation(0, 10, 0, 0);
        shake.setInterpolator(new CycleInterpolator(5));
        shake.setDuration(500);
        view.startAnimation(shake);
    }

    /** Lets the user select the text of the view and copy it. */
    public static void setTextViewSelectAndCopy(TextView textView) {
        if (textView != null) {
            textView.setTextIsSelectable(true);
        }
    }

    /**
     * Once the list has laid out its rows, turns pulling off if all size rows are on screen, since
     * there is nothing below to reveal. A list's header and footer rows are not counted.
     */
    public static void disablePullIfAllShown(final PullToRefreshAdapterViewBase<? extends AbsListView> pull, final int size) {
        final AbsListView lv = pull.getRefreshableView();
        lv.post(new Runnable() {
            @Override
            public void run() {
                int headers = lv instanceof ListView ? ((ListView) lv).getHeaderViewsCount() : 0;
                int visibileCount = Math.min(lv.getLastVisiblePosition(), headers + size - 1)
                        - Math.max(lv.getFirstVisiblePosition(), headers) + 1;
                if (visibileCount == size) {
                    pull.setMode(PullToRefreshBase.Mode.DISABLED);
                }
            }
        });
    }
}
