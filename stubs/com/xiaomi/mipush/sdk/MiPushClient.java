// Stand-in for the Xiaomi push SDK (not served): only the members this app calls.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;
import java.util.Collections;
import java.util.UUID;

/**
 * The push client. Commands answer at once, on the calling thread, through the app's {@link PushMessageReceiver}
 * (the receiver subclass the manifest declares). {@link #deliverMessage} hands it a message, as a push from the
 * server would arrive.
 */
public class MiPushClient {

    public static final String COMMAND_REGISTER = "register";
    public static final String COMMAND_SET_ALIAS = "set-alias";

    private static final String TAG = "MiPushClient";

    private static String regId;

    /** Registers the app for push; the receiver hears COMMAND_REGISTER with the reg id. */
    public static void registerPush(Context context, String appId, String appKey) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            sendCommandResult(context, new MiPushCommandMessage(COMMAND_REGISTER,
                    Collections.<String>emptyList(), 1L, "app id or app key is empty"));
            return;
        }
        if (regId == null) {
            regId = UUID.randomUUID().toString().replace("-", "");
        }
        sendCommandResult(context, new MiPushCommandMessage(COMMAND_REGISTER,
                Collections.singletonList(regId), 0L, null));
    }

    /** The reg id, or null before registering. */
    public static String getRegId(Context context) {
        return regId;
    }

    /** Sets the alias the server pushes to; the receiver hears COMMAND_SET_ALIAS with the alias. */
    public static void setAlias(Context context, String newAlias, String category) {
        if (regId == null) {
            sendCommandResult(context, new MiPushCommandMessage(COMMAND_SET_ALIAS,
                    Collections.singletonList(String.valueOf(newAlias)), 1L, "not registered"));
        } else if (TextUtils.isEmpty(newAlias)) {
            sendCommandResult(context, new MiPushCommandMessage(COMMAND_SET_ALIAS,
                    Collections.<String>emptyList(), 1L, "alias is empty"));
        } else {
            sendCommandResult(context, new MiPushCommandMessage(COMMAND_SET_ALIAS,
                    Collections.singletonList(newAlias), 0L, null));
        }
    }

    /** Hands a pushed message to the app's receiver (its onReceiveMessage), on the calling thread. */
    public static void deliverMessage(Context context, MiPushMessage message) {
        deliver(context, PushMessageReceiver.EXTRA_MESSAGE, message);
    }

    private static void sendCommandResult(Context context, MiPushCommandMessage result) {
        deliver(context, PushMessageReceiver.EXTRA_COMMAND, result);
    }

    private static void deliver(Context context, String extra, Serializable value) {
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_RECEIVERS);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "package not found", e);
            return;
        }
        if (info.receivers == null) {
            return;
        }
        for (ActivityInfo receiver : info.receivers) {
            PushMessageReceiver instance;
            try {
                Class<?> cls = Class.forName(receiver.name);
                if (!PushMessageReceiver.class.isAssignableFrom(cls)) {
                    continue;
                }
                instance = (PushMessageReceiver) cls.getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                continue;
            } catch (ReflectiveOperationException e) {
                Log.w(TAG, "cannot make " + receiver.name, e);
                continue;
            }
            Intent intent = new Intent();
            intent.setClassName(context.getPackageName(), receiver.name);
            intent.putExtra(extra, value);
            instance.onReceive(context, intent);
        }
    }
}
