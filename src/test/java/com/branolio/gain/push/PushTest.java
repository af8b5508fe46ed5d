/*
 * Feeds push payloads to the push client and checks what the app's receiver starts: MainActivity
 * when the app is already open, SplashActivity after GCApp.isOpen is set false, and in both cases
 * MainActivity then opens the payload's target. The TARGETS table of payload, screen, extra key
 * and value drives both tests through the shared helpers push and assertOpened. The first test
 * also covers type 5, which switches to the Me tab, and type 9, which records an upgrade.
 */
package com.branolio.gain.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.TextView;

import com.branolio.gain.AppTest;
import com.branolio.gain.MainActivity;
import com.branolio.gain.R;
import com.branolio.gain.SplashActivity;
import com.branolio.gain.TestSupport;
import com.branolio.gain.card.CardDetailActivity;
import com.branolio.gain.message.MessageDetailAct;
import com.branolio.gain.personal.InquiryReplyActivity;
import com.branolio.gain.product.ProductWebDetailActivity;
import com.branolio.gain.supply.InquiryActivity;
import com.branolio.gain.util.Constants;
import com.branolio.gain.util.GCApp;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** A push message handed to the app's receiver opens its target through MainActivity, cold or with the app open. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTest {

    /** Payloads and the screen each opens, with the extra it gets. */
    private static final Object[][] TARGETS = {
        {"{\"type\":0,\"tid\":5}", InquiryReplyActivity.class, "extra.inquiry.id", 5},
        {"{\"type\":1,\"tid\":7}", CardDetailActivity.class, "cardId", 7},
        {"{\"type\":2,\"tid\":3}", MessageDetailAct.class, "msgId", 3},
        {"{\"type\":3}", InquiryActivity.class, null, null},
        {"{\"type\":4,\"tid\":\"http://m.portal.example/notice/1.html\"}", ProductWebDetailActivity.class, "webUrl",
            "http://m.portal.example/notice/1.html"},
    };

    /** Hands the payload to the push client as the push server would; returns what the receiver started. */
    static Intent push(String payload) {
        MiPushMessage message = new MiPushMessage();
        message.setContent(payload);
        MiPushClient.deliverMessage(RuntimeEnvironment.getApplication(), message);
        // The receiver starts its activity from the application, so the intent is read from the
        // application's shadow rather than from an activity's.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The flags must equal exactly NEW_TASK with CLEAR_TOP; any extra flag fails the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());
        return started;
    }

    static void assertOpened(Intent opened, Object[] target) {
        // target[1] is the screen class, target[2] the extra key or null for type 3, which has
        // none, and target[3] the value; values are compared with equals, so a boxed Integer must
        // match an int extra.
        assertEquals(((Class<?>) target[1]).getName(), opened.getComponent().getClassName());
        if (target[2] != null) {
            assertEquals(target[3], opened.getExtras().get((String) target[2]));
        }
    }

    @Test
    public void withTheAppOpenEachTypeOpensItsTargetFromMain() throws Exception {
        TestSupport.launch();
        // One MainActivity receives every push intent in this test, so the routing below all
        // happens on the same instance.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        TestSupport.signIn("supplier01", "000002");
        // The receiver's intent reaches the running MainActivity (onNewIntent), not a new one.
        ActivityInfo info = main.getPackageManager().getActivityInfo(new ComponentName(main, MainActivity.class), 0);
        // Read from the manifest: single top is what makes the receiver's intent reach this
        // instance instead of a new one.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);
        for (Object[] target : TARGETS) {
            Intent intent = push((String) target[0]);
            assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
            // newIntent delivers through onNewIntent, after which MainActivity starts the target
            // screen.
            controller.newIntent(intent);
            Intent opened = shadowOf(main).getNextStartedActivity();
            assertOpened(opened, target);
            if (target[1] == MessageDetailAct.class) {
                // The message screen is also built, to check that it loads the message's title
                // from the server.
                MessageDetailAct detail = Robolectric.buildActivity(MessageDetailAct.class, opened).setup().get();
                TestSupport.waitFor(() -> ((TextView) detail.findViewById(R.id.message_detail_activity_title))
                        .getText().toString().equals("买家留言：水泵报价"));
            }
        }

        controller.newIntent(push("{\"type\":5}"));
        // The switch for type 5 is delayed, so 300 ms of looper time pass before the role, the
        // checked Me tab and the supplier view are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, GCApp.userRole);
        assertTrue(((RadioButton) main.findViewById(R.id.main_activity_me)).isChecked());
        assertTrue(main.findViewById(R.id.me_fragment_supplier_view).isShown());

        controller.newIntent(push("{\"type\":9,\"upgradedata\":\"1.8.0\"}"));
        // Type 9 opens no screen; it sets the upgrade flag and keeps the upgradedata value in
        // GCApp.pushStr.
        assertTrue(main.hasUpgradeApp);
        assertEquals("1.8.0", GCApp.pushStr);
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the home search is visible, so the upgrade push brings MainActivity back
        // to the home tab.
        assertTrue(main.findViewById(R.id.home_fragment_search).isShown());
    }

    @Test
    public void toAClosedAppThePushStartsItAndMainOpensTheTarget() {
        // key.firstrun is stored as false before any splash is built, so each splash below is
        // expected to lead to MainActivity.
        RuntimeEnvironment.getApplication().getSharedPreferences(Constants.getSharedPreferencesName(),
                Context.MODE_PRIVATE).edit().putBoolean("key.firstrun", false).commit();
        for (Object[] target : TARGETS) {
            // Set false before every push, so each pass starts from a closed app.
            GCApp.isOpen = false;
            Intent intent = push((String) target[0]);
            assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
            // The splash starts MainActivity asynchronously; peek waits without taking the intent,
            // so the next line can still take it.
            TestSupport.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
            // MainActivity is built from the splash's intent, which carries the push on, and opens
            // the target while it starts.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity())
                    .setup().get();
            assertOpened(shadowOf(main).getNextStartedActivity(), target);
        }
    }
}
