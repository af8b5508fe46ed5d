/*
 * Runs WXEntryActivity on the intent that a WeChat share request starts, which share builds, and
 * checks that the entry passes the reply to the app's wxEvent handler and finishes. The first test
 * installs a WXEventImpl whose main-looper handler records each message's what. The second clears
 * wxEvent and checks that the entry still finishes.
 */
package com.branolio.gain.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.branolio.gain.util.GCApp;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** WeChat's reply to a share comes back through WXEntryActivity, which hands it on and closes. */
@RunWith(RobolectricTestRunner.class)
public class WXEntryTest {

    /** Shares a page to WeChat as the share screen does; returns the reply WeChat sends back. */
    static Intent share(GCApp app) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = new WXMediaMessage(new WXWebpageObject());
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        WXAPIFactory.createWXAPI(app, "YOUR_WEIXIN_APP_ID").sendReq(req);
        // The activity start that sendReq made is taken from the application's shadow and serves
        // as WeChat's reply.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void theReplyReachesTheShareScreensHandlerAndTheEntryCloses() throws Exception {
        GCApp app = (GCApp) RuntimeEnvironment.getApplication();
        List<Integer> results = new ArrayList<Integer>();
        // The handler's callback adds msg.what to results, so the list shows every message the
        // entry passes on.
        app.wxEvent = new WXEventImpl(new Handler(Looper.getMainLooper(), msg -> results.add(msg.what)));
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, share(app)).setup().get();
        // The message is posted to the main looper; idling runs it before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one message, with what 0.
        assertEquals(List.of(0), results);
        assertTrue(entry.isFinishing());
        // WeChat starts it from outside the app.
        assertTrue(app.getPackageManager().getActivityInfo(new ComponentName(app, WXEntryActivity.class), 0).exported);
    }

    @Test
    public void aReplyAfterTheShareScreenIsGoneStillCloses() {
        GCApp app = (GCApp) RuntimeEnvironment.getApplication();
        // With no handler to receive the reply, the entry must still finish without throwing.
        app.wxEvent = null;
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, share(app)).setup().get();
        assertTrue(entry.isFinishing());
    }
}
