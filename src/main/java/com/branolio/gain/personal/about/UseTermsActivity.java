/*
 * Shows the terms page bundled in the app's assets in a WebView, and the shared title bar's left
 * arrow closes the screen. A WebViewClient hides the progress spinner once onPageFinished fires,
 * and onResume and onPause report to StatService.
 */
package com.branolio.gain.personal.about;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.GCActivity;

/**
 * 使用条款：显示本地 html 页，加载完成前显示进度圈。
 */
public class UseTermsActivity extends GCActivity implements View.OnClickListener {

	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity_use_terms);

		bindActivity(this);
		initViews();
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
	public void onClick(View v) {
		if (v.getId() == R.id.common_title_bar_ib_left) {
			finish();
		}
	}

	private void initViews() {
		showArrowLeft();
		setArrowLeftClickListener(this);
		setTitleText(R.string.terms_of_use);

		progressBar = (ProgressBar) findViewById(R.id.use_terms_activity_progressBar);
		WebView webView = (WebView) findViewById(R.id.use_terms_activity_webView);
		// Setting a WebViewClient also keeps link navigation inside this WebView instead of
		// handing it to a browser.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
			}
		});
		webView.loadUrl("file:///android_asset/html/use_terms.html");
	}
}
