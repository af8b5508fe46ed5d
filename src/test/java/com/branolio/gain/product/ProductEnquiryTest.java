/*
 * Tests the buyer's enquiry screens for a product, signed in before each test. Two tests fill the
 * new-enquiry form from a product intent built the way the product page builds it, then check
 * either the rows the server stores or the toast each failed check shows. Two tests seed earlier
 * inquiries into the server's tables, open the list of earlier enquiries, and check the three-item
 * limit and what a send adds. server.rows returns the live table lists, so the tests both seed
 * them and read back what the app wrote.
 */
package com.branolio.gain.product;

import static com.branolio.gain.Ui.click;
import static com.branolio.gain.Ui.text;
import static com.branolio.gain.Ui.toast;
import static com.branolio.gain.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.branolio.gain.AppTest;
import com.branolio.gain.R;
import com.branolio.gain.TestSupport;
import com.branolio.gain.Ui;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.vo.CompanyVo;
import com.branolio.gain.vo.ProductDtlVo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** Jobs: from the product page, a new enquiry to its supplier, or earlier ones sent again (at most three). */
@RunWith(RobolectricTestRunner.class)
public class ProductEnquiryTest extends AppTest {

    @Before
    public void setUp() {
        // The expected inquiry row later has uid 1 and a contact name and phone the test never
        // types, so the form takes them from this signed-in account.
        Ui.signIn("buyer01", "000001");
    }

    /** The loaded product as ProductDetailActivity hands it on ("填写新询价单"). */
    private static Intent newEnquiry() {
        // The product is built in memory rather than loaded; its company id 1 is the supplier, and
        // the test later expects the single receipt to go to cid 1.
        ProductDtlVo p = new ProductDtlVo();
        p.setProId(1);
        p.setProName("不锈钢离心水泵");
        p.setSecurityCode("c1a7e93f");
        CompanyVo c = new CompanyVo();
        c.setComId(1);
        c.setComName("杭州恒力泵阀有限公司");
        c.setContactsName("李经理");
        p.setCompany(c);
        return new Intent().putExtra("proDetail", p);
    }

    /** The extras ProductDetailActivity passes for "选择已发询价单" on a product of company 2. */
    private static Intent earlierEnquiries() {
        // No product or company id is passed; the list identifies the supplier by the security
        // code alone, and the resent rows later carry cid 2.
        return new Intent().putExtra("securityCode", "c2b4d61e").putExtra("contactsName", "张先生")
                .putExtra("companyName", "深圳光明照明电器厂");
    }

    /**
     * Opens the unit menu first, since its list is only usable after the click. performItemClick
     * needs a row view, so getView builds a fresh one for the position. Position 2 gives the unit
     * stored as 台 in the first test.
     */
    private static void pickUnit(ProductEnquiryActivity0 form, int which) {
        click(form, R.id.post_inquiry_activity_tv_amountUnit);
        ListView units = (ListView) form.findViewById(R.id.post_inquiry_menu_right_listView_unit);
        units.performItemClick(units.getAdapter().getView(which, null, units), which, 0);
    }

    @Test
    public void sendsANewEnquiryToTheProductsSupplier() {
        ProductEnquiryActivity0 form = Ui.open(ProductEnquiryActivity0.class, newEnquiry());
        assertEquals("不锈钢离心水泵", text(form, R.id.post_inquiry_activity_edit_productName));
        // The product name comes from the product and is disabled, so it cannot be edited on this
        // form.
        assertFalse(form.findViewById(R.id.post_inquiry_activity_edit_productName).isEnabled());
        assertEquals(View.GONE, form.findViewById(R.id.post_inquiry_activity_cate).getVisibility());
        type(form, R.id.post_inquiry_activity_edit_amountPurchased, "20");
        pickUnit(form, 2);
        click(form, R.id.post_inquiry_activity_tv_periodOfValidity);
        // The fourth validity option; the stored row shows period=30.
        Ui.pick(3);
        type(form, R.id.post_inquiry_activity_edit_purchaseDescription, "需要不锈钢离心泵二十台，");
        click(form, R.id.post_inquiry_activity_tv_commonPhrase);
        // The first common phrase is appended to the typed description, which is why the stored
        // message is the typed text followed by the phrase.
        Ui.pick(0);
        click(form, R.id.common_title_bar_tv_right);
        // Sending is asynchronous; the form finishes only after the server accepted it, so the
        // toast and rows are checked after this wait.
        TestSupport.waitFor(form::isFinishing);
        assertEquals("发送成功", toast());

        Map<String, Object> e = server.rows("inquiries").get(0);
        // pubtime changes each run, so the regex cuts everything from ", pubtime=" to the end and
        // closes the brace; this works only while pubtime and any later keys come last in the
        // map's toString order.
        assertEquals("{eid=1, uid=1, cid=1, proname=不锈钢离心水泵, buycount=20, unit=台, period=30, contact=王采购, "
                + "tel=13800000001, cate1=0, cate2=0, message=需要不锈钢离心泵二十台，请报含税价格。}",
                e.toString().replaceAll(", pubtime=.*", "}"));
        assertEquals(1, server.rows("receipts").size());
        assertEquals("1", server.rows("receipts").get(0).get("cid").toString());
    }

    @Test
    public void eachEmptyFieldAndAShortDescriptionStopTheSend() {
        ProductEnquiryActivity0 form = Ui.open(ProductEnquiryActivity0.class, newEnquiry());
        // The phone is cleared first, so that the last check in the chain can be reached.
        type(form, R.id.post_inquiry_activity_edit_contactTel, "");
        // messages[i] is the toast expected on click i and fixes[i] then corrects just that field,
        // so the order must match the form's check order. The description is tried twice: 14
        // characters still fail with the same message and 15 pass, so the minimum is 15.
        String[] messages = {"请输入采购量", "请确定采购量单位", "请确定有效期", "采购说明不能小于15个字符", "采购说明不能小于15个字符",
            "请输入联系人电话"};
        Runnable[] fixes = {
            () -> type(form, R.id.post_inquiry_activity_edit_amountPurchased, "20"),
            () -> pickUnit(form, 0),
            () -> {
                click(form, R.id.post_inquiry_activity_tv_periodOfValidity);
                Ui.pick(0);
            },
            () -> type(form, R.id.post_inquiry_activity_edit_purchaseDescription, "十四个字的采购说明写得不够长"),
            () -> type(form, R.id.post_inquiry_activity_edit_purchaseDescription, "十五个字的采购说明刚好够长度了"),
            () -> type(form, R.id.post_inquiry_activity_edit_contactTel, "13800000001"),
        };
        for (int i = 0; i < messages.length; i++) {
            click(form, R.id.post_inquiry_activity_btn_post_bottom);
            assertEquals(messages[i], toast());
            fixes[i].run();
        }
        // An expired sign-in gets the login prompt, which stays on the form.
        GCApp.getUerVo().setRandCode("expired");
        // All six checks now pass, so this send reaches the server with the invalid sign-in code.
        click(form, R.id.post_inquiry_activity_btn_post_bottom);
        TestSupport.waitFor(() -> "登录失效".equals(Ui.dialogTitle()));
        assertFalse(form.isFinishing());
        // The rejected send stored nothing.
        assertTrue(server.rows("inquiries").isEmpty());
    }

    /** Four earlier inquiries of the buyer, the newest last. */
    private void fourEarlierInquiries() {
        // Times are in seconds. pubtime is now-100+i, so a higher index is newer, and endtime is 7
        // × 86400 = 604800 seconds ahead, so each inquiry is still open.
        long now = System.currentTimeMillis() / 1000;
        String[] names = {"LED灯管", "吸顶灯", "开关插座", "电线"};
        for (int i = 0; i < names.length; i++) {
            // eid runs 1 to 4 and buycount 100, 200, 300, 400; cid 0 is replaced by the supplier's
            // id when an inquiry is resent.
            server.rows("inquiries").add(Ui.row("eid", i + 1, "uid", 1, "cid", 0, "proname", names[i],
                    "buycount", 100 * (i + 1), "unit", "个", "period", 7, "contact", "王采购", "tel", "13800000001",
                    "cate1", 2, "cate2", 203, "message", "求购" + names[i] + "，要求国标。", "pubtime", now - 100 + i,
                    "endtime", now + 7 * 86400, "lastdotime", now - 100 + i, "status", 1));
        }
    }

    @Test
    public void sendsUpToThreeTickedEarlierEnquiriesAgain() {
        fourEarlierInquiries();
        ProductEnquiryList screen = Ui.open(ProductEnquiryList.class, earlierEnquiries());
        View send = screen.findViewById(R.id.product_activity_old_enquiry_send);
        // The list loads asynchronously and the send button is shown only once there are rows.
        TestSupport.waitFor(send::isShown);
        assertEquals("张先生", text(screen, R.id.product_activity_old_enquiry_contacts_value));
        assertEquals("深圳光明照明电器厂", text(screen, R.id.product_activity_old_enquiry_company_value));
        ListView list = (ListView) screen.findViewById(R.id.product_activity_old_enquiry_list);
        // Row 0 is the last seeded inquiry (buycount 400), so the list is newest first: rows 0 to
        // 3 hold seeded entries 3, 2, 1, 0. Ui.texts joins the row's texts with " | ".
        assertEquals("电线 | 采购量： | 400个 | 有效期： | 7天 | ", Ui.texts(list.getAdapter().getView(0, null, list)));
        // Ticking rows 0, 1 and 2 succeeds; the fourth tick is refused with a toast.
        for (int row : new int[] {0, 1, 2, 3}) {
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        }
        assertEquals("最多选择三个", toast());
        // getView builds a new row view, so its checkbox reflects the adapter's selection state,
        // not the clicked view.
        assertFalse(((CheckBox) list.getAdapter().getView(3, null, list)
                .findViewById(R.id.product_activity_old_enquiry_item_check)).isChecked());
        // Row 1 is unticked and row 3 ticked, leaving rows 0, 2 and 3, the entries with buycount
        // 400, 200 and 100.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        click(screen, R.id.product_activity_old_enquiry_send);
        TestSupport.waitFor(screen::isFinishing);
        assertEquals("发送成功", toast());

        List<Map<String, Object>> rows = server.rows("inquiries");
        // 4 seeded plus 3 resent rows; the new rows are appended in list order, newest first.
        assertEquals(7, rows.size());
        // Each resent copy keeps name, amount, period and message but takes cid 2, the supplier
        // behind the security code.
        assertEquals("电线/400/2/7/求购电线，要求国标。", sent(rows.get(4)));
        assertEquals("吸顶灯/200/2/7/求购吸顶灯，要求国标。", sent(rows.get(5)));
        assertEquals("LED灯管/100/2/7/求购LED灯管，要求国标。", sent(rows.get(6)));
        assertEquals(3, server.rows("receipts").size());
    }

    private static String sent(Map<String, Object> e) {
        // Joins the compared fields with "/" so one assertion checks a whole resent row.
        return e.get("proname") + "/" + e.get("buycount") + "/" + e.get("cid") + "/" + e.get("period") + "/"
                + e.get("message");
    }

    @Test
    public void noEarlierEnquiryOrNoneTickedSendsNothing() {
        // Nothing is seeded yet, so this list has no rows.
        ProductEnquiryList empty = Ui.open(ProductEnquiryList.class, earlierEnquiries());
        TestSupport.waitFor(() -> "没有已发送的询价单".equals(toast()));
        assertFalse(empty.findViewById(R.id.product_activity_old_enquiry_send).isShown());

        // Seeded only after the empty screen, so the second screen loads all four.
        fourEarlierInquiries();
        ProductEnquiryList screen = Ui.open(ProductEnquiryList.class, earlierEnquiries());
        View send = screen.findViewById(R.id.product_activity_old_enquiry_send);
        TestSupport.waitFor(send::isShown);
        send.performClick();
        TestSupport.waitFor(screen::isFinishing);
        // The code has no check for an empty selection: it reports success and sends nothing.
        assertEquals("发送成功", toast());
        // Still only the four seeded rows.
        assertEquals(4, server.rows("inquiries").size());
    }
}
