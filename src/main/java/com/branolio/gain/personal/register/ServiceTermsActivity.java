/*
 * Shows the bundled service terms in a WebView and links the registration flow. The next button
 * opens VerifyMobileActivity for a result, and a RESULT_OK coming back from it is passed on to
 * this screen's caller before this screen finishes. The title bar's back arrow finishes without a
 * result, and the progress spinner disappears when the page finishes loading.
 */
package com.branolio.gain.personal.register;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.GCActivity;

/**
 * 注册第一步：阅读服务条款（本地 html 页）。"同意并继续"进入手机验证；注册完成后把 RESULT_OK 交回登录页，
 * 登录页随之关闭。
 */
public class ServiceTermsActivity extends GCActivity implements View.OnClickListener {

    /**
     * 手机验证请求码
     */
    private static final int REQUEST_CODE_VERIFY_MOBILE = 1;

    /**
     * Hidden from the WebViewClient callback, which runs on the UI thread.
     */
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_activity_services_terms);

        bindActivity(this);
        initViews();
    }

    /**
     * 百度统计
     */
    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    /**
     * 百度统计
     */
    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_bar_ib_left:
                finish();
                break;
            case R.id.services_terms_activity_tv_next:
                // startNextActivityForResult comes from GCActivity. The request code lets
                // onActivityResult pick out this result.
                startNextActivityForResult(VerifyMobileActivity.class, REQUEST_CODE_VERIFY_MOBILE);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 注册成功：本页与登录页一起关闭
        if (requestCode == REQUEST_CODE_VERIFY_MOBILE && resultCode == RESULT_OK) {
            // The caller gets RESULT_OK only on this path. Backing out of verification leaves this
            // screen open.
            setResult(RESULT_OK);
            finish();
        }
    }

    private void initViews() {
        showArrowLeft();
        setArrowLeftClickListener(this);
        setTitleText("服务条款");

        TextView tvNext = (TextView) findViewById(R.id.services_terms_activity_tv_next);
        tvNext.setOnClickListener(this);

        progressBar = (ProgressBar) findViewById(R.id.services_terms_activity_progressBar);
        WebView webView = (WebView) findViewById(R.id.services_terms_activity_webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
        });
        webView.loadUrl("file:///android_asset/html/service_terms.html");
    }
}
