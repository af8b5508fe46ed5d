/*
 * Drives the product detail screen for products the server holds, waiting on its asynchronous
 * loads and checking the text it shows and the intent behind each link. A second test covers a
 * product under review and the favourite action that first asks for a login, and a third covers
 * the web detail screen and the in-app browser. openProduct opens a product the way the lists do,
 * waitForContent holds until the loaded content is visible, and pick chooses an entry in the
 * latest list dialog. Each link is followed by reading Robolectric's record of started activities
 * right after the click.
 */
package com.branolio.gain.product;

import static com.branolio.gain.TestSupport.shown;
import static com.branolio.gain.TestSupport.waitFor;
import static com.branolio.gain.company.CompanyPagesTest.favourite;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.branolio.gain.AppTest;
import com.branolio.gain.R;
import com.branolio.gain.TestSupport;
import com.branolio.gain.card.CardEditActivity;
import com.branolio.gain.common.BrowserActivity;
import com.branolio.gain.company.CompanyDetailActivity;
import com.branolio.gain.vo.ProductDtlVo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Product detail, its pictures, description page and the in-app browser against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProductPagesTest extends AppTest {

    /** The product screen as the product lists open it. */
    private static ActivityController<ProductDetailActivity> openProduct(int pid) {
        // Returns the controller rather than the activity, so a test can drive later lifecycle
        // steps such as the restart after a call.
        return Robolectric.buildActivity(ProductDetailActivity.class, new Intent().putExtra("productId", pid)).setup();
    }

    private static void waitForContent(Activity a) {
        // The bottom of the content becomes visible only after the product has loaded.
        waitFor(a.findViewById(R.id.product_activity_detail_content_bottom)::isShown);
    }

    /** Picks an entry of the latest GCListDialog. */
    private static void pick(int position) {
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // No row view is passed, only the position and id 0, so this works only while the dialog's
        // click handler uses the position alone.
        list.performItemClick(null, position, 0);
    }

    @Test
    public void productDetailShowsItAndLeadsToPicturesEnquiryPageSupplierAndCard() {
        TestSupport.signIn("buyer01", "000001");
        ActivityController<ProductDetailActivity> c = openProduct(1);
        ProductDetailActivity a = c.get();
        waitForContent(a);
        // shown gathers the visible text of the whole window; it is printed so a failed check can
        // be read against what the screen showed.
        String shown = shown(a.getWindow().getDecorView());
        System.out.println("ProductDetailActivity shows: " + shown);
        // 1/2 is the picture counter: first of two pictures.
        for (String s : new String[] {"不锈钢离心水泵", "1/2", "价格：1280元", "起订量：5台", "供货量：500台", "品牌", "恒力",
                "杭州恒力泵阀有限公司", "浙江杭州", "联系人：李经理先生"}) {
            // The expected string is the failure message, so a failure names the missing text.
            assertTrue(s, shown.contains(s));
        }

        a.findViewById(R.id.product_activity_detail_content_collect).performClick();
        // Favouriting is asynchronous, so the test waits until the server holds the record.
        waitFor(() -> favourite(server, 1, 2, 1) != null);

        a.findViewById(R.id.product_activity_image_con).performClick();
        Intent pictures = shadowOf(a).getNextStartedActivity();
        assertEquals(ProductPictureActivity.class.getName(), pictures.getComponent().getClassName());
        ProductPictureActivity p = Robolectric.buildActivity(ProductPictureActivity.class, pictures).setup().get();
        TextView title = (TextView) p.findViewById(R.id.product_activity_picture_title);
        assertEquals("1/2", title.getText().toString());
        assertTrue(shown(p.findViewById(R.id.product_activity_picture_bottom_bar)).contains("不锈钢离心水泵"));
        ((ViewPager) p.findViewById(R.id.product_activity_picture_pager)).setCurrentItem(1);
        assertEquals("2/2", title.getText().toString());
        View zoom = p.findViewById(R.id.product_fragment_image_detail_image);
        // The image is clicked only after the loading view is hidden; the click then hides the
        // picture header.
        waitFor(() -> !p.findViewById(R.id.product_fragment_image_detail_pro).isShown());
        zoom.performClick();
        assertFalse(p.findViewById(R.id.product_activity_picture_head).isShown());

        // The enquiry button shows a list dialog: entry 0 opens the new-enquiry form with the
        // product, and entry 1 opens the earlier-enquiry list with the extras checked below.
        a.findViewById(R.id.product_activity_detail_content_enquiry).performClick();
        pick(0);
        Intent enquiry = shadowOf(a).getNextStartedActivity();
        assertEquals(ProductEnquiryActivity0.class.getName(), enquiry.getComponent().getClassName());
        assertEquals("不锈钢离心水泵", ((ProductDtlVo) enquiry.getSerializableExtra("proDetail")).getProName());
        a.findViewById(R.id.product_activity_detail_content_enquiry).performClick();
        pick(1);
        Intent earlier = shadowOf(a).getNextStartedActivity();
        assertEquals(ProductEnquiryList.class.getName(), earlier.getComponent().getClassName());
        assertEquals("c1a7e93f", earlier.getStringExtra("securityCode"));
        assertEquals("李经理", earlier.getStringExtra("contactsName"));
        assertEquals("杭州恒力泵阀有限公司", earlier.getStringExtra("companyName"));

        a.findViewById(R.id.product_activity_detail_content_webpage).performClick();
        assertEquals("http://m.shop.example/p/d1.html", shadowOf(a).getNextStartedActivity().getStringExtra("webUrl"));
        a.findViewById(R.id.product_activity_detail_content_company).performClick();
        Intent company = shadowOf(a).getNextStartedActivity();
        assertEquals(CompanyDetailActivity.class.getName(), company.getComponent().getClassName());
        // The company is passed by id under extra.company.id, with -1 as the default if the extra
        // is absent.
        assertEquals(1, company.getIntExtra("extra.company.id", -1));

        // The call button also opens a list dialog; entry 0 dials the company's phone.
        a.findViewById(R.id.product_activity_detail_bottom_call_btn).performClick();
        pick(0);
        assertEquals("tel:0571-88880001", shadowOf(a).getNextStartedActivity().getDataString());
        // Cycling the lifecycle as after a call makes the screen open the card editor with isPhone
        // set and the product, which is checked next.
        c.pause().stop().restart().start().resume();
        Intent card = shadowOf(a).getNextStartedActivity();
        assertEquals(CardEditActivity.class.getName(), card.getComponent().getClassName());
        assertTrue(card.getBooleanExtra("isPhone", false));
        assertEquals("李经理", ((ProductDtlVo) card.getSerializableExtra("proDetail")).getCompany().getContactsName());
    }

    @Test
    public void productUnderReviewIsRefusedAndFavouriteWaitsForLogin() {
        TestSupport.launch();
        // Product 3 does not load: the reload view is shown with the not-found toast.
        ProductDetailActivity review = openProduct(3).get();
        waitFor(review.findViewById(R.id.reload_root_view)::isShown);
        assertEquals("该产品不存在或已下架", ShadowToast.getTextOfLatestToast());

        ProductDetailActivity a = openProduct(2).get();
        waitForContent(a);
        a.findViewById(R.id.product_activity_detail_content_collect).performClick();
        // Nobody is signed in here, so favouriting asks for a login first.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("您必须先登录才能继续操作", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the positive button's posted work run, which starts the login screen for a result.
        shadowOf(Looper.getMainLooper()).idle();
        Intent login = shadowOf(a).getNextStartedActivityForResult().intent;
        TestSupport.signIn("buyer01", "000001");
        // Signs in and then returns RESULT_OK, as the login screen would; the product screen then
        // completes the favourite of product 2.
        shadowOf(a).receiveResult(login, Activity.RESULT_OK, null);
        waitFor(() -> favourite(server, 1, 2, 2) != null);
    }

    @Test
    public void webPagesShowTheServedPageAndItsTitle() {
        TestSupport.launch();
        // Notices from push messages (type 4), as MainActivity opens them; the tasks run in turn.
        ProductWebDetailActivity missing = Robolectric.buildActivity(ProductWebDetailActivity.class, new Intent()
                .putExtra("webUrl", "http://m.portal.example/notice/9.html").putExtra("noticeTitle", "努力加载中...")).setup().get();
        ProductWebDetailActivity notice = Robolectric.buildActivity(ProductWebDetailActivity.class, new Intent()
                .putExtra("webUrl", "http://m.portal.example/notice/1.html").putExtra("noticeTitle", "努力加载中...")).setup().get();
        TextView title = (TextView) notice.findViewById(R.id.common_title_bar_tv_title);
        // The title is replaced by the served page's title once it arrives.
        waitFor(() -> "系统维护通知".equals(title.getText().toString()));
        WebView web = (WebView) notice.findViewById(R.id.product_activity_webdetai_webview);
        assertEquals("http://m.portal.example/notice/1.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("努力加载中...", ((TextView) missing.findViewById(R.id.common_title_bar_tv_title)).getText().toString());

        ProductWebDetailActivity page = Robolectric.buildActivity(ProductWebDetailActivity.class, new Intent()
                .putExtra("webUrl", "http://m.shop.example/p/d1.html")).setup().get();
        // Without a noticeTitle extra the screen uses the fixed title 图文详情.
        assertEquals("图文详情", ((TextView) page.findViewById(R.id.common_title_bar_tv_title)).getText().toString());

        // The keyword ranking opens a result page in the browser.
        BrowserActivity b = Robolectric.buildActivity(BrowserActivity.class,
                new Intent().putExtra("web.url", "http://m.portal.example/")).setup().get();
        // The browser reads its address from the web.url extra, a different key from the detail
        // screen's webUrl.
        WebView bw = (WebView) b.findViewById(R.id.webview);
        assertEquals("http://m.portal.example/", shadowOf(bw).getLastLoadedUrl());
        WebViewClient client = shadowOf(bw).getWebViewClient();
        // False keeps ordinary links loading inside the WebView; true means the app handles the
        // URL itself, and for tel: it starts a dial intent.
        assertFalse(client.shouldOverrideUrlLoading(bw, "http://m.shop.example/c1/"));
        assertTrue(client.shouldOverrideUrlLoading(bw, "javascript:void(0)"));
        assertTrue(client.shouldOverrideUrlLoading(bw, "tel:0571-88880001"));
        Intent dial = shadowOf(b).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Only that a number was passed is checked, not its value.
        assertNotNull(dial.getData());
    }
}
