package com.branolio.gain.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.branolio.gain.util.GCApp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 *
 * 微信主入口，把回调交给应用的事件处理器
 */
public class WXEntryActivity extends Activity {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The event handler comes from the application object, so it must be set there before the
        // WeChat callback arrives.
        GCApp app = (GCApp)getApplication();
        if(app.wxEvent!= null){
            api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
            //处理回调
            api.handleIntent(getIntent(), app.wxEvent);
        }
        // Finishing right after handing over means this activity never shows a screen of its
        // own, also when the share screen is gone (its onDestroy clears wxEvent).
        finish();
    }
}
