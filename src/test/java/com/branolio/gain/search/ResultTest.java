/*
 * Exercises the product and company result screens under Robolectric against the fake server,
 * whose tables add extends with copies of an existing row. Results arrive asynchronously, so each
 * test polls with waitFor on the shown text or on rows, which counts data rows without the list's
 * header and footer views. list unwraps the pull-to-refresh view to reach its inner ListView,
 * pullUp calls the load-more listener by reflection, and next from SearchTest pops the intent a
 * click started. One test swaps the shared GCApp.secretToken so the server refuses the first
 * request.
 */
package com.branolio.gain.search;

import static com.branolio.gain.TestSupport.shown;
import static com.branolio.gain.TestSupport.waitFor;
import static com.branolio.gain.search.SearchTest.idle;
import static com.branolio.gain.search.SearchTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.branolio.gain.AppTest;
import com.branolio.gain.R;
import com.branolio.gain.TestSupport;
import com.branolio.gain.company.CompanyDetailActivity;
import com.branolio.gain.personal.LoginActivity;
import com.branolio.gain.product.ProductDetailActivity;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.vo.RecentBrowseVo;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Product and company results: search, promoted rows, paging, filters, refine, errors. */
@RunWith(RobolectricTestRunner.class)
public class ResultTest extends AppTest {

    @Before
    public void setUp() {
        // Runs before each test to bring the app to its launched state; no user is signed in.
        TestSupport.launch();
    }

    static ListView list(Activity a, int id) {
        // The pull-to-refresh wrapper holds the real ListView; adapter, header views and children
        // are all read from this inner view.
        return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
    }

    /** What the list's own pull-up gesture calls when released. */
    @SuppressWarnings("unchecked")
    private static void pullUp(Activity a, int id) throws Exception {
        PullToRefreshListView v = (PullToRefreshListView) a.findViewById(id);
        // Reads the private listener field of the library's base class by reflection, so no touch
        // events are needed; if the activity set no OnRefreshListener2 the field is null and the
        // call throws.
        Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        f.setAccessible(true);
        ((PullToRefreshBase.OnRefreshListener2<ListView>) f.get(v)).onPullUpToRefresh(v);
    }

    private static int rows(ListView l) {
        // A null adapter counts as 0, so waitFor can poll before the first load; otherwise, e.g.,
        // an adapter count of 21 with one header view gives 20.
        return l.getAdapter() == null ? 0 : l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
    }

    /** Copies of a seed row under new ids, e.g. more products of a name. */
    private void add(String table, String idColumn, int from, int count, Object... fields) {
        List<Map<String, Object>> t = server.table(table);
        // The table's first row is the model, so the table must not be empty; fields are name and
        // value pairs.
        Map<String, Object> model = t.get(0);
        for (int k = 0; k < count; k++) {
            // Each copy starts from the whole model, so columns not named keep the seed's values.
            Map<String, Object> row = new LinkedHashMap<String, Object>(model);
            row.put(idColumn, from + k);
            for (int f = 0; f < fields.length; f += 2) {
                Object v = fields[f + 1];
                // String values get the copy index appended, e.g. add("products", "pid", 100, 22,
                // "proname", "测试泵", ...) gives pids 100 to 121 named 测试泵0 to 测试泵21; other values
                // are copied as they are.
                row.put((String) fields[f], v instanceof String ? v + "" + k : v);
            }
            t.add(row);
        }
    }

    private static Intent wordSearch(String word) {
        // Marks the results as opened from the search screen, carrying the word.
        return new Intent().putExtra("extra.from.search.activity", true).putExtra("extra.search.word", word);
    }

    @Test
    public void productSearchShowsPromotedFirstAndOpensTheProduct() {
        ProductResultActivity a = Robolectric.buildActivity(ProductResultActivity.class, wordSearch("led")).setup().get();
        ListView l = list(a, R.id.product_result_main_listView);
        waitFor(() -> shown(l).contains("LED灯管"));
        // shown joins each visible text with " | "; the promoted product comes first.
        assertEquals("LED吸顶灯 | 深圳光明照明电器厂 | 价格： | 88.0元 | 起订量： | 50个 | "
                + "LED灯管 | 深圳光明照明电器厂 | 价格： | 12.5元 | 起订量： | 100个 | ", shown(l));
        // Child 1 is the first product row and shows the promoted badge; child 2 does not.
        assertTrue(l.getChildAt(1).findViewById(R.id.item_dianjin_pic).isShown());
        assertFalse(l.getChildAt(2).findViewById(R.id.item_dianjin_pic).isShown());

        // Position 2 is the second product, as the opened id 4 and the recent-browse name confirm;
        // opening it records the product under category 0 of recent browses.
        l.performItemClick(null, 2, 0);
        assertEquals(4, next(a, ProductDetailActivity.class).getIntExtra("productId", 0));
        RecentBrowseVo seen = SearchDBHelper.queryRecentBrowsesByCategory(a, 0, 20).get(0);
        assertEquals("LED灯管", seen.getName());

        // Posting an inquiry asks a visitor to sign in first.
        a.findViewById(R.id.product_result_main_btn_post_inquiry).performClick();
        // With no user signed in, the post button shows a sign-in dialog instead of opening the
        // form.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您必须先登录才能继续操作", shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the start the positive button posted, so next finds the login screen.
        idle(0);
        next(a, LoginActivity.class);
    }

    @Test
    public void productsPageByTwentyAndNothingFoundIsSaid() throws Exception {
        // Twenty-two matching copies with gold 0 and status 1 give a full first page of 20 and a
        // short second page of 2.
        add("products", "pid", 100, 22, "proname", "测试泵", "gold", 0, "status", 1);
        ProductResultActivity a = Robolectric.buildActivity(ProductResultActivity.class, wordSearch("测试泵")).setup().get();
        ListView l = list(a, R.id.product_result_main_listView);
        waitFor(() -> rows(l) == 20);
        pullUp(a, R.id.product_result_main_listView);
        waitFor(() -> rows(l) == 22);
        // After the short page, a further pull loads nothing and only shows the toast.
        pullUp(a, R.id.product_result_main_listView);
        assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());

        ProductResultActivity none = Robolectric.buildActivity(ProductResultActivity.class, wordSearch("不存在"))
                .setup().get();
        waitFor(none::isEmptyVisible);
        assertEquals("抱歉，没有找到与“不存在”相关的产品",
                ((TextView) none.findViewById(R.id.empty_text)).getText().toString());

        // A category with no products names the category.
        server.table("products").removeIf(p -> String.valueOf(p.get("cateid")).equals("301"));
        ProductResultActivity empty = Robolectric.buildActivity(ProductResultActivity.class, new Intent()
                .putExtra("extra.from.check.category", true).putExtra("extra.catalog.id", 301)
                .putExtra("extra.catalog.name", "手动工具")).setup().get();
        waitFor(empty::isEmptyVisible);
        assertEquals("抱歉，没有找到与“手动工具”相关的产品",
                ((TextView) empty.findViewById(R.id.empty_text)).getText().toString());
    }

    @Test
    public void productFilterByAreaAndClearKeepsTheBrowsedCategory() {
        ProductResultActivity a = Robolectric.buildActivity(ProductResultActivity.class, new Intent()
                .putExtra("extra.from.check.category", true).putExtra("extra.catalog.id", 2)
                .putExtra("extra.catalog.name", "电子电工")).setup().get();
        ListView l = list(a, R.id.product_result_main_listView);
        waitFor(() -> shown(l).contains("墙壁开关插座"));
        // Browsing category 2 starts with three rows.
        assertEquals(3, rows(l));
        a.findViewById(R.id.common_title_bar_tv_right).performClick();
        ListView cates = (ListView) a.findViewById(R.id.product_result_menu_right_listView_cate);
        ListView provinces = (ListView) a.findViewById(R.id.product_result_menu_right_listView_province);
        ListView cities = (ListView) a.findViewById(R.id.product_result_menu_right_listView_city);
        // Index 0 of the drawer's category list is "开关插座"; the label changes at once, but the list
        // reloads only when complete is pressed, leaving one row.
        cates.performItemClick(null, 0, 0); // the drawer's categories are those of the results
        assertEquals("类别：开关插座", ((TextView) a.findViewById(R.id.product_result_menu_right_tv_cate)).getText());
        a.findViewById(R.id.product_result_menu_right_btn_complete).performClick();
        waitFor(() -> rows(l) == 1);
        assertTrue(shown(l).contains("墙壁开关插座"));

        // Province 14 and city 1 read "浙江杭州"; with the category filter still set no product
        // matches, and the result is a toast rather than an emptied list.
        provinces.performItemClick(null, 14, 0); // 浙江
        cities.performItemClick(null, 1, 0);
        assertEquals("地区：浙江杭州", ((TextView) a.findViewById(R.id.product_result_menu_right_tv_area)).getText());
        a.findViewById(R.id.product_result_menu_right_btn_complete).performClick();
        waitFor(() -> "没有符合筛选条件的产品".equals(ShadowToast.getTextOfLatestToast()));

        // Clearing drops the picked filters, not the category being browsed.
        a.findViewById(R.id.product_result_menu_right_btn_clear).performClick();
        a.findViewById(R.id.product_result_menu_right_btn_complete).performClick();
        // After clear and complete the three rows of category 2 return, and "扳手", from another
        // category, stays out.
        waitFor(() -> rows(l) == 3);
        assertFalse(shown(l).contains("扳手"));
    }

    @Test
    public void refineReturnsTheWordAndSearchesItUnfiltered() {
        ProductResultActivity a = Robolectric.buildActivity(ProductResultActivity.class, wordSearch("LED")).setup().get();
        ListView l = list(a, R.id.product_result_main_listView);
        waitFor(() -> rows(l) == 2);
        // The search box starts FurtherSearchActivity; the test builds that screen from the
        // recorded intent, since a recorded start is not run.
        a.findViewById(R.id.product_result_main_searchbox).performClick();
        Intent ask = next(a, FurtherSearchActivity.class);
        FurtherSearchActivity f = Robolectric.buildActivity(FurtherSearchActivity.class, ask).setup().get();
        TextView button = (TextView) f.findViewById(R.id.further_search_activity_textView);
        assertEquals("取消", button.getText().toString());
        ((TextView) f.findViewById(R.id.further_search_activity_clearableEditText)).setText("扳手");
        // Lets the work posted by the text change run before the button and the suggestion list
        // are read.
        idle(0);
        assertEquals("搜索", button.getText().toString());
        assertEquals("扳手 | ", shown(f.findViewById(R.id.further_search_activity_listView)));
        button.performClick();
        idle(50);
        // Searching finishes the screen and saves the word at the head of product history,
        // category 0.
        assertTrue(f.isFinishing());
        assertEquals("扳手", SearchDBHelper.querySearchHistorisByCategory(f, 0, 20).get(0).getWord());

        // Delivers the finished screen's result intent to the results screen as the answer to its
        // start, and the screen then searches the new word; one product matches.
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, shadowOf(f).getResultIntent());
        waitFor(() -> shown(l).contains("活动扳手"));
        assertEquals(1, rows(l));
        assertTrue(shown(a.getWindow().getDecorView()).contains("扳手"));
    }

    @Test
    public void companySearchShowsTheCompanyAndOpensIt() {
        CompanyResultActivity a = Robolectric.buildActivity(CompanyResultActivity.class,
                new Intent().putExtra("extra.search.word", "插座")).setup().get();
        ListView l = list(a, R.id.company_result_main_listView);
        waitFor(() -> shown(l).contains("深圳"));
        assertEquals("深圳光明照明电器厂 | 主营产品：LED灯|开关插座 | 经营模式：生产加工 | 执照已认证 | 广东 深圳 | ",
                shown(l));
        assertTrue(l.getChildAt(1).findViewById(R.id.item_dianjin_pic).isShown());
        // Position 1 is the only company; opening it passes id 2 and records it under category 1
        // of recent browses.
        l.performItemClick(null, 1, 0);
        assertEquals(2, next(a, CompanyDetailActivity.class).getIntExtra("extra.company.id", 0));
        assertEquals("深圳光明照明电器厂", SearchDBHelper.queryRecentBrowsesByCategory(a, 1, 20).get(0).getName());
    }

    @Test
    public void companyFilterByModeAndAreaPagesAgainAfterAShortPage() throws Exception {
        // Twenty-two copies with mode 2, province 14 and city 1401, named 测试贸易公司0 onward, so the
        // word search fills a first page of 20.
        add("companies", "cid", 100, 22, "companyname", "测试贸易公司", "busmode", 2, "province", 14, "city", 1401,
                "gold", 0);
        CompanyResultActivity a = Robolectric.buildActivity(CompanyResultActivity.class,
                new Intent().putExtra("extra.search.word", "贸易")).setup().get();
        ListView l = list(a, R.id.company_result_main_listView);
        waitFor(() -> rows(l) == 20);
        // Opens the filter drawer.
        a.findViewById(R.id.common_title_bar_tv_right).performClick();
        ((ListView) a.findViewById(R.id.company_result_menu_right_listView_mode)).performItemClick(null, 1, 0);
        ((ListView) a.findViewById(R.id.company_result_menu_right_listView_province)).performItemClick(null, 14, 0);
        ((ListView) a.findViewById(R.id.company_result_menu_right_listView_city)).performItemClick(null, 2, 0);
        // Province 14 and city index 2 read "浙江宁波"; together with mode index 1, one company
        // matches.
        assertEquals("地区：浙江宁波", ((TextView) a.findViewById(R.id.company_result_menu_right_tv_area)).getText());
        a.findViewById(R.id.company_result_menu_right_btn_complete).performClick();
        waitFor(() -> rows(l) == 1);
        assertTrue(shown(l).contains("宁波五金工具贸易行"));

        // Back to all cities of the province: a full page again, and the next page loads.
        ((ListView) a.findViewById(R.id.company_result_menu_right_listView_city)).performItemClick(null, 0, 0);
        a.findViewById(R.id.company_result_menu_right_btn_complete).performClick();
        // City index 0 stands for the whole province; though the last filtered page was short,
        // paging starts again: 20 rows, then a pull loads 3 more.
        waitFor(() -> rows(l) == 20);
        pullUp(a, R.id.company_result_main_listView);
        waitFor(() -> rows(l) == 23);
    }

    @Test
    public void anExpiredTokenIsRenewedAndTheSearchReloads() {
        String good = GCApp.secretToken;
        // Swaps the shared token for one the fake server refuses; good keeps the original only to
        // check that it was replaced.
        GCApp.secretToken = "expired";
        ProductResultActivity a = Robolectric.buildActivity(ProductResultActivity.class, wordSearch("LED")).setup().get();
        // Waits for three asynchronous outcomes together: the reload view appears, a new token is
        // stored and the server logs the failure.
        waitFor(() -> a.isReloadVisible() && !GCApp.secretToken.equals("expired") && !server.logs().isEmpty());
        assertEquals("601", server.logs().get(0).get("code"));
        assertFalse(good.equals(GCApp.secretToken));
        // Clicking the reload view retries the search with the renewed token; once the 2 rows
        // arrive, the reload view is gone.
        a.findViewById(R.id.reload_root_view).performClick();
        ListView l = list(a, R.id.product_result_main_listView);
        waitFor(() -> rows(l) == 2);
        assertEquals(View.GONE, a.findViewById(R.id.reload_root_view).getVisibility());
    }
}
