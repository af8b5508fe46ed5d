/*
 * Checks the supplier's shop screens: the hub with the shop's location, the template pager, the
 * preview, and applying a template to the shop on the server. Screens are chained by hand, each
 * built from the intent the previous screen started, so the test controls when each one is
 * created, paused or resumed. The template list given to the hub is built from the server's
 * templates rows, so pager positions match what the server knows. The applied template is read
 * back from the first companies row.
 */
package com.branolio.gain.shop;

import static com.branolio.gain.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.TextView;

import com.branolio.gain.AppTest;
import com.branolio.gain.R;
import com.branolio.gain.TestSupport;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.vo.TemplateVo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Map;

/** The supplier's shop: location and templates, preview and apply, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest extends AppTest {

    private static TemplateVo template(String flag, String name) {
        // Only flag, name and picture are filled; the picture URL comes from the flag, so t2 gives
        // the img/t2 address.
        TemplateVo tv = new TemplateVo();
        tv.setTemplateFlag(flag);
        tv.setTemplateName(name);
        tv.setTemplatePic("http://api.host.example/img/" + flag);
        return tv;
    }

    /** The list the supplier's Me tab hands on (from the server's templates). */
    private ArrayList<TemplateVo> templates() {
        ArrayList<TemplateVo> list = new ArrayList<TemplateVo>();
        for (Map<String, Object> t : server.rows("templates")) {
            list.add(template((String) t.get("templateFlag"), (String) t.get("templateName")));
        }
        return list;
    }

    private String shopTemplate() {
        // The first companies row is taken as the signed-in supplier's shop; String.valueOf turns
        // a missing value into the text "null" instead of throwing.
        return String.valueOf(server.rows("companies").get(0).get("template"));
    }

    @Test
    public void shopHubShowsTheLocationAndAppliesAPreviewedTemplate() {
        TestSupport.signIn("supplier01", "000002");
        ShopMainActivity hub = Robolectric.buildActivity(ShopMainActivity.class,
                new Intent().putExtra("tmplts", templates())).setup().get();
        GCApp app = (GCApp) RuntimeEnvironment.getApplication();
        // The wait ends once the application's lat field holds the shop's latitude, so the
        // location screen opened next has data to show.
        waitFor(() -> app.lat == 30.274085);

        hub.findViewById(R.id.shop_main_activity_lay1).performClick();
        ShopLocationActivity location = Robolectric.buildActivity(ShopLocationActivity.class,
                shadowOf(hub).getNextStartedActivity()).setup().get();
        // Latitude and longitude are shown with six decimals, so a longitude of 120.15507 is shown
        // as 120.155070.
        assertEquals("纬度：30.274085\n经度：120.155070",
                ((TextView) location.findViewById(R.id.shop_location_content)).getText().toString());

        hub.findViewById(R.id.shop_main_activity_lay0).performClick();
        ActivityController<ShopTemplateActivity> listController = Robolectric.buildActivity(ShopTemplateActivity.class,
                shadowOf(hub).getNextStartedActivity()).setup();
        ShopTemplateActivity list = listController.get();
        TextView title = (TextView) list.findViewById(R.id.common_title_bar_tv_title);
        // The title is the template name followed by its 1-based position over the count; the
        // status mark shows only on the template the shop uses, which is t1 at first.
        assertEquals("经典蓝(1/3)", title.getText().toString());
        assertTrue(list.findViewById(R.id.shop_template_status).isShown());
        ((ViewPager) list.findViewById(R.id.shop_template_picPager)).setCurrentItem(1);
        assertEquals("清新绿(2/3)", title.getText().toString());
        assertFalse(list.findViewById(R.id.shop_template_status).isShown());

        list.findViewById(R.id.shop_template_bottom_preview).performClick();
        // The list is paused while the preview runs and resumed afterwards, so the status is
        // refreshed on resume.
        listController.pause();
        ShopPreviewActivity preview = Robolectric.buildActivity(ShopPreviewActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        WebView web = (WebView) preview.findViewById(R.id.shop_template_preview_webview);
        // The preview loads the shop's mobile page with the chosen flag as the template query
        // value.
        assertEquals("http://m.shop.example/c1/?template=t2", shadowOf(web).getLastLoadedUrl());
        preview.findViewById(R.id.shop_template_preview_apply).performClick();
        waitFor(preview::isFinishing);
        assertEquals("模板应用成功", ShadowToast.getTextOfLatestToast());
        assertEquals("t2", shopTemplate());
        // Back on the list, the applied template is the one in use.
        listController.resume();
        assertTrue(list.findViewById(R.id.shop_template_status).isShown());
    }

    @Test
    public void withNoTemplatesTheListSaysSo() {
        // With no tmplts extra and no sign-in, the list shows its no-templates message.
        ShopTemplateActivity list = Robolectric.buildActivity(ShopTemplateActivity.class, new Intent()).setup().get();
        assertTrue(TestSupport.shown(list.getWindow().getDecorView()).contains("暂无可用的商铺模板"));
    }

    @Test
    public void aTemplateTheServerDoesNotKnowIsRefused() {
        TestSupport.signIn("supplier01", "000002");
        ShopPreviewActivity preview = Robolectric.buildActivity(ShopPreviewActivity.class,
                new Intent().putExtra("template", template("t9", "旧版"))).setup().get();
        preview.findViewById(R.id.shop_template_preview_apply).performClick();
        waitFor(() -> "该模板不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(preview.isFinishing());
        assertEquals("t1", shopTemplate());
    }
}
