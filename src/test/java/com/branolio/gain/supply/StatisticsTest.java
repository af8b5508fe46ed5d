/*
 * Checks the supplier statistics screens against the fake server. DataStatisticsActivity routes to
 * ProductRecordActivity, KeywordRankActivity and FlowStatisticsActivity, and each of these loads
 * its numbers once set up. setUp signs in through SupplierHubTest.signInOnMe before every test,
 * and rows meant to show are seeded with cid 1. Pulls are made by calling the list's
 * OnRefreshListener2 directly through reflection, and chart taps by sending ACTION_DOWN events.
 * Popups are read from the application's latest popup window.
 */
package com.branolio.gain.supply;

import static com.branolio.gain.supply.SupplierHubTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.branolio.gain.AppTest;
import com.branolio.gain.R;
import com.branolio.gain.TestSupport;
import com.branolio.gain.common.BrowserActivity;
import com.branolio.gain.widget.RoundProgressBar;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/** Statistics of the supplier's company: indexing, keyword ranks, 7- and 30-day traffic. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest extends AppTest {

    @Before
    public void setUp() {
        SupplierHubTest.signInOnMe();
    }

    /** Pulls the list down or up, as the library does once the finger lets go. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void pull(PullToRefreshBase<?> v, boolean down) throws Exception {
        // The listener lives in PullToRefreshBase's private field mOnRefreshListener2. Calling it
        // directly skips the touch gesture and header animation, so a pull needs no layout. If the
        // field holds null, the call below throws NullPointerException.
        Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        f.setAccessible(true);
        PullToRefreshBase.OnRefreshListener2 l = (PullToRefreshBase.OnRefreshListener2) f.get(v);
        if (down) {
            l.onPullDownToRefresh(v);
        } else {
            l.onPullUpToRefresh(v);
        }
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void statisticsLeadToTheIndexingRingWhichRefreshes() throws Exception {
        // Each of the three hub rows must start its own screen, matched by index across the two
        // parallel arrays.
        DataStatisticsActivity hub = Robolectric.buildActivity(DataStatisticsActivity.class).setup().get();
        Class<?>[] screens = {ProductRecordActivity.class, KeywordRankActivity.class, FlowStatisticsActivity.class};
        int[] rows = {R.id.supply_activity_data_statistics_tv_baiduRecords,
                R.id.supply_activity_data_statistics_tv_flowKeywords,
                R.id.supply_activity_data_statistics_tv_flowstatistics};
        for (int i = 0; i < rows.length; i++) {
            hub.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        }

        ProductRecordActivity record = Robolectric.buildActivity(ProductRecordActivity.class).setup().get();
        View root = record.getWindow().getDecorView();
        // Company 1's products are 3 in total: 2 indexed and 1 failed. For these counts, the
        // ring's maximum comes out at 66.
        TestSupport.waitFor(() -> text(root, R.id.supply_activity_product_record_tv_totalOfProduct).equals("3"));
        assertEquals("2", text(root, R.id.supply_activity_product_record_tv_totalOfRecord));
        assertEquals("1", text(root, R.id.supply_activity_product_record_tv_totalOfFailed));
        View ring = record.findViewById(R.id.supply_activity_product_record_roundProgressBar);
        assertEquals(66, ((RoundProgressBar) ring).getMax());

        // Removing every company 1 product, then pulling down, makes the reload find none, which
        // is reported by a toast. The cid values are compared as Long.
        server.rows("products").removeIf(p -> p.get("cid").equals(1L));
        pull((PullToRefreshBase<?>) record.findViewById(R.id.supply_activity_product_record_pull_refresh_scrollview),
                true);
        TestSupport.waitFor(() -> "暂时还没有可展示的产品收录".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The keywords the list shows, in order. */
    static List<String> keywords(ListView lv) {
        // Unwraps the header adapter so that indexes count only data rows. A null adapter gives an
        // empty list.
        ListAdapter a = lv.getAdapter() instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter() : lv.getAdapter();
        List<String> out = new ArrayList<String>();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            out.add(text(a.getView(i, null, lv), R.id.item_tv_keyword));
        }
        return out;
    }

    @Test
    public void keywordRanksPageWithoutRepeatsAndOpenTheBrowser() throws Exception {
        // Seeds 27 keywords, 水泵0 to 水泵26, ranked 20 to 46, for company 1. Together with keywords
        // the server already holds for it, such as 离心水泵, the list reaches 30.
        for (int i = 0; i < 27; i++) {
            server.rows("keywords").add(row("cid", 1, "keyword", "水泵" + i, "bdrank", 20 + i,
                    "visiturl", "http://m.portal.example/s?wd=" + i));
        }
        KeywordRankActivity ranks = Robolectric.buildActivity(KeywordRankActivity.class).setup().get();
        PullToRefreshListView list =
                (PullToRefreshListView) ranks.findViewById(R.id.supply_activity_keyword_rank_listView);
        ListView lv = list.getRefreshableView();
        TestSupport.waitFor(() -> keywords(lv).size() == 20);
        assertEquals("离心水泵", keywords(lv).get(0));
        // Position 1 of the header-wrapped adapter is the first keyword, 离心水泵, ranked 3.
        assertEquals("3", text(lv.getAdapter().getView(1, null, lv), R.id.item_tv_bdrank));

        pull(list, false);
        TestSupport.waitFor(() -> keywords(lv).size() > 20);
        assertEquals(30, keywords(lv).size());
        // The second page adds 10 rows, and the set check shows that paging repeated no keyword.
        assertEquals(30, new LinkedHashSet<String>(keywords(lv)).size());
        pull(list, false);
        // A further pull finds nothing, shows 没有更多数据了 and leaves the list at 30.
        TestSupport.waitFor(() -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(30, keywords(lv).size());

        // Position 1 counts the header and so means the first keyword. Its visiturl is passed to
        // BrowserActivity as the web.url extra.
        lv.performItemClick(null, 1, 0);
        Intent next = shadowOf(ranks).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://m.portal.example/s?wd=离心水泵", next.getStringExtra("web.url"));
    }

    @Test
    public void trafficChartsShowTheWeekAndMonthAndTheDayTapped() {
        LocalDate today = LocalDate.now();
        // Visits for company 1 are seeded today and 6, 20 and 40 days back, plus one for company 2
        // that must not count. The 7-day window holds today and 6 days back: product 5 + 3 = 8,
        // shop 0 + 4 = 4, total 12. The 30-day window adds day 20 for 18, 14 and 32, while day 40
        // falls outside.
        server.rows("visits").add(row("cid", 1, "day", today.toString(), "pro", 5, "com", 0));
        server.rows("visits").add(row("cid", 1, "day", today.minusDays(6).toString(), "pro", 3, "com", 4));
        server.rows("visits").add(row("cid", 1, "day", today.minusDays(20).toString(), "pro", 10, "com", 10));
        server.rows("visits").add(row("cid", 1, "day", today.minusDays(40).toString(), "pro", 100, "com", 0));
        server.rows("visits").add(row("cid", 2, "day", today.toString(), "pro", 99, "com", 0));
        FlowStatisticsActivity flow = Robolectric.buildActivity(FlowStatisticsActivity.class).setup().get();
        View root = flow.getWindow().getDecorView();
        TestSupport.waitFor(() -> text(root, R.id.flow_statistics_activity_tal).equals("12"));
        assertEquals("最近7天流量合计 8 4", text(root, R.id.flow_statistics_activity_range) + " "
                + text(root, R.id.flow_statistics_activity_pro) + " " + text(root, R.id.flow_statistics_activity_com));

        View chart = flow.findViewById(R.id.flow_statistics_activity_chart7);
        // Keeps sending taps until a popup appears, since the chart fills after its data loads. A
        // tap at x = 0 picks the oldest day of the week, 6 days back, with 3 + 4 = 7.
        TestSupport.waitFor(() -> {
            long t = SystemClock.uptimeMillis();
            chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 10, 0));
            return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null;
        });
        View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The day is shown as month and day: substring(5) cuts the year and dash from yyyy-MM-dd,
        // leaving MM-dd.
        assertEquals(today.minusDays(6).toString().substring(5) + "\n总流量:7\n产品流量:3\n商铺流量:4",
                text(pop, R.id.pop_statistics_text));

        // cut1 switches the screen to the 30-day range.
        flow.findViewById(R.id.flow_statistics_activity_cut1).performClick();
        // a tap on the month chart before its axes are laid out finds no day
        long t = SystemClock.uptimeMillis();
        flow.findViewById(R.id.flow_statistics_activity_chart30)
                .dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 10, 0));
        // The latest popup is not showing after this tap.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        assertEquals("最近30天流量合计 32 18 14", text(root, R.id.flow_statistics_activity_range) + " "
                + text(root, R.id.flow_statistics_activity_tal) + " " + text(root, R.id.flow_statistics_activity_pro)
                + " " + text(root, R.id.flow_statistics_activity_com));
        assertTrue(flow.findViewById(R.id.flow_statistics_activity_chart30).isShown());
    }

    @Test
    public void trafficWithoutVisitsSaysSo() {
        // With no visits seeded, the screen shows its error view with the no-data tip.
        FlowStatisticsActivity flow = Robolectric.buildActivity(FlowStatisticsActivity.class).setup().get();
        TestSupport.waitFor(() -> flow.findViewById(R.id.flow_statistics_activity_error).isShown());
        assertEquals("没有获取到相关数据", text(flow.getWindow().getDecorView(), R.id.error_tips0));
    }
}
