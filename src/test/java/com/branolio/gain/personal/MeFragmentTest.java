/*
 * Checks the Me tab's switch between the buyer and supplier views, using AccountTest's helpers to
 * open MainActivity, type into LoginActivity and read preferences. The first test dismisses the
 * supplier tip and is asked to log in. It logs in as a supplier, and GCApp.userRole becomes 1, the
 * supplier view shows and the company is stored locally; the supplier switch then returns the role
 * to 0. The second test shows a buyer without a company being refused. It also shows that once the
 * server's isview is 0, the switch opens a notice page and the role does not change.
 */
package com.branolio.gain.personal;

import static com.branolio.gain.TestSupport.waitFor;
import static com.branolio.gain.personal.AccountTest.back;
import static com.branolio.gain.personal.AccountTest.clickUntilFinished;
import static com.branolio.gain.personal.AccountTest.login;
import static com.branolio.gain.personal.AccountTest.next;
import static com.branolio.gain.personal.AccountTest.openMe;
import static com.branolio.gain.personal.AccountTest.prefs;
import static com.branolio.gain.personal.AccountTest.text;
import static com.branolio.gain.personal.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;

import com.branolio.gain.AppTest;
import com.branolio.gain.MainActivity;
import com.branolio.gain.R;
import com.branolio.gain.util.DBHelper;
import com.branolio.gain.util.GCApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Me tab's switch between the buyer and the supplier view. */
@RunWith(RobolectricTestRunner.class)
public class MeFragmentTest extends AppTest {

    @Test
    public void supplierViewAfterTheLoginTheSwitchAsksFor() {
        // openMe(true) brings up the supplier tip; its button closes it and stores false under
        // key.show.supply.tips.
        MainActivity main = openMe(true);
        Dialog tip = ShadowDialog.getLatestDialog();
        tip.findViewById(R.id.me_fragment_tips_purchaser_know).performClick();
        assertFalse(tip.isShowing());
        assertFalse(prefs().getBoolean("key.show.supply.tips", true));

        main.findViewById(R.id.me_fragment_layout_purchaser_tv_switch).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("您必须先登录才能继续操作", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the posted work from the dialog click so that LoginActivity has been started before
        // next looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        LoginActivity login = next(main, LoginActivity.class);
        type(login, R.id.login_activity_edit_account, "supplier01");
        type(login, R.id.login_activity_edit_password, "000002");
        // clickUntilFinished repeats the login tap until the screen finishes, and back returns
        // control to main so the role change shows.
        clickUntilFinished(login, R.id.login_activity_tv_login);
        back(main, login);
        assertEquals(1, GCApp.userRole);
        assertTrue(main.findViewById(R.id.me_fragment_supplier_view).isShown());
        assertFalse(main.findViewById(R.id.me_fragment_purchaser_view).isShown());
        assertEquals("杭州恒力泵阀有限公司", text(main, R.id.me_fragment_layout_supplier_tv_companyName));
        // After the supplier login, the company stored locally for 2 has cid 1.
        assertEquals(1, DBHelper.queryComInfo(main, 2).getCid());

        main.findViewById(R.id.me_fragment_layout_supplier_tv_switch).performClick();
        assertEquals(0, GCApp.userRole);
        assertTrue(main.findViewById(R.id.me_fragment_purchaser_view).isShown());
        assertFalse(main.findViewById(R.id.me_fragment_supplier_view).isShown());
    }

    @Test
    public void buyerWithoutCompanyStaysAndSupplierModeOffOpensTheNotice() {
        MainActivity main = openMe();
        login(main, "buyer01", "000001");
        main.findViewById(R.id.me_fragment_layout_purchaser_tv_switch).performClick();
        // buyer01 has no company, so the switch only toasts and leaves both role and view
        // unchanged.
        assertEquals("亲爱的用户，您还未开通企业商铺。请开通企业商铺后，再进行下一步操作", ShadowToast.getTextOfLatestToast());
        assertEquals(0, GCApp.userRole);
        assertTrue(main.findViewById(R.id.me_fragment_purchaser_view).isShown());

        // A fresh Me screen reads isview into isSupportOffer, so the wait makes sure the 0 has
        // arrived before the switch is tapped.
        server.setIsview(0);
        MainActivity again = openMe();
        waitFor(() -> again.isSupportOffer == 0);
        again.findViewById(R.id.me_fragment_layout_purchaser_tv_switch).performClick();
        // With isSupportOffer 0 the switch opens IndependentOfferActivity with a web URL extra and
        // its own title instead of switching.
        IndependentOfferActivity notice = next(again, IndependentOfferActivity.class);
        assertEquals("http://m.portal.example/supplier/notice.html", notice.getIntent().getStringExtra("webUrl"));
        assertEquals("变更通知", text(notice, R.id.common_title_bar_tv_title));
        assertEquals(0, GCApp.userRole);
    }
}
