/*
 * Covers settings, push settings, do-not-disturb hours and feedback, using static helpers that
 * need no test instance. signedIn launches the app and signs in, and open builds an activity and
 * then settles until no progress dialog is showing. pushSettings clears app().pushStatus so that
 * SettingsActivity must fetch it again before the push screen opens with it as an extra. boxes
 * encodes the nine push check boxes as '1' or '0', each followed by 'x' when the box is not
 * clickable. The tests reopen screens through pushSettings to show that a change survives a fresh
 * fetch.
 */
package com.branolio.gain.personal;

import static com.branolio.gain.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.branolio.gain.AppTest;
import com.branolio.gain.MainActivity;
import com.branolio.gain.R;
import com.branolio.gain.TestSupport;
import com.branolio.gain.util.FileUtil;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.util.PreferenceTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Settings, push settings, do-not-disturb hours and feedback against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {

    /**
     * The order fixes each box's position in the string boxes() returns: nine boxes, one position
     * each.
     */
    private static final int[] BOXES = {R.id.set_push_dontcard_checkbox, R.id.set_push_message_checkbox,
            R.id.set_push_messagesys_checkbox, R.id.set_push_messageservice_checkbox,
            R.id.set_push_messageleave_checkbox, R.id.set_push_enquiry_checkbox, R.id.set_push_enquirynew_checkbox,
            R.id.set_push_enquiryreply_checkbox, R.id.set_push_sign_checkbox};

    static MainActivity signedIn(String account, String password) {
        TestSupport.launch();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.signIn(account, password);
        return main;
    }

    static GCApp app() {
        return (GCApp) RuntimeEnvironment.getApplication();
    }

    static void settle() {
        // Polls until no ProgressDialog is still showing, taken to mean that the request started
        // by the last action has answered.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        return a;
    }

    /** Opens settings as a later start would (push status read from the server) and taps push settings. */
    static PushManageActivity pushSettings() {
        // Clearing pushStatus first means the wait below ends only after this SettingsActivity has
        // fetched it again.
        app().pushStatus = null;
        SettingsActivity settings = open(SettingsActivity.class, new Intent(app(), SettingsActivity.class));
        waitFor(() -> app().pushStatus != null);
        settings.findViewById(R.id.settings_activity_tv_push_set).performClick();
        // The intent that settings started carries pushStatus, so PushManageActivity opens with
        // the values just fetched.
        return open(PushManageActivity.class, shadowOf(settings).getNextStartedActivity());
    }

    static String boxes(Activity a) {
        StringBuilder sb = new StringBuilder();
        for (int id : BOXES) {
            CheckBox box = (CheckBox) a.findViewById(id);
            // For example '100x0x0x1100' reads: box 1 on, box 2 off, boxes 3 to 5 off and not
            // clickable, boxes 6 and 7 on, boxes 8 and 9 off, which is nine entries.
            sb.append(box.isChecked() ? '1' : '0').append(box.isClickable() ? "" : "x");
        }
        return sb.toString();
    }

    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        settle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    @Test
    public void meOpensSettingsWhichKeepsHdImagesClearsTheCacheAndOpensPushSettings() throws Exception {
        MainActivity main = signedIn("buyer01", "000001");
        // The Me tab's more entry starts SettingsActivity, which open then builds from the started
        // intent.
        main.findViewById(R.id.main_activity_me).performClick();
        main.findViewById(R.id.me_fragment_layout_purchaser_tv_more).performClick();
        SettingsActivity settings = open(SettingsActivity.class, shadowOf(main).getNextStartedActivity());
        waitFor(() -> app().pushStatus != null);

        // The HD switch sets GCApp.isLoadHDImage and stores it under key.laod.hd.image.
        settings.findViewById(R.id.settings_activity_sb_load_image).performClick();
        assertTrue(GCApp.isLoadHDImage);
        assertTrue(PreferenceTool.getBoolean("key.laod.hd.image", false));

        // Clearing the cache deletes the files under gcgain/temp but keeps the directory itself.
        File cached = new File(FileUtil.getExternalCacheDir(settings, "gcgain/temp"), "a.png");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        settings.findViewById(R.id.settings_activity_tv_clear_cache).performClick();
        assertEquals("确定要清除缓存？", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        confirm();
        waitFor(() -> "清除缓存成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cached.exists());
        assertTrue(cached.getParentFile().isDirectory());

        settings.findViewById(R.id.settings_activity_tv_push_set).performClick();
        Intent push = shadowOf(settings).getNextStartedActivity();
        assertEquals(PushManageActivity.class.getName(), push.getComponent().getClassName());
        assertNotNull(push.getSerializableExtra("pushStatus"));
    }

    @Test
    public void pushBoxesStartAsTheServerHasThemAndEachTapChangesIt() {
        signedIn("supplier01", "000002");
        PushManageActivity push = pushSettings();
        // supplier01 starts with all nine boxes checked.
        assertEquals("111111111", boxes(push));
        tap(push, R.id.set_push_enquiryreply_checkbox);
        tap(push, R.id.set_push_message_checkbox);
        tap(push, R.id.set_push_sign_checkbox);
        // Turning message off also disables its three sub-boxes, which is why boxes 3 to 5 carry
        // 'x'.
        assertEquals("100x0x0x1100", boxes(push));
        push.findViewById(R.id.common_title_bar_ib_left).performClick();
        // Leaving through the title bar's back button sets RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(push).getResultCode());

        // A fresh fetch shows the same string, so each tap reached the server on its own.
        assertEquals("100x0x0x1100", boxes(pushSettings()));
        push = pushSettings();
        tap(push, R.id.set_push_message_checkbox);
        tap(push, R.id.set_push_messageservice_checkbox);
        tap(push, R.id.set_push_enquiry_checkbox);
        // Turning message back on rechecks boxes 3 to 5, the message-service tap then unchecks box
        // 4, and unchecking enquiry also clears box 7, which gives 111010000 once the 'x' marks
        // are dropped.
        assertEquals("111010000", boxes(pushSettings()).replace("x", ""));
    }

    @Test
    public void doNotDisturbHoursAreSavedAndShownAgain() {
        signedIn("buyer01", "000001");
        PushManageActivity push = pushSettings();
        // The hours start off, and the range defaults to 22:00 to 6:00 with the start control
        // disabled until the box is ticked.
        assertEquals("关闭", text(push, R.id.set_push_dontdisturb_time));
        push.findViewById(R.id.set_push_dontdisturb).performClick();
        Intent intent = shadowOf(push).getNextStartedActivity();
        PushManageDontDisturbActivity quiet = open(PushManageDontDisturbActivity.class, intent);
        assertEquals("22:00", text(quiet, R.id.dontdisturb_time_start_value));
        assertEquals("6:00", text(quiet, R.id.dontdisturb_time_end_value));
        assertFalse(quiet.findViewById(R.id.dontdisturb_time_start).isEnabled());

        tap(quiet, R.id.dontdisturb_checkbox);
        assertTrue(((CheckBox) quiet.findViewById(R.id.dontdisturb_checkbox)).isChecked());
        quiet.findViewById(R.id.dontdisturb_time_start).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The time picker's positive button commits 23:30 as the new start.
        picker.updateTime(23, 30);
        confirm();
        settle();
        assertEquals("23:30", text(quiet, R.id.dontdisturb_time_start_value));
        quiet.findViewById(R.id.common_title_bar_ib_left).performClick();
        // Robolectric does not deliver the result by itself, so the quiet-hours result is handed
        // to the push screen, which then shows the range as start-end.
        shadowOf(push).receiveResult(intent, shadowOf(quiet).getResultCode(), shadowOf(quiet).getResultIntent());
        assertEquals("23:30-6:00", text(push, R.id.set_push_dontdisturb_time));

        push = pushSettings();
        assertEquals("23:30-6:00", text(push, R.id.set_push_dontdisturb_time));
        push.findViewById(R.id.set_push_dontdisturb).performClick();
        quiet = open(PushManageDontDisturbActivity.class, shadowOf(push).getNextStartedActivity());
        assertTrue(((CheckBox) quiet.findViewById(R.id.dontdisturb_checkbox)).isChecked());
        assertEquals("23:30", text(quiet, R.id.dontdisturb_time_start_value));
        // Unticking the box is saved at once, so the next fetch shows the hours as off without a
        // back press.
        tap(quiet, R.id.dontdisturb_checkbox);
        assertEquals("关闭", text(pushSettings(), R.id.set_push_dontdisturb_time));
    }

    @Test
    public void feedbackNeedsAdviceAndIsSentWithTheContactDetails() {
        signedIn("buyer01", "000001");
        FeedbackActivity feedback = open(FeedbackActivity.class, new Intent(app(), FeedbackActivity.class));
        // The phone field is filled in from the signed-in user's details.
        assertEquals("13800000001", text(feedback, R.id.feedback_activity_edit_tel));
        // With empty advice the submit is refused without a request, so no settle is needed and
        // the screen stays open.
        feedback.findViewById(R.id.feedback_activity_tv_submit).performClick();
        assertEquals("请输入您的意见", ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());

        ((TextView) feedback.findViewById(R.id.feedback_activity_edit_advice)).setText("希望增加按地区筛选");
        tap(feedback, R.id.feedback_activity_tv_submit);
        // The toast carries the number the server gave the feedback, here 1, and the screen then
        // finishes.
        assertEquals("反馈已提交(编号1)，感谢您的意见", ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void guestsExpiredSessionsAndStaleTokensGetTheirMessages() {
        TestSupport.launch();
        // Without a sign-in the settings screen gets the log-in-again dialog, and push settings
        // only toasts the network message.
        SettingsActivity settings = open(SettingsActivity.class, new Intent(app(), SettingsActivity.class));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("请重新登录", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        settings.findViewById(R.id.settings_activity_tv_push_set).performClick();
        assertEquals("网络不太给力，请稍后再试", ShadowToast.getTextOfLatestToast());

        signedIn("buyer01", "000001");
        PushManageActivity push = pushSettings();
        // With an expired rand code the box still flips on screen, but the request brings the
        // log-in-again dialog.
        GCApp.getUerVo().setRandCode("expired");
        tap(push, R.id.set_push_sign_checkbox);
        assertTrue(((CheckBox) push.findViewById(R.id.set_push_sign_checkbox)).isChecked());
        assertEquals("请重新登录", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // A stale token makes the feedback submit fail; showedToast matches any toast shown so
        // far, not only the latest, and the screen stays open.
        GCApp.secretToken = "stale";
        FeedbackActivity feedback = open(FeedbackActivity.class, new Intent(app(), FeedbackActivity.class));
        ((TextView) feedback.findViewById(R.id.feedback_activity_edit_advice)).setText("意见");
        tap(feedback, R.id.feedback_activity_tv_submit);
        assertTrue(ShadowToast.showedToast("暂时无法提交，请稍后再试"));
        assertFalse(feedback.isFinishing());
    }
}
