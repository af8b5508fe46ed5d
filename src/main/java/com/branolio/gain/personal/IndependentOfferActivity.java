/*
 * Shows a web page, whose address arrives as the "webUrl" intent extra, in a WebView under the
 * title 变更通知. onCreate turns on JavaScript, pinch zoom and fit-to-screen layout, starts the load
 * and opens a loading dialog. MyWebViewClient hides that dialog when a page finishes and shows it
 * again when a link inside the view is followed. onStop dismisses and drops the dialog, and later
 * loads run without it.
 */
package com.branolio.gain.personal;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.GCActivity;
import com.branolio.gain.webservice.ClientRequest;

/**
 * <p>
 * <b>变更通知</b>
 * </p>
 * 
 */
public class IndependentOfferActivity extends GCActivity implements View.OnClickListener {

    private WebView webView;

    private ProgressDialog pd;// 对话框

    private String webUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the layout is set; a missing extra leaves webUrl null.
        this.webUrl = getIntent().getStringExtra("webUrl");
        setContentView(R.layout.product_activity_webdetail);
        bindActivity(this);
        initView();
        initListener();

        WebSettings webSettings = webView.getSettings();  
        webSettings.setSupportZoom(true); 
        webSettings.setBuiltInZoomControls(true);// 使WebView支持手势缩放
        webSettings.setUseWideViewPort(true);// 设置true时，表示WebView与网页自适应
        webSettings.setLoadWithOverviewMode(true);// 设置加载进来的页面自适应手机屏幕
        webSettings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new MyWebViewClient());
        webView.loadUrl(webUrl);

        // Opened after loadUrl; the load proceeds asynchronously, so onPageFinished still finds
        // this dialog to dismiss.
        this.pd = ProgressDialog.show(this, null, getResources().getString(R.string.loading_text), true, false);
        this.pd.setCanceledOnTouchOutside(true);// 加入属性点击外部消失
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissed and then set to null; both page callbacks check for null before touching it.
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        pd = null;
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    private void initView() {
        showArrowLeft();
        setTitleText("变更通知");
        this.webView = (WebView) findViewById(R.id.product_activity_webdetai_webview);
    }

    private void initListener() {
        setArrowLeftClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // The title arrow closes the page at once, with no confirmation.
        case R.id.common_title_bar_ib_left:
            finish();
            break;
        }
    }

    class GetDateTask extends AsyncTask<Void, Integer, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            ClientRequest client = new ClientRequest(IndependentOfferActivity.this.getApplicationContext());
            System.out.println("*****************webUrl = " + webUrl);
            client.getJson(webUrl);
            return null;
        }
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            System.out.println("************getHost() = " + host);
            // Returning false lets the WebView load the link itself. Once onStop has cleared the
            // dialog, the link loads without one.
            if (pd != null) {
                pd.show();
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs after every finished page, including pages reached through links, and pairs
            // with the show in shouldOverrideUrlLoading.
            if (pd != null) {
                pd.dismiss();
            }
        }
    }

}
