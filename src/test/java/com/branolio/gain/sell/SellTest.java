/*
 * Drives the supplier's sell screen through Robolectric after setUp signs in the supplier account,
 * and checks the outcome both on screen and in the rows of the inherited server field. Each test
 * opens SellMainActivity through open, which waits until a price label is shown, so at least one
 * row is bound before any assertion. Helpers find rows by their shown text, open a product's share
 * dialog and walk the edit screen used for the two Weibo platforms. Coin results are read from the
 * latest toast and from the users row, so each share is checked on the screen and on the server.
 */
package com.branolio.gain.sell;

import static com.branolio.gain.TestSupport.back;
import static com.branolio.gain.TestSupport.next;
import static com.branolio.gain.TestSupport.shown;
import static com.branolio.gain.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.branolio.gain.AppTest;
import com.branolio.gain.R;
import com.branolio.gain.TestSupport;
import com.branolio.gain.wxapi.WXEntryActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.tencent.weibo.sdk.android.api.WeiboAPI;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A supplier's products on sale and in review, re-publishing them, and sharing one for coins. */
@RunWith(RobolectricTestRunner.class)
public class SellTest extends AppTest {

    @Before
    public void setUp() {
        // Every test runs as this account; coins() reads the users row with uid 2, which the tests
        // take to be this supplier.
        TestSupport.signIn("supplier01", "000002");
    }

    /** Opens the screen as the supplier hub does: ProductType 1 for the products on sale, 0 for those in review. */
    private static SellMainActivity open(int productType) {
        Intent intent = new Intent();
        intent.putExtra("ProductType", productType);
        // setup() runs create, start and resume, so loading has already begun; the wait ends once
        // any shown text contains the price label, which first appears in a bound row.
        SellMainActivity s = Robolectric.buildActivity(SellMainActivity.class, intent).setup().get();
        waitFor(() -> shown(s.getWindow().getDecorView()).contains("价格"));
        return s;
    }

    private static ListView list(SellMainActivity s, int id) {
        // The id names the PullToRefreshListView wrapper, and the rows live in the inner ListView
        // it returns.
        return ((PullToRefreshListView) s.findViewById(id)).getRefreshableView();
    }

    /** The shown row holding this text. */
    private static View row(ListView list, String text) {
        // Only laid-out children are searched, so a row scrolled out of view is not found and the
        // method throws instead of returning null.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shown(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private Map<String, Object> row(String table, String column, long value) {
        for (Map<String, Object> r : server.rows(table)) {
            // Comparing through Number.longValue lets Integer and Long values match alike; when no
            // row matches, null is returned and a caller's get then throws NullPointerException.
            if (((Number) r.get(column)).longValue() == value) {
                return r;
            }
        }
        return null;
    }

    private long coins() {
        Object gcbs = row("users", "uid", 2).get("gcbs");
        // A missing gcbs value counts as zero, so a user who has never earned coins reads 0 rather
        // than failing the cast.
        return gcbs == null ? 0 : ((Number) gcbs).longValue();
    }

    /** The share dialog of the product's row. */
    private static View shareDialog(SellMainActivity s, String product) {
        row(list(s, R.id.sell_main_activity_frame1), product).findViewById(R.id.sell_main_item_putaway_share)
                .performClick();
        // The latest shown dialog is taken as the one the share icon opened, so no other dialog
        // may appear between the click and this call.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Sina or Tencent Weibo: the text is edited on ShareShowActivity, then shared. */
    private static void shareEdited(SellMainActivity s, View dialog, int platform, String text) {
        dialog.findViewById(platform).performClick();
        // The platform button starts ShareShowActivity; next takes that started screen from s so
        // its text can be edited.
        ShareShowActivity edit = next(s, ShareShowActivity.class);
        ((EditText) edit.findViewById(R.id.sell_share_act_content)).setText(text);
        edit.findViewById(R.id.sell_share_act_share_btn).performClick();
        // back returns to s after the edit screen sends the share, and the coin toast is then
        // awaited on s.
        back(edit, s);
    }

    private static void waitCoinToast(String text) {
        waitFor(() -> text.equals(toast()));
        // Clearing the toast record keeps the next wait from matching this same toast, which would
        // otherwise pass at once when two shares give the same text.
        ShadowToast.reset();
    }

    @Test
    public void productsOnSaleAndInReviewAreListed() {
        SellMainActivity s = open(1);
        ListView onSale = list(s, R.id.sell_main_activity_frame1);
        String shows = shown(onSale);
        // Shown text joins a row's fields with " | ", so name, price and deadline are checked
        // together; the deadline is matched only up to its first day digit.
        assertTrue(shows, shows.contains("铸铁闸阀 | 价格：360元 | 截止日期：2026-03-0"));
        // The first product must be listed ahead of the pump, and the in-review product must not
        // appear on the on-sale list at all.
        assertTrue(shows.indexOf("铸铁闸阀") < shows.indexOf("不锈钢离心水泵 | 价格：1280元"));
        assertFalse(shows.contains("小型潜水泵"));
        TextView end = row(onSale, "铸铁闸阀").findViewById(R.id.sell_main_item_putaway_endtime);
        // Red before republishing; the republish test expects black on the same row afterwards.
        assertEquals(Color.RED, end.getCurrentTextColor());
        // The republish button shows on the on-sale tab only; after switching to the review tab it
        // is hidden.
        assertTrue(s.findViewById(R.id.sell_main_activity_resend).isShown());

        s.findViewById(R.id.sell_main_activity_cut0).performClick();
        ListView inReview = list(s, R.id.sell_main_activity_frame0);
        // The in-review list is awaited rather than asserted, because it is filled after the tab
        // switch.
        waitFor(() -> shown(inReview).contains("小型潜水泵 | 价格：0元"));
        assertFalse(s.findViewById(R.id.sell_main_activity_resend).isShown());
        assertFalse(shown(inReview).contains("铸铁闸阀"));
    }

    @Test
    public void republishingPutsTheProductsOnSaleAgainFromNow() {
        open(1).findViewById(R.id.sell_main_activity_resend).performClick();
        // The toast reports two products; pid 2 then has a pubtime within the last minute, while
        // pid 3 keeps its stored value, so only some of the supplier's products are republished.
        waitFor(() -> "成功重发2个产品".equals(toast()));
        long now = System.currentTimeMillis() / 1000L;
        assertTrue(now - ((Number) row("products", "pid", 2).get("pubtime")).longValue() < 60);
        assertEquals(1765200000L, ((Number) row("products", "pid", 3).get("pubtime")).longValue());

        // A newly opened screen reads the list again, so the black end date shows the new pubtime
        // reached the listing.
        TextView end = row(list(open(1), R.id.sell_main_activity_frame1), "铸铁闸阀")
                .findViewById(R.id.sell_main_item_putaway_endtime);
        assertEquals(Color.BLACK, end.getCurrentTextColor());
    }

    @Test
    public void theListStopsAtTenPages() {
        // 230 on-sale products are added to the server's list in place, so ten pages of 20 (200
        // rows) can fill while more rows still remain.
        List<Map<String, Object>> products = server.rows("products");
        for (int i = 0; i < 230; i++) {
            products.add(new HashMap<String, Object>(Map.of("pid", 100L + i, "cid", 1L, "proname", "阀门" + i,
                    "price", 10.0, "unit", 0L, "first_img_url", "http://api.host.example/img/v" + i,
                    "status", 1L, "pubtime", 1766000000L + i)));
        }
        SellMainActivity s = open(1);
        PullToRefreshListView pull = s.findViewById(R.id.sell_main_activity_frame1);
        // Each pull-up adds one page of 20, so page 10 means at least 200 rows; also waiting for
        // isRefreshing to turn false keeps the next pull from landing during a refresh.
        for (int page = 2; page <= 10; page++) {
            int rows = 20 * page;
            TestSupport.pullUp(pull);
            waitFor(() -> pull.getRefreshableView().getAdapter().getCount() >= rows && !pull.isRefreshing());
        }
        // An eleventh pull is refused with a toast even though the server holds more rows than the
        // 200 shown.
        TestSupport.pullUp(pull);
        waitFor(() -> "更多销售信息,请移步至电脑查看".equals(toast()));
    }

    @Test
    public void aProductSharedOnSinaWithTheEditedTextEarnsOneCoinADay() {
        SellMainActivity s = open(1);
        View dialog = shareDialog(s, "铸铁闸阀");
        dialog.findViewById(R.id.sell_share_dialog_sina).performClick();
        ShareShowActivity edit = next(s, ShareShowActivity.class);
        EditText content = edit.findViewById(R.id.sell_share_act_content);
        // The edit box starts with the product name, two dashes and the product's page link.
        assertTrue(content.getText().toString().startsWith("铸铁闸阀--http://m.shop.example/p/d2.html"));
        content.setText("");
        // Sending an empty text gives a prompt toast and leaves the edit screen open.
        edit.findViewById(R.id.sell_share_act_share_btn).performClick();
        assertEquals("请输入内容", toast());
        assertFalse(edit.isFinishing());
        content.setText("铸铁闸阀，欢迎询价");
        edit.findViewById(R.id.sell_share_act_share_btn).performClick();
        back(edit, s);
        waitCoinToast("工厂币 +1");
        // The status sent to Weibo is the edited text, read from the runner's last request
        // parameters.
        assertEquals("铸铁闸阀，欢迎询价", AsyncWeiboRunner.lastParams.get("status"));
        assertEquals(1, coins());

        // the server gives the coin once a day per product and platform
        shareEdited(s, dialog, R.id.sell_share_dialog_sina, "再分享一次");
        // A second share on the same platform that day gives the refusal toast and leaves the coin
        // count at 1.
        waitCoinToast("亲,此产品在此平台今天已分享");
        assertEquals(1, coins());
        // After that refusal the Sina button is disabled, and a newly opened screen still disables
        // it while leaving Tencent enabled, so the limit holds per platform and survives
        // reopening.
        assertFalse(shareDialog(s, "铸铁闸阀").findViewById(R.id.sell_share_dialog_sina).isEnabled());
        View reopened = shareDialog(open(1), "铸铁闸阀");
        assertFalse(reopened.findViewById(R.id.sell_share_dialog_sina).isEnabled());
        assertTrue(reopened.findViewById(R.id.sell_share_dialog_tencent).isEnabled());
    }

    @Test
    public void aProductSharedOnTencentWeiboQzoneAndMomentsEarnsACoinOnEach() {
        SellMainActivity s = open(1);
        View dialog = shareDialog(s, "不锈钢离心水泵");
        // Tencent Weibo goes through the edit screen like Sina, whereas Qzone and Moments share
        // straight from the dialog.
        shareEdited(s, dialog, R.id.sell_share_dialog_tencent, "离心水泵特价");
        waitCoinToast("工厂币 +1");
        assertEquals("离心水泵特价", WeiboAPI.lastContent);

        dialog.findViewById(R.id.sell_share_dialog_qzone).performClick();
        waitCoinToast("工厂币 +1");
        // Qzone receives the product name as the share title.
        assertEquals("不锈钢离心水泵", Tencent.lastShareParams.getString("title"));

        dialog.findViewById(R.id.sell_share_dialog_moment).performClick();
        // Moments starts WXEntryActivity, which is taken with next before the coin toast is
        // awaited.
        next(s, WXEntryActivity.class);
        waitCoinToast("工厂币 +1");
        assertEquals("http://m.shop.example/p/d1.html",
                ((SendMessageToWX.Req) WXAPIFactory.lastReq).message.mediaObject.webpageUrl);
        // Three platforms with one coin each give 3.
        assertEquals(3, coins());

        // Reopening the dialog on the same screen shows the three platforms just used disabled,
        // while Sina, unused for this product, stays enabled.
        View again = shareDialog(s, "不锈钢离心水泵");
        for (int id : new int[] {R.id.sell_share_dialog_tencent, R.id.sell_share_dialog_qzone,
                R.id.sell_share_dialog_moment}) {
            assertFalse(again.findViewById(id).isEnabled());
        }
        assertTrue(again.findViewById(R.id.sell_share_dialog_sina).isEnabled());
    }
}
