/*
 * Exercises account flows started from the Me tab under Robolectric, with the stub server
 * answering logins, SMS codes, registration, password changes and profile edits. Screens are
 * chained by reading each started intent with next, driving its fields and buttons, and returning
 * its result with back. A flow must therefore build and close screens in the order the app starts
 * them. Checks go beyond the UI to the saved-account database, the shared preferences and the
 * global login state in GCApp. toastAfter reads toasts from local validation after idling the main
 * looper, while clickFor waits for the toast that arrives after background work.
 */
package com.branolio.gain.personal;

import static com.branolio.gain.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.branolio.gain.AppTest;
import com.branolio.gain.MainActivity;
import com.branolio.gain.R;
import com.branolio.gain.TestSupport;
import com.branolio.gain.personal.register.CompleteActivity;
import com.branolio.gain.personal.register.ServiceTermsActivity;
import com.branolio.gain.personal.register.VerifyMobileActivity;
import com.branolio.gain.util.CommonUtil;
import com.branolio.gain.util.Constants;
import com.branolio.gain.util.DBHelper;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.vo.UserVo;
import com.branolio.gain.widget.AccountManageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Account jobs from the Me tab: log in, saved accounts, register, forgotten and changed password, profile. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTest {

    static SharedPreferences prefs() {
        // This is the same preferences file the app names through Constants, so flags written here
        // are the ones the app reads.
        return RuntimeEnvironment.getApplication().getSharedPreferences(Constants.getSharedPreferencesName(),
                Context.MODE_PRIVATE);
    }

    /** Starts the app (later run, first-visit tip already seen) and opens the Me tab. */
    static MainActivity openMe() {
        return openMe(false);
    }

    static MainActivity openMe(boolean tip) {
        // commit writes synchronously, so both flags are set before the main activity reads them
        // during setup.
        prefs().edit().putBoolean("key.firstrun", false).putBoolean("key.show.supply.tips", tip).commit();
        // launch returns the intent that the main activity is built with.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, TestSupport.launch()).setup().get();
        main.findViewById(R.id.main_activity_me).performClick();
        // Idling runs the work the tab switch posted to the main looper before the caller inspects
        // the Me tab.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Builds the screen started last (Robolectric keeps one list for the app), with the intent it got. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        // peek leaves the intent in the recorded list. The class check fails at once when a flow
        // opened a different screen than the one expected.
        Intent intent = shadowOf(from).peekNextStartedActivity();
        assertNotNull(intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Hands the closed child's result back to the parent that started it. */
    static void back(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        // Unlike the message tests, the result intent is forwarded as well, for screens that
        // return data.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String toastAfter(Activity a, int clickId) {
        // Only main-thread work has run when the latest toast is read, which suits checks that end
        // without a request.
        a.findViewById(clickId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Clicks and waits for the background work's toast, which must be the given one. */
    static void clickFor(Activity a, int clickId, String toast) {
        // Resetting first makes the wait count only toasts from this click; a toast left from an
        // earlier step would otherwise end the wait at once.
        ShadowToast.reset();
        a.findViewById(clickId).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    static void clickUntilFinished(Activity a, int clickId) {
        a.findViewById(clickId).performClick();
        // Successful submissions close the screen, so waiting for isFinishing also covers the
        // background request.
        waitFor(a::isFinishing);
    }

    static LoginActivity loginScreen(MainActivity main) {
        main.findViewById(R.id.me_fragment_layout_purchaser_tv_login).performClick();
        return next(main, LoginActivity.class);
    }

    /** Logs in from the Me tab's login row; returns the login screen (finished on success). */
    static LoginActivity login(MainActivity main, String account, String password) {
        LoginActivity login = loginScreen(main);
        type(login, R.id.login_activity_edit_account, account);
        type(login, R.id.login_activity_edit_password, password);
        ((CheckBox) login.findViewById(R.id.login_activity_cb_rememberPass)).setChecked(true);
        clickUntilFinished(login, R.id.login_activity_tv_login);
        // The Me tab refreshes only after the main activity receives the login screen's result.
        back(main, login);
        return login;
    }

    /** Logs out from the Me tab's exit row. */
    static void logout(MainActivity main) {
        main.findViewById(R.id.me_fragment_layout_purchaser_linear_logout_exit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog's positive button starts the logout; the wait ends once the global login flag
        // turns false.
        waitFor(() -> !GCApp.isLogin);
    }

    @Test
    public void logInSavesTheAccountAndTheMeTabShowsIt() {
        MainActivity main = openMe();
        LoginActivity login = loginScreen(main);
        // An empty account and then an empty password are caught locally, in that order, before
        // any request.
        assertEquals("请输入帐号", toastAfter(login, R.id.login_activity_tv_login));
        type(login, R.id.login_activity_edit_account, "buyer01");
        assertEquals("请输入密码", toastAfter(login, R.id.login_activity_tv_login));
        type(login, R.id.login_activity_edit_password, "wrong");
        // The server refuses the wrong password, and the app stays logged out.
        clickFor(login, R.id.login_activity_tv_login, "用户名或密码错误");
        assertFalse(GCApp.isLogin);

        type(login, R.id.login_activity_edit_password, "000001");
        login.findViewById(R.id.login_activity_cb_rememberPass).performClick();
        clickUntilFinished(login, R.id.login_activity_tv_login);
        back(main, login);
        assertEquals("buyer01", text(main, R.id.me_fragment_layout_purchaser_tv_login));
        assertEquals("王采购", GCApp.getUerVo().getName());
        assertNull(GCApp.getComInfoVo());
        // The saved-account row returns the typed password and mobile, while the remembered
        // username in the preferences has to be decrypted with AESDecrypt.
        UserVo saved = DBHelper.queryAccountByClearUin(main, "buyer01");
        assertEquals("000001", saved.getPasswd());
        assertEquals("13800000001", saved.getMobile());
        assertEquals("buyer01", CommonUtil.AESDecrypt(main, prefs().getString("key.username", "")));
        assertTrue(prefs().getBoolean("key.is.login", false));
    }

    @Test
    public void savedAccountsArePickedAndForgotten() {
        MainActivity main = openMe();
        LoginActivity first = loginScreen(main);
        // With no saved accounts, the switch button only shows a prompt.
        assertEquals("您还未登录过任何帐号!", toastAfter(first, R.id.login_activity_tv_switch));
        first.finish();
        login(main, "buyer01", "000001");
        logout(main);
        login(main, "13800000002", "000002");
        logout(main);
        // The mobile login is saved under the negated uid (-2) and the username login under the
        // plain uid (1); both rows are found by the account name as typed.
        assertEquals(-2, DBHelper.queryAccountByClearUin(main, "13800000002").getRealUid());
        assertEquals(1, DBHelper.queryAccountByClearUin(main, "buyer01").getRealUid());

        LoginActivity login = loginScreen(main);
        // The account used most recently fills the account field when the login screen opens.
        assertEquals("13800000002", text(login, R.id.login_activity_edit_account));
        login.findViewById(R.id.login_activity_tv_switch).performClick();
        AccountManageView view = (AccountManageView) login.findViewById(R.id.login_activity_account_view);
        assertTrue(view.isShown());
        // Child 0 is the account used last, and child 1 is the earlier one.
        ViewGroup mobileLogin = (ViewGroup) ((ViewGroup) view.getContentView()).getChildAt(0);
        assertEquals("13800000002", ((TextView) mobileLogin.findViewById(R.id.item_tv_name)).getText().toString());
        ((ViewGroup) view.getContentView()).getChildAt(1).performClick();
        assertEquals("buyer01", text(login, R.id.login_activity_edit_account));
        assertEquals("000001", text(login, R.id.login_activity_edit_password));

        // Forgetting the account in the field clears the fields; forgetting the remembered one clears it too.
        ((ViewGroup) view.getContentView()).getChildAt(1).performLongClick();
        assertTrue(view.isDelStatus());
        ((ViewGroup) view.getContentView()).getChildAt(1).findViewById(R.id.item_ib_delete).performClick();
        assertEquals("", text(login, R.id.login_activity_edit_account));
        assertNull(DBHelper.queryAccountByClearUin(login, "buyer01"));
        // The remembered username keeps pointing at the other account, since only the deleted
        // account is cleared from it.
        assertEquals("13800000002", CommonUtil.AESDecrypt(login, prefs().getString("key.username", "")));
        // The other one goes too, with the account field left empty.
        ((ViewGroup) view.getContentView()).getChildAt(0).findViewById(R.id.item_ib_delete).performClick();
        assertTrue(view.isAccountsEmpty());
        assertNull(DBHelper.queryAccountByClearUin(login, "13800000002"));
        // The default of "x" shows that the key now holds an empty string rather than being
        // absent.
        assertEquals("", prefs().getString("key.username", "x"));
        // With no accounts left, the switch button is disabled.
        assertFalse(login.findViewById(R.id.login_activity_tv_switch).isClickable());
    }

    /** Registers the mobile from the Me tab: login, terms, code, next; back on the Me tab, signed in. */
    VerifyMobileActivity register(MainActivity main, String mobile) {
        // back is called child first, from the verify screen up to the main activity, matching the
        // order in which the finished screens unwind.
        LoginActivity login = loginScreen(main);
        login.findViewById(R.id.login_activity_tv_register).performClick();
        ServiceTermsActivity terms = next(login, ServiceTermsActivity.class);
        terms.findViewById(R.id.services_terms_activity_tv_next).performClick();
        VerifyMobileActivity verify = next(terms, VerifyMobileActivity.class);
        type(verify, R.id.verify_mobile_activity_edit_mobile, mobile);
        clickFor(verify, R.id.verify_mobile_activity_tv_getCaptcha, "验证码已发送，请注意查收");
        // server.smsCode supplies the code the stub sent to this mobile, so the step passes
        // without a real SMS.
        type(verify, R.id.verify_mobile_activity_edit_captcha, server.smsCode(mobile));
        clickUntilFinished(verify, R.id.verify_mobile_activity_tv_next);
        back(terms, verify);
        back(login, terms);
        back(main, login);
        return verify;
    }

    @Test
    public void registerByMobileThenLogInWithTheInitialPassword() {
        MainActivity main = openMe();
        VerifyMobileActivity verify = register(main, "13912345678");
        // After a code is sent, the captcha button shows a countdown label.
        assertTrue(text(verify, R.id.verify_mobile_activity_tv_getCaptcha).startsWith("重新获取("));
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        CompleteActivity complete = next(verify, CompleteActivity.class);
        assertEquals("13912345678", text(complete, R.id.complete_activity_tv_account));
        // The initial password expected is the last six digits of the mobile: 13912345678 gives
        // 345678, and 13912345679 gives 345679 in the next test.
        assertEquals("345678", text(complete, R.id.complete_activity_tv_password));
        complete.findViewById(R.id.complete_activity_tv_enter).performClick();
        assertTrue(complete.isFinishing());
        assertTrue(GCApp.isLogin);
        // A generated account still asks on the Me tab to be completed.
        assertEquals("请完善帐号", text(main, R.id.me_fragment_layout_purchaser_tv_login));
        // The next start restores the registered login.
        TestSupport.reset();
        // Drains every recorded start so that intents left from the flow cannot be mistaken for
        // later ones; the empty loop body is all the drain needs.
        while (shadowOf(main).getNextStartedActivity() != null) {
            continue;
        }
        TestSupport.launch();
        // The restored username is the mobile with a gc prefix.
        assertEquals("gc13912345678", GCApp.getUerVo().getUsername());

        logout(main);
        login(main, "13912345678", "345678");
        // The first login with the initial password shows the first-login reward toast.
        assertEquals("首次登录成功，已赠送您工厂币", ShadowToast.getTextOfLatestToast());
        assertEquals("gc13912345678", GCApp.getUerVo().getUsername());
    }

    @Test
    public void generatedAccountIsCompletedWithTheFieldRules() {
        MainActivity main = openMe();
        register(main, "13912345679");
        main.findViewById(R.id.me_fragment_layout_purchaser_tv_login).performClick();
        EditInfoActivity edit = next(main, EditInfoActivity.class);
        // A generated account shows the editable account field, unlike the completed account in
        // the profile test.
        assertTrue(edit.findViewById(R.id.edit_info_activity_edit_account).isShown());
        // Checks run in order: empty account, account format, empty name, name length (the
        // 8-character name exceeds the 7-character limit), then the server's duplicate check.
        assertEquals("请输入帐号", toastAfter(edit, R.id.edit_info_activity_tv_save));
        type(edit, R.id.edit_info_activity_edit_account, "9zhao");
        assertEquals("帐号须为3到15位字母、数字或下划线", toastAfter(edit, R.id.edit_info_activity_tv_save));
        type(edit, R.id.edit_info_activity_edit_account, "buyer01");
        assertEquals("请输入联系人名字", toastAfter(edit, R.id.edit_info_activity_tv_save));
        type(edit, R.id.edit_info_activity_edit_name, "赵一二三四五六七");
        assertEquals("联系人名字不能超过7个字", toastAfter(edit, R.id.edit_info_activity_tv_save));
        type(edit, R.id.edit_info_activity_edit_name, "赵六");
        type(edit, R.id.edit_info_activity_edit_email, "zhao@buyer.example");
        // buyer01 passes the local checks but already exists on the server, so the screen stays
        // open.
        clickFor(edit, R.id.edit_info_activity_tv_save, "该帐号已被使用");
        assertFalse(edit.isFinishing());

        type(edit, R.id.edit_info_activity_edit_account, "zhao_liu");
        clickUntilFinished(edit, R.id.edit_info_activity_tv_save);
        assertEquals("zhao_liu", text(main, R.id.me_fragment_layout_purchaser_tv_login));
        // The saved account is now found by the new username and keeps the registered mobile.
        assertEquals("13912345679", DBHelper.queryAccountByClearUin(main, "zhao_liu").getMobile());
        logout(main);
        // The initial password still works after the account is completed.
        login(main, "zhao_liu", "345679");
        assertEquals("赵六", GCApp.getUerVo().getName());
    }

    @Test
    public void forgottenPasswordIsResetAndOnlyTheNewOneLogsIn() {
        MainActivity main = openMe();
        // Two accounts are saved so the test can show that only the reset one is removed.
        login(main, "supplier01", "000002");
        logout(main);
        login(main, "buyer01", "000001");
        logout(main);
        LoginActivity login = loginScreen(main);
        login.findViewById(R.id.login_activity_tv_forget).performClick();
        ForgetPasswordActivity forget = next(login, ForgetPasswordActivity.class);
        type(forget, R.id.forget_passowrd_activity_edit_mobile, "13800000001");
        clickFor(forget, R.id.forget_passowrd_activity_tv_getCaptcha, "验证码已发送，请注意查收");
        type(forget, R.id.forget_passowrd_activity_edit_captcha, server.smsCode("13800000001"));
        // The next button becomes clickable once a code has been entered.
        assertTrue(forget.findViewById(R.id.forget_passowrd_activity_tv_next).isClickable());
        forget.findViewById(R.id.forget_passowrd_activity_tv_next).performClick();
        SetNewPasswordActivity set = next(forget, SetNewPasswordActivity.class);
        type(set, R.id.set_new_password_activity_edit_input, "654321");
        type(set, R.id.set_new_password_activity_edit_confirm, "654321");
        clickUntilFinished(set, R.id.set_new_password_activity_tv_submit);
        assertEquals("密码设置成功，请重新登录", ShadowToast.getTextOfLatestToast());
        back(forget, set);
        back(login, forget);
        // Coming back from the reset leaves the login screen's password field empty.
        assertEquals("", text(login, R.id.login_activity_edit_password));
        // The reset account's saved entry (old password) is gone; the other saved account stays.
        assertNull(DBHelper.queryAccountByClearUin(login, "buyer01"));
        assertEquals("000002", DBHelper.queryAccountByClearUin(login, "supplier01").getPasswd());

        type(login, R.id.login_activity_edit_account, "buyer01");
        type(login, R.id.login_activity_edit_password, "000001");
        // The old password is refused; only the new one logs in.
        clickFor(login, R.id.login_activity_tv_login, "用户名或密码错误");
        type(login, R.id.login_activity_edit_password, "654321");
        clickUntilFinished(login, R.id.login_activity_tv_login);
        assertEquals("buyer01", GCApp.getUerVo().getUsername());
    }

    @Test
    public void smsCodeStepsRefuseWrongInput() {
        MainActivity main = openMe();
        LoginActivity login = loginScreen(main);
        login.findViewById(R.id.login_activity_tv_register).performClick();
        ServiceTermsActivity terms = next(login, ServiceTermsActivity.class);
        terms.findViewById(R.id.services_terms_activity_tv_next).performClick();
        VerifyMobileActivity verify = next(terms, VerifyMobileActivity.class);
        assertEquals("请输入手机号", toastAfter(verify, R.id.verify_mobile_activity_tv_getCaptcha));
        // A 10-digit number fails the local format check, a registered number is refused by the
        // server, and an unused one gets a code.
        type(verify, R.id.verify_mobile_activity_edit_mobile, "1380000000");
        assertEquals("请输入正确的手机号", toastAfter(verify, R.id.verify_mobile_activity_tv_getCaptcha));
        type(verify, R.id.verify_mobile_activity_edit_mobile, "13800000001");
        clickFor(verify, R.id.verify_mobile_activity_tv_getCaptcha, "该手机号已注册");
        type(verify, R.id.verify_mobile_activity_edit_mobile, "13911112222");
        clickFor(verify, R.id.verify_mobile_activity_tv_getCaptcha, "验证码已发送，请注意查收");
        assertEquals("请输入验证码", toastAfter(verify, R.id.verify_mobile_activity_tv_next));
        String code = server.smsCode("13911112222");
        // Replaces the first digit with a different one, so the code is wrong in exactly one
        // place: a code starting with 4 becomes 1 followed by the same remaining digits.
        type(verify, R.id.verify_mobile_activity_edit_captcha, (code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
        clickFor(verify, R.id.verify_mobile_activity_tv_next, "验证码错误或已失效");
        assertFalse(GCApp.isLogin);

        login.findViewById(R.id.login_activity_tv_forget).performClick();
        ForgetPasswordActivity forget = next(login, ForgetPasswordActivity.class);
        type(forget, R.id.forget_passowrd_activity_edit_mobile, "13911112222");
        clickFor(forget, R.id.forget_passowrd_activity_tv_getCaptcha, "该手机号未注册");
        // The screen is built directly with the extras it reads, using a code the server never
        // sent, so the local checks pass and the server rejects the request.
        SetNewPasswordActivity set = Robolectric.buildActivity(SetNewPasswordActivity.class, new Intent()
                .putExtra("extra.mobile", "13800000001").putExtra("extra.captcha", "123456")).setup().get();
        type(set, R.id.set_new_password_activity_edit_input, "654321");
        // A missing confirmation and then a mismatch are caught before any request.
        assertEquals("请确认密码", toastAfter(set, R.id.set_new_password_activity_tv_submit));
        type(set, R.id.set_new_password_activity_edit_confirm, "654320");
        assertEquals("两次输入密码不一致", toastAfter(set, R.id.set_new_password_activity_tv_submit));
        type(set, R.id.set_new_password_activity_edit_confirm, "654321");
        clickFor(set, R.id.set_new_password_activity_tv_submit, "验证码错误或已失效");
        assertFalse(set.isFinishing());
    }

    @Test
    public void changedPasswordAsksForANewLogin() {
        MainActivity main = openMe();
        login(main, "13800000001", "000001"); // saved under -uid
        main.findViewById(R.id.me_fragment_layout_purchaser_tv_modify).performClick();
        ModifyPasswordActivity modify = next(main, ModifyPasswordActivity.class);
        // Local checks run in order (old password, confirmation, match), and only then does the
        // server check the old password.
        assertEquals("请输入旧密码", toastAfter(modify, R.id.modify_password_activity_tv_save));
        type(modify, R.id.modify_password_activity_edit_old, "000009");
        type(modify, R.id.modify_password_activity_edit_new, "abc123");
        assertEquals("请确认新密码", toastAfter(modify, R.id.modify_password_activity_tv_save));
        type(modify, R.id.modify_password_activity_edit_confirm, "abc124");
        assertEquals("两次输入的新密码不一致", toastAfter(modify, R.id.modify_password_activity_tv_save));
        type(modify, R.id.modify_password_activity_edit_confirm, "abc123");
        clickFor(modify, R.id.modify_password_activity_tv_save, "旧密码错误");
        // A wrong old password leaves the session intact.
        assertTrue(GCApp.isLogin);

        type(modify, R.id.modify_password_activity_edit_old, "000001");
        clickUntilFinished(modify, R.id.modify_password_activity_tv_save);
        assertEquals("密码修改成功，请重新登录", ShadowToast.getTextOfLatestToast());
        // On success the modify screen starts the login screen and finishes; the Me tab then shows
        // logged out, and the saved account is removed.
        LoginActivity login = next(modify, LoginActivity.class);
        back(main, modify);
        assertFalse(GCApp.isLogin);
        assertEquals("登录", text(main, R.id.me_fragment_layout_purchaser_tv_login));
        assertNull(DBHelper.queryAccountByClearUin(main, "13800000001"));
        // The new password logs in with the username.
        type(login, R.id.login_activity_edit_account, "buyer01");
        type(login, R.id.login_activity_edit_password, "abc123");
        clickUntilFinished(login, R.id.login_activity_tv_login);
        assertTrue(GCApp.isLogin);
    }

    @Test
    public void profileShowsAndEditsTheOpenFields() {
        MainActivity main = openMe();
        login(main, "13800000001", "000001");
        main.findViewById(R.id.me_fragment_layout_purchaser_tv_login).performClick();
        PersonalInfoActivity info = next(main, PersonalInfoActivity.class);
        assertEquals("buyer01", text(info, R.id.personal_info_activity_tv_account));
        assertEquals("王采购", text(info, R.id.personal_info_activity_tv_name));
        assertEquals("13800000001（未认证）", text(info, R.id.personal_info_activity_tv_mobile));
        // An account without an email shows an empty field, with no suffix.
        assertEquals("", text(info, R.id.personal_info_activity_tv_email));
        info.findViewById(R.id.common_title_bar_tv_right).performClick();
        EditInfoActivity edit = next(info, EditInfoActivity.class);
        // Account and name are set, so they are shown but not editable; email and mobile are open.
        assertEquals("buyer01", text(edit, R.id.edit_info_activity_tv_account));
        // Account and name appear only as text views; mobile and email stay editable.
        assertFalse(edit.findViewById(R.id.edit_info_activity_edit_account).isShown());
        assertEquals("王采购", text(edit, R.id.edit_info_activity_tv_name));
        assertEquals("13800000001", text(edit, R.id.edit_info_activity_edit_mobile));
        assertEquals("请输入邮箱", toastAfter(edit, R.id.edit_info_activity_tv_save));
        type(edit, R.id.edit_info_activity_edit_email, "wang@buyer");
        assertEquals("请输入正确的邮箱", toastAfter(edit, R.id.edit_info_activity_tv_save));
        type(edit, R.id.edit_info_activity_edit_email, "wang@buyer.example");
        type(edit, R.id.edit_info_activity_edit_mobile, "13811112222");
        clickUntilFinished(edit, R.id.edit_info_activity_tv_save);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        back(info, edit);
        // Both changed fields come back with the unverified suffix.
        assertEquals("wang@buyer.example（未认证）", text(info, R.id.personal_info_activity_tv_email));
        assertEquals("13811112222（未认证）", text(info, R.id.personal_info_activity_tv_mobile));
        // The saved account (stored under -uid for a mobile login) is updated in place and stays readable.
        assertEquals(1, DBHelper.queryAccounts(main).size());
        // Only one row exists after the edit; it is found by the new mobile, with the username
        // unchanged.
        assertEquals("buyer01", DBHelper.queryAccountByClearUin(main, "13811112222").getUsername());

        logout(main);
        login(main, "13811112222", "000001");
        // Logging in with the new mobile loads the new email from the server.
        assertEquals("wang@buyer.example", GCApp.getUerVo().getEmail());
    }
}
