// Stand-in for the Xiaomi push SDK (not served): only the members this app calls.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The app's receiver of push messages and command results. Its callbacks run only when something hands it one:
 * {@link MiPushClient#deliverMessage} for a message, the client's commands for their results.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {

    static final String EXTRA_MESSAGE = "mipush.message";
    static final String EXTRA_COMMAND = "mipush.command";

    @Override
    public void onReceive(Context context, Intent intent) {
        Object message = intent.getSerializableExtra(EXTRA_MESSAGE);
        if (message instanceof MiPushMessage) {
            onReceiveMessage(context, (MiPushMessage) message);
        }
        Object command = intent.getSerializableExtra(EXTRA_COMMAND);
        if (command instanceof MiPushCommandMessage) {
            onCommandResult(context, (MiPushCommandMessage) command);
        }
    }

    /** A pass-through message arrived. */
    public void onReceiveMessage(Context context, MiPushMessage message) {
    }

    /** A command finished. */
    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }
}
