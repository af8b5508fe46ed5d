/*
 * Previews a shop template in a WebView and lets the user apply it. onCreate builds the preview
 * address from the company's mobile URL plus the template flag, loads it, and shows a progress
 * dialog. The WebView client dismisses that dialog when the page finishes, or onStop dismisses it
 * when the screen leaves. The apply button runs ApplyTemplateTask, which sends the flag to the
 * "shop" service with PUT. On success it stores the flag on the shared company info and closes the
 * screen; on failure it shows the server's message or a default one.
 */
package com.branolio.gain.shop;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.CodeGCActivity;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.vo.TemplateVo;
import com.branolio.gain.webservice.ClientRequest;
import com.branolio.gain.webservice.ServiceUrl;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopPreviewActivity extends CodeGCActivity implements View.OnClickListener {
	
	private TemplateVo template;
	private String templateUrl;
	private String templateName;
	
	//UI
	private WebView webView;
	private TextView applyView;
	
	//对话框
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.template = (TemplateVo)this.getIntent().getSerializableExtra("template");
		// For a mobile URL M and flag 5 this gives "M?template=5"; template is used directly, so
		// the "template" extra must be present or this line throws.
		this.templateUrl = GCApp.getComInfoVo().getMobileUrl() + "?template=" + this.template.getTemplateFlag();
		this.templateName = this.template.getTemplateName();
		this.setContentView(R.layout.shop_template_preview);
		this.bindActivity(this);
		this.initView();
		this.initListener();
		//设置WebView属性，能够执行Javascript脚本
		WebSettings settings = this.webView.getSettings();
		settings.setSupportZoom(true);  //支持缩放 
		settings.setBuiltInZoomControls(true);//基本的手势缩放操作
		settings.setUseWideViewPort(true); //调整到适合WebView大小,网页太宽则适当缩小
		settings.setLoadWithOverviewMode(true);//缩小内容以适应屏幕 
		settings.setJavaScriptEnabled(true);
		//设置Web视图 
		this.webView.setWebViewClient(new MyWebViewClient()); 	
		//加载需要显示的网页 
		this.webView.loadUrl(templateUrl);
		
		//对话框
		this.pd = ProgressDialog.show(this, null, this.getResources().getString(R.string.loading_text), true, false);
		// Dismissed by onPageFinished or by onStop, whichever runs first.
		this.pd.setCanceledOnTouchOutside(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		//百度统计
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		//百度统计
		StatService.onPause(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(this.pd != null && this.pd.isShowing()){
			this.pd.dismiss();
		}
		// Cleared so a page-finished callback that arrives after the screen has stopped skips the
		// dismiss.
		pd = null;
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	/********************************************************* custom method ************************************************************************/
	/**
	 * 初始化UI
	 */
	private void initView(){
		this.showArrowLeft();
		this.setTitleText(this.templateName);
		this.webView = (WebView)this.findViewById(R.id.shop_template_preview_webview);
		this.applyView = (TextView)this.findViewById(R.id.shop_template_preview_apply);
	}
	
	/**
	 * 初始化事件
	 */
	private void initListener(){
		this.setArrowLeftClickListener(this);
		this.applyView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.common_title_bar_ib_left){ //返回按钮
			this.finish();
		}else if(v.getId() == R.id.shop_template_preview_apply){ //应用模板
			ApplyTemplateTask applyTask = new ApplyTemplateTask();
			applyTask.execute(this.template.getTemplateFlag());
		}	
	}
	
	/**
	 * 处理WebView页面内链接
	 */
	private class MyWebViewClient extends WebViewClient {  
		/**
		 * Per-client flag; a single instance is attached in onCreate, so it counts navigations for
		 * the whole preview.
		 */
		private boolean isFirst = true;
		
        @Override  
        public boolean shouldOverrideUrlLoading(WebView view, String url) {  
            System.out.println("************getHost() = " + Uri.parse(url).getHost());
            // The first URL offered here is loaded by the WebView (false); each later one returns
            // true, so further link taps are ignored and the preview stays on that page.
            if(isFirst){
            	isFirst = false;
            	return false;  
            }else{
            	return true;
            }
        } 
        
        @Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// This pd is the activity's page-load dialog, not the task's dialog of the same name.
			if(pd != null){
				pd.dismiss();
			}
		}
    } 
	
	/**
	 * 应用模板
	 */
	class ApplyTemplateTask extends AsyncTask<String, Integer, Integer>{

		private String templateFlag;
		/**
		 * Shown when the request fails before any server reply; after a 200 reply it is replaced
		 * by data.message, which optString turns into "" when absent.
		 */
		private String message = "操作失败,请检查网络链接";
		//对话框
		private ProgressDialog pd;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			//对话框
			pd = ProgressDialog.show(ShopPreviewActivity.this, null, getResources().getString(R.string.loading_text), true, false);
			// The task's own dialog, separate from the activity's page-load dialog; it is
			// dismissed at the start of onPostExecute.
			pd.setCanceledOnTouchOutside(true);
		}

		@Override
		protected Integer doInBackground(String... params) {
			
			// Kept on the task so onPostExecute can store it on the company info after success.
			this.templateFlag = params[0];
			ServiceUrl su = new ServiceUrl("shop"); 
			su.setServiceKey("pushno","randcode","uid","cid","tid");
			su.setServiceValue(GCApp.getPushId(), GCApp.getUerVo().getRandCode(),GCApp.getUerVo().getUid(),GCApp.getComInfoVo().getCid(),this.templateFlag);
			ClientRequest client = new ClientRequest(ShopPreviewActivity.this.getApplicationContext());
			// Same session keys as the other requests plus "tid"; a null body maps to 2 below.
			String jsonStr = client.getJsonByRest("PUT", su.getServiceValue());
			int nCode;
			JSONObject jsonData;
			JSONObject jsonObj;
			int status;
			
			if(jsonStr == null) { //http请求错误
				return 2;
			} else{
				try {
					jsonObj = new JSONObject(jsonStr);
					nCode = jsonObj.optInt("code");
					if(nCode == 601){ //601错误码
						
						return 601;
					}else if(nCode == 603){ //603错误码
						
						return 603;
					}else if(nCode == 200){ //200, 成功
						
						//请求成功后的业务逻辑处理
						//应用模板结果
						jsonData 				=   jsonObj.getJSONObject("data");
						// status 1 maps to 0 (success) and 0 maps to 2; either way the toast shows
						// the server's message.
						status					=	jsonData.optInt("status");  //0失败，1成功
						message					=	jsonData.optString("message");
						if(status == 1){
							return 0;
						}else if(status == 0){
							return 2;
						}
						
					} else  {
						return 2;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return 2;
				}
			}
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Dismissed before any branch so the toast or the base class error handling runs
			// without the dialog still showing.
			pd.dismiss();
			//错误码处理
			if(result == 0){ //正常
				Toast.makeText(ShopPreviewActivity.this, this.message, Toast.LENGTH_SHORT).show();
				// Stored only after the server reports success, so a failed apply leaves the
				// cached template flag as it was.
				GCApp.getComInfoVo().setTemplate(this.templateFlag);
				ShopPreviewActivity.this.finish();
			}else if(result == 2){ //修改错误
				Toast.makeText(ShopPreviewActivity.this, this.message, Toast.LENGTH_SHORT).show();
			}else if(result == 601){
				ShopPreviewActivity.this.error601();
			}else if(result == 603){
				ShopPreviewActivity.this.error603();
			}
		}
	}

}
