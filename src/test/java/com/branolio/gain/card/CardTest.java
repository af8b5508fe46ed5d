/*
 * Tests the call log, contact detail, card folder, card detail and both editors end to end:
 * through real activities, the server reached over HTTP and the local gcgain.db database.
 * DeviceContacts is registered under the contacts authority and records whatever the export
 * writes. The static helpers open screens from the intents the app starts, drive the return from
 * the dialer, pick dialog items and read local tables. Each test signs in through main(...),
 * reaches a screen by a tap or builds it directly, and then checks the texts shown, the toasts,
 * the local rows and what the cardlist reply now holds.
 */
package com.branolio.gain.card;

import static com.branolio.gain.TestSupport.shown;
import static com.branolio.gain.TestSupport.signIn;
import static com.branolio.gain.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.branolio.gain.AppTest;
import com.branolio.gain.MainActivity;
import com.branolio.gain.R;
import com.branolio.gain.TestSupport;
import com.branolio.gain.personal.LoginActivity;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.vo.CompanyVo;
import com.branolio.gain.vo.ContactsDetailVo;
import com.branolio.gain.vo.ProductDtlVo;
import com.orm.androrm.DatabaseAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.List;

/** Call contacts and business cards against the server stand-in: tab, detail, editors, folder, export. */
@RunWith(RobolectricTestRunner.class)
public class CardTest extends AppTest {

    /**
     * The provider instance registered in setUp; tests read its recorded rows to check the export.
     */
    private DeviceContacts contacts;

    /** The device's contacts as the screens use them: raw contacts, data rows, the phone-number lookup. */
    public static class DeviceContacts extends ContentProvider {
        /**
         * Holds every data-row insert in insertion order; the id returned for a data row is its
         * 1-based position in this list.
         */
        final List<ContentValues> rows = new ArrayList<ContentValues>();
        /**
         * The last raw contact id handed out; it starts at 0, so the first export in a test gets
         * raw id 1, which the tests pass to value().
         */
        private long raw;

        @Override
        public boolean onCreate() {
            // Nothing to prepare; the lists start empty.
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // A raw_contacts insert only hands out the next id and stores nothing; every other URI
            // is recorded as a data row.
            if (uri.getPath().equals("/raw_contacts")) {
                return ContentUris.withAppendedId(uri, ++raw);
            }
            // Stored as a copy, so later changes to the caller's ContentValues cannot alter the
            // recorded row.
            rows.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, rows.size());
        }

        /** data/phones/filter/NUMBER: the display name of each contact holding the number. */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor uses the caller's projection, and each match fills its first column with
            // a display name.
            MatrixCursor c = new MatrixCursor(projection);
            for (ContentValues phone : rows) {
                // The last path segment is taken as the number and compared exactly with each
                // stored Phone.NUMBER; rows without a number never match.
                if (uri.getLastPathSegment().equals(phone.getAsString(Phone.NUMBER))) {
                    // The name is looked up under the phone row's raw contact id, so the cell is
                    // null when that contact has no name row.
                    c.addRow(new Object[] {value(phone.getAsLong(Data.RAW_CONTACT_ID), StructuredName.CONTENT_ITEM_TYPE,
                            StructuredName.DISPLAY_NAME)});
                }
            }
            return c;
        }

        /**
         * Returns the column of the first row with that raw contact id and mimetype, or null; e.g.
         * after one export, value(1, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER) gives the exported
         * number.
         */
        String value(long rawId, String mimetype, String column) {
            for (ContentValues v : rows) {
                if (v.getAsLong(Data.RAW_CONTACT_ID) == rawId && mimetype.equals(v.getAsString(Data.MIMETYPE))) {
                    return v.getAsString(column);
                }
            }
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Deletes and updates change nothing and report zero rows.
         */
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // One test sets the pushed type to 1, and with it a new MainActivity starts a card detail;
        // resetting it keeps MainActivity in the other tests from doing so.
        GCApp.type = -1;
        // These static flags outlive a test in the same sandbox, so each test starts with them
        // off.
        GCApp.isCardListRefresh = false;
        GCApp.isContactsListRefresh = false;
        GCApp.hadDelCard = false;
        // Registers a fresh provider for each test under the contacts authority, so the app's
        // contacts reads and writes land in its rows.
        contacts = Robolectric.setupContentProvider(DeviceContacts.class, "com.android.contacts");
    }

    // ---- the ways the app joins these screens -----------------------------------------------

    /** The card editor as CompanyDetailActivity opens it after a call to the company's contact. */
    static ActivityController<CardEditActivity> afterCall(int cid, String company, String name, String mobile,
            String tel) {
        ProductDtlVo p = new ProductDtlVo();
        p.setMobile(mobile);
        p.setTelephone(tel);
        CompanyVo cv = new CompanyVo();
        cv.setComId(cid);
        cv.setComName(company);
        // The logo address is built from the company id on the same host that serverCards queries.
        cv.setLogo("http://api.host.example/img/c" + cid);
        cv.setContactsName(name);
        p.setCompany(cv);
        // The isPhone extra marks the editor as opened right after a call.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CardEditActivity.class)
                .putExtra("proDetail", p).putExtra("isPhone", true);
        ActivityController<CardEditActivity> c = Robolectric.buildActivity(CardEditActivity.class, i).setup();
        // The content view shows only once the editor has finished loading, so the controller is
        // returned after that.
        waitFor(() -> c.get().findViewById(R.id.card_activity_edit_content).isShown());
        return c;
    }

    /** A call made and left without saving: the editor's back key records it in the call log. */
    static void calledAndLeft(int cid, String company, String name, String mobile) {
        CardEditActivity edit = afterCall(cid, company, name, mobile, null).get();
        // Leaves with the back key instead of saving; the activity must still finish.
        edit.onBackPressed();
        assertTrue(edit.isFinishing());
    }

    static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent started) {
        // A wrong target fails here, naming both classes, before any screen is built from the
        // intent.
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup();
    }

    /** Back from the dialer: the screen that placed the call is stopped and restarted. */
    static void backFromCall(ActivityController<?> c, String number) {
        // getNextStartedActivity takes the dialer intent off the queue, so a later call returns
        // what the screen starts after the return.
        Intent call = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + number, call.getDataString());
        // Drives the lifecycle a screen goes through when the dialer covers it and then returns,
        // and idles the looper so work posted on resume runs.
        c.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the item of the latest list dialog that reads text. */
    static void pick(String text) {
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are matched by their exact toString and the first match is clicked; when none
            // matches, the AssertionError names the text.
            if (text.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    static void confirm(String message) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message must match exactly before the positive button is pressed.
        assertEquals(message, shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    /**
     * Counts the checked boxes among five consecutive ids that begin at first, so the five star
     * ids must be consecutive in R; a four-star appraisal gives 4.
     */
    static int stars(Activity a, int first) {
        int n = 0;
        for (int i = 0; i < 5; i++) {
            n += ((CheckBox) a.findViewById(first + i)).isChecked() ? 1 : 0;
        }
        return n;
    }

    /** A tap on a star, after the editor's 400 ms window that reads two quick taps as "clear". */
    static void tapStar(Activity a, int id) throws InterruptedException {
        // Sleeping 450 ms passes the editor's 400 ms window, so this tap counts as a single tap
        // even right after an earlier one.
        Thread.sleep(450);
        a.findViewById(id).performClick();
    }

    /** Rows of a local table, as "column=value" texts joined by ", ". */
    static List<String> rows(String sql) {
        // Sets the database name before getInstance, so the adapter opens the app's gcgain.db.
        DatabaseAdapter.setDatabaseName("gcgain.db");
        DatabaseAdapter db = DatabaseAdapter.getInstance(RuntimeEnvironment.getApplication());
        db.open();
        // Each row becomes text such as "cardId=2"; the list's toString then reads "[cardId=2]",
        // as the assertions expect.
        Cursor c = db.query(sql);
        List<String> out = new ArrayList<String>();
        while (c.moveToNext()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) {
                // A null column appears as "null", because the null string returned by getString
                // is appended.
                sb.append(i > 0 ? ", " : "").append(c.getColumnName(i)).append('=').append(c.getString(i));
            }
            out.add(sb.toString());
        }
        // Both cursor and adapter are closed, so the next call opens the database afresh.
        c.close();
        db.close();
        return out;
    }

    /** The main screen after the start; signed in from its Me tab when an account is given. */
    static ActivityController<MainActivity> main(String account, String password) {
        // The start runs first, so a session token exists before MainActivity is built and before
        // the sign-in.
        TestSupport.launch();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // A null account leaves the user signed out, which the sign-in test needs.
        if (account != null) {
            signIn(account, password);
        }
        return c;
    }

    static ActivityController<MainActivity> cardsTab(ActivityController<MainActivity> c) {
        // The idle lets the cards tab create its fragment and fill its list before the test reads
        // it.
        c.get().findViewById(R.id.main_activity_card).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** The view, measured and laid out on a phone-sized screen, so that its rows exist and show. */
    static <V extends View> V laid(V v) {
        // Without measure and layout the list creates no child views; an exact 480 by 800 size
        // lets it create the rows that fit.
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
        return v;
    }

    static View row(ListView list, int position) {
        // The position counts laid-out children, so only rows that fit in the 800-pixel height can
        // be reached.
        return laid(list).getChildAt(position);
    }

    /** The call count the first row of the call log shows. */
    static String calls(ListView list) {
        // A call logged once shows "1"; after a second call from the row it shows "2".
        return ((TextView) row(list, 0).findViewById(R.id.card_fragment_list_item1_phone_num)).getText().toString();
    }

    /** The signed-in user's cards as the server now holds them (its cardlist reply). */
    static String serverCards() throws Exception {
        // Queries the cardlist endpoint directly with the signed-in user's token, uid and
        // randcode, so the server's copy can be checked apart from the app's list.
        URL url = new URL("http://api.host.example/cardlist?token=" + GCApp.secretToken + "&uid="
                + GCApp.getUerVo().getUid() + "&randcode=" + GCApp.getUerVo().getRandCode());
        try (InputStream in = url.openStream()) {
            // The whole reply is read as UTF-8 text; assertions search it for JSON fragments.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Waits for the screen's progress dialog to close. */
    static void loaded() {
        // This must run after the screen has shown its dialog, since it checks whichever dialog is
        // latest.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    // ---- jobs ---------------------------------------------------------------------------------

    /** The call log lists the call, calls again from its row (counted on return) and deletes locally. */
    @Test
    public void contactsTabListsCallsCallsAgainAndDeletes() {
        // buyer01 signs in, and the editor's back key then logs one call to 陈女士.
        ActivityController<MainActivity> main = main("buyer01", "000001");
        calledAndLeft(3, "宁波五金工具贸易行", "陈女士", "13800000004");
        cardsTab(main);
        ListView list = (ListView) main.get().findViewById(R.id.card_contacts_fragemnt_listView);
        String s = shown(row(list, 0));
        assertTrue(s, s.startsWith("陈女士 | 宁波五金工具贸易行 | "));
        // One logged call shows a count of 1.
        assertEquals("1", calls(list));

        // The row's phone button must send ACTION_CALL to the logged number.
        row(list, 0).findViewById(R.id.card_fragment_list_item1_phone).performClick();
        backFromCall(main, "13800000004");
        // After the dialer returns, the main screen is expected to start the contact editor with
        // isPhone set.
        Intent toEdit = shadowOf(main.get()).getNextStartedActivity();
        assertTrue(toEdit.getBooleanExtra("isPhone", false));
        ContactsEditActivity edit = open(ContactsEditActivity.class, toEdit).get();
        assertTrue(text(edit, R.id.card_activity_edit_cname).startsWith("陈女士"));
        // The editor is left without saving; pause and resume then make the tab read the call log
        // again, where the count is now 2.
        edit.onBack(null);
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", calls(list));

        // The listener is invoked directly for position 0, standing in for a long press.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
        pick("删除该联系人");
        assertEquals(0, list.getAdapter().getCount());
        // The delete removes the call from the list and from the local contactsdetail table alike.
        assertTrue(rows("SELECT * FROM contactsdetail").isEmpty());
    }

    /** The contact's detail, exported to the device's contacts once, and a call from it. */
    @Test
    public void contactDetailExportsAndCalls() {
        ActivityController<MainActivity> main = main("buyer01", "000001");
        calledAndLeft(1, "杭州恒力泵阀有限公司", "李经理", "13800000002");
        cardsTab(main);
        ListView list = (ListView) main.get().findViewById(R.id.card_contacts_fragemnt_listView);
        list.performItemClick(row(list, 0), 0, 0);
        ActivityController<ContactsDetailActivity> c =
                open(ContactsDetailActivity.class, shadowOf(main.get()).getNextStartedActivity());
        ContactsDetailActivity detail = c.get();
        String s = shown(detail.getWindow().getDecorView());
        // The header shows name and company separated by three spaces, and the second number
        // follows the 电话 label.
        assertTrue(s, s.contains("李经理   杭州恒力泵阀有限公司") && s.contains("13800000002 | 电话 | 0571-88880001")
                && s.contains("水泵报价快"));
        assertEquals(4, stars(detail, R.id.card_activity_appraise_star0));

        detail.findViewById(R.id.card_detail_activity_to_mobile).performClick();
        assertEquals("导出成功", ShadowToast.getTextOfLatestToast());
        // One export writes three data rows under raw contact 1: the name, the organization and
        // the phone number.
        assertEquals(3, contacts.rows.size());
        assertEquals("李经理", contacts.value(1, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME));
        assertEquals("杭州恒力泵阀有限公司", contacts.value(1, Organization.CONTENT_ITEM_TYPE, Organization.COMPANY));
        assertEquals("13800000002", contacts.value(1, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER));
        // A second export only shows "已导出"; the recorded rows stay at three.
        detail.findViewById(R.id.card_detail_activity_to_mobile).performClick();
        assertEquals("已导出", ShadowToast.getTextOfLatestToast());
        assertEquals(3, contacts.rows.size());

        detail.findViewById(R.id.card_detail_activity_phone).performClick();
        // The contact has two numbers, so a list dialog asks which one; the landline is picked and
        // then dialled.
        pick("0571-88880001");
        backFromCall(c, "0571-88880001");
        // After the return, the detail starts the editor with the contact and the isPhone flag.
        Intent toEdit = shadowOf(detail).getNextStartedActivity();
        assertEquals("李经理", ((ContactsDetailVo) toEdit.getSerializableExtra("contactsDetail")).getContactsName());
        assertTrue(toEdit.getBooleanExtra("isPhone", false));
    }

    /** A contact edited into a card (addcard) and the card deleted again (delcard). */
    @Test
    public void contactEditedIntoACardAndTheCardDeleted() throws Exception {
        ActivityController<MainActivity> main = main("buyer01", "000001");
        calledAndLeft(1, "杭州恒力泵阀有限公司", "李经理", "13800000002");
        cardsTab(main);
        ListView list = (ListView) main.get().findViewById(R.id.card_contacts_fragemnt_listView);
        list.performItemClick(row(list, 0), 0, 0);
        ContactsDetailActivity detail =
                open(ContactsDetailActivity.class, shadowOf(main.get()).getNextStartedActivity()).get();
        detail.findViewById(R.id.card_detail_activity_head_edit).performClick();
        Intent toEdit = shadowOf(detail).getNextStartedActivity();
        ContactsEditActivity edit = open(ContactsEditActivity.class, toEdit).get();
        type(edit, R.id.card_activity_edit_nick_value, "李总");
        type(edit, R.id.card_activity_edit_remark_value, "下周约看厂");
        // Tapping the second star leaves two checked, as checked against the detail below.
        tapStar(edit, R.id.card_activity_edit_appraise_star1);
        edit.findViewById(R.id.card_activity_edit_head_save).performClick();
        waitFor(edit::isFinishing);
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        Intent back = shadowOf(edit).getResultIntent();
        // The result is handed back by hand with the original request intent, so the detail
        // refreshes from what the editor saved.
        shadowOf(detail).receiveResult(toEdit, shadowOf(edit).getResultCode(), back);
        assertEquals("李总", text(detail, R.id.card_detail_activity_nick_value));
        assertEquals(2, stars(detail, R.id.card_activity_appraise_star0));
        // The addcard reply gives the new card id 1, which the editor returns inside the contact
        // detail.
        assertEquals(1, ((ContactsDetailVo) back.getSerializableExtra("contactsDetail")).getCardId());

        String cards = serverCards();
        // The reply keeps name next to nick and star next to remark, so each substring checks two
        // fields at once.
        assertTrue(cards, cards.contains("\"name\":\"李经理\",\"nick\":\"李总\""));
        assertTrue(cards, cards.contains("\"star\":2,\"remark\":\"下周约看厂\""));

        detail.findViewById(R.id.card_detail_activity_head_edit).performClick();
        ContactsEditActivity again = open(ContactsEditActivity.class, shadowOf(detail).getNextStartedActivity()).get();
        again.findViewById(R.id.card_activity_edit_delete).performClick();
        // The confirmation text must match exactly as the editor shows it.
        confirm("确定删除改名片?");
        waitFor(again::isFinishing);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // The editor reports the deletion through the DELETE_CARD result code.
        assertEquals(ContactsEditActivity.DELETE_CARD, shadowOf(again).getResultCode());
        // The local contact row stays, with its card id reset to 0.
        assertEquals("[cardId=0]", rows("SELECT cardId FROM contactsdetail").toString());
        assertFalse(serverCards().contains("李经理"));
    }

    /** The folder syncs the user's cards into A-Z groups, calls from a row and deletes a card. */
    @Test
    public void folderGroupsCardsCallsAndDeletes() throws Exception {
        ActivityController<MainActivity> main = cardsTab(main("buyer01", "000001"));
        main.get().findViewById(R.id.card_contacts_fragemnt_head_card).performClick();
        ActivityController<CardActivityList> c =
                open(CardActivityList.class, shadowOf(main.get()).getNextStartedActivity());
        CardActivityList folder = c.get();
        // Opening the folder starts a sync, and the toast "名片已同步" marks its end.
        waitFor(() -> "名片已同步".equals(ShadowToast.getTextOfLatestToast()));
        ExpandableListView list = (ExpandableListView) folder.findViewById(R.id.card_fragemnt_listView);
        String s = shown(laid(list));
        // Cards are grouped under initial letters, C before L; 张先生 does not appear because buyer01
        // holds no card for him yet.
        assertTrue(s, s.startsWith("C | 陈女士 | ") && s.contains("L | 李经理 | 杭州恒力泵阀有限公司 | "));
        assertFalse(s.contains("张先生"));

        // The adapter builds the first row of group 0 directly, so its phone button can be
        // clicked.
        View chen = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        chen.findViewById(R.id.card_activity_list_item1_phone).performClick();
        backFromCall(c, "13800000004");
        // After the return, the folder starts the card editor, carrying the contact in a
        // ProductDtlVo.
        Intent toEdit = shadowOf(folder).getNextStartedActivity();
        assertEquals(CardEditActivity.class.getName(), toEdit.getComponent().getClassName());
        assertEquals("陈女士", ((ProductDtlVo) toEdit.getSerializableExtra("proDetail")).getCompany().getContactsName());

        View li = list.getExpandableListAdapter().getChildView(1, 0, false, null, list);
        // The long press on 李经理's row in group 1 is delivered through the listener with position
        // 0.
        list.getOnItemLongClickListener().onItemLongClick(list, li, 0, 0);
        pick("删除该名片");
        confirm("您确定删除该名片?");
        waitFor(() -> "已删除".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(shown(laid(list)).contains("李经理"));
        // After the delete only card 2 remains locally, and the server no longer lists 李经理.
        assertEquals("[cardId=2]", rows("SELECT cardId FROM cardentity").toString());
        assertFalse(serverCards().contains("李经理"));
    }

    /** A card's detail from the folder (and from a push), exported, then deleted in its editor. */
    @Test
    public void cardDetailExportsAndADeleteInItsEditorLeavesTheFolder() {
        main("buyer01", "000001");
        // With type 1 and tid 2 set, a newly built MainActivity starts the card detail for card 2.
        GCApp.type = 1;
        GCApp.tid = 2;
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent pushed = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(CardDetailActivity.class.getName(), pushed.getComponent().getClassName());
        assertEquals(2, pushed.getIntExtra("cardId", 0));

        ActivityController<CardActivityList> c = Robolectric.buildActivity(CardActivityList.class).setup();
        waitFor(() -> "名片已同步".equals(ShadowToast.getTextOfLatestToast()));
        ExpandableListView list = (ExpandableListView) c.get().findViewById(R.id.card_fragemnt_listView);
        // Flat position 3 is expected to be 李经理's row, after C's header, 陈女士's row and L's header.
        list.performItemClick(null, 3, 0);
        ActivityController<CardDetailActivity> dc =
                open(CardDetailActivity.class, shadowOf(c.get()).getNextStartedActivity());
        CardDetailActivity detail = dc.get();
        waitFor(() -> detail.findViewById(R.id.card_detail_activity_content).isShown());
        String s = shown(detail.getWindow().getDecorView());
        assertTrue(s, s.contains("李经理   杭州恒力泵阀有限公司") && s.contains("13800000002 | 电话 | 0571-88880001"));
        assertEquals(4, stars(detail, R.id.card_activity_appraise_star0));
        // Opening the detail must store exactly one local carddetail row for card 1.
        assertEquals(1, rows("SELECT remark FROM carddetail WHERE cardId=1").size());

        detail.findViewById(R.id.card_detail_activity_to_mobile).performClick();
        assertEquals("导出成功", ShadowToast.getTextOfLatestToast());
        assertEquals("13800000002", contacts.value(1, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER));
        detail.findViewById(R.id.card_detail_activity_to_mobile).performClick();
        assertEquals("已导出", ShadowToast.getTextOfLatestToast());

        detail.findViewById(R.id.card_detail_activity_head_edit).performClick();
        Intent toEdit = shadowOf(detail).getNextStartedActivity();
        CardEditActivity edit = open(CardEditActivity.class, toEdit).get();
        edit.findViewById(R.id.card_activity_edit_delete).performClick();
        confirm("确定删除改名片?");
        waitFor(edit::isFinishing);
        // The result is passed back with no data; the deletion alone must make the detail finish.
        shadowOf(detail).receiveResult(toEdit, shadowOf(edit).getResultCode(), null);
        assertTrue(detail.isFinishing());
        // The restart makes the folder reload, and the deleted card drops out.
        c.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        String after = shown(laid(list));
        assertTrue(after, after.contains("陈女士") && !after.contains("李经理"));
    }

    /** After a call to a supplier, a new card with stars, remark and reminder; it shows in the folder. */
    @Test
    public void cardCreatedAfterACallShowsInTheFolder() throws Exception {
        main("buyer01", "000001");
        // The landline passed here fills the editor's phone1 field.
        CardEditActivity edit = afterCall(2, "深圳光明照明电器厂", "张先生", "13800000003", "0755-66660002").get();
        assertEquals("张先生   深圳光明照明电器厂", text(edit, R.id.card_activity_edit_cname));
        assertEquals("0755-66660002", text(edit, R.id.card_activity_edit_phone1_value));
        // The third star gives three stars, as the reopened editor shows below.
        tapStar(edit, R.id.card_activity_edit_appraise_star2);
        type(edit, R.id.card_activity_edit_remark_value, "要LED样品");
        edit.findViewById(R.id.card_activity_edit_remind_linear).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.picker_date)).updateDate(2030, 0, 15);
        picker.findViewById(R.id.picker_confirm).performClick();
        String remind = text(edit, R.id.card_activity_edit_remind_value);
        // Only the date is fixed; the time part comes from the picker, so just the prefix is
        // checked.
        assertTrue(remind, remind.startsWith("2030-1-15 "));
        edit.findViewById(R.id.card_activity_edit_head_save).performClick();
        waitFor(edit::isFinishing);
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        // Saving from the after-call editor also logs the call, once.
        assertEquals(1, rows("SELECT callNum FROM contactsdetail WHERE contactsName='张先生' AND callNum=1").size());

        ActivityController<CardActivityList> c = Robolectric.buildActivity(CardActivityList.class).setup();
        waitFor(() -> "名片已同步".equals(ShadowToast.getTextOfLatestToast()));
        ExpandableListView list = (ExpandableListView) c.get().findViewById(R.id.card_fragemnt_listView);
        String s = shown(laid(list));
        // The folder row shows the reminder as month-day after the company.
        assertTrue(s, s.contains("Z | 张先生 | 深圳光明照明电器厂 | 01-15 "));
        // The reminder is stored as Unix seconds: the shown text parsed in the default zone,
        // divided by 1000; the new card has id 4.
        long at = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(remind).getTime() / 1000;
        assertEquals("[remindTime=" + at + "]", rows("SELECT remindTime FROM cardentity WHERE cardId=4").toString());

        // Opening the editor after another call to the same company loads the saved remark and
        // stars.
        CardEditActivity again = afterCall(2, "深圳光明照明电器厂", "张先生", "13800000003", null).get();
        assertEquals("要LED样品", text(again, R.id.card_activity_edit_remark_value));
        assertEquals(3, stars(again, R.id.card_activity_edit_appraise_star0));
    }

    // ---- rules and error paths ----------------------------------------------------------------

    /** Without a signed-in user the folder and the contact editor ask for a login first. */
    @Test
    public void signInIsAskedBeforeTheFolderAndTheEditor() {
        // main(null, null) leaves no user signed in.
        ActivityController<MainActivity> main = cardsTab(main(null, null));
        main.get().findViewById(R.id.card_contacts_fragemnt_head_card).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("请登录后继续", shadowOf(d).getMessage().toString());
        // The dialog replaces navigation: no screen is started.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        String s = shown(main.get().findViewById(R.id.contacts_list_error));
        assertTrue(s, s.contains("暂无通话记录"));

        // A detail needs only a name and one number to open, so it is built straight from a small
        // VO.
        ContactsDetailVo v = new ContactsDetailVo();
        v.setContactsName("李经理");
        List<String> tels = new ArrayList<String>();
        tels.add("13800000002");
        v.setTelsEntity(tels);
        ContactsDetailActivity detail = Robolectric.buildActivity(ContactsDetailActivity.class,
                new Intent().putExtra("contactsDetail", v)).setup().get();
        detail.findViewById(R.id.card_detail_activity_head_edit).performClick();
        assertEquals("请登录后继续", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertNull(shadowOf(detail).getNextStartedActivity());

        // The folder opened from elsewhere (a card push) sends to the login.
        CardActivityList folder = Robolectric.buildActivity(CardActivityList.class).setup().get();
        // The folder, opened directly while signed out, starts the login itself.
        assertEquals(LoginActivity.class.getName(), shadowOf(folder).getNextStartedActivity().getComponent().getClassName());
    }

    /** A card without numbers opens with no export; one with six shows, and edits, the first five. */
    @Test
    public void cardsWithNoNumberOrMoreThanFiveOpen() {
        main("buyer01", "000001");
        List<Object> six = new ArrayList<Object>();
        for (int i = 1; i <= 6; i++) {
            // Builds the six numbers 13800000101 to 13800000106.
            six.add("1380000010" + i);
        }
        for (java.util.Map<String, Object> card : server.table("cards")) {
            // Changes the server's cards table in place: card 1 gets an empty list and every other
            // card the six numbers, so later requests see them.
            card.put("tel", "1".equals(String.valueOf(card.get("id"))) ? new ArrayList<Object>() : six);
        }
        CardDetailActivity none = Robolectric.buildActivity(CardDetailActivity.class,
                new Intent().putExtra("cardId", 1)).setup().get();
        waitFor(() -> none.findViewById(R.id.card_detail_activity_content).isShown());
        // A card with no numbers hides the export button.
        assertFalse(none.findViewById(R.id.card_detail_activity_to_mobile).isShown());

        CardDetailActivity many = Robolectric.buildActivity(CardDetailActivity.class,
                new Intent().putExtra("cardId", 2)).setup().get();
        waitFor(() -> many.findViewById(R.id.card_detail_activity_content).isShown());
        // The phone4 field holds 13800000105, the fifth of the six numbers.
        assertEquals("13800000105", text(many, R.id.card_detail_activity_phone4_value));
        many.findViewById(R.id.card_detail_activity_head_edit).performClick();
        CardEditActivity edit = open(CardEditActivity.class, shadowOf(many).getNextStartedActivity()).get();
        assertEquals("13800000105", text(edit, R.id.card_activity_edit_phone4_value));
    }

    /** Cards are per user: an empty folder says so, and another user's card cannot be read by id. */
    @Test
    public void cardsArePerUser() {
        main("supplier02", "000003");
        ActivityController<CardActivityList> c = Robolectric.buildActivity(CardActivityList.class).setup();
        // The empty folder announces itself in a toast and in the list's error view.
        waitFor(() -> "您还没有添加名片".equals(ShadowToast.getTextOfLatestToast()));
        String s = shown(c.get().findViewById(R.id.card_list_error));
        assertTrue(s, s.contains("您还没有名片，快去和供应商交换名片吧"));

        ActivityController<CardDetailActivity> other = Robolectric.buildActivity(CardDetailActivity.class,
                new Intent().putExtra("cardId", 3)).setup();
        // Card 3 is not one of this user's cards, so once loading ends its content stays hidden.
        loaded();
        assertFalse(other.get().findViewById(R.id.card_detail_activity_content).isShown());
    }

    /** A refresh fetches only cards changed since the newest local one; an expired sign-in ends in the login dialog. */
    @Test
    public void refreshSyncsNewCardsAndAnExpiredSignInAsksToLogIn() {
        main("buyer01", "000001");
        ActivityController<CardActivityList> c = Robolectric.buildActivity(CardActivityList.class).setup();
        waitFor(() -> "名片已同步".equals(ShadowToast.getTextOfLatestToast()));
        // Clearing the toasts makes each later wait require a new toast, not the one from the
        // first sync.
        ShadowToast.reset();
        CardEditActivity edit = afterCall(2, "深圳光明照明电器厂", "张先生", "13800000003", null).get();
        edit.findViewById(R.id.card_activity_edit_head_save).performClick();
        waitFor(edit::isFinishing);
        ShadowToast.reset();
        // The card saved for 张先生 after the first sync must join the older cards after this
        // refresh.
        c.get().findViewById(R.id.card_fragemnt_head_refresh).performClick();
        waitFor(() -> "名片已同步".equals(ShadowToast.getTextOfLatestToast()));
        ExpandableListView list = (ExpandableListView) c.get().findViewById(R.id.card_fragemnt_listView);
        String s = shown(laid(list));
        assertTrue(s, s.contains("张先生") && s.contains("李经理") && s.contains("陈女士"));

        // A changed randcode makes the server reject the request on the next refresh.
        GCApp.getUerVo().setRandCode("expired");
        c.get().findViewById(R.id.card_fragemnt_head_refresh).performClick();
        // the refresh's progress dialog is an AlertDialog too
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        // The expired sign-in must end in this message asking for a new login.
        assertEquals("请重新登录", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }
}
