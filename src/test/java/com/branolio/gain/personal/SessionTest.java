/*
 * Checks how requests recover from session errors. A stale GCApp.secretToken makes the server
 * answer 601, which is logged and replaced with a fresh token. A changed rand code brings 603 and
 * a log-in-again dialog. modifyScreen prepares a password change with a wrong old password, so a
 * save that gets through is refused harmlessly, and lastLog waits for and returns the newest
 * server log entry. A third test checks that a connectivity broadcast fetches a token when the
 * held one is empty.
 */
package com.branolio.gain.personal;

import static com.branolio.gain.TestSupport.waitFor;
import static com.branolio.gain.personal.AccountTest.clickFor;
import static com.branolio.gain.personal.AccountTest.clickUntilFinished;
import static com.branolio.gain.personal.AccountTest.login;
import static com.branolio.gain.personal.AccountTest.next;
import static com.branolio.gain.personal.AccountTest.openMe;
import static com.branolio.gain.personal.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.branolio.gain.AppTest;
import com.branolio.gain.MainActivity;
import com.branolio.gain.R;
import com.branolio.gain.TestSupport;
import com.branolio.gain.personal.register.VerifyMobileActivity;
import com.branolio.gain.util.GCApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** Keeping the session alive (CodeGCActivity): 601 is logged and a new token fetched, 603 asks to log in again. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends AppTest {

    /** Signs in buyer01 and fills the password change with a wrong old password (a harmless request). */
    private ModifyPasswordActivity modifyScreen() {
        MainActivity main = openMe();
        login(main, "buyer01", "000001");
        main.findViewById(R.id.me_fragment_layout_purchaser_tv_modify).performClick();
        ModifyPasswordActivity modify = next(main, ModifyPasswordActivity.class);
        // The old password differs from buyer01's 000001, so any save that reaches the password
        // check is refused without changing the account.
        type(modify, R.id.modify_password_activity_edit_old, "000009");
        type(modify, R.id.modify_password_activity_edit_new, "abc123");
        type(modify, R.id.modify_password_activity_edit_confirm, "abc123");
        return modify;
    }

    private Map<String, String> lastLog() {
        // Waits for at least one entry and then takes the last, so callers see the error recorded
        // by the most recent request.
        waitFor(() -> !server.logs().isEmpty());
        return server.logs().get(server.logs().size() - 1);
    }

    @Test
    public void staleTokenIsLoggedAndReplacedThenTheRepeatGoesThrough() {
        ModifyPasswordActivity modify = modifyScreen();
        // The server rejects this token, so the first save brings the reload message and the app
        // then holds the token the server issues for this device's uniqueStr.
        GCApp.secretToken = "stale";
        clickFor(modify, R.id.modify_password_activity_tv_save, "请重新加载");
        assertEquals(server.tokenFor(GCApp.uniqueStr), GCApp.secretToken);
        assertEquals("601", lastLog().get("code"));
        // The logged data names the service that failed, here the password change.
        assertTrue(lastLog().get("data").contains("service=modifypwd"));
        // With the new token the same save now reaches the password check.
        clickFor(modify, R.id.modify_password_activity_tv_save, "旧密码错误");

        // A screen that asks to repeat the action instead (error601).
        GCApp.secretToken = "stale";
        // The captcha request takes the other path on 601: it asks the user to repeat the action,
        // and it still replaces the token.
        VerifyMobileActivity verify = Robolectric.buildActivity(VerifyMobileActivity.class).setup().get();
        type(verify, R.id.verify_mobile_activity_edit_mobile, "13912345678");
        clickFor(verify, R.id.verify_mobile_activity_tv_getCaptcha, "请重复刚才操作");
        assertEquals(server.tokenFor(GCApp.uniqueStr), GCApp.secretToken);
    }

    @Test
    public void endedSessionAsksToLogInAgain() {
        ModifyPasswordActivity modify = modifyScreen();
        // A rand code the server does not recognise ends the session, so the next request is
        // answered with 603.
        GCApp.getUerVo().setRandCode("ended");
        // The dialog shown before the tap is kept so that the wait can tell the server's dialog
        // apart from it.
        Dialog before = ShadowDialog.getLatestDialog();
        modify.findViewById(R.id.modify_password_activity_tv_save).performClick();
        // the progress dialog is an AlertDialog too: wait for the one the server's answer brings
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("登录失效", shadowOf(dialog).getTitle().toString());
        assertEquals("请重新登录", shadowOf(dialog).getMessage().toString());
        assertEquals("603", lastLog().get("code"));
        // The positive button opens LoginActivity on top of the password screen; idling the looper
        // runs that start.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LoginActivity login = next(modify, LoginActivity.class);
        type(login, R.id.login_activity_edit_account, "buyer01");
        type(login, R.id.login_activity_edit_password, "000001");
        clickUntilFinished(login, R.id.login_activity_tv_login);
        // After logging in again, the same save on the same screen reaches the password check, so
        // the session is restored without reopening the screen.
        clickFor(modify, R.id.modify_password_activity_tv_save, "旧密码错误");
    }

    @Test
    public void networkBackFetchesAToken() {
        TestSupport.launch();
        // Empties the token, so the wait below ends only when the broadcast has fetched a new one
        // for this device.
        GCApp.secretToken = "";
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> !GCApp.secretToken.isEmpty());
        assertEquals(server.tokenFor(GCApp.uniqueStr), GCApp.secretToken);
    }
}
