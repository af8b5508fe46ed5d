/*
 * Shows the page named by the webUrl intent extra in a zoomable, JavaScript-enabled WebView, with
 * a loading dialog that MyWebViewClient shows on each followed link and hides when a page
 * finishes. When the noticeTitle extra is non-empty, GetDateTask also downloads the page source
 * and replaces the title with the text of its title element; otherwise a fixed default title is
 * used. onStop dismisses and clears the dialog so later page callbacks skip it.
 */
package com.branolio.gain.product;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.GCActivity;
import com.branolio.gain.webservice.ClientRequest;

public class ProductWebDetailActivity extends GCActivity implements
		View.OnClickListener {

	private String webUrl;
	
	private String titleStr;

	private WebView webView;

	private ProgressDialog pd;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webUrl = getIntent().getStringExtra("webUrl");
		titleStr = getIntent().getStringExtra("noticeTitle");
		// Starting the task before the layout is set works because onPostExecute is posted to the
		// main thread and runs only after onCreate has returned and the title bar exists.
		if(!TextUtils.isEmpty(titleStr)){
			GetDateTask gdt = new GetDateTask();
			gdt.execute();
		}else{
			titleStr = "图文详情";
		}
		setContentView(R.layout.product_activity_webdetail);
		bindActivity(this);
		initView();
		initListener();

		WebSettings settings = webView.getSettings();
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setUseWideViewPort(true); 
		settings.setLoadWithOverviewMode(true);
		settings.setJavaScriptEnabled(true);
		webView.setWebViewClient(new MyWebViewClient());

		webView.loadUrl(webUrl);

		// Created after loadUrl; the page loads asynchronously, so onPageFinished runs later on
		// the main thread and finds pd set.
		pd = ProgressDialog.show(this, null, getResources().getString(
				R.string.loading_text), true, false);
		pd.setCanceledOnTouchOutside(true);
	}
	
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	

	@Override
	protected void onStop() {
		super.onStop();
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		pd = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initView() {
		showArrowLeft();
		setTitleText(titleStr);
		webView = (WebView) findViewById(R.id.product_activity_webdetai_webview);
	}

	private void initListener() {
		setArrowLeftClickListener(this);
	}

	// Returns the text between <title> and </title> in the page source.
	private String getTitleForHtml(String html){
		// For example "<head><title>Abc</title></head>" splits on the closing tag into
		// "<head><title>Abc" and "</head>", and the first part splits on the opening tag into
		// "<head>" and "Abc". A page without a closing title tag makes splits[1] throw
		// ArrayIndexOutOfBoundsException.
		String[] splits = html.split("</title>");
		splits[1] = null;
		splits = splits[0].split("<title>");
		return splits[1];
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.common_title_bar_ib_left) {
			finish();
		} 
	}

	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			System.out.println("************getHost() = " + Uri.parse(url).getHost());
			// Returning false lets the WebView load the link itself, with the dialog shown until
			// onPageFinished. Once pd is null, the link still loads, just without the dialog.
			if (pd != null) {
				pd.show();
			}
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (pd != null) {
				pd.dismiss();
			}
		}
	}
	
	class GetDateTask extends AsyncTask<Void, Integer, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				ClientRequest client = new ClientRequest(getApplicationContext());
				System.out.println("*****************webUrl = " + webUrl);
				String json = client.getJson(webUrl);
				// The title is extracted before the null check, so a null response throws inside
				// getTitleForHtml; that and a page without a title tag are caught below and give
				// 1, leaving the title from the intent extra in place.
				titleStr = getTitleForHtml(json);
				if(json != null){
					return 0;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result == 0) {
				setTitleText(titleStr);
			}
		}

	}

}
