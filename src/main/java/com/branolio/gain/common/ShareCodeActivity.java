/*
 * Shares content to Sina Weibo, Tencent Weibo, WeChat (a chat or Moments) and QQ Zone, and reports
 * successes through a SharePlatIntfc callback with code 1. initialize must run first: it creates
 * every SDK client, hands a handler to the WeChat event object kept on the application, and stores
 * the callback. The two Weibo paths keep the picture and text in fields, authorize when no stored
 * token is usable, then post asynchronously behind a progress dialog that the result listeners
 * dismiss. WeChat sends go straight to its SDK, with a drawable as the thumbnail when no bitmap is
 * given. QQ Zone sharing runs on a worker thread.
 */
package com.branolio.gain.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.branolio.gain.R;
import com.branolio.gain.share.AccessTokenKeeper;
import com.branolio.gain.share.Authorize;
import com.branolio.gain.share.UtilWMoments;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.wxapi.WXEventImpl;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;
import com.sina.weibo.sdk.utils.LogUtil;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.tencent.weibo.sdk.android.api.WeiboAPI;
import com.tencent.weibo.sdk.android.api.util.Util;
import com.tencent.weibo.sdk.android.component.sso.AuthHelper;
import com.tencent.weibo.sdk.android.component.sso.OnAuthListener;
import com.tencent.weibo.sdk.android.component.sso.WeiboToken;
import com.tencent.weibo.sdk.android.model.AccountModel;
import com.tencent.weibo.sdk.android.model.ModelResult;
import com.tencent.weibo.sdk.android.network.HttpCallback;

import java.util.ArrayList;

/**
 * Implements HttpCallback so that sendTencentWeibo can pass this activity as the listener;
 * onResult then receives the Tencent Weibo post result.
 */
public class ShareCodeActivity extends CodeGCActivity implements HttpCallback {
	protected IWXAPI api;
	protected WXEventImpl wxEvent;
	protected GCApp gcApp;
	private IWeiboShareAPI mWeiboShareAPI; 
	private Oauth2AccessToken mAccessToken;
	private WeiboAuth mWeiboAuth;
	private Tencent tencent;
	private ProgressDialog shareProgress;
	private boolean isInstalledWeibo;
	private WeiboAPI weiboAPI;
	private String accessToken;
    protected static final int TO_AUTHORIZE = 1; 
	
	/**
	 * bitmap and name carry the pending Weibo post from the action call to sendSinaWeibo or
	 * sendTencentWeibo, which may run later from an authorization callback.
	 */
	private Bitmap bitmap;
	private String name;
	/**
	 * Receives success callbacks; it is null until initialize runs, and every callback site checks
	 * for null.
	 */
	private SharePlatIntfc sharePlat;
	/**
	 * Sent to QQ Zone as req_type; nothing shown changes it from 1.
	 */
	private int shareType = 1;
	
	/**
	* 初始化微信、腾讯、新浪
	 */
	protected void initialize(SharePlatIntfc sharePlat){
		// Must run before any share method, because api, tencent, mWeiboAuth and mWeiboShareAPI
		// are only created here.
		this.sharePlat = sharePlat;
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");   
		mWeiboAuth = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY",   
                "https://api.weibo.com/oauth2/default.html",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		isInstalledWeibo = mWeiboShareAPI.isWeiboAppInstalled();
		
		// Reads the Tencent Weibo token saved by onAuthPassed in auth; tencentWeiboAction reads it
		// again before each post.
		accessToken = Util.getSharePersistent(getApplicationContext(), "ACCESS_TOKEN");
		
		// The handler is created on the calling thread, and WeChat events given to wxEvent reach
		// it; gcApp.wxEvent shares the same object application-wide until onDestroy clears it.
		MyHandler myHandler = new MyHandler();
		wxEvent = new WXEventImpl(myHandler);
		gcApp = (GCApp) getApplication();
		gcApp.wxEvent = wxEvent;
		api = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID");
		// Passes the intent that launched this activity to the WeChat SDK, with wxEvent as the
		// handler.
		api.handleIntent(getIntent(), wxEvent);
		
		tencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
	}
	
	/**
	 * Turns a message whose what is 0 into a Moments success report; other codes are ignored.
	 */
	class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch(msg.what){
			case 0:
				if(sharePlat != null)
					sharePlat.shareToWMoments(1);
				break;
			}
		}
	}

    /**
     * Callback for the Sina OAuth flow started by sinaAction; on a valid token it saves it and
     * posts at once, so bitmap and name must already be set.
     */
    private class AuthListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
	        // 从 Bundle 中解析 Token
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			if (mAccessToken.isSessionValid()) {
	            // 保存 Token
				AccessTokenKeeper.writeAccessToken(ShareCodeActivity.this, mAccessToken);
	            sendSinaWeibo();
			} else {
	            // On an invalid session the returned code, if present, is appended to the toast.
	            String code = values.getString("code");
	            String message = "授权失败";
	            if (!TextUtils.isEmpty(code)) {
	                message = message + "\nObtained the code: " + code;
	            }
	            Toast.makeText(ShareCodeActivity.this, message, Toast.LENGTH_LONG).show();
	        }
		}

		/**
		 * Cancelling drops the pending post silently; no dialog has been shown at this point.
		 */
		@Override
		public void onCancel() {
			
		}

		@Override
		public void onWeiboException(WeiboException e) {
			 Toast.makeText(ShareCodeActivity.this, 
	                    "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
    	
    }  

	/**
	* 新浪微博发布分享
	 */
	protected void sinaAction(Bitmap bitmap, String name, String detailUrl){
		this.bitmap = bitmap;
		this.name = name;
		//使用AccessTokenKeeper读取accessToken
		mAccessToken = AccessTokenKeeper.readAccessToken(this);
		// A stored, unexpired token posts immediately; otherwise the OAuth flow runs first and
		// posts from AuthListener.
		if (mAccessToken != null && mAccessToken.isSessionValid()) {
			sendSinaWeibo();
		} else {
			mWeiboAuth.anthorize(new AuthListener());  
		}
	}
	
	private void sendSinaWeibo() {
		// Both callers reach this only with mAccessToken holding a valid session; the status text
		// is name and the picture is bitmap.
		WeiboParameters wbparams= new WeiboParameters();
		wbparams.put("access_token", mAccessToken.getToken());
		wbparams.put("status", name);
		wbparams.put("visible", "0");
		wbparams.put("list_id", "");
		wbparams.put("pic", bitmap);
		wbparams.put("lat", "");
		wbparams.put("long", "");
		wbparams.put("annotations", "");
		// The upload runs asynchronously and mListener handles the reply; the dialog is shown
		// after dispatch and dismissed there.
		AsyncWeiboRunner.requestAsync("https://api.weibo.com/2/statuses/upload.json", wbparams, "POST", mListener);
		showDialog();
	}

	/**
	 * Loads the picture off the main thread, then shares the content to Sina Weibo or Tencent
	 * Weibo. An empty address or a failed load shares without a picture.
	 */
	protected void shareWithPicture(String picUrl, final boolean sina, final String content) {
		if (TextUtils.isEmpty(picUrl)) {
			shareTo(sina, null, content);
			return;
		}
		// Both callbacks go through shareTo, so one share happens whether the load succeeds or
		// fails; a cancelled load triggers neither.
		mImageLoader.loadImage(picUrl, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				shareTo(sina, loadedImage, content);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				shareTo(sina, null, content);
			}
		});
	}

	private void shareTo(boolean sina, Bitmap bitmap, String content) {
		if (sina) {
			sinaAction(bitmap, content, "");
		} else {
			tencentWeiboAction(bitmap, content, "");
		}
	}

	/**
	 * 腾讯微博分享
	 */
	protected void tencentWeiboAction(Bitmap bitmap, String name, String detailUrl) {
		this.bitmap = bitmap;
		this.name = name;
		// name must be non-null here, since its length is read.
		System.out.println("*****************len = "+name.length());
		// Read again on every call so a token saved by an earlier authorization is used.
		accessToken = Util.getSharePersistent(getApplicationContext(), "ACCESS_TOKEN");
		if ( accessToken == null || "".equals(accessToken) ) {
			// APP_KEY from the SDK config must parse as a long, or Long.valueOf throws
			// NumberFormatException.
			long appid = Long.valueOf(Util.getConfig().getProperty("APP_KEY"));
    		String app_secket = Util.getConfig().getProperty("APP_KEY_SEC");
	        auth(appid, app_secket);
		}else{
			sendTencentWeibo();
		}
	}

	/**
	 * 发送带图片的腾讯微博
	 */
	private void sendTencentWeibo() {
		// Posts the text with the picture through addPic; this activity receives the outcome in
		// onResult.
		AccountModel account = new AccountModel(accessToken);
		weiboAPI = new WeiboAPI(account);
		weiboAPI.addPic(getApplicationContext(), name, "json", 0, 0, bitmap, 0, 0, this, null,
    			4);
		showDialog();
	}

	/**
	 * 腾讯微博授权，授权通过后发送微博
	 */
	private void auth(long appid,String app_secket){
    	// The application context is captured for persisting the token inside the listener.
    	final Context context = getApplicationContext();
    	AuthHelper.register(this, appid, app_secket, new OnAuthListener() {
			
			@Override
			public void onWeiBoNotInstalled() {
				AuthHelper.unregister(ShareCodeActivity.this);
				Intent i = new Intent(ShareCodeActivity.this,Authorize.class);
    			startActivityForResult(i, 1);
			}
			
			@Override
			public void onWeiboVersionMisMatch() {
				AuthHelper.unregister(ShareCodeActivity.this);
				Intent i = new Intent(ShareCodeActivity.this,Authorize.class);
    			startActivityForResult(i, 1);
			}
			
			@Override
			public void onAuthFail(int result, String err) {
				AuthHelper.unregister(ShareCodeActivity.this);
			}

			@Override
			public void onAuthPassed(String name, WeiboToken token) {
				// Saves the token fields the SDK reads later; AUTHORIZETIME is in seconds, e.g.
				// 1500000 ms gives 1500, and the refresh token is stored empty.
				Util.saveSharePersistent(context, "ACCESS_TOKEN", token.accessToken);
	    		Util.saveSharePersistent(context, "EXPIRES_IN", String.valueOf(token.expiresIn));
	    		Util.saveSharePersistent(context, "OPEN_ID", token.openID);
	    		Util.saveSharePersistent(context, "REFRESH_TOKEN", "");
	    		Util.saveSharePersistent(context, "CLIENT_ID",  Util.getConfig().getProperty("APP_KEY"));
	    		Util.saveSharePersistent(context, "AUTHORIZETIME",  String.valueOf(System.currentTimeMillis() / 1000l));
				AuthHelper.unregister(ShareCodeActivity.this);
				// Reloads the saved token into the field before posting, so sendTencentWeibo uses
				// it.
				accessToken = Util.getSharePersistent(getApplicationContext(), "ACCESS_TOKEN");
				sendTencentWeibo();
			} 
		});

    	// Registration must come before this call so the listener receives the outcome.
    	AuthHelper.auth(this, "");    	
    }

	@Override
	public void onResult(Object object) {
		// The dialog closes on every result; only a non-null, successful ModelResult reports code
		// 1.
		dismissDialog();
		ModelResult result = (ModelResult) object;
		if ( result != null && result.isSuccess() ) {// 判断是否成功
			if(sharePlat != null)
				sharePlat.shareToTctWeibo(1);
		}
	}
	
	/**
	* 朋友圈分享
	 */
	protected void WMomentsAction(Bitmap bitmap, String name, String description, String detailUrl) {
		// A null bitmap falls back to the nopic_300 drawable, because the message thumbnail is
		// built from this bitmap.
		this.bitmap = bitmap;
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.nopic_300);
			this.bitmap = bitmap;
		}
		WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = detailUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = name;
        msg.description = description;
        msg.thumbData = UtilWMoments.bmpToByteArray(bitmap, true);
        
        SendMessageToWX.Req req = new SendMessageToWX.Req(); 
        // The tag identifies this request among WeChat responses.
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;  //for moments
        api.sendReq(req);
	}
	/**
	 * 微信好友分享
	 */
	protected void WeixinAction(Bitmap bitmap, String name, String description, String detailUrl) {
		// Same as WMomentsAction except the scene is WXSceneSession, which sends to a chat instead
		// of Moments.
		this.bitmap = bitmap;
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.nopic_300);
			this.bitmap = bitmap;
		}
		WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = detailUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = name;
        msg.description = description;
        msg.thumbData = UtilWMoments.bmpToByteArray(bitmap, true);
        
        SendMessageToWX.Req req = new SendMessageToWX.Req(); 
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;  
        api.sendReq(req);
	}
	/** 
     * 生成一个用于识别请求的唯一标记 
     * 
     * @return 唯一标记 
     */ 
	private String buildTransaction(final String type) { 
		// Appends the current time in milliseconds, e.g. type webpage at 1000 ms gives
		// webpage1000; two calls in the same millisecond get the same tag.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : 
			type + System.currentTimeMillis(); 
	}

	/**
	 * QQ空间分享
	 */
	protected void qzoneAction(String picUrl, String name, String description, String detailUrl) {
		Bundle params = new Bundle();
		params.putInt("req_type", shareType);
		params.putString("title", name);
		params.putString("summary", description);
		params.putString("targetUrl", detailUrl);
		ArrayList<String> imageUrls = new ArrayList<String>();
		// picUrl is added as the single list entry even when it is null or empty.
		imageUrls.add(picUrl);
		params.putStringArrayList("imageUrl", imageUrls);
		doShareToQzone(params);
	}
	
	/**
	 * 在子线程中发起QQ空间分享
	 */
	private void doShareToQzone(final Bundle params) {
		// The SDK call runs on a new thread; only onComplete reports success through sharePlat,
		// while cancel and error are ignored.
		final Activity activity1 = this;
		new Thread(new Runnable() {
			@Override
			public void run() {
				tencent.shareToQzone(activity1, params, new IUiListener() {
					@Override
					public void onCancel() {
						
					}

					@Override
					public void onError(UiError e) {
						
					}

					@Override
					public void onComplete(Object response) {
						if(sharePlat != null)
							sharePlat.shareToQzone(1);
					}
				});
			}
		}).start();
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		// Dismissed and dropped on stop, so showDialog builds a fresh dialog on the next share.
		if(shareProgress!=null&&shareProgress.isShowing()){
			shareProgress.dismiss();
		}
		shareProgress = null;
	}
	
	@Override
	protected void onDestroy(){
		// Clears both references to the WeChat handler so later events do not reach this destroyed
		// activity through the application object.
		super.onDestroy();
		wxEvent = null;
		if(gcApp != null)
			gcApp.wxEvent = null;
	}

    private RequestListener mListener = new RequestListener() {   
        @Override  
        public void onComplete(String response) {
        	// Classifies the reply by its leading JSON key: a single created status counts as
        	// success, a status list is ignored, and anything else is shown as a toast.
        	if (!TextUtils.isEmpty(response)) {
                dismissDialog();
                LogUtil.i("ShareCodeActivity", response);
                if (response.startsWith("{\"statuses\"")) {  
                    // 微博列表结果不做处理
                }   
                else if (response.startsWith("{\"created_at\"")) {  
                    // 返回单条微博，表示发布成功
                    if(sharePlat != null)
        				sharePlat.shareToSina(1);
                }else {  
                    Toast.makeText(ShareCodeActivity.this, response, Toast.LENGTH_LONG).show();  
                }  
            } 
        }
  
        @Override  
        public void onWeiboException(WeiboException e) {  
            // Network or API errors are only logged.
            LogUtil.e("ShareCodeActivity", e.getMessage());  
        }  
    };  
    
    /**
     * Reuses the dialog while it exists; a new one cannot be cancelled by back or by touching
     * outside.
     */
    private void showDialog(){
    	if(null == shareProgress){
			shareProgress = ProgressDialog.show(ShareCodeActivity.this, null, "正在分享，请稍候", true, false);
			shareProgress.setCanceledOnTouchOutside(false);
    	}else{
    		shareProgress.show();
    	}
    	
    }
    /**
     * Does nothing when no dialog exists or it is already hidden.
     */
    private void dismissDialog(){
    	if(null != shareProgress && shareProgress.isShowing()){
    		shareProgress.dismiss();
    	}
    }
    
}
