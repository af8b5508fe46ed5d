// Stand-in for the appkefu customer-service chat SDK (not served): only the members this app calls.
package com.appkefu.lib.interfaces;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

/**
 * Customer-service chat. The stand-in keeps who is logged in ({@link #loginUser}) and the agent of the last
 * chat ({@link #lastChatAgent}); there is no chat service, so opening a chat tells the user so.
 */
public class KFAPIs {

    /** The user logged in to the chat, or null. */
    public static String loginUser;
    /** The agent of the last chat opened. */
    public static String lastChatAgent;

    private static final String UNAVAILABLE = "在线客服暂不可用，请稍后再试";

    public static void loginWithUserID(String userId, Context context) {
        loginUser = userId;
    }

    public static void Logout(Context context) {
        loginUser = null;
    }

    /** Opens a chat with the agent under the given title; the remaining options only style the real chat. */
    public static void startChat(Context context, String agentId, String title, String subTitle,
            boolean option1, int option2, boolean option3) {
        lastChatAgent = agentId;
        if (context instanceof Activity) {
            new AlertDialog.Builder(context).setTitle(title).setMessage(UNAVAILABLE)
                    .setPositiveButton("确定", null).show();
        } else {
            Toast.makeText(context, UNAVAILABLE, Toast.LENGTH_SHORT).show();
        }
    }
}
