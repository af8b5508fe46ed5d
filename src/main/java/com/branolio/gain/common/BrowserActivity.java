/*
 * Shows a web page in a WebView with home, back, forward and refresh buttons, plus a title-bar
 * arrow that closes the screen. onCreate builds the views in initView, then initData loads the URL
 * passed in the "web.url" extra. The nested WebViewClient sends tel: links to the dialer and lets
 * the WebView load links that have a host. mProgressBar is shared by the buttons and the client:
 * it is shown when a load starts and hidden when it finishes, and every access checks it for null.
 */
package com.branolio.gain.common;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.branolio.gain.R;

/**
 * 浏览器Activity。
 */
public class BrowserActivity extends GCActivity implements View.OnClickListener {
    /**
     * Used only as the prefix of the URL log line in shouldOverrideUrlLoading.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Static, so the value set from the intent in initData is kept across instances in the
     * process, and the home button reloads it.
     */
    private static String HOME_URL = "http://m.portal.example/";

    private WebView mWebView;

    private ProgressBar mProgressBar;

    /**
     * Created in initData on the thread running onCreate; back and forward post their delayed
     * navigation to it.
     */
    private Handler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        bindActivity(this);

        // initView must run first: initData calls mWebView.loadUrl, and mWebView is only assigned
        // in initView.
        this.initView();
        this.initData();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.home:
                this.click_home();
                break;
            case R.id.back:
                this.click_back();
                break;
            case R.id.forward:
                this.click_forward();
                break;
            case R.id.refresh:
                this.click_refresh();
                break;
            // The left arrow gets this listener through setArrowLeftClickListener in initView; ids
            // not matched here are ignored.
            case R.id.common_title_bar_ib_left:
                this.finish();
                break;
            default:
                break;
        }
    }

    /**
     * 私有。初始化View
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initView() {
        this.showArrowLeft();
        this.setArrowLeftClickListener(this);
        this.setTitleText("详情");

        mWebView = (WebView) this.findViewById(R.id.webview);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The custom client decides which navigations stay inside this WebView and drives the
        // progress bar.
        mWebView.setWebViewClient(new BrowserWebViewClient());

        mProgressBar = (ProgressBar) this.findViewById(R.id.refresh_progress);
        if (mProgressBar != null) {
            // Visible from the start, so the first load shows progress until onPageFinished hides
            // it.
            mProgressBar.setVisibility(View.VISIBLE);
        }

        ImageView ivHome = (ImageView) this.findViewById(R.id.home);
        ivHome.setOnClickListener(this);

        ImageView ivBack = (ImageView) this.findViewById(R.id.back);
        ivBack.setOnClickListener(this);

        ImageView ivForword = (ImageView) this.findViewById(R.id.forward);
        ivForword.setOnClickListener(this);

        ImageView ivRefresh = (ImageView) this.findViewById(R.id.refresh);
        ivRefresh.setOnClickListener(this);
    }

    /**
     * 私有。初始化数据
     */
    private void initData() {
        mHandler = new Handler();

        Intent intent = this.getIntent();
        if (intent != null) {
            HOME_URL = intent.getStringExtra("web.url");

            mWebView.loadUrl(HOME_URL);
        }
    }

    /**
     * 点击首页按钮。
     */
    private void click_home() {
        String strUrl = mWebView.getUrl();
        // Home does nothing until a page has loaded; while getUrl is empty it is a no-op.
        if (!TextUtils.isEmpty(strUrl)) {

            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
            mWebView.loadUrl(HOME_URL);
        }
    }

    /**
     * 点击返回按钮。
     */
    private void click_back() {
        if (mWebView.canGoBack()) {

            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
            // The bar shows at once, then after 300 ms it is hidden and the history step runs;
            // onPageStarted shows it again if the step starts a page load.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mProgressBar != null) {
                        mProgressBar.setVisibility(View.GONE);
                    }
                    mWebView.goBack();
                }
            }, 300);
        }
    }

    /**
     * 点击前进按钮。
     */
    private void click_forward() {
        // Same 300 ms delayed pattern as click_back, but forward through the history.
        if (mWebView.canGoForward()) {

            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mProgressBar != null) {
                        mProgressBar.setVisibility(View.GONE);
                    }
                    mWebView.goForward();
                }
            }, 300);
        }
    }

    /**
     * 点击刷新按钮。
     */
    private void click_refresh() {
        String strUrl = mWebView.getUrl();
        if (!TextUtils.isEmpty(strUrl)) {
            // Reloads through loadUrl with the current address. The bar is not touched here;
            // onPageStarted shows it.
            mWebView.loadUrl(strUrl);
        }
    }

    /**
     * 重写WebViewClient
     */
    private class BrowserWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            System.out.println(TAG + "************URL = " + url);
            Uri uri = Uri.parse(url);
            if (!TextUtils.isEmpty(url)) {
                // Compares the first four characters ignoring case, so both "tel:10086" and
                // "TEL:10086" open the dialer.
                String strSub = url.substring(0, 4);
                if ("tel:".equalsIgnoreCase(strSub)) {
                    // 调起拨号界面
                    Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                    BrowserActivity.this.startActivity(intent);

                    return true;
                } else {
                    String strHost = uri.getHost();

                    // 有域名且有进度条时显示刷新进度，交给WebView自己加载
                    if (!TextUtils.isEmpty(strHost) && mProgressBar != null) {
                        mProgressBar.setVisibility(View.VISIBLE);
                        return false;
                    }
                }
            }

            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // The bar is shown as soon as a page starts, and hidden when it finishes.
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }

}
