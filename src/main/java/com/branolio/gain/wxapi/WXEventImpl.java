/*
 * Turns each WeChat SDK response into an empty message sent to the Handler given at construction;
 * incoming requests are ignored.
 */
package com.branolio.gain.wxapi;

import android.os.Handler;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

/**
 *
 * 监听微信回调方法
 */
public class WXEventImpl implements IWXAPIEventHandler {

    private Handler myHandler;

    public WXEventImpl(Handler handler){
        myHandler=handler;
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // The response's errCode travels as the message's what value, its only content.
        myHandler.sendEmptyMessage(baseResp.errCode);
    }
}
