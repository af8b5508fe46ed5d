/*
 * Walks from the Me tab to the About screen and each page it links to, then checks the contact
 * screen's call confirmation, mail chooser and selectable addresses. The helper next chains the
 * steps: it clicks a view on one screen, checks which activity that click started, and builds that
 * activity from the same intent, so its result is the screen for the next click. Both helpers look
 * views up by id on an already set-up activity, so they read whatever the activity shows once
 * setup has finished.
 */
package com.branolio.gain.personal.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.branolio.gain.AppTest;
import com.branolio.gain.MainActivity;
import com.branolio.gain.R;
import com.branolio.gain.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** About (version, terms, about us) and contact us, reached from the Me tab without signing in. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest extends AppTest {

    /**
     * Robolectric records activities started by the click, and getNextStartedActivity removes and
     * returns the oldest one. If the click started nothing it returns null and the next line
     * fails. setup() runs create, start and resume before the screen is returned.
     */
    static <T extends Activity> T next(Activity from, Class<T> cls, int id) {
        from.findViewById(id).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if the id is
     * absent from the screen.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void meOpensAboutWithItsTermsAboutUsAndContactPages() {
        TestSupport.launch();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Selects the Me tab before its about entry is looked up.
        main.findViewById(R.id.main_activity_me).performClick();
        AboutActivity about = next(main, AboutActivity.class, R.id.me_fragment_layout_purchaser_tv_about);
        assertEquals("1.7.1", text(about, R.id.about_activity_tv_version));

        UseTermsActivity terms = next(about, UseTermsActivity.class, R.id.about_activity_tv_terms);
        assertEquals("使用条款", text(terms, R.id.common_title_bar_tv_title));
        assertEquals("file:///android_asset/html/use_terms.html",
                shadowOf((WebView) terms.findViewById(R.id.use_terms_activity_webView)).getLastLoadedUrl());
        // About us and contact are both opened from the same about screen, and each next call
        // takes exactly one started intent, so every click must start one activity for the checks
        // to line up.
        AboutUsActivity us = next(about, AboutUsActivity.class, R.id.about_activity_tv_aboutUS);
        assertTrue(text(us, R.id.about_us_activity_tv_content).length() > 0);
        // Only the target class of this page is checked; the returned screen is not used.
        next(about, ContactUsActivity.class, R.id.about_activity_tv_contactUS);
    }

    @Test
    public void contactUsCallsAfterConfirmingMailsAndLetsTheAddressesBeCopied() {
        // Built directly, without the Me tab path, since only this screen's own behaviour is
        // tested.
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        contact.findViewById(R.id.contact_us_activity_rl_tel).performClick();
        // The phone row does not call at once: it shows a confirmation, and the call intent exists
        // only after the positive button.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("确定呼出?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
        Intent call = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:4000000000", call.getDataString());

        // The mail row starts a chooser that wraps the mailto intent, so the address is read from
        // the wrapped intent in EXTRA_INTENT.
        contact.findViewById(R.id.contact_us_activity_rl_email).performClick();
        Intent chooser = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("发送邮件", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:service@branolio.example", mail.getDataString());

        // The addresses can be copied only because their text views are selectable, so both flags
        // are asserted.
        assertTrue(((TextView) contact.findViewById(R.id.contact_us_activity_tv_email)).isTextSelectable());
        assertTrue(((TextView) contact.findViewById(R.id.contact_us_activity_tv_qq)).isTextSelectable());
    }
}
