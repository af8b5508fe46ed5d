/*
 * Drives the inquiry form under Robolectric as a signed-in buyer, then checks what the fake server
 * and the app's local database hold. Each test opens the form through openForm, fills fields with
 * the Ui helpers and sends with a click. pickUnit, tapItem and pickPumps operate the unit menu and
 * the category screens, and fill submits one set of values and asserts the toast that follows. The
 * first test walks the real category screens and compares the stored inquiry and receipt rows, the
 * second steps through the validation messages in the order they fire, and the third seeds thirty
 * inquiries for the buyer before sending.
 */
package com.branolio.gain.search;

import static com.branolio.gain.Ui.click;
import static com.branolio.gain.Ui.next;
import static com.branolio.gain.Ui.text;
import static com.branolio.gain.Ui.toast;
import static com.branolio.gain.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;

import com.branolio.gain.AppTest;
import com.branolio.gain.R;
import com.branolio.gain.TestSupport;
import com.branolio.gain.Ui;
import com.branolio.gain.util.DBHelper;
import com.orm.androrm.DatabaseAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/** Job: a buyer posts an inquiry (addenq) from the product results; suppliers selling in its category receive it. */
@RunWith(RobolectricTestRunner.class)
public class PostInquiryActivityTest extends AppTest {

    @Before
    public void setUp() {
        // Runs before each test, and the form is expected to prefill its contact name and phone
        // from this account, as the first test asserts.
        Ui.signIn("buyer01", "000001");
    }

    /** Opens the form with the intent ProductResultActivity's "发布询价" builds. */
    private static PostInquiryActivity openForm() {
        Intent intent = new Intent();
        intent.putExtra("extra.search.word", "水泵");
        return Ui.open(PostInquiryActivity.class, intent);
    }

    private static void pickUnit(PostInquiryActivity post, int which) {
        click(post, R.id.post_inquiry_activity_tv_amountUnit);
        // Advancing the main looper clock 300 ms runs the work the click posted, delayed work
        // included, before the unit list is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ListView units = (ListView) post.findViewById(R.id.post_inquiry_menu_right_listView_unit);
        // Builds a fresh row view from the adapter and clicks it at the same position with id 0;
        // in the first test, index 2 is expected to read "台".
        units.performItemClick(units.getAdapter().getView(which, null, units), which, 0);
    }

    private static void tapItem(Activity a, int listId, int which) {
        ListView list = (ListView) a.findViewById(listId);
        list.performItemClick(list.getAdapter().getView(which, null, list), which, 0);
        // Runs the tasks the click posted, so the activity start is recorded before next reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void postsTheFormWithPickedUnitValidityAndCategory() {
        PostInquiryActivity post = openForm();
        assertEquals("王采购", text(post, R.id.post_inquiry_activity_edit_contact));
        assertEquals("13800000001", text(post, R.id.post_inquiry_activity_edit_contactTel));
        assertEquals("一个月内", text(post, R.id.post_inquiry_activity_tv_periodOfValidity));
        type(post, R.id.post_inquiry_activity_edit_productName, "不锈钢离心水泵");
        type(post, R.id.post_inquiry_activity_edit_amountPurchased, "50");
        pickUnit(post, 2);
        assertEquals("台", text(post, R.id.post_inquiry_activity_tv_amountUnit));
        click(post, R.id.post_inquiry_activity_tv_periodOfValidity);
        // Picks option 1 of the validity dialog, "一周内", which the server row later stores as
        // period=7.
        Ui.pick(1);
        assertEquals("一周内", text(post, R.id.post_inquiry_activity_tv_periodOfValidity));

        click(post, R.id.post_inquiry_activity_tv_categoryBelongsTo);
        CheckCategoryActivity top = next(post, CheckCategoryActivity.class);
        tapItem(top, R.id.check_category_activity_listView, 0); // 机械设备
        SubCategoryActivity sub = next(top, SubCategoryActivity.class);
        tapItem(sub, R.id.subcategory_activity_listView, 1); // 泵阀
        // The sub screen finishes itself after a pick, and Ui.back hands its result to the top
        // screen, which finishes in turn and passes the category on to the form; the stored row
        // shows it as cate1=1 and cate2=102.
        assertTrue(sub.isFinishing());
        Ui.back(top, sub);
        assertTrue(top.isFinishing());
        Ui.back(post, top);
        assertEquals("泵阀", text(post, R.id.post_inquiry_activity_tv_categoryBelongsTo));

        type(post, R.id.post_inquiry_activity_edit_purchaseDescription, "需要不锈钢材质，扬程三十米。");
        click(post, R.id.post_inquiry_activity_tv_commonPhrase);
        // The phrase chosen in the dialog is appended to the typed description, not put in its
        // place.
        Ui.pick(1);
        assertEquals("需要不锈钢材质，扬程三十米。请注明交货期。",
                text(post, R.id.post_inquiry_activity_edit_purchaseDescription));
        // The counter counts characters, punctuation included, against the 250 limit: 14 typed
        // plus 7 appended gives 21.
        assertEquals("21/250", text(post, R.id.post_inquiry_activity_tv_purchaseDescription_count));
        click(post, R.id.post_inquiry_activity_btn_post_bottom);
        // Sending is asynchronous, so the test polls until the form finishes before reading the
        // toast.
        TestSupport.waitFor(post::isFinishing);
        assertEquals("询价单发布成功", toast());

        Map<String, Object> e = server.rows("inquiries").get(0);
        // The regex cuts everything from pubtime to the end and closes the brace, so
        // time-dependent columns after pubtime are not compared; this relies on the row's key
        // order placing pubtime after message.
        assertEquals("{eid=1, uid=1, cid=0, proname=不锈钢离心水泵, buycount=50, unit=台, period=7, contact=王采购, "
                + "tel=13800000001, cate1=1, cate2=102, message=需要不锈钢材质，扬程三十米。请注明交货期。}",
                e.toString().replaceAll(", pubtime=.*", "}"));
        // Only the company selling pumps (category 102) receives it.
        List<Map<String, Object>> receipts = server.rows("receipts");
        assertEquals(1, receipts.size());
        // The receipt's eid, cid and status joined with slashes: inquiry 1 delivered to company 1
        // with status 1.
        assertEquals("1/1/1", receipts.get(0).get("eid") + "/" + receipts.get(0).get("cid") + "/"
                + receipts.get(0).get("status"));
        // The sent inquiry is also saved in the local inquiry table, and its lastdotime must equal
        // the value the server stored.
        DatabaseAdapter dba = DatabaseAdapter.getInstance(post);
        dba.open();
        Cursor c = dba.query("SELECT eid, lastdotime, proname FROM inquiry");
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        assertEquals(e.get("lastdotime").toString(), String.valueOf(c.getInt(1)));
        c.close();
        dba.close();
    }

    @Test
    public void eachFieldRuleStopsTheSendWithItsMessage() {
        PostInquiryActivity post = openForm();
        // Clears the prefilled contact; fill types a contact only when that column is non-empty,
        // so the field stays empty until the contact rows further down.
        type(post, R.id.post_inquiry_activity_edit_contact, "");
        // Columns are product name, amount, description, contact and expected toast; each row
        // mends the previous row's fault so the next rule fires, e.g. the second name has 31
        // characters against the 30 limit.
        String[][] steps = {
            {"", "", "", "", "请输入产品名称"},
            {"一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一", "", "", "", "产品名称不能超过30个字"},
            {"水泵", "", "", "", "请输入采购量"},
            {"水泵", "12.5", "", "", "采购量只能填写数字"},
            {"水泵", "12", "", "", "请选择单位"},
        };
        for (String[] s : steps) {
            fill(post, s);
        }
        // Unit and category are picked outside fill, once their messages have been seen, and they
        // stay picked for every later row.
        pickUnit(post, 0);
        fill(post, new String[] {"水泵", "12", "", "", "请选择所属类目"});
        pickPumps(post);
        // The nine-character description padded with spaces to 13 is still too short, so length is
        // expected to be counted after trimming; 251 copies of one character pass the 250 limit;
        // exactly ten characters are accepted.
        String[][] more = {
            {"水泵", "12", "", "", "请输入采购说明"},
            {"水泵", "12", "  九个字的采购说明啊  ", "", "采购说明不能少于10个字"},
            {"水泵", "12", new String(new char[251]).replace('\0', '字'), "", "采购说明不能超过250个字"},
            {"水泵", "12", "十个字的采购说明啊啊", "", "请输入联系人"},
            {"水泵", "12", "十个字的采购说明啊啊", "八个字的联系人名", "联系人不能超过7个字"},
        };
        for (String[] s : more) {
            fill(post, s);
        }
        type(post, R.id.post_inquiry_activity_edit_contact, "王采购");
        // With the phone emptied the phone rules are reached; a hyphenated number is refused as
        // non-numeric, and a plain digit number then lets the send reach the banned-word check.
        type(post, R.id.post_inquiry_activity_edit_contactTel, "");
        fill(post, new String[] {"水泵", "12", "十个字的采购说明啊啊", "王采购", "请输入联系电话"});
        type(post, R.id.post_inquiry_activity_edit_contactTel, "0571-8888");
        fill(post, new String[] {"水泵", "12", "十个字的采购说明啊啊", "王采购", "联系电话只能填写数字"});
        type(post, R.id.post_inquiry_activity_edit_contactTel, "057188880000");
        // Banned words: one only in the string resource, one only in bannedword.db; none is sent.
        for (String desc : new String[] {"求购彩票机，博彩用途请报价", "求购办公用品，需要开具发票"}) {
            type(post, R.id.post_inquiry_activity_edit_purchaseDescription, desc);
            click(post, R.id.post_inquiry_activity_btn_post_bottom);
            // Unlike the field rules asserted at once in fill, the banned-word message is awaited.
            TestSupport.waitFor(() -> "询价内容含有违禁词，请修改后再发布".equals(toast()));
            // Clears the recorded toasts so the second word's wait cannot pass on the first word's
            // toast.
            ShadowToast.reset();
        }
        assertFalse(post.isFinishing());
        assertTrue(server.rows("inquiries").isEmpty());
    }

    @Test
    public void aBuyerOverTheQuotaIsTold() {
        // Thirty rows for uid 1, the buyer's id as the first test's stored row shows; the test
        // expects this count to make the next send fail.
        for (int i = 1; i <= 30; i++) {
            server.rows("inquiries").add(Ui.row("eid", i, "uid", 1));
        }
        PostInquiryActivity post = openForm();
        type(post, R.id.post_inquiry_activity_edit_productName, "水泵");
        type(post, R.id.post_inquiry_activity_edit_amountPurchased, "12");
        pickUnit(post, 0);
        pickPumps(post);
        type(post, R.id.post_inquiry_activity_edit_purchaseDescription, "十个字的采购说明啊啊");
        // Sends through the title bar's right button instead of the bottom one.
        click(post, R.id.common_title_bar_tv_right);
        TestSupport.waitFor(() -> "询价单总数超出了权限".equals(toast()));
        assertFalse(post.isFinishing());
        // The refused send added no row.
        assertEquals(30, server.rows("inquiries").size());
    }

    /** The category screen's answer "泵阀" (as SubCategoryActivity returns it), without walking it again. */
    private static void pickPumps(PostInquiryActivity post) {
        click(post, R.id.post_inquiry_activity_tv_categoryBelongsTo);
        // Takes the start the click recorded and delivers RESULT_OK to it, with element 1 of
        // DBHelper.queryBackwardCategory for id 1 under "extra.product.category.vo"; the click
        // must come first, or there is no recorded start to answer.
        shadowOf(post).receiveResult(shadowOf(post).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("extra.product.category.vo", DBHelper.queryBackwardCategory(post, 1).get(1)));
    }

    private static void fill(PostInquiryActivity post, String[] s) {
        type(post, R.id.post_inquiry_activity_edit_productName, s[0]);
        type(post, R.id.post_inquiry_activity_edit_amountPurchased, s[1]);
        type(post, R.id.post_inquiry_activity_edit_purchaseDescription, s[2]);
        if (!s[3].isEmpty()) {
            type(post, R.id.post_inquiry_activity_edit_contact, s[3]);
        }
        click(post, R.id.post_inquiry_activity_btn_post_bottom);
        // The toast is read right after the click, so each field rule is expected to answer
        // synchronously, before any request.
        assertEquals(s[4], toast());
    }
}
