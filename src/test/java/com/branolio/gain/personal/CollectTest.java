/*
 * Drives the favourites screen with Robolectric against rows seeded into the `server` tables.
 * `addFavourite` appends favourite rows, `openFavourites` builds `CollectActivity`, and
 * `items`/`waitForItems` poll the adapter inside a pull-to-refresh list until it holds an expected
 * count. The first test loads 20 products and then 21 after a pull-up, and deletes one through
 * edit mode and a confirm dialog. It then opens a product and a company, and removes the company
 * favourite from its detail page, which also drops the local copy. The second test checks both
 * empty messages and that a favourite past 200 is refused.
 */
package com.branolio.gain.personal;

import static com.branolio.gain.TestSupport.waitFor;
import static com.branolio.gain.company.CompanyPagesTest.favourite;
import static com.branolio.gain.company.CompanyPagesTest.openCompany;
import static com.branolio.gain.company.CompanyPagesTest.pullUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.branolio.gain.AppTest;
import com.branolio.gain.R;
import com.branolio.gain.TestSupport;
import com.branolio.gain.company.CompanyDetailActivity;
import com.branolio.gain.product.ProductDetailActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** My favourites (products and companies) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CollectTest extends AppTest {

    /**
     * Each call sets favid to the current favourites row count plus one, so ids run 1, 2, 3… only
     * while rows are added solely through here; in these tests type 2 marks a product and type 1 a
     * company, and collectid is the target's id.
     */
    private void addFavourite(int uid, int type, int target) {
        Map<String, Object> f = new LinkedHashMap<String, Object>();
        f.put("favid", server.rows("favourites").size() + 1);
        f.put("uid", uid);
        f.put("type", type);
        f.put("collectid", target);
        f.put("addtime", 1765000000);
        server.rows("favourites").add(f);
    }

    private static PullToRefreshListView list(CollectActivity a, int id) {
        return (PullToRefreshListView) a.findViewById(id);
    }

    /**
     * The list view's adapter is a HeaderViewListAdapter, so this unwraps it; it returns null
     * before any adapter is set, which lets waitForItems poll before the first load.
     */
    private static ListAdapter items(CollectActivity a, int id) {
        ListView l = list(a, id).getRefreshableView();
        return l.getAdapter() == null ? null : ((HeaderViewListAdapter) l.getAdapter()).getWrappedAdapter();
    }

    /**
     * Waits for exactly n rows, not at least n, so a page that loads too many also fails to
     * satisfy the wait.
     */
    private static void waitForItems(CollectActivity a, int id, int n) {
        waitFor(() -> items(a, id) != null && items(a, id).getCount() == n);
    }

    /** As the purchaser's Me tab opens it. */
    private static CollectActivity openFavourites() {
        return Robolectric.buildActivity(CollectActivity.class).setup().get();
    }

    @Test
    public void favouritesPageDeleteAndOpenTheProductOrCompany() {
        List<Map<String, Object>> products = server.rows("products");
        // Copies the first product 21 times with pids 100 to 120 and favourites each as type 2;
        // that is one more than the first page of 20, so the pull-up below must fetch a second
        // page holding a single row.
        for (int i = 0; i < 21; i++) {
            Map<String, Object> p = new LinkedHashMap<String, Object>(products.get(0));
            p.put("pid", 100 + i);
            p.put("proname", "水泵" + i);
            products.add(p);
            addFavourite(1, 2, 100 + i);
        }
        addFavourite(1, 1, 1);
        TestSupport.signIn("buyer01", "000001");
        CollectActivity a = openFavourites();
        int lp = R.id.collect_activity_lv_product;
        waitForItems(a, lp, 20);
        pullUp(list(a, lp));
        waitForItems(a, lp, 21);

        a.findViewById(R.id.common_title_bar_tv_right).performClick(); // 编辑: the recycle icons show
        // Row 0 is the last favourite added (pid 120), so the list is ordered newest first.
        View row = items(a, lp).getView(0, null, list(a, lp).getRefreshableView());
        assertEquals("水泵20", ((TextView) row.findViewById(R.id.item_tv_productName)).getText().toString());
        row.findViewById(R.id.item_ib_recyle).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the dialog click posted to the main looper before polling for the shorter
        // list.
        shadowOf(Looper.getMainLooper()).idle();
        waitForItems(a, lp, 20);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertNull(favourite(server, 1, 2, 120));

        // Position 1 is the first data row because position 0 belongs to the list header; after
        // the deletion that row is pid 119.
        list(a, lp).getRefreshableView().performItemClick(null, 1, 0);
        Intent product = shadowOf(a).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), product.getComponent().getClassName());
        assertEquals(119, product.getIntExtra("productId", -1));

        a.findViewById(R.id.collect_acitivity_rb_company).performClick();
        int lc = R.id.collect_activity_lv_company;
        waitForItems(a, lc, 1);
        View company = items(a, lc).getView(0, null, list(a, lc).getRefreshableView());
        assertEquals("浙江杭州", ((TextView) company.findViewById(R.id.item_tv_area)).getText().toString());
        list(a, lc).getRefreshableView().performItemClick(null, 1, 0);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(CompanyDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("extra.company.id", -1));

        // The company's page undoes the favourite, and the local row the list kept goes with it.
        assertEquals(1, PersonalDBHelper.queryAllCollection(a, 1, 1, 10).size());
        // Toggling the detail page's collection control removes the company favourite both from
        // the server rows and from the local rows queryAllCollection returns.
        CompanyDetailActivity detail = openCompany(1).get();
        detail.findViewById(R.id.company_detail_activity_tv_collection).performClick();
        waitFor(() -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(favourite(server, 1, 1, 1));
        assertTrue(PersonalDBHelper.queryAllCollection(a, 1, 1, 10).isEmpty());
    }

    @Test
    public void emptyFavouritesShowTheirMessageAndTheListIsCappedAt200() {
        TestSupport.signIn("buyer01", "000001");
        CollectActivity a = openFavourites();
        // The empty view must be showing before its product-tab text is read.
        waitFor(a.findViewById(R.id.empty_root_view)::isShown);
        assertTrue(TestSupport.shown(a.getWindow().getDecorView()).contains("您还没有收藏产品"));
        a.findViewById(R.id.collect_acitivity_rb_company).performClick();
        waitFor(() -> TestSupport.shown(a.getWindow().getDecorView()).contains("您还没有收藏公司"));

        // i % 8 cycles the targets 1 to 8, so the 200 rows reach the cap while using only existing
        // products.
        for (int i = 0; i < 200; i++) {
            addFavourite(1, 2, 1 + i % 8);
        }
        // With 200 favourites stored, favouriting company 2 is refused with the over-200 toast and
        // no company row is written.
        CompanyDetailActivity detail = openCompany(2).get();
        detail.findViewById(R.id.company_detail_activity_tv_collection).performClick();
        waitFor(() -> "收藏超过200条了".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(favourite(server, 1, 1, 2));
    }
}
