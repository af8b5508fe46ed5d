package com.branolio.gain.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.tencent.weibo.sdk.android.api.util.Util;

import java.util.Properties;

/**
 * Tencent Weibo sign-in in a web page, used when no usable Weibo client is installed. It opens the
 * OAuth2 authorize page (implicit grant); when the page redirects to the callback address, the
 * token in the address fragment is saved under the same keys as a client sign-in
 * (ShareCodeActivity), and the activity finishes with RESULT_OK. Closing it, or an error reply,
 * finishes with RESULT_CANCELED.
 */
public class Authorize extends Activity {

    private static final String AUTHORIZE_URL = "https://open.t.qq.com/cgi-bin/oauth2/authorize";
    /** Used when the SDK configuration names no REDIRECT_URI; it is never loaded. */
    private static final String DEFAULT_REDIRECT_URI = "http://callback.example/tencent-weibo";

    private String redirectUri;
    private String clientId;
    private boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);

        Properties config = Util.getConfig();
        clientId = config.getProperty("APP_KEY");
        redirectUri = config.getProperty("REDIRECT_URI", DEFAULT_REDIRECT_URI);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleRedirect(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (handleRedirect(url)) {
                    view.stopLoading();
                } else {
                    super.onPageStarted(view, url, favicon);
                }
            }
        });
        setContentView(webView);

        String url = Uri.parse(AUTHORIZE_URL).buildUpon()
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("response_type", "token")
                .appendQueryParameter("redirect_uri", redirectUri)
                .build().toString();
        webView.loadUrl(url);
    }

    /** True when url is the callback address (then the reply has been handled). */
    private boolean handleRedirect(String url) {
        if (url == null || !url.startsWith(redirectUri)) {
            return false;
        }
        if (done) {
            return true;
        }
        done = true;
        // The token comes in the fragment: #access_token=...&expires_in=...&openid=...
        Uri reply = Uri.parse(url);
        String fragment = reply.getEncodedFragment() == null ? "" : reply.getEncodedFragment();
        Uri values = Uri.parse("reply://token?" + fragment);
        String accessToken = values.getQueryParameter("access_token");
        if (TextUtils.isEmpty(accessToken)) {
            Toast.makeText(this, "授权失败", Toast.LENGTH_SHORT).show();
        } else {
            String expiresIn = values.getQueryParameter("expires_in");
            String openId = values.getQueryParameter("openid");
            String refreshToken = values.getQueryParameter("refresh_token");
            Util.saveSharePersistent(this, "ACCESS_TOKEN", accessToken);
            Util.saveSharePersistent(this, "EXPIRES_IN", expiresIn == null ? "" : expiresIn);
            Util.saveSharePersistent(this, "OPEN_ID", openId == null ? "" : openId);
            Util.saveSharePersistent(this, "REFRESH_TOKEN", refreshToken == null ? "" : refreshToken);
            Util.saveSharePersistent(this, "CLIENT_ID", clientId == null ? "" : clientId);
            Util.saveSharePersistent(this, "AUTHORIZETIME",
                    String.valueOf(System.currentTimeMillis() / 1000L));
            setResult(RESULT_OK);
        }
        finish();
        return true;
    }
}
