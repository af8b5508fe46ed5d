/*
 * Drives the supplier hub on MainActivity's Me tab with Robolectric, its counts coming from rows
 * the test puts in the `server` inherited from AppTest. openHub builds on signInOnMe and then
 * switches to the supplier view. describe and started turn the next intent the activity started
 * into a string that can be compared. The first test seeds inquiries, receipts, messages and
 * today's sign-in, then checks the counts, every entry and grid item, and the reload on return.
 * The second spoils the session code and expects a log-in dialog with the counts kept.
 */
package com.branolio.gain.supply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.branolio.gain.AppTest;
import com.branolio.gain.MainActivity;
import com.branolio.gain.R;
import com.branolio.gain.TestSupport;
import com.branolio.gain.message.MessageListActivity;
import com.branolio.gain.sell.SellMainActivity;
import com.branolio.gain.shop.ShopMainActivity;
import com.branolio.gain.util.GCApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/** The supplier hub on the Me tab: counts from the server's state and the screens its entries open. */
@RunWith(RobolectricTestRunner.class)
public class SupplierHubTest extends AppTest {

    /** Opens the app on the Me tab and signs in there as supplier01. */
    static MainActivity signInOnMe() {
        TestSupport.launch();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_activity_me).performClick();
        TestSupport.signIn("supplier01", "000002");
        return main;
    }

    /** Signs in as supplier01 on the Me tab and switches to the supplier view as a person would. */
    static MainActivity openHub() {
        MainActivity main = signInOnMe();
        main.findViewById(R.id.me_fragment_layout_purchaser_tv_switch).performClick();
        // the supply task starts when the slide-in animation ends
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return main;
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The screen an intent starts, its extras' names and the values of those the hub sets. */
    static String describe(Intent next) {
        // The extras' keys go through a TreeSet so they print sorted; an absent string extra
        // prints as null and an absent ProductType as -1. Example: a single extra
        // extra.inquiry.type set to unre gives "<class> [extra.inquiry.type]unre-1", while an
        // intent with no extras gives the class name alone.
        return next.getComponent().getClassName() + (next.getExtras() == null ? ""
                : " " + new TreeSet<String>(next.getExtras().keySet()) + next.getStringExtra("extra.inquiry.type")
                + next.getIntExtra("ProductType", -1));
    }

    /** Clicks the view and describes the screen it starts. */
    static String started(MainActivity main, View v) {
        v.performClick();
        // getNextStartedActivity removes the intent it returns, so each call checks one click; a
        // click that started nothing yields null and describe then throws NullPointerException.
        return describe(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void hubShowsTheCompanysCountsAndLeadsToItsScreens() {
        // Seconds, the unit of the endtime column here: now + 86400 ends a day from now, and now -
        // 60 ended a minute ago.
        long now = System.currentTimeMillis() / 1000;
        List<Map<String, Object>> inquiries = server.rows("inquiries");
        List<Map<String, Object>> receipts = server.rows("receipts");
        inquiries.add(row("eid", 901, "endtime", now + 86400));
        inquiries.add(row("eid", 902, "endtime", now - 60));
        Map<String, Object> live = row("rid", 901, "eid", 901, "cid", 1, "status", 1);
        receipts.add(live);
        receipts.add(row("rid", 902, "eid", 902, "cid", 1, "status", 1)); // expired
        receipts.add(row("rid", 903, "eid", 901, "cid", 2, "status", 1)); // another company's
        // supplier01's unread messages already on the server, plus the one added here
        long unread = 1 + server.rows("messages").stream()
                .filter(m -> ((Number) m.get("uid")).intValue() == 2 && ((Number) m.get("isread")).intValue() == 0)
                .count();
        // Added after the count above: the unread row supplies its 1, and mid 902 is read, so it
        // adds nothing.
        server.rows("messages").add(row("mid", 901, "uid", 2, "isread", 0));
        server.rows("messages").add(row("mid", 902, "uid", 2, "isread", 1));
        server.rows("signs").add(row("uid", 2, "day", LocalDate.now().toString()));
        MainActivity main = openHub();
        // The counts arrive asynchronously; the on-sale label reaching 2 is taken as the signal
        // that they have loaded before the other labels are read.
        TestSupport.waitFor(() -> text(main, R.id.me_fragment_layout_supplier_tv_productInSale).equals("2"));

        assertEquals("杭州恒力泵阀有限公司", text(main, R.id.me_fragment_layout_supplier_tv_companyName));
        // Of the three status-1 receipts only rid 901 counts: rid 902's inquiry ended a minute
        // ago, and rid 903 belongs to cid 2.
        assertEquals("1", text(main, R.id.me_fragment_layout_supplier_tv_inquiryUnreply));
        assertEquals(String.valueOf(unread), text(main, R.id.me_fragment_layout_supplier_tv_messageUnread));
        assertEquals("1", text(main, R.id.me_fragment_layout_supplier_tv_productInReview));
        assertEquals("已签到", text(main, R.id.me_fragment_layout_supplier_tv_sign));

        main.findViewById(R.id.me_fragment_layout_supplier_view_inquiryUnreply).performClick();
        Intent inquiry = shadowOf(main).getNextStartedActivity();
        assertEquals(InquiryActivity.class.getName() + " [extra.inquiry.type]unre-1", describe(inquiry));
        // coming back from the inquiries reloads the counts
        live.put("status", 2);
        // A cancelled result is enough to trigger that load.
        shadowOf(main).receiveResult(inquiry, Activity.RESULT_CANCELED, null);
        TestSupport.waitFor(() -> text(main, R.id.me_fragment_layout_supplier_tv_inquiryUnreply).equals("0"));
        assertEquals(MessageListActivity.class.getName(),
                started(main, main.findViewById(R.id.me_fragment_layout_supplier_view_messageUnread)));
        // Both product entries open SellMainActivity with only ProductType, 0 for in review and 1
        // for on sale; there is no string extra, hence null.
        assertEquals(SellMainActivity.class.getName() + " [ProductType]null0",
                started(main, main.findViewById(R.id.me_fragment_layout_supplier_view_productInReview)));
        assertEquals(SellMainActivity.class.getName() + " [ProductType]null1",
                started(main, main.findViewById(R.id.me_fragment_layout_supplier_view_productInSale)));
        assertEquals(SignActivity.class.getName(),
                started(main, main.findViewById(R.id.me_fragment_layout_supplier_sign_linear)));

        GridView grid = (GridView) main.findViewById(R.id.me_fragment_layout_supplier_gridview);
        // Grid position i must open screens[i]. The first item matches the on-sale entry, and the
        // inquiry item passes all where the unreplied entry passes unre.
        String[] screens = {SellMainActivity.class.getName() + " [ProductType]null1",
                ShopMainActivity.class.getName() + " [tmplts]null-1",
                InquiryActivity.class.getName() + " [extra.inquiry.type]all-1", MessageListActivity.class.getName(),
                GalleryActivity.class.getName(), DataStatisticsActivity.class.getName(),
                SettingsActivity.class.getName()};
        for (int i = 0; i < screens.length; i++) {
            // A null view is passed, so the test holds only while the grid's listener uses just
            // the position and id.
            grid.performItemClick(null, i, i);
            assertEquals(screens[i], describe(shadowOf(main).getNextStartedActivity()));
        }
    }

    @Test
    public void expiredSessionAsksToLogInAgainAndKeepsTheCounts() {
        MainActivity main = openHub();
        TestSupport.waitFor(() -> text(main, R.id.me_fragment_layout_supplier_tv_productInSale).equals("2"));
        // A session code the server will not accept, so the reload that returning to the Me tab
        // starts fails as an expired session.
        GCApp.getUerVo().setRandCode("stale");
        main.findViewById(R.id.main_activity_home).performClick();
        main.findViewById(R.id.main_activity_me).performClick();
        TestSupport.waitFor(() -> "请重新登录".equals(String.valueOf(
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
        assertEquals("2", text(main, R.id.me_fragment_layout_supplier_tv_productInSale));
        assertTrue(main.findViewById(R.id.me_fragment_supplier_view).isShown());
    }

    /**
     * Builds a row from alternating keys and values, keeping their order: row("eid", 901,
     * "endtime", t) gives {eid=901, endtime=t}. An odd count throws
     * ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
     */
    static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }
}
