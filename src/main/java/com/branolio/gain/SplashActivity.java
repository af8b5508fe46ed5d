/*
 * Entry screen that also receives gcmobile deep links. A matching link's w_type and w_tid are
 * stored both in fields and in GCApp, so that either this activity or MainActivity can open the
 * target page. When MainActivity is already open, the splash only routes the link itself and
 * closes. Otherwise it shows the splash layout, starts push registration and launches a token
 * fetch whose handler gets the activity, the preferences and the main looper.
 */
package com.branolio.gain;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.android.pushservice.PushManager;
import com.branolio.gain.common.GetTokenThread;
import com.branolio.gain.common.SplashHandler;
import com.branolio.gain.company.CompanyCertificateActivity;
import com.branolio.gain.company.CompanyDetailActivity;
import com.branolio.gain.company.CompanyProductActivity;
import com.branolio.gain.product.ProductDetailActivity;
import com.branolio.gain.product.ProductWebDetailActivity;
import com.branolio.gain.push.Utils;
import com.branolio.gain.search.CompanyResultActivity;
import com.branolio.gain.search.ProductResultActivity;
import com.branolio.gain.util.AES;
import com.branolio.gain.util.Constants;
import com.branolio.gain.util.GCApp;

public class SplashActivity extends Activity {

	private SharedPreferences sp;
	private String uniqueStr;
	private boolean fromWap;
	private int wtid;
	private String keyWord = "";
	private String targetPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String action = intent.getAction();

		if (Intent.ACTION_VIEW.equals(action)) {
			Intent in = getIntent();
			String scheme = in.getScheme();
			Uri uri = in.getData();
			// A link counts only with scheme gcmobile and a w_type parameter; anything else
			// launches as a plain start.
			if (!TextUtils.isEmpty(scheme) && scheme.equals("gcmobile") && uri.getQueryParameter("w_type") != null) {
				fromWap = true;
				GCApp.fromWap = fromWap;
				targetPage = uri.getQueryParameter("w_type");
				GCApp.targetPage = targetPage;
				String temp = uri.getQueryParameter("w_tid");
				// Keyword targets carry w_tid hex-encoded and are decoded with AES.hex2String; all
				// other targets expect an integer id.
				if (targetPage.equals("product:search:keyword") || targetPage.equals("company:search:keyword")) {
					keyWord = AES.hex2String(temp);
					GCApp.keyWord = keyWord;
				}
				else {
					try {
						// A non-numeric w_tid is logged and leaves wtid at 0 and GCApp.wtid
						// unchanged.
						wtid = Integer.valueOf(temp);
						GCApp.wtid = wtid;
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		
		// GCApp.isOpen is set in MainActivity.onCreate. Here fromWap is cleared in GCApp before
		// routing, so MainActivity will not route the same link again; with no link the splash
		// just closes.
		if (GCApp.isOpen) {
			if (fromWap) {
				fromWap = false;
				GCApp.fromWap = fromWap;
				this.switchForWap();
				this.finish();
			}else{
				finish();
			}
		}
		else {
			// On a cold start GCApp.fromWap stays set, and MainActivity.onCreate routes the link
			// later from the GCApp fields.
			sp = this.getSharedPreferences(Constants.getSharedPreferencesName(), Context.MODE_PRIVATE);
			setContentView(R.layout.splash_activity);
			Looper looper = Looper.myLooper();
			SplashHandler mHandler = new SplashHandler(this, sp, looper);
			this.initWithApiKey();
			new GetTokenThread(this, mHandler).start();
		}
	}

	private void initWithApiKey() {
		Context context = getApplicationContext();
		// Starts push work with the value read through Utils.getMetaValue under the api_key name.
		PushManager.startWork(context, 0, Utils.getMetaValue(this, "api_key"));
	}

	private void switchForWap() {
		Intent intent = new Intent();
		
		if (targetPage.equals("product:search:keyword")) {
			intent.setClass(SplashActivity.this, ProductResultActivity.class);
			intent.putExtra("extra.from.web.product.search", true);
			intent.putExtra("extra.search.word", keyWord);
			this.startActivity(intent);
		} else if(targetPage.equals("product:cate:cateid")) {
			intent.setClass(SplashActivity.this, ProductResultActivity.class);
			intent.putExtra("extra.from.web.product.cate", true);
			intent.putExtra("extra.catalog.id", wtid);
			this.startActivity(intent);
		} else if(targetPage.equals("product:featured:pid")) {
			intent.setClass(SplashActivity.this, ProductDetailActivity.class);
			intent.putExtra("productId", wtid);
			this.startActivity(intent);
		} else if(targetPage.equals("product:description:pid")) {
			intent.setClass(SplashActivity.this, ProductWebDetailActivity.class);
			// The page address is the fixed prefix, then the id, then .html; e.g. wtid 123 gives a
			// path ending in d123.html.
			intent.putExtra("webUrl", "http://m.shop.example/p/d" + wtid + ".html");
			this.startActivity(intent);
		} else if(targetPage.equals("company:search:keyword")) {
			intent.setClass(SplashActivity.this, CompanyResultActivity.class);
			intent.putExtra("extra.search.word", keyWord);
			this.startActivity(intent);
		} else if(targetPage.equals("company:featured:cid")) {
			intent.setClass(SplashActivity.this, CompanyDetailActivity.class);
			intent.putExtra("extra.company.id", wtid);
			this.startActivity(intent);
		} else if(targetPage.equals("company:product:cid")) {
			intent.setClass(SplashActivity.this, CompanyProductActivity.class);
			intent.putExtra("extra.company.id", wtid);
			this.startActivity(intent);
		} else if(targetPage.equals("company:certificate:cid")) {
			intent.setClass(SplashActivity.this, CompanyCertificateActivity.class);
			intent.putExtra("extra.company.id", wtid);
			this.startActivity(intent);
		}
	}
}
