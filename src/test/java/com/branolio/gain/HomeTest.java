/*
 * Robolectric tests of the home tab against the stub server, each run with the first-run flag
 * already cleared. One test adds five newer products to the server's product table and checks the
 * pager's batches across two refreshes. It then checks that tapping a cell starts the product
 * screen with its id and records a recent browse, and that the search entry opens SearchActivity.
 * The other starts with the server down, to show that the search entry first reports the missing
 * token in a dialog and works after a successful retry.
 */
package com.branolio.gain;

import static com.branolio.gain.TestSupport.shown;
import static com.branolio.gain.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.branolio.gain.product.ProductDetailActivity;
import com.branolio.gain.search.SearchActivity;
import com.branolio.gain.search.SearchDBHelper;
import com.branolio.gain.util.Constants;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.vo.ProductDtlVo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** The home tab: recommended products in batches, opening one, the search entry. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTest {

    @Before
    public void setUp() {
        // Marking the first run as done makes launch lead to MainActivity, as StartTest's
        // later-run test checks.
        RuntimeEnvironment.getApplication().getSharedPreferences(Constants.getSharedPreferencesName(),
                Context.MODE_PRIVATE).edit().putBoolean("key.firstrun", false).commit();
    }

    /** The recommended cell (in any page) that holds the product. */
    private static View cell(ViewGroup v, int pid) {
        // Depth-first search of the view tree; a cell is recognised by a ProductDtlVo tag with the
        // wanted id, and the first match in child order is returned, or null.
        for (int k = 0; k < v.getChildCount(); k++) {
            View c = v.getChildAt(k);
            if (c.getTag() instanceof ProductDtlVo && ((ProductDtlVo) c.getTag()).getProId() == pid) {
                return c;
            }
            View found = c instanceof ViewGroup ? cell((ViewGroup) c, pid) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void homeRecommendsInBatchesAndOpensAProduct() {
        List<Map<String, Object>> products = server.table("products");
        for (int k = 0; k < 5; k++) {
            // Each copy of the second row gets its own pid and name and a descending publish time,
            // so copy 0 is the newest of the five.
            Map<String, Object> p = new LinkedHashMap<String, Object>(products.get(1));
            p.put("pid", 100 + k);
            p.put("proname", "新品" + k);
            p.put("pubtime", 1700000000 - k);
            products.add(p);
        }
        MainActivity main = StartTest.openMain(TestSupport.launch());
        ViewGroup pager = (ViewGroup) main.findViewById(R.id.home_fragment_pager);
        waitFor(() -> shown(pager).contains("LED吸顶灯"));
        // Promoted first, then the newest: nine a batch, the short last batch, then the first again.
        assertTrue(shown(pager).startsWith("LED吸顶灯 | 不锈钢离心水泵 | 活动扳手 | "));
        main.findViewById(R.id.home_fragment_refresh_btn).performClick();
        waitFor(() -> shown(pager).contains("新品4"));
        // Exact equality proves the last batch holds only these three cells.
        assertEquals("新品2 | 新品3 | 新品4 | ", shown(pager));
        main.findViewById(R.id.home_fragment_refresh_btn).performClick();
        waitFor(() -> shown(pager).contains("LED吸顶灯"));

        // The tapped cell must be product 5, whose name the browse-history check expects to be
        // LED吸顶灯.
        cell(pager, 5).performClick();
        assertEquals(5, shadowOf(main).getNextStartedActivity().getIntExtra("productId", 0));
        // Opening a product is expected to store it as the first entry in the recent browses read
        // back from the search database.
        assertEquals("LED吸顶灯", SearchDBHelper.queryRecentBrowsesByCategory(main, 0, 20).get(0).getName());
        main.findViewById(R.id.home_fragment_search).performClick();
        assertEquals(SearchActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchEntryWithoutATokenOffersToRetry() {
        // With the server down, the start-up handshake fails, so the app has no token when search
        // is tapped.
        server.stop();
        MainActivity main = StartTest.openMain(TestSupport.launch());
        main.findViewById(R.id.home_fragment_search).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("验证链接超时,请重试", shadowOf(d).getMessage().toString());
        // Nothing is started while the failure dialog is up.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        server = StubServer.start();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Retry fetches a token from the restarted server; the test waits for it before tapping
        // search again.
        waitFor(() -> !GCApp.secretToken.isEmpty());
        main.findViewById(R.id.home_fragment_search).performClick();
        assertEquals(SearchActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
