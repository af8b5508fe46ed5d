/*
 * Exercises the buyer's inquiry list and the quote list for one inquiry, seeding `inquiries`,
 * `receipts` and `quotes` rows on the `server` before a screen opens. `inquiry` builds an inquiry
 * row for user 1 with times offset from `now`. `quote` adds a receipt and a quote and raises the
 * inquiry's lastdotime. `rowView` and `dot` read a row's status drawable, the marker for a new
 * quote. Seeding has to happen before openList, which settles the first load. The tests cover
 * status labels, the marker clearing after the replies are viewed, deletions reflected on the
 * server and in the local database, the quote action menu, and the empty tips.
 */
package com.branolio.gain.personal;

import static com.branolio.gain.Ui.click;
import static com.branolio.gain.Ui.row;
import static com.branolio.gain.Ui.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.branolio.gain.AppTest;
import com.branolio.gain.R;
import com.branolio.gain.TestSupport;
import com.branolio.gain.Ui;
import com.branolio.gain.company.CompanyDetailActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.orm.androrm.DatabaseAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Jobs: my purchase inquiries (enqlist, delenq) and the quotes received for one (getquote, delquote). */
@RunWith(RobolectricTestRunner.class)
public class InquiryActivityTest extends AppTest {

    /**
     * Server times are in seconds, so the millisecond clock is divided by 1000; every seeded time
     * is an offset from this one value.
     */
    private final long now = System.currentTimeMillis() / 1000;

    @Before
    public void setUp() {
        // Each test runs as buyer01, whose uid 1 matches the uid on every seeded inquiry.
        Ui.signIn("buyer01", "000001");
    }

    /**
     * pubtime and lastdotime are now - 1000 + eid, so a higher eid is newer and lists first;
     * status and endtime together pick the label, e.g. status 1 with a past endtime shows as
     * expired rather than quoting.
     */
    private void inquiry(int eid, String name, int status, long endtime) {
        server.rows("inquiries").add(row("eid", eid, "uid", 1, "cid", 0, "proname", name, "buycount", 10, "unit", "台",
                "period", 30, "contact", "王采购", "tel", "13800000001", "cate1", 1, "cate2", 102, "message", "求购。",
                "pubtime", now - 1000 + eid, "endtime", endtime, "lastdotime", now - 1000 + eid, "status", status));
    }

    /** A quote as a supplier's POST enquiry leaves it: the receipt replied, the inquiry's lastdotime bumped. */
    private void quote(int oid, int eid, int cid, int uid, double price, long pubtime) {
        // The receipt reuses the quote's id as rid and has status 2; total is ten times the price,
        // matching buycount 10, and the lastdotime bump below is what the list reads as a new
        // quote.
        server.rows("receipts").add(row("rid", oid, "eid", eid, "cid", cid, "status", 2, "pubtime", now - 1000));
        server.rows("quotes").add(row("oid", oid, "eid", eid, "rid", oid, "cid", cid, "uid", uid, "price", price,
                "total", price * 10, "remark", "含税含运费", "pubtime", pubtime));
        for (Map<String, Object> e : server.rows("inquiries")) {
            if (e.get("eid").equals(eid)) {
                e.put("lastdotime", pubtime);
            }
        }
    }

    private static InquiryActivity openList() {
        InquiryActivity list = Ui.open(InquiryActivity.class, new Intent());
        // Lets the list's first load finish before any row is read.
        Ui.settle();
        return list;
    }

    private static View rowView(PullToRefreshListView p, int row) {
        ListView l = p.getRefreshableView();
        // Adds the header count so that row 0 means the first data row, and builds a fresh view
        // from the adapter instead of reading an on-screen child.
        return l.getAdapter().getView(row + l.getHeaderViewsCount(), null, l);
    }

    private static boolean dot(PullToRefreshListView p, int row) {
        // Index 0 of getCompoundDrawables is the left drawable; its presence is taken as the
        // new-quote marker.
        return ((TextView) rowView(p, row).findViewById(R.id.item_tv_status)).getCompoundDrawables()[0] != null;
    }

    @Test
    public void listsMyInquiriesMarksANewQuoteAndDeletes() {
        inquiry(1, "不锈钢离心水泵", 1, now + 86400);
        inquiry(2, "铸铁闸阀", 0, now + 86400);
        inquiry(3, "小型潜水泵", 1, now - 60);
        inquiry(4, "LED灯管", 2, now + 86400);
        inquiry(5, "活动扳手", -1, now + 86400);
        InquiryActivity list = openList();
        PullToRefreshListView p = (PullToRefreshListView) list.findViewById(R.id.inquiry_activity_listView);
        // Rows run eid 5 down to 1, so row 4 is inquiry 1 and row 3 is inquiry 2.
        String shown = Ui.rows(p);
        assertTrue(shown, shown.matches("(?s)活动扳手 \\| .* \\| 已拒审 \\| \nLED灯管 .* 已关闭 \\| \n小型潜水泵 .* 已过期 \\| \n"
                + "铸铁闸阀 .* 审核中 \\| \n不锈钢离心水泵 .* 报价中 \\| \n"));
        assertTrue(!dot(p, 4));

        // The quote's pubtime of now - 5 is later than inquiry 1's lastdotime, so the reopened
        // list marks row 4.
        quote(1, 1, 1, 2, 1200, now - 5);
        list = openList();
        p = (PullToRefreshListView) list.findViewById(R.id.inquiry_activity_listView);
        assertTrue(dot(p, 4));
        Ui.tapRow(p, 1); // under review: nothing opens
        assertNull(shadowOf(list).peekNextStartedActivity());
        Ui.tapRow(p, 4);
        // The reply screen is started for a result, which gives the list its chance to refresh and
        // clear the marker once back returns to it.
        Intent toReplies = shadowOf(list).peekNextStartedActivityForResult().intent;
        assertEquals(1, toReplies.getIntExtra("extra.inquiry.id", 0));
        InquiryReplyActivity replies = Ui.next(list, InquiryReplyActivity.class);
        TestSupport.waitFor(() -> Ui.rows((PullToRefreshListView) replies.findViewById(R.id.inquiry_reply_activity_listView))
                .contains("1200"));
        replies.onBackPressed();
        Ui.back(list, replies);
        assertTrue(!dot(p, 4));

        click(list, R.id.common_title_bar_tv_right);
        // Row 3 is inquiry 2, so the deletion leaves four rows and sets deleted to 1 on server row
        // index 1, which is eid 2.
        View recycle = rowView(p, 3).findViewById(R.id.item_ib_recyle);
        assertEquals(View.VISIBLE, recycle.getVisibility());
        recycle.performClick();
        Ui.confirm(AlertDialog.BUTTON_POSITIVE);
        TestSupport.waitFor(() -> "删除成功".equals(toast()));
        assertEquals(4, Ui.rows(p).split("\n").length);
        assertTrue(!Ui.rows(p).contains("铸铁闸阀"));
        assertEquals(1, server.rows("inquiries").get(1).get("deleted"));
        // Reads the local inquiry table directly; the eids left are 1, 3, 4 and 5, which
        // concatenate to "1345".
        DatabaseAdapter dba = DatabaseAdapter.getInstance(list);
        dba.open();
        Cursor c = dba.query("SELECT eid FROM inquiry ORDER BY eid");
        StringBuilder eids = new StringBuilder();
        while (c.moveToNext()) {
            eids.append(c.getInt(0));
        }
        c.close();
        dba.close();
        assertEquals("1345", eids.toString());
    }

    @Test
    public void aQuoteCanBeCalledCopiedOpenedAndDeleted() {
        inquiry(1, "不锈钢离心水泵", 1, now + 86400);
        quote(1, 1, 1, 2, 1200, now - 50);
        // The second quote is newer (now - 10), so it lists first at 1150.5 and comes from company
        // 2.
        quote(2, 1, 2, 3, 1150.5, now - 10);
        InquiryReplyActivity replies = Ui.open(InquiryReplyActivity.class, new Intent().putExtra("extra.inquiry.id", 1));
        PullToRefreshListView p = (PullToRefreshListView) replies.findViewById(R.id.inquiry_reply_activity_listView);
        TestSupport.waitFor(() -> p.getRefreshableView().getAdapter() != null);
        String shown = Ui.rows(p);
        assertTrue(shown, shown.matches("张先生 \\| 深圳光明照明电器厂 \\| \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d \\| ￥1150.5 \\| \n"
                + "李经理 \\| 杭州恒力泵阀有限公司 \\| .* \\| ￥1200.0 \\| \n"));

        Ui.tapRow(p, 0);
        // The menu has four entries, picked below by index 0 to 3: the supplier page, dialling the
        // number, copying it and deleting the quote.
        assertEquals("查看供应商信息|拨打电话0755-66660002|复制联系方式|删除", Ui.items());
        Ui.pick(0);
        Intent company = shadowOf(replies).getNextStartedActivity();
        assertEquals(CompanyDetailActivity.class.getName(), company.getComponent().getClassName());
        // Row 0 is quote 2 from cid 2, so its company page opens for id 2.
        assertEquals(2, company.getIntExtra("extra.company.id", 0));
        Ui.tapRow(p, 0);
        Ui.pick(1);
        Intent dial = shadowOf(replies).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:0755-66660002", dial.getAction() + " " + dial.getData());
        Ui.tapRow(p, 0);
        Ui.pick(2);
        assertEquals("号码已复制到剪贴板", toast());
        ClipboardManager cb = (ClipboardManager) replies.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("0755-66660002", cb.getPrimaryClip().getItemAt(0).getText().toString());

        // The dialog's delete removes the quote that was tapped (the first row).
        Ui.tapRow(p, 0);
        Ui.pick(3);
        TestSupport.waitFor(() -> "删除成功".equals(toast()));
        assertTrue(Ui.rows(p).startsWith("李经理"));
        // Deleting quote 2 marks server quote index 1 hidden rather than removing it, and the
        // remaining row is the cid 1 quote.
        assertEquals(1, server.rows("quotes").get(1).get("hidden"));

        // In edit mode the recycle icon plus confirm removes the last row, hiding server quote
        // index 0 and leaving the list empty.
        click(replies, R.id.common_title_bar_tv_right);
        rowView(p, 0).findViewById(R.id.item_ib_recyle).performClick();
        Ui.confirm(AlertDialog.BUTTON_POSITIVE);
        TestSupport.waitFor(() -> Ui.rows(p).isEmpty());
        assertEquals(1, server.rows("quotes").get(0).get("hidden"));
    }

    @Test
    public void emptyListsShowTheirTips() {
        // Nothing is seeded yet, so the inquiry list shows its empty tip.
        InquiryActivity list = openList();
        assertEquals("您还没有发布询价单", Ui.text(list, R.id.empty_text));
        // An inquiry with no quotes leaves the reply screen on its empty view.
        inquiry(1, "不锈钢离心水泵", 1, now + 86400);
        InquiryReplyActivity replies = Ui.open(InquiryReplyActivity.class, new Intent().putExtra("extra.inquiry.id", 1));
        Ui.settle();
        assertTrue(replies.findViewById(R.id.empty_root_view).isShown());
        assertEquals("暂时还没有供应商报价", Ui.text(replies, R.id.empty_text));
    }
}
