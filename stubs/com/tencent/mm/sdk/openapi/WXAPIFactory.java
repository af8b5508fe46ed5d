// Stand-in for the WeChat open SDK (not served): only the members this app calls.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Makes the WeChat API object. The stand-in answers a share as a user who sends it: the request is kept in
 * {@link #lastReq} (so a test can read what was shared), and the reply (errCode 0) comes back the way WeChat
 * sends it, by starting the app's {@code <package>.wxapi.WXEntryActivity} with the reply in the intent, where
 * {@link IWXAPI#handleIntent} reads it and passes it to the handler.
 */
public class WXAPIFactory {

    /** The last request accepted by {@link IWXAPI#sendReq}. */
    public static BaseReq lastReq;

    private static final String EXTRA_ERR_CODE = "wxapi.resp.errcode";
    private static final String EXTRA_TRANSACTION = "wxapi.resp.transaction";

    public static IWXAPI createWXAPI(final Context context, final String appId) {
        return new IWXAPI() {

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || handler == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                    return false;
                }
                BaseResp resp = new BaseResp();
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
                resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
                handler.onResp(resp);
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (req == null
                        || req instanceof SendMessageToWX.Req && ((SendMessageToWX.Req) req).message == null) {
                    return false;
                }
                lastReq = req;
                String pkg = context.getPackageName();
                Intent reply = new Intent();
                reply.setClassName(pkg, pkg + ".wxapi.WXEntryActivity");
                reply.putExtra(EXTRA_ERR_CODE, 0);
                reply.putExtra(EXTRA_TRANSACTION, req.transaction);
                if (!(context instanceof Activity)) {
                    reply.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(reply);
                return true;
            }
        };
    }
}
