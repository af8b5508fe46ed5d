package com.branolio.gain.company;

import static com.branolio.gain.TestSupport.shown;
import static com.branolio.gain.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.branolio.gain.R;
import com.branolio.gain.TestSupport;
import com.branolio.gain.card.CardEditActivity;
import com.branolio.gain.personal.LoginActivity;
import com.branolio.gain.util.PreferenceTool;
import com.branolio.gain.vo.ProductDtlVo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubserver.StubServer;

/** Company profile, favourite, call, products by group and certificates against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CompanyPagesTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = StubServer.start();
        TestSupport.reset();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The company screen as the search results and favourites open it, once loaded. */
    static ActivityController<CompanyDetailActivity> openCompany(int cid) {
        ActivityController<CompanyDetailActivity> c = Robolectric.buildActivity(CompanyDetailActivity.class,
                new Intent().putExtra("extra.company.id", cid)).setup();
        View content = c.get().findViewById(R.id.company_detail_activity_layout_content);
        waitFor(content::isShown);
        return c;
    }

    /** The server's favourite of the user for the target (type 1 company, 2 product), or null. */
    static Map<String, Object> favourite(StubServer server, int uid, int type, int target) {
        for (Map<String, Object> f : server.rows("favourites")) {
            if ((uid + " " + type + " " + target).equals(f.get("uid") + " " + f.get("type") + " " + f.get("collectid"))) {
                return f;
            }
        }
        return null;
    }

    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void profileShowsTheCompanyAndLeadsToItsProductsAndCertificates() {
        TestSupport.launch();
        CompanyDetailActivity a = openCompany(1).get();
        String shown = shown(a.getWindow().getDecorView());
        System.out.println("CompanyDetailActivity shows: " + shown);
        for (String s : new String[] {"杭州恒力泵阀有限公司", "浙江杭州", "主营产品", "水泵,阀门", "经营模式", "生产加工",
                "李经理 先生"}) {
            assertTrue(s, shown.contains(s));
        }
        assertTrue(a.findViewById(R.id.company_detail_activity_tv_licenseVerify).isShown());
        assertTrue(a.findViewById(R.id.company_detail_activity_tv_mobileVerify).isShown());

        Dialog tip = ShadowDialog.getLatestDialog();
        tip.findViewById(R.id.company_detail_activity_help_iv_known).performClick();
        assertFalse(PreferenceTool.getBoolean("key.show.company.dateail.dial.tip", true));

        a.findViewById(R.id.company_detail_activity_tv_companyProduct).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(CompanyProductActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("extra.company.id", -1));
        a.findViewById(R.id.company_detail_activity_tv_companyCertificate).performClick();
        next = shadowOf(a).getNextStartedActivity();
        assertEquals(CompanyCertificateActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("extra.company.id", -1));
    }

    @Test
    public void favouriteAsksForLoginThenIsMadeAndUndone() {
        TestSupport.launch();
        CompanyDetailActivity a = openCompany(2).get();
        View star = a.findViewById(R.id.company_detail_activity_tv_collection);
        star.performClick();
        assertEquals("您必须先登录才能继续操作", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent login = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        TestSupport.signIn("buyer01", "000001");
        shadowOf(a).receiveResult(login, Activity.RESULT_OK, null);
        waitFor(() -> favourite(server, 1, 1, 2) != null);
        waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));

        star.performClick();
        waitFor(() -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(favourite(server, 1, 1, 2));
    }

    @Test
    public void callingTheContactLeadsToSavingItsCard() {
        TestSupport.signIn("buyer01", "000001");
        ActivityController<CompanyDetailActivity> c = openCompany(1);
        CompanyDetailActivity a = c.get();
        a.findViewById(R.id.company_detail_activity_linear_dial).performClick();
        ListView numbers = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        assertEquals(3, numbers.getAdapter().getCount());
        assertEquals("13800000002", numbers.getAdapter().getItem(2).toString());
        numbers.performItemClick(null, 2, 0);
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800000002", call.getDataString());

        c.pause().stop().restart().start().resume();
        Intent card = shadowOf(a).getNextStartedActivity();
        assertEquals(CardEditActivity.class.getName(), card.getComponent().getClassName());
        assertTrue(card.getBooleanExtra("isPhone", false));
        ProductDtlVo pd = (ProductDtlVo) card.getSerializableExtra("proDetail");
        assertEquals(1, pd.getCompany().getComId());
        assertEquals("杭州恒力泵阀有限公司", pd.getCompany().getComName());
        assertEquals("李经理", pd.getCompany().getContactsName());
        assertEquals("13800000002", pd.getMobile());
        assertEquals("0571-88880001", pd.getTelephone());
        assertEquals("0571-88880009", pd.getFax());
    }
}
