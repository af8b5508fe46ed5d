/*
 * Drives the message inbox and message detail screens under Robolectric against the stub server,
 * signing in first through TestSupport. Static helpers find list rows by message index and
 * simulate taps, ticks, pull-up paging and type filtering. After each server-backed step they call
 * settle, so assertions run only once the progress dialog has closed. openDetail builds the detail
 * screen from the intent the list started, and back then feeds its result code to the list, so
 * detail steps must call them in that order. Server state lasts for the whole test, so a reopened
 * list can confirm that marks and deletions were stored.
 */
package com.branolio.gain.message;

import static com.branolio.gain.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.branolio.gain.AppTest;
import com.branolio.gain.MainActivity;
import com.branolio.gain.R;
import com.branolio.gain.TestSupport;
import com.branolio.gain.util.GCApp;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The inbox of site messages (MessageListActivity) and one message (MessageDetailAct) against the server. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest extends AppTest {

    /** Starts the app to its main screen and signs in there (the login refreshes the Me tab). */
    static MainActivity signedIn(String account, String password) {
        // launch runs before the main activity is built and signIn runs after it, so the Me tab
        // that the login refreshes already exists.
        TestSupport.launch();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.signIn(account, password);
        return main;
    }

    /** Waits until no progress dialog shows (the screens show one while they talk to the server). */
    static void settle() {
        // Only ProgressDialog instances that are still showing block the wait; confirmation or
        // relogin alerts left on screen do not.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    static MessageListActivity openList(Intent intent) {
        // setup runs create, start and resume, which starts the first load; settle then waits for
        // it to end.
        MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class, intent).setup().get();
        settle();
        return list;
    }

    static MessageListActivity openList() {
        return openList(new Intent(RuntimeEnvironment.getApplication(), MessageListActivity.class));
    }

    static ListView listView(Activity a) {
        // The refreshable view is the inner ListView, whose adapter positions include the
        // pull-to-refresh header.
        return ((PullToRefreshListView) a.findViewById(R.id.message_list_activity_list)).getRefreshableView();
    }

    /** The row view of message i (after the pull-to-refresh header). */
    static View row(Activity a, int i) {
        ListView lv = listView(a);
        // getChildAt indexes only attached children, so the adapter position (message index plus
        // header count) is shifted by the first visible position; with one header and nothing
        // scrolled, message 0 is child 1.
        return lv.getChildAt(i + lv.getHeaderViewsCount() - lv.getFirstVisiblePosition());
    }

    static String title(Activity a, int i) {
        return ((TextView) row(a, i).findViewById(R.id.a_message_list_item_name)).getText().toString();
    }

    static boolean unread(Activity a, int i) {
        // The visibility of the status view is the only unread signal these tests read.
        return row(a, i).findViewById(R.id.a_message_list_item_status).getVisibility() == View.VISIBLE;
    }

    static int count(Activity a) {
        // The wrapped adapter counts header and footer views, so both are subtracted; an adapter
        // count of 12 with one header and one footer gives 10 messages.
        return listView(a).getAdapter().getCount() - listView(a).getHeaderViewsCount() - listView(a).getFooterViewsCount();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        settle();
    }

    static void tick(Activity a, int i) {
        ((CheckBox) row(a, i).findViewById(R.id.a_message_list_item_check)).performClick();
    }

    /** Taps message i and returns the detail screen the list opened. */
    static MessageDetailAct openDetail(Activity list, int i) {
        ListView lv = listView(list);
        // The view is the row found by message index, while the position passed is the adapter
        // position, which counts the header.
        lv.performItemClick(row(list, i), i + lv.getHeaderViewsCount(), 0);
        // getNextStartedActivity removes the intent from the recorded list, so a later call sees
        // only newer starts.
        Intent intent = shadowOf(list).getNextStartedActivity();
        MessageDetailAct detail = Robolectric.buildActivity(MessageDetailAct.class, intent).setup().get();
        settle();
        return detail;
    }

    /** Hands the detail screen's result back to the list, as the system does when it closes. */
    static void back(Activity list, MessageDetailAct detail) {
        assertTrue(detail.isFinishing());
        // No data intent is passed, so the list can react only to the result code the detail
        // screen set.
        shadowOf(list).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), null);
        TestSupport.waitFor(() -> true);
    }

    /** Scrolls to the end of the list and pulls it up, as a finger does to load the next page. */
    static void pullUp(Activity a) {
        PullToRefreshListView p = (PullToRefreshListView) a.findViewById(R.id.message_list_activity_list);
        ListView lv = listView(a);
        // Selecting the second-to-last adapter position brings the end of the list, footer
        // included, into view.
        lv.setSelection(lv.getCount() - 2);
        // Measuring and laying out again at the current size makes the new selection take effect
        // on the attached children before the drag starts.
        lv.measure(View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(lv.getHeight(), View.MeasureSpec.EXACTLY));
        lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom());
        long t = SystemClock.uptimeMillis();
        float x = p.getWidth() / 2f;
        float y = p.getHeight() * 0.9f;
        // The drag starts at 90% of the widget height and moves up 40 pixels in each of ten steps,
        // ending 400 pixels higher; the test relies on this to trigger loading of the next page.
        p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int k = 1; k <= 10; k++) {
            p.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 10, MotionEvent.ACTION_MOVE, x, y - k * 40, 0));
        }
        p.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y - 400, 0));
        settle();
    }

    static void pickType(Activity list, int index) {
        list.findViewById(R.id.message_list_activity_title).performClick();
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) pop.getContentView().findViewById(R.id.drop_list);
        // The popup's item is clicked with no view and the index as both position and id; below,
        // index 1 selects unread and index 2 selects read messages.
        items.performItemClick(null, index, index);
        settle();
    }

    @Test
    public void supplierViewOpensTheInboxWhichPagesAndFiltersByReadState() {
        // For the supplier account, the view switch on the Me tab exposes the unread-message row
        // that opens the inbox.
        MainActivity main = signedIn("supplier01", "000002");
        main.findViewById(R.id.main_activity_me).performClick();
        main.findViewById(R.id.me_fragment_layout_purchaser_tv_switch).performClick();
        main.findViewById(R.id.me_fragment_layout_supplier_view_messageUnread).performClick();
        MessageListActivity list = openList(shadowOf(main).getNextStartedActivity());

        // The first page holds 10 messages. One pull-up adds the 11th, and a second pull-up only
        // shows the all-loaded toast and adds nothing.
        assertEquals(10, count(list));
        assertEquals("服务条款更新", title(list, 0));
        assertTrue(unread(list, 0));
        pullUp(list);
        assertEquals(11, count(list));
        pullUp(list);
        assertEquals("已加载完所有数据", ShadowToast.getTextOfLatestToast());
        assertEquals(11, count(list));

        pickType(list, 2);
        assertEquals("已读消息", ((TextView) list.findViewById(R.id.message_list_activity_title)).getText().toString());
        // The 11 messages split into 2 read and 9 unread, matching the two filtered counts.
        assertEquals(2, count(list));
        assertEquals("新版本发布", title(list, 0));
        assertFalse(unread(list, 0));
        pickType(list, 1);
        assertEquals(9, count(list));
        assertTrue(unread(list, 3));
    }

    @Test
    public void batchMarkReadAndDeleteChangeTheInboxOnTheServer() {
        signedIn("supplier01", "000002");
        MessageListActivity list = openList();
        click(list, R.id.message_list_activity_bottom_read);
        // Outside edit mode, with nothing ticked, mark-read only shows a prompt toast.
        assertEquals("请选择后操作", ShadowToast.getTextOfLatestToast());

        click(list, R.id.message_list_activity_edit);
        tick(list, 0);
        tick(list, 2);
        click(list, R.id.message_list_activity_bottom_read);
        assertFalse(unread(list, 0));
        assertTrue(unread(list, 1));
        assertFalse(unread(list, 2));

        // A row ticked by hand, then select all and none: only a row ticked afterwards is deleted.
        tick(list, 0);
        ((CheckBox) list.findViewById(R.id.message_list_activity_bottom_all)).performClick();
        ((CheckBox) list.findViewById(R.id.message_list_activity_bottom_all)).performClick();
        tick(list, 1);
        click(list, R.id.message_list_activity_bottom_del);
        assertEquals(9, count(list));
        // Message 1 was deleted, so the former message 2 moves up to index 1.
        assertEquals("买家留言：交货期", title(list, 1));

        MessageListActivity again = openList();
        // Reopening reloads from the server: 11 messages minus the deleted one fill exactly one
        // page of 10, and the read marks made earlier are still there.
        assertEquals(10, count(again));
        assertEquals("服务条款更新", title(again, 0));
        assertFalse(unread(again, 0));
        assertEquals("买家留言：交货期", title(again, 1));
        assertFalse(unread(again, 1));
        assertTrue(unread(again, 2));
    }

    @Test
    public void detailShowsTheMessageReadsItAndDeletesOrMarksItUnread() {
        signedIn("supplier01", "000002");
        MessageListActivity list = openList();
        // The test expects that opening message 0 marks it read, as seen on the list after back.
        MessageDetailAct detail = openDetail(list, 0);
        assertEquals("服务条款更新", ((TextView) detail.findViewById(R.id.message_detail_activity_title)).getText().toString());
        assertEquals("服务条款已更新，请查阅。", ((TextView) detail.findViewById(R.id.message_detail_activity_body)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.message_detail_activity_time)).getText().toString()
                .matches("发送时间：2025-12-1[56]"));
        detail.findViewById(R.id.message_detail_activity_back).performClick();
        // The back button must finish the detail screen, which back asserts before passing the
        // result on.
        back(list, detail);
        assertFalse(unread(list, 0));

        detail = openDetail(list, 0);
        // The unread button also finishes the detail screen, and the list then shows the row
        // unread again.
        click(detail, R.id.message_detail_activity_unread);
        back(list, detail);
        assertTrue(unread(list, 0));

        // With a row ticked in edit mode, deleting another one from its detail keeps the ticks right.
        click(list, R.id.message_list_activity_edit);
        tick(list, 1);
        detail = openDetail(list, 0);
        detail.findViewById(R.id.message_detail_activity_del).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("您确定删除此消息?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button starts the delete; settle then waits for its progress dialog to
        // close before the toast is read.
        waitFor(() -> true);
        settle();
        assertEquals("已删除1条消息", ShadowToast.getTextOfLatestToast());
        back(list, detail);
        // Message 0 is gone, so the ticked message, formerly at index 1, is now at index 0.
        // Mark-read changes it and not its new neighbour, which shows the tick moved with the
        // message rather than staying at the position.
        assertEquals(9, count(list));
        assertEquals("询价单提醒", title(list, 0));
        click(list, R.id.message_list_activity_bottom_read);
        assertFalse(unread(list, 0));
        assertTrue(unread(list, 1));

        MessageListActivity again = openList();
        // Same arithmetic as in the batch test: 10 messages remain after one deletion and fill the
        // first page.
        assertEquals(10, count(again));
        assertEquals("询价单提醒", title(again, 0));
        assertFalse(unread(again, 0));
        assertTrue(unread(again, 1));
    }

    @Test
    public void emptyForeignExpiredAndUnreachableInboxesShowTheirTips() {
        signedIn("buyer01", "000001");
        MessageListActivity list = openList();
        // buyer01's inbox holds one message and no read ones, so the read filter shows the error
        // view with its first tip.
        assertEquals(1, count(list));
        pickType(list, 2);
        View error = list.findViewById(R.id.message_list_error);
        assertTrue(error.isShown());
        assertTrue(error.findViewById(R.id.error_tips0).isShown());

        // The test uses msgId 1 as a message outside buyer01's inbox, and the detail screen
        // answers with a failure toast.
        Intent foreign = new Intent(list, MessageDetailAct.class).putExtra("msgId", 1);
        Robolectric.buildActivity(MessageDetailAct.class, foreign).setup();
        settle();
        assertEquals("数据获取失败", ShadowToast.getTextOfLatestToast());

        // With the stub server stopped, the list load fails and the error view shows its second
        // tip instead.
        server.stop();
        list = openList();
        error = list.findViewById(R.id.message_list_error);
        assertTrue(error.findViewById(R.id.error_tips1).isShown());
        // Reassigning server keeps the field pointing at the running stub; app state is reset and
        // buyer01 signs in again before a tap on the error view retries the load.
        server = StubServer.start();
        TestSupport.reset();
        TestSupport.signIn("buyer01", "000001");
        error.performClick();
        settle();
        assertFalse(error.isShown());
        assertEquals(1, count(list));

        // Setting the session's random code to a value the server treats as expired makes the
        // list's load show a relogin dialog, and confirming it finishes the list.
        GCApp.getUerVo().setRandCode("expired");
        list = openList();
        AlertDialog relogin = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("请重新登录", shadowOf(relogin).getMessage().toString());
        relogin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(list::isFinishing);
    }
}
