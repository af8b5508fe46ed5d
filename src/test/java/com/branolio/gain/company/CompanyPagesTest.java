/*
 * Robolectric tests that drive the company detail, company product list and certificate screens
 * against the rows held by the inherited `server` (a StubServer), then check what the screens
 * show, the intents they start and the rows they change. Loading is asynchronous, so each step
 * blocks on TestSupport.waitFor until a view, adapter count, toast or server row reaches the
 * expected state. TestSupport.launch or signIn runs first in every test. The share test reads
 * request fields that the share SDK classes keep in static fields, and resets the WeChat one
 * before each check so that a stale request cannot satisfy it. The helpers openCompany, favourite
 * and pullUp are public static, so other tests can reuse them.
 */
package com.branolio.gain.company;

import static com.branolio.gain.TestSupport.shown;
import static com.branolio.gain.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.branolio.gain.AppTest;
import com.branolio.gain.R;
import com.branolio.gain.TestSupport;
import com.branolio.gain.WelcomeActivity;
import com.branolio.gain.card.CardEditActivity;
import com.branolio.gain.personal.LoginActivity;
import com.branolio.gain.product.ProductDetailActivity;
import com.branolio.gain.search.SearchDBHelper;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.sell.ShareShowActivity;
import com.branolio.gain.util.PreferenceTool;
import com.branolio.gain.vo.ProductDtlVo;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.weibo.sdk.android.api.WeiboAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

import stubserver.StubServer;
import uk.co.senab.photoview.PhotoView;

/** Company profile, favourite, call, products by group and certificates against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CompanyPagesTest extends AppTest {

    /** The company screen as the search results and favourites open it, once loaded. */
    public static ActivityController<CompanyDetailActivity> openCompany(int cid) {
        // setup() takes the activity through create, start and resume with the company id as its
        // only extra. The controller is returned rather than the activity so that callers can save
        // its state or drive its lifecycle further.
        ActivityController<CompanyDetailActivity> c = Robolectric.buildActivity(CompanyDetailActivity.class,
                new Intent().putExtra("extra.company.id", cid)).setup();
        // The content layout becomes visible only after the company has loaded, so waiting for it
        // to be shown means the returned screen holds real data.
        View content = c.get().findViewById(R.id.company_detail_activity_layout_content);
        waitFor(content::isShown);
        return c;
    }

    /** The server's favourite of the user for the target (type 1 company, 2 product), or null. */
    public static Map<String, Object> favourite(StubServer server, int uid, int type, int target) {
        // Rows are scanned in order and the first match is returned, with null when none matches.
        for (Map<String, Object> f : server.rows("favourites")) {
            // Both sides are joined into one space-separated string, so columns stored as strings
            // or as numbers match as long as their text agrees; for example, uid 1, type 1 and
            // target 2 give "1 1 2".
            if ((uid + " " + type + " " + target).equals(f.get("uid") + " " + f.get("type") + " " + f.get("collectid"))) {
                return f;
            }
        }
        return null;
    }

    /**
     * which is a DialogInterface.BUTTON_* constant. Idling the main looper afterwards runs any
     * work the click posted, such as starting another activity, before the caller asserts on it.
     */
    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void profileShowsTheCompanyAndLeadsToItsProductsAndCertificates() {
        TestSupport.launch();
        CompanyDetailActivity a = openCompany(1).get();
        // The visible text is printed so that a failed contains-check can be read against
        // everything the screen showed.
        String shown = shown(a.getWindow().getDecorView());
        System.out.println("CompanyDetailActivity shows: " + shown);
        for (String s : new String[] {"杭州恒力泵阀有限公司", "浙江杭州", "主营产品", "水泵,阀门", "经营模式", "生产加工",
                "李经理 先生"}) {
            assertTrue(s, shown.contains(s));
        }
        assertTrue(a.findViewById(R.id.company_detail_activity_tv_licenseVerify).isShown());
        assertTrue(a.findViewById(R.id.company_detail_activity_tv_mobileVerify).isShown());
        ImageView logo = (ImageView) a.findViewById(R.id.company_detail_activity_iv_logo);
        // The logo arrives after the text, so the test waits until the image view holds a decoded
        // bitmap.
        waitFor(() -> logo.getDrawable() instanceof BitmapDrawable);

        // On a fresh install the screen opens a dialing tip dialog. Dismissing it with its button
        // must store false, and the default of true passed to getBoolean proves that the value was
        // written.
        Dialog tip = ShadowDialog.getLatestDialog();
        tip.findViewById(R.id.company_detail_activity_help_iv_known).performClick();
        assertFalse(PreferenceTool.getBoolean("key.show.company.dateail.dial.tip", true));

        // Both links must pass the same company id on, read here with a default of -1 so that a
        // missing extra fails.
        a.findViewById(R.id.company_detail_activity_tv_companyProduct).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(CompanyProductActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("extra.company.id", -1));
        a.findViewById(R.id.company_detail_activity_tv_companyCertificate).performClick();
        next = shadowOf(a).getNextStartedActivity();
        assertEquals(CompanyCertificateActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("extra.company.id", -1));
    }

    @Test
    public void restoredProfileLeavesThroughTheWelcomeScreenWhichClearsTheDeviceToken() {
        TestSupport.launch();
        // The state is saved from a loaded screen, and a new activity is then built from that
        // bundle alone, without the company id extra.
        Bundle saved = new Bundle();
        openCompany(1).saveInstanceState(saved);
        CompanyDetailActivity a = Robolectric.buildActivity(CompanyDetailActivity.class).setup(saved).get();
        // Launching registered a token for this device's unique string, and the steps below must
        // remove it.
        assertNotNull(server.tokenFor(GCApp.uniqueStr));
        // Back from the restored screen goes to WelcomeActivity instead of simply finishing.
        // Destroying that screen is what should make the server drop the token.
        a.onBackPressed();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(WelcomeActivity.class, next).setup().destroy();
        waitFor(() -> server.tokenFor(GCApp.uniqueStr) == null);
    }

    @Test
    public void favouriteAsksForLoginThenIsMadeAndUndone() {
        TestSupport.launch();
        CompanyDetailActivity a = openCompany(2).get();
        View star = a.findViewById(R.id.company_detail_activity_tv_collection);
        star.performClick();
        // Only launch ran and nobody is signed in, so the star shows the login-required dialog
        // instead of saving.
        assertEquals("您必须先登录才能继续操作", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The positive button starts LoginActivity for a result, and that same intent is fed back
        // below as the result.
        Intent login = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        TestSupport.signIn("buyer01", "000001");
        // Signing in first and then delivering RESULT_OK makes the screen carry out the pending
        // favourite without a second click.
        shadowOf(a).receiveResult(login, Activity.RESULT_OK, null);
        // The row checked is user 1, type 1 (company) and target 2, the company opened above.
        waitFor(() -> favourite(server, 1, 1, 2) != null);
        waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));

        // A second click on the same star removes the favourite, so the star toggles against the
        // server row.
        star.performClick();
        waitFor(() -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(favourite(server, 1, 1, 2));
    }

    @Test
    public void callingTheContactLeadsToSavingItsCard() {
        TestSupport.signIn("buyer01", "000001");
        ActivityController<CompanyDetailActivity> c = openCompany(1);
        CompanyDetailActivity a = c.get();
        a.findViewById(R.id.company_detail_activity_linear_dial).performClick();
        // The dial dialog lists three numbers, and choosing adapter position 2 must place a direct
        // ACTION_CALL to that number.
        ListView numbers = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        assertEquals(3, numbers.getAdapter().getCount());
        assertEquals("13800000002", numbers.getAdapter().getItem(2).toString());
        numbers.performItemClick(null, 2, 0);
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800000002", call.getDataString());

        // Cycling through pause, stop, restart, start and resume stands for returning from the
        // phone call. Only on that return does the screen offer to save the contact, so the card
        // intent is read after the cycle.
        c.pause().stop().restart().start().resume();
        Intent card = shadowOf(a).getNextStartedActivity();
        assertEquals(CardEditActivity.class.getName(), card.getComponent().getClassName());
        assertTrue(card.getBooleanExtra("isPhone", false));
        // The card screen receives the company's details packed into a ProductDtlVo, including
        // mobile, telephone and fax.
        ProductDtlVo pd = (ProductDtlVo) card.getSerializableExtra("proDetail");
        assertEquals(1, pd.getCompany().getComId());
        assertEquals("杭州恒力泵阀有限公司", pd.getCompany().getComName());
        assertEquals("李经理", pd.getCompany().getContactsName());
        assertEquals("13800000002", pd.getMobile());
        assertEquals("0571-88880001", pd.getTelephone());
        assertEquals("0571-88880009", pd.getFax());
    }

    /** Products on the company screen's list (without the list's header and footer). */
    private static ListAdapter items(CompanyProductActivity a) {
        // The inner ListView wraps its adapter in a HeaderViewListAdapter because of the header
        // and footer. Unwrapping it counts products only, and the result is null until the first
        // load sets an adapter.
        ListView list = ((PullToRefreshListView) a.findViewById(R.id.company_product_main_listView)).getRefreshableView();
        return list.getAdapter() == null ? null : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static void waitForItems(CompanyProductActivity a, int n) {
        // Waits for an exact count, so a page that loads too many items also keeps the wait from
        // ending.
        waitFor(() -> items(a) != null && items(a).getCount() == n);
    }

    /** Scrolls the list to its end and drags it up past its footer, as a finger would. */
    public static void pullUp(PullToRefreshListView ptr) {
        ListView list = ptr.getRefreshableView();
        list.setSelection(list.getCount() - 2); // the last item (the footer is not selectable)
        // The list is measured and laid out at its current size so that the new selection is
        // applied to its children before the gesture. Without this, the pull view would not yet
        // see the end of the list.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // The drag starts 5 px above the bottom centre, moves up 40 px every 10 ms for ten steps
        // and lifts at 120 ms, 400 px above its start. That passes the footer and triggers loading
        // of the next page.
        long t = SystemClock.uptimeMillis();
        float x = ptr.getWidth() / 2f;
        float y = ptr.getHeight() - 5;
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 40, 0));
        }
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y - 400, 0));
    }

    private static void pullUp(CompanyProductActivity a) {
        pullUp((PullToRefreshListView) a.findViewById(R.id.company_product_main_listView));
    }

    /** Edits the company's share text for the platform and sends it; returns the text it started with. */
    private static String shareEdited(CompanyDetailActivity a, int platform, String text) {
        // The title bar's right button opens the share dialog. platform is the id of a view in
        // that dialog.
        a.findViewById(R.id.common_title_bar_ib_right).performClick();
        ShadowDialog.getLatestDialog().findViewById(platform).performClick();
        ShareShowActivity edit = TestSupport.next(a, ShareShowActivity.class);
        EditText content = (EditText) edit.findViewById(R.id.sell_share_act_content);
        // The prefilled text is kept so the caller can check it, and is then replaced before
        // sending.
        String given = content.getText().toString();
        content.setText(text);
        edit.findViewById(R.id.sell_share_act_share_btn).performClick();
        // Returns to the company screen so that the next share starts from it.
        TestSupport.back(edit, a);
        return given;
    }

    @Test
    public void sharingTheCompanyPostsTheEditedText() {
        TestSupport.launch();
        CompanyDetailActivity a = openCompany(1).get();
        String given = shareEdited(a, R.id.product_share_dialog_sina, "恒力泵阀，欢迎询价");
        // The prefilled text must start with the sentence naming the company and its mobile
        // address; anything after that is not checked.
        assertTrue(given, given.startsWith("我在环球商贸发现了一家不错的公司：杭州恒力泵阀有限公司，"
                + "http://m.factory.example/supplier01/"));
        // The Weibo runner keeps the parameters of its last request in a static field, and the
        // status parameter carries the edited text.
        waitFor(() -> AsyncWeiboRunner.lastParams != null
                && "恒力泵阀，欢迎询价".equals(AsyncWeiboRunner.lastParams.get("status")));
        shareEdited(a, R.id.product_share_dialog_tencent, "恒力泵阀，质量可靠");
        waitFor(() -> "恒力泵阀，质量可靠".equals(WeiboAPI.lastContent));
        // WeChat and Moments link to the company's own address.
        for (int platform : new int[] {R.id.product_share_dialog_weixin, R.id.product_share_dialog_moment}) {
            // WeChat and Moments send at once without an edit screen, so the field is cleared
            // first to make sure the request read belongs to this platform.
            WXAPIFactory.lastReq = null;
            a.findViewById(R.id.common_title_bar_ib_right).performClick();
            ShadowDialog.getLatestDialog().findViewById(platform).performClick();
            assertEquals("http://m.factory.example/supplier01/",
                    ((SendMessageToWX.Req) WXAPIFactory.lastReq).message.mediaObject.webpageUrl);
        }
    }

    @Test
    public void productsPageThroughGroupsAndOpenOne() {
        TestSupport.launch();
        for (int i = 0; i < 20; i++) { // 20 more valves: 22 on sale, 21 in the group 阀门
            // Each copy takes the row at index 1, which is in the valve group, and gets a new pid
            // from 100 to 119 and a new name.
            Map<String, Object> p = new LinkedHashMap<String, Object>(server.rows("products").get(1));
            p.put("pid", 100 + i);
            p.put("proname", "闸阀" + i);
            server.rows("products").add(p);
        }
        CompanyProductActivity a = Robolectric.buildActivity(CompanyProductActivity.class,
                new Intent().putExtra("extra.company.id", 1)).setup().get();
        // A page holds 20 items, so the first load stops at 20 of the 22 products.
        waitForItems(a, 20);
        View row = items(a).getView(0, null, null);
        assertEquals("铸铁闸阀", ((TextView) row.findViewById(R.id.item_tv_productName)).getText().toString());
        // Price and minimum order are shown with their unit text appended.
        assertEquals("360.0元", ((TextView) row.findViewById(R.id.item_tv_price)).getText().toString());
        assertEquals("20个", ((TextView) row.findViewById(R.id.item_tv_minCount)).getText().toString());
        pullUp(a);
        waitForItems(a, 22);

        ExpandableListView groups = (ExpandableListView) a.findViewById(R.id.company_product_menu_right_expListView);
        ExpandableListAdapter g = groups.getExpandableListAdapter();
        // Group labels carry their product count in brackets.
        assertEquals("泵类(1)", ((TextView) g.getGroupView(0, false, null, groups).findViewById(R.id.item_txt)).getText().toString());
        // Flat positions in the expandable list count the children of an expanded group. Position
        // 0 is the pump group, 1 and 2 are its two children, and 3 is the next group.
        groups.performItemClick(null, 0, 0); // 泵类 expands: 离心泵, 潜水泵
        assertEquals(2, g.getChildrenCount(0));
        groups.performItemClick(null, 1, 0); // 离心泵
        waitForItems(a, 1);
        groups.performItemClick(null, 3, 0); // 阀门, a new filter: paging starts again
        waitForItems(a, 20);
        View child = g.getChildView(0, 0, false, null, groups);
        // After the filter moves to another group, the first pump child shows no right-hand
        // drawable.
        assertNull(((TextView) child.findViewById(R.id.item_txt)).getCompoundDrawables()[2]);
        pullUp(a);
        waitForItems(a, 21);

        ProductDtlVo first = (ProductDtlVo) items(a).getItem(0);
        ListView list = ((PullToRefreshListView) a.findViewById(R.id.company_product_main_listView)).getRefreshableView();
        // Position 0 of the list is its header, so position 1 opens the first product. That
        // product must also be recorded as the most recent browse in category 0.
        list.performItemClick(null, 1, 0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(first.getProId(), next.getIntExtra("productId", -1));
        assertEquals(first.getProName(), SearchDBHelper.queryRecentBrowsesByCategory(a, 0, 1).get(0).getName());
    }

    @Test
    public void certificatesSwipeZoomAndShowTheirDetails() {
        TestSupport.launch();
        CompanyCertificateActivity a = Robolectric.buildActivity(CompanyCertificateActivity.class,
                new Intent().putExtra("extra.company.id", 1)).setup().get();
        // The content layout is shown once the certificates have loaded.
        waitFor(a.findViewById(R.id.company_certificate_activity_linear_content)::isShown);
        TextView count = (TextView) a.findViewById(R.id.company_certificate_activity_tv_count);
        View detail = a.findViewById(R.id.company_certificate_activity_linear_detail);
        // The counter shows the current page over the total, and the detail panel starts hidden.
        assertEquals("1/2", count.getText().toString());
        assertFalse(detail.isShown());
        PhotoView photo = (PhotoView) a.findViewById(R.id.company_certificate_image_fragment_photoView);
        // The photo can zoom only once its image is set, so the tap below needs that first.
        waitFor(photo::canZoom);
        // A tap on the photo toggles the detail panel. The first tap shows the issuer and the
        // validity dates.
        photo.getOnPhotoTapListener().onPhotoTap(photo, 0.5f, 0.5f);
        assertTrue(detail.isShown());
        String details = shown(detail);
        assertTrue(details, details.contains("营业执照") && details.contains("杭州市市场监督管理局")
                && details.contains("2018-03-01") && details.contains("2038-02-28"));

        ((ViewPager) a.findViewById(R.id.company_certificate_activity_viewPager)).setCurrentItem(1);
        // Paging updates the counter, and the open panel switches to the second certificate's
        // details. A second tap hides the panel again.
        assertEquals("2/2", count.getText().toString());
        assertTrue(shown(detail).contains("ISO9001质量管理体系认证"));
        photo.getOnPhotoTapListener().onPhotoTap(photo, 0.5f, 0.5f);
        assertFalse(detail.isShown());

        // Company 3 has no certificates, so the empty view with its message is shown instead of
        // the pager.
        CompanyCertificateActivity none = Robolectric.buildActivity(CompanyCertificateActivity.class,
                new Intent().putExtra("extra.company.id", 3)).setup().get();
        waitFor(none.findViewById(R.id.empty_root_view)::isShown);
        assertEquals("该公司暂无证书", ((TextView) none.findViewById(R.id.empty_text)).getText().toString());
    }
}

