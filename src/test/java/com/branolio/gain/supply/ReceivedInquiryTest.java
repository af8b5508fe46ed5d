/*
 * Covers the supplier's received-inquiry screens against the fake server's inquiries, receipts and
 * quotes tables. InquiryActivity lists the inquiries a company received, QuotationActivity lists
 * its quotes on one inquiry, NewQuotationActivity sends a quote and QuotationDetailActivity shows
 * or deletes one. Each test seeds rows, signs in with Ui.signIn, then opens a screen either as the
 * hub does, with an extra.inquiry.type extra, or as a push does, through MainActivity.switchTo
 * with GCApp.type set to 3. Ui.settle follows each opening so the list has loaded before Ui.rows
 * is read. Ui.rows gives one line per row with fields joined by " | ", and the tests match it
 * against regular expressions.
 */
package com.branolio.gain.supply;

import static com.branolio.gain.Ui.click;
import static com.branolio.gain.Ui.row;
import static com.branolio.gain.Ui.text;
import static com.branolio.gain.Ui.toast;
import static com.branolio.gain.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.branolio.gain.AppTest;
import com.branolio.gain.MainActivity;
import com.branolio.gain.R;
import com.branolio.gain.TestSupport;
import com.branolio.gain.Ui;
import com.branolio.gain.personal.InquiryReplyActivity;
import com.branolio.gain.util.GCApp;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

/** Supplier jobs: received inquiries (enquiry GET/DELETE), quotations for one, a new quotation, its detail. */
@RunWith(RobolectricTestRunner.class)
public class ReceivedInquiryTest extends AppTest {

    /**
     * Seconds since the epoch, the unit of the seeded pubtime, endtime and lastdotime columns. It
     * is taken once per test instance, so every row shares one reference time.
     */
    private final long now = System.currentTimeMillis() / 1000;

    /** A buyer's inquiry as company cid received it; receipt status 1 unreplied, 2 replied. */
    private void received(int eid, String name, int cid, int receipt, long endtime, boolean deleted) {
        // Every seeded inquiry wants 40 units and has status 1. Its pubtime grows with eid, so a
        // higher eid is newer, and the lists are expected newest first: eid 4 comes above eid 1.
        server.rows("inquiries").add(row("eid", eid, "uid", 1, "cid", 0, "proname", name, "buycount", 40,
                "unit", "台", "period", 30, "contact", "王采购", "tel", "13800000001", "cate1", 1, "cate2", 102,
                "message", "求购。", "pubtime", now - 1000 + eid, "endtime", endtime, "lastdotime", now - 1000 + eid,
                "status", 1, "deleted", deleted ? 1 : 0));
        // The receipt reuses eid as its rid, which rids() reads back to see which receipt a delete
        // removed.
        server.rows("receipts").add(row("rid", eid, "eid", eid, "cid", cid, "status", receipt, "pubtime", now - 1000 + eid));
    }

    /** The supplier hub's entry: "询价单" passes all, the unreplied count passes unre. */
    private static InquiryActivity openFromHub(String type) {
        // The type travels as extra.inquiry.type; the tests pass all or unre.
        InquiryActivity list = Ui.open(InquiryActivity.class, new Intent().putExtra("extra.inquiry.type", type));
        Ui.settle();
        return list;
    }

    private static PullToRefreshListView listOf(InquiryActivity a) {
        return (PullToRefreshListView) a.findViewById(R.id.supply_activity_inquiry_listView);
    }

    /**
     * Clicking the title opens a drop list in the latest popup window, and entry which is clicked
     * there. Position 0 lists all inquiries, 1 the replied ones under the title 已回复, and 2 the
     * unreplied ones.
     */
    private static void filter(InquiryActivity list, int which) {
        click(list, R.id.common_title_bar_tv_title);
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.drop_list);
        // The item view is built from the popup list's own adapter and passed with position and id
        // both equal to which.
        items.performItemClick(items.getAdapter().getView(which, null, items), which, which);
        Ui.settle();
    }

    @Test
    public void receivedInquiriesFilterAndDelete() {
        received(1, "不锈钢离心水泵", 1, 1, now + 86400, false);
        received(2, "铸铁闸阀", 1, 2, now + 86400, false);
        received(3, "小型潜水泵", 1, 1, now - 60, false);
        received(4, "潜污泵", 1, 1, now + 86400, true);
        received(5, "LED灯管", 2, 1, now + 86400, false);
        Ui.signIn("supplier01", "000002");
        InquiryActivity list = openFromHub("all");
        String shown = Ui.rows(listOf(list));
        // Company 1 sees eids 1 to 4, newest first. The deleted one reads 已删除, the one whose
        // endtime has passed reads 已失效, receipt status 2 reads 已报价 and status 1 reads 未回复. Eid 5
        // was received by company 2 and is absent.
        assertTrue(shown, shown.matches("潜污泵 \\| 截止日期：.* \\| 已删除 \\| \n小型潜水泵 .* 已失效 \\| \n"
                + "铸铁闸阀 .* 已报价 \\| \n不锈钢离心水泵 .* 未回复 \\| \n"));
        ListView l = listOf(list).getRefreshableView();
        // The refreshable view's adapter counts the pull-to-refresh header, so position 4 is the
        // fourth inquiry, the unreplied eid 1. Its status text carries a left drawable.
        View open = l.getAdapter().getView(4, null, l);
        assertTrue(((TextView) open.findViewById(R.id.item_tv_status)).getCompoundDrawables()[0] != null);

        filter(list, 1);
        assertEquals("已回复", text(list, R.id.common_title_bar_tv_title));
        assertTrue(Ui.rows(listOf(list)).matches("铸铁闸阀 .* 已报价 \\| \n"));
        filter(list, 2);
        assertTrue(Ui.rows(listOf(list)).matches("不锈钢离心水泵 .* 未回复 \\| \n"));

        // The title bar's right button puts the list in edit mode, where a row's recycle button is
        // visible.
        click(list, R.id.common_title_bar_tv_right);
        // Under the unreplied filter, position 1 is the only data row left, eid 1.
        View recycle = l.getAdapter().getView(1, null, l).findViewById(R.id.item_ib_recyle);
        assertEquals(View.VISIBLE, recycle.getVisibility());
        recycle.performClick();
        Ui.confirm(AlertDialog.BUTTON_POSITIVE);
        TestSupport.waitFor(() -> "删除成功".equals(toast()));
        // After the delete, the filtered list is empty and the fake server no longer holds receipt
        // 1.
        assertEquals("", Ui.rows(listOf(list)));
        assertEquals("[2, 3, 4, 5]", rids());
    }

    /**
     * Joins the rid values of the receipts table in table order, for example "[2, 3, 4, 5]".
     */
    private String rids() {
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> r : server.rows("receipts")) {
            sb.append(sb.length() > 0 ? ", " : "").append(r.get("rid"));
        }
        return "[" + sb + "]";
    }

    @Test
    public void pagesAfterAFilterChangeAndOpensFromAPush() {
        // Seeds 25 inquiries: the first three unreplied and the rest replied. The unreplied view
        // therefore shows 3 rows, and the full list pages in 20 and then 5.
        for (int i = 1; i <= 25; i++) {
            received(i, "询价" + i, 1, i <= 3 ? 1 : 2, now + 86400, false);
        }
        Ui.signIn("supplier01", "000002");
        InquiryActivity list = openFromHub("unre");
        assertEquals("未回复", text(list, R.id.common_title_bar_tv_title));
        assertEquals(3, Ui.rows(listOf(list)).split("\n").length);
        // Switching the filter to all reloads from the first page of 20. A pull up then fetches
        // the remaining 5.
        filter(list, 0);
        assertEquals(20, Ui.rows(listOf(list)).split("\n").length);
        Ui.pullUp(listOf(list));
        TestSupport.waitFor(() -> Ui.rows(listOf(list)).split("\n").length == 25);
        // The last row is the oldest, eid 1. The trailing separator keeps 询价1 from also matching
        // 询价10 to 询价19.
        assertTrue(Ui.rows(listOf(list)).split("\n")[24].startsWith("询价1 | "));

        // A push of type 3 opens the list with no type: all of them.
        MainActivity main = Ui.open(MainActivity.class, new Intent().putExtra("fromSplash", true));
        // The push type is set before switchTo, which reads it to pick the screen to start.
        GCApp.type = 3;
        main.switchTo();
        InquiryActivity pushed = Ui.next(main, InquiryActivity.class);
        Ui.settle();
        // Only the first page of 20 is loaded at this point.
        assertEquals(20, Ui.rows(listOf(pushed)).split("\n").length);
    }

    @Test
    public void aPushToASupplierWithNoInquiryShowsTheEmptyTip() {
        // No receipts are seeded for supplier02, so the pushed list is empty and shows its
        // empty-view root with the no-inquiry tip.
        Ui.signIn("supplier02", "000003");
        MainActivity main = Ui.open(MainActivity.class, new Intent().putExtra("fromSplash", true));
        GCApp.type = 3;
        main.switchTo();
        InquiryActivity pushed = Ui.next(main, InquiryActivity.class);
        Ui.settle();
        assertEquals("暂无收到的询价单", text(pushed, R.id.empty_text));
        assertTrue(pushed.findViewById(R.id.empty_root_view).isShown());
    }

    @Test
    public void quotesAnInquiryAndTheBuyerSeesTheQuote() {
        // Twenty older replied inquiries fill the first page. Eid 21, the newest and unreplied,
        // lands at row 0 where it is tapped.
        for (int i = 1; i <= 20; i++) {
            received(i, "旧询价" + i, 1, 2, now + 86400, false);
        }
        received(21, "不锈钢离心水泵", 1, 1, now + 86400, false);
        Ui.signIn("supplier01", "000002");
        InquiryActivity list = openFromHub("all");
        Ui.tapRow(listOf(list), 0);
        QuotationActivity quotes = Ui.next(list, QuotationActivity.class);
        Ui.settle();
        // With no quote yet on eid 21, the quotation list shows its empty tip.
        assertEquals("您还没有发出报价", text(quotes, R.id.empty_text));
        click(quotes, R.id.common_title_bar_tv_right); // 报价
        NewQuotationActivity form = Ui.next(quotes, NewQuotationActivity.class);
        // The form takes the inquiry's buycount, 40, as the amount.
        assertEquals("40", text(form, R.id.supply_activity_quotation_new_tv_amountPurchased));
        click(form, R.id.common_title_bar_tv_right);
        // Sending checks for an empty unit price first, then for an empty remark.
        assertEquals("请输入单价", toast());
        type(form, R.id.supply_activity_quotation_new_edt_unitPrice, "12.5");
        // The total is the unit price times the amount: 12.5 × 40 = 500.0, shown as a double.
        assertEquals("500.0", text(form, R.id.supply_activity_quotation_new_tv_totalPrice));
        click(form, R.id.common_title_bar_tv_right);
        assertEquals("请输入备注", toast());
        // A lone "." is rejected as it is typed, with a format toast, before any send.
        type(form, R.id.supply_activity_quotation_new_edt_unitPrice, ".");
        assertEquals("请确认单价的格式是否正确", toast());
        type(form, R.id.supply_activity_quotation_new_edt_remark, "含税含运费，七天交货");
        // With a remark present, the send reaches the server, whose reply is the price-format
        // error. The same form is then used again.
        click(form, R.id.common_title_bar_tv_right);
        TestSupport.waitFor(() -> "单价格式不正确".equals(toast()));
        type(form, R.id.supply_activity_quotation_new_edt_unitPrice, "1180");
        click(form, R.id.common_title_bar_tv_right);
        // A price of 1180 is accepted: the form finishes and shows the success toast.
        TestSupport.waitFor(form::isFinishing);
        assertEquals("发送成功", toast());
        // Brings quotes back to the foreground after form, and its reloaded list shows the quote
        // at 1180.0 with status 报价中.
        Ui.back(quotes, form);
        Ui.settle();
        assertTrue(Ui.rows((PullToRefreshListView) quotes.findViewById(R.id.supply_activity_quotation_listView))
                .matches("单价1180.0元 \\| 发送日期：.* \\| 报价中 \\| \n"));
        quotes.onBackPressed();
        Ui.back(list, quotes);
        Ui.settle();
        String shown = Ui.rows(listOf(list));
        // Back on the inquiry list, eid 21 still heads the first page of 20, but it now reads 已报价.
        assertEquals(20, shown.split("\n").length);
        assertTrue(shown, shown.startsWith("不锈钢离心水泵 | 截止日期："));
        assertTrue(shown, shown.split("\n")[0].endsWith("已报价 | "));

        // As the buyer, the replies to inquiry 21 list the quote with the supplier's contact and
        // company names and ￥1180.0.
        Ui.signIn("buyer01", "000001");
        InquiryReplyActivity replies = Ui.open(InquiryReplyActivity.class, new Intent().putExtra("extra.inquiry.id", 21));
        Ui.settle();
        assertTrue(Ui.rows((PullToRefreshListView) replies.findViewById(R.id.inquiry_reply_activity_listView))
                .matches("李经理 \\| 杭州恒力泵阀有限公司 \\| .* \\| ￥1180.0 \\| \n"));
    }

    @Test
    public void aQuotationIsReadAndDeletedFromItsDetailOrByALongPress() {
        received(1, "不锈钢离心水泵", 1, 2, now + 86400, false);
        // Two quotes on inquiry 1 are priced 1001.0 and 1002.0, each with a total of 40 times its
        // price. Oid 2 has the later pubtime and is listed first.
        for (int oid = 1; oid <= 2; oid++) {
            server.rows("quotes").add(row("oid", oid, "eid", 1, "rid", 1, "cid", 1, "uid", 2, "price", 1000.0 + oid,
                    "total", 40 * (1000.0 + oid), "remark", "报价" + oid, "pubtime", now - 100 + oid));
        }
        Ui.signIn("supplier01", "000002");
        InquiryActivity list = openFromHub("all");
        Ui.tapRow(listOf(list), 0);
        QuotationActivity quotes = Ui.next(list, QuotationActivity.class);
        Ui.settle();
        PullToRefreshListView p = (PullToRefreshListView) quotes.findViewById(R.id.supply_activity_quotation_listView);
        Ui.tapRow(p, 0);
        QuotationDetailActivity detail = Ui.next(quotes, QuotationDetailActivity.class);
        Ui.settle();
        // The detail of oid 2 shows 1002.0, amount 40, total 1002.0 × 40 = 40080.0, and its
        // remark.
        assertEquals("1002.0/40/40080.0/报价2", text(detail, R.id.supply_activity_quotation_detail_tv_unitPrice) + "/"
                + text(detail, R.id.supply_activity_quotation_detail_tv_amountPurchased) + "/"
                + text(detail, R.id.supply_activity_quotation_detail_tv_totalPrice) + "/"
                + text(detail, R.id.supply_activity_quotation_detail_tv_remark));
        click(detail, R.id.common_title_bar_tv_right); // 删除
        TestSupport.waitFor(detail::isFinishing);
        Ui.back(quotes, detail);
        // After deleting from the detail, only the 1001.0 quote remains, both on screen and in the
        // server's table.
        assertTrue(Ui.rows(p).matches("单价1001.0元 .*\n"));
        assertEquals(1, server.rows("quotes").size());

        // A long press offers only the delete: no detail screen opens with it.
        ListView l = p.getRefreshableView();
        // The child at the header count is the first data row on screen, and the touch goes to its
        // centre.
        View first = l.getChildAt(l.getHeaderViewsCount());
        float x = first.getLeft() + first.getWidth() / 2f;
        float y = first.getTop() + first.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        l.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the looper 200 ms past the long-press timeout lets the long-press fire before
        // ACTION_UP arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        l.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("删除", Ui.items());
        // Clears the earlier delete's toast, so the wait below passes only on this delete's own
        // success toast.
        ShadowToast.reset();
        assertNull(shadowOf(quotes).peekNextStartedActivity());
        Ui.pick(0);
        TestSupport.waitFor(() -> "删除成功".equals(toast()));
        assertEquals("", Ui.rows(p));
        assertTrue(server.rows("quotes").isEmpty());
    }
}
