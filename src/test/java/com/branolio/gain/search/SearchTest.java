/*
 * Covers the search tab and the screens it opens: keyword search with server and local suggestions
 * and voice input, search history, recent browses and the category tree. Screens are built
 * directly with Robolectric, usually from the intent the previous screen recorded, which next pops
 * and checks. idle advances the main looper clock so posted or delayed work runs, and history
 * writes history rows straight through SearchDBHelper. History and recent-browse records are
 * checked by category, 0 for products and 1 for companies; ResultTest also uses idle and next.
 */
package com.branolio.gain.search;

import static com.branolio.gain.TestSupport.shown;
import static com.branolio.gain.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.voicerecognition.android.ui.BaiduASRDigitalDialog;
import com.branolio.gain.AppTest;
import com.branolio.gain.MainActivity;
import com.branolio.gain.R;
import com.branolio.gain.TestSupport;
import com.branolio.gain.bean.SearchHistory;
import com.branolio.gain.util.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** The search tab, keyword search with suggestions and voice, search history, categories. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTest {

    @Before
    public void setUp() {
        // Same launch step as in ResultTest; no user is signed in.
        TestSupport.launch();
    }

    static void idle(long ms) {
        // idle(0) runs only work already due; a larger value also runs delayed work, such as
        // suggestions queued behind the typing pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static Intent next(Activity a, Class<?> expected) {
        // getNextStartedActivity removes the intent it returns, so successive calls see successive
        // starts; when nothing was started it returns null and this method throws.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    private static void history(String word, int category) {
        // The same word and category go both into the bean and into the call's own arguments.
        SearchHistory sh = new SearchHistory();
        sh.setCategory(category);
        sh.setWord(word);
        SearchDBHelper.saveIpnutToSearchHistory(RuntimeEnvironment.getApplication(), sh, word, category);
    }

    @Test
    public void searchTabOpensSearchHistoryRecentBrowseAndCategories() {
        // Marks the app as already run before MainActivity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences(Constants.getSharedPreferencesName(),
                Context.MODE_PRIVATE).edit().putBoolean("key.firstrun", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, TestSupport.launch()).setup().get();
        main.findViewById(R.id.main_activity_search).performClick();
        // Runs the work the tab switch posted, so the search fragment's views can be found.
        idle(0);
        int[] entries = {R.id.search_fragment_tv_search, R.id.search_fragment_tv_history,
                R.id.search_fragment_tv_browse, R.id.search_fragment_tv_category};
        Class<?>[] screens = {SearchActivity.class, SearchHistoryActivity.class, RecentBrowseActivity.class,
                CheckCategoryActivity.class};
        Intent[] opened = new Intent[4];
        // Clicks each entry in turn and checks the screen it starts; the intents are kept so the
        // recent-browse screen can be built from the one its entry sent.
        for (int k = 0; k < entries.length; k++) {
            main.findViewById(entries[k]).performClick();
            opened[k] = next(main, screens[k]);
        }

        // The result screens write what was opened; the recent list reads and clears it.
        ProductResultActivity products = Robolectric.buildActivity(ProductResultActivity.class,
                new Intent().putExtra("extra.from.search.activity", true).putExtra("extra.search.word", "LED"))
                .setup().get();
        ListView pl = ResultTest.list(products, R.id.product_result_main_listView);
        waitFor(() -> shown(pl).contains("LED灯管"));
        // Position 1 is the first product; the click records it as a product browse.
        pl.performItemClick(null, 1, 0);
        CompanyResultActivity companies = Robolectric.buildActivity(CompanyResultActivity.class,
                new Intent().putExtra("extra.search.word", "插座")).setup().get();
        ListView cl = ResultTest.list(companies, R.id.company_result_main_listView);
        waitFor(() -> shown(cl).contains("深圳"));
        // Position 1 is the only company; the click records a company browse.
        cl.performItemClick(null, 1, 0);

        RecentBrowseActivity recent = Robolectric.buildActivity(RecentBrowseActivity.class, opened[2]).setup().get();
        ListView rl = (ListView) recent.findViewById(R.id.recent_browse_activity_listView);
        idle(0);
        // The screen starts on product browses; the radio button switches the same list to
        // companies.
        assertEquals("LED吸顶灯 | 88.0元 | ", shown(rl));
        recent.findViewById(R.id.recent_browse_acitivity_rb_company).performClick();
        idle(0);
        assertEquals("深圳光明照明电器厂 | ", shown(rl));
        rl.performItemClick(null, 0, 0);
        assertEquals(2, next(recent, com.branolio.gain.company.CompanyDetailActivity.class)
                .getIntExtra("extra.company.id", 0));
        // The title bar's right button clears the shown category's records once the dialog is
        // confirmed.
        recent.findViewById(R.id.common_title_bar_tv_right).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要清空企业浏览记录吗？", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("暂无公司浏览记录 | ", shown(recent.findViewById(R.id.recent_browse_activity_textView)));
        assertEquals(0, SearchDBHelper.queryRecentBrowsesByCategory(recent, 1, 20).size());
        // Only the company records are gone; the product browse is kept.
        assertEquals(1, SearchDBHelper.queryRecentBrowsesByCategory(recent, 0, 20).size());
    }

    @Test
    public void keywordSearchSuggestsSavesHistoryAndOpensResults() {
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
        TextView input = (TextView) a.findViewById(R.id.search_activity_clearableEditText);
        ListView list = (ListView) a.findViewById(R.id.search_activity_listView);
        a.findViewById(R.id.search_activity_tv_search).performClick();
        // An empty box makes search show a toast instead of starting a screen.
        assertEquals("请输入搜索关键词", ShadowToast.getTextOfLatestToast());

        // After the pause the server's words show; for a word it doesn't know, the local keyword.db.
        input.setText("泵");
        // idle(1000) passes the typing pause; the suggestions still arrive asynchronously, hence
        // the waitFor.
        idle(1000);
        waitFor(() -> shown(list).contains("水泵"));
        assertEquals("不锈钢离心水泵 | 水泵 | ", shown(list));
        input.setText("DIAN"); // pinyin, nearest match first
        idle(1000);
        waitFor(() -> shown(list).contains("电线"));
        assertEquals("电线 | 电缆 | 电池 | 电机 | 电钻 | 电动工具 | 锂电池 | 充电器 | ", shown(list));

        a.findViewById(R.id.search_activity_ib_voice).performClick();
        ((BaiduASRDigitalDialog) ShadowDialog.getLatestDialog()).deliverResults(
                new ArrayList<String>(Arrays.asList("扳手。", "班手")));
        // The first candidate is used with its trailing full stop dropped; the second is ignored.
        assertEquals("扳手", input.getText().toString());
        a.findViewById(R.id.search_activity_tv_search).performClick();
        // Runs the start the search click posted, so next finds it.
        idle(50);
        Intent i = next(a, ProductResultActivity.class);
        assertEquals("扳手", i.getStringExtra("extra.search.word"));
        assertTrue(i.getBooleanExtra("extra.from.search.activity", false));

        // The company box searches companies; each search is kept once under its category.
        a.findViewById(R.id.search_activity_checkBox).performClick();
        a.findViewById(R.id.search_activity_tv_search).performClick();
        idle(50);
        assertEquals("扳手", next(a, CompanyResultActivity.class).getStringExtra("extra.search.word"));
        // Searching the same word again under companies adds no second entry, and the product
        // search of that word stays in category 0.
        a.findViewById(R.id.search_activity_tv_search).performClick();
        idle(50);
        assertEquals(1, SearchDBHelper.querySearchHistorisByCategory(a, 1, 20).size());
        assertEquals("扳手", SearchDBHelper.querySearchHistorisByCategory(a, 0, 20).get(0).getWord());
    }

    @Test
    public void historySearchesAgainEditsAndClearsByCategory() {
        // 水泵 and LED go to product history, 插座 to company history.
        history("水泵", 0);
        history("LED", 0);
        history("插座", 1);
        SearchHistoryActivity a = Robolectric.buildActivity(SearchHistoryActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.search_history_activity_listView);
        idle(0);
        // Newest first, followed by the clear row.
        assertEquals("LED | 水泵 | 清除搜索历史 | ", shown(list));
        // Clicking a whole row searches again, flagged as coming from history.
        list.getChildAt(0).performClick();
        Intent i = next(a, ProductResultActivity.class);
        assertEquals("LED", i.getStringExtra("extra.search.word"));
        assertTrue(i.getBooleanExtra("extra.from.search.history", false));
        // The edit icon instead reopens the search screen with the word and its category.
        list.getChildAt(1).findViewById(R.id.item_edit).performClick();
        i = next(a, SearchActivity.class);
        assertEquals("水泵", i.getStringExtra("extra.search.word"));
        assertEquals(0, i.getIntExtra("extra.search.cate", -1));

        a.findViewById(R.id.search_history_acitivity_rb_company).performClick();
        idle(0);
        assertEquals("插座 | 清除搜索历史 | ", shown(list));
        list.getChildAt(0).performClick();
        assertEquals("插座", next(a, CompanyResultActivity.class).getStringExtra("extra.search.word"));
        // Child 1 is now the clear row; the negative button leaves the history as it was.
        list.getChildAt(1).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要清空企业搜索历史吗？", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(1, SearchDBHelper.querySearchHistorisByCategory(a, 1, 20).size());
        list.getChildAt(1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        // After clearing, the list is empty, clear row included, while product history keeps both
        // words.
        assertEquals("", shown(list));
        assertEquals(0, SearchDBHelper.querySearchHistorisByCategory(a, 1, 20).size());
        assertEquals(2, SearchDBHelper.querySearchHistorisByCategory(a, 0, 20).size());
    }

    @Test
    public void categoriesLeadToTheProductsOfASubCategory() {
        CheckCategoryActivity top = Robolectric.buildActivity(CheckCategoryActivity.class).setup().get();
        ListView tl = (ListView) top.findViewById(R.id.check_category_activity_listView);
        assertTrue(shown(tl).startsWith("机械设备 | 电子电工 | 五金工具 | "));
        tl.performItemClick(null, 0, 0);
        // Built from the started intent, so it carries the chosen top category, whose name shows
        // on the screen.
        SubCategoryActivity sub = Robolectric.buildActivity(SubCategoryActivity.class,
                next(top, SubCategoryActivity.class)).setup().get();
        ListView sl = (ListView) sub.findViewById(R.id.subcategory_activity_listView);
        assertTrue(shown(sub.getWindow().getDecorView()).contains("机械设备"));
        assertEquals("机床 | 泵阀 | 包装机械 | 农业机械 | 轴承 | ", shown(sl));
        sl.performItemClick(null, 1, 0);
        Intent i = next(sub, ProductResultActivity.class);
        // Row 1, "泵阀", opens product results for catalog id 102.
        assertEquals(102, i.getIntExtra("extra.catalog.id", 0));

        ProductResultActivity results = Robolectric.buildActivity(ProductResultActivity.class, i).setup().get();
        ListView rl = ResultTest.list(results, R.id.product_result_main_listView);
        waitFor(() -> shown(rl).contains("铸铁闸阀"));
        // The results screen shows the category name alongside its products.
        String s = shown(results.getWindow().getDecorView());
        assertTrue(s, s.contains("泵阀") && s.contains("不锈钢离心水泵"));
        assertFalse(s.contains("小型潜水泵")); // not on sale
    }
}
