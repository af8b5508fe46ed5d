package com.branolio.gain;

import static com.branolio.gain.TestSupport.shown;
import static com.branolio.gain.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.branolio.gain.company.CompanyCertificateActivity;
import com.branolio.gain.company.CompanyDetailActivity;
import com.branolio.gain.company.CompanyProductActivity;
import com.branolio.gain.product.ProductDetailActivity;
import com.branolio.gain.product.ProductWebDetailActivity;
import com.branolio.gain.search.CompanyResultActivity;
import com.branolio.gain.search.ProductResultActivity;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.util.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** gcmobile:// links: opened cold through the start, and with the main screen already open. */
@RunWith(RobolectricTestRunner.class)
public class WebLinkTest extends AppTest {

    /**
     * The page address that the description link for product 5 must carry in its "webUrl" extra,
     * and that the web screen must then load.
     */
    private static final String PAGE_5 = "http://m.shop.example/p/d5.html";

    @Before
    public void setUp() {
        // Clears the first-run flag before each test, so every start runs as a returning install;
        // commit writes it synchronously, before the splash reads the preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences(Constants.getSharedPreferencesName(),
                Context.MODE_PRIVATE).edit().putBoolean("key.firstrun", false).commit();
    }

    private static Activity open(String type, String tid) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("gcmobile://open?w_type=" + type + "&w_tid=" + tid));
        Activity splash = Robolectric.buildActivity(SplashActivity.class, link).setup().get();
        // The splash may start its next screen only after work posted to the main looper, so this
        // polls with waitFor instead of checking right after setup.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return splash;
    }

    /** A link on a cold start goes through the start to the main screen, which opens its screen. */
    private static Intent coldLink(String type, String tid) {
        // With isOpen false the link is a cold start, and the splash's first intent must be
        // MainActivity rather than the link's screen.
        GCApp.isOpen = false;
        Activity splash = open(type, tid);
        Intent toMain = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        // openMain sets up the main screen from the splash's intent; the link's screen is whatever
        // that main screen starts next.
        MainActivity main = StartTest.openMain(toMain);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void coldLinkSearchesTheHexKeywordAfterTheStart() {
        // The keyword travels hex-encoded in w_tid, and the results screen must show it decoded as
        // its first text.
        Intent next = coldLink("product:search:keyword", "e6b0b4e6b3b5"); // 水泵
        assertEquals(ProductResultActivity.class.getName(), next.getComponent().getClassName());
        ProductResultActivity results = Robolectric.buildActivity(ProductResultActivity.class, next).setup().get();
        // The result list fills only after the search reply comes back, so this waits for a
        // matching product to appear.
        waitFor(() -> shown(results.getWindow().getDecorView()).contains("不锈钢离心水泵"));
        assertTrue(shown(results.getWindow().getDecorView()).startsWith("水泵 | "));

        // coldLink resets isOpen again, so this second link in the same test also goes through the
        // main screen.
        Intent web = coldLink("product:description:pid", "5");
        assertEquals(ProductWebDetailActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(PAGE_5, web.getStringExtra("webUrl"));
    }

    /** A link without w_type is a plain start to the main screen. */
    @Test
    public void linkWithoutTypeIsAPlainStart() {
        // Without w_type the splash must start MainActivity, even though the link carries a w_tid.
        GCApp.isOpen = false;
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("gcmobile://open?w_tid=5"));
        Activity splash = Robolectric.buildActivity(SplashActivity.class, link).setup().get();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withMainOpenEachLinkTypeOpensItsScreen() {
        // The main screen is opened once here, so every link in the loop below finds it already
        // open.
        StartTest.openMain(TestSupport.launch());
        // Each row holds the w_type, the w_tid, the expected screen, the extra key and its
        // expected value; numeric ids are expected as int extras, although w_tid is text.
        Object[][] links = {
            {"product:search:keyword", "4c4544", ProductResultActivity.class, "extra.search.word", "LED"},
            {"product:cate:cateid", "102", ProductResultActivity.class, "extra.catalog.id", 102},
            {"product:featured:pid", "5", ProductDetailActivity.class, "productId", 5},
            {"product:description:pid", "5", ProductWebDetailActivity.class, "webUrl", PAGE_5},
            {"company:search:keyword", "e68f92e5baa7", CompanyResultActivity.class, "extra.search.word", "插座"},
            {"company:featured:cid", "2", CompanyDetailActivity.class, "extra.company.id", 2},
            {"company:product:cid", "3", CompanyProductActivity.class, "extra.company.id", 3},
            {"company:certificate:cid", "1", CompanyCertificateActivity.class, "extra.company.id", 1},
        };
        // These keep the intents of the two links whose screens are built after the loop.
        Intent cate = null;
        Intent web = null;
        for (Object[] l : links) {
            Activity splash = open((String) l[0], (String) l[1]);
            // With the main screen open, the splash must finish once it has started the link's
            // screen.
            assertTrue(splash.isFinishing());
            Intent next = shadowOf(splash).getNextStartedActivity();
            assertEquals(((Class<?>) l[2]).getName(), next.getComponent().getClassName());
            if (l[3] != null) {
                // The link type is the failure message, so a wrong extra names the link that
                // produced it.
                assertEquals(l[0].toString(), l[4], next.getExtras().get((String) l[3]));
            }
            cate = "product:cate:cateid".equals(l[0]) ? next : cate;
            web = "product:description:pid".equals(l[0]) ? next : web;
        }
        // The description link loads the product's page.
        ProductWebDetailActivity page = Robolectric.buildActivity(ProductWebDetailActivity.class, web).setup().get();
        // The shadow of the web view records the last URL passed to loadUrl.
        assertEquals(PAGE_5, shadowOf((WebView) page.findViewById(R.id.product_activity_webdetai_webview)).getLastLoadedUrl());
        // The category link names the results from the local categories.
        ProductResultActivity results = Robolectric.buildActivity(ProductResultActivity.class, cate).setup().get();
        // The category link carries only id 102, so this waits until a product of that category
        // shows before checking the title that is shown first.
        waitFor(() -> shown(results.getWindow().getDecorView()).contains("铸铁闸阀"));
        assertTrue(shown(results.getWindow().getDecorView()).startsWith("泵阀 | "));
    }
}
