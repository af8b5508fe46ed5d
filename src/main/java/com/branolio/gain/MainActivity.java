/*
 * Hosts the main tabbed screen, where a radio-button bar picks one of four fragments that
 * setFragment takes from a FragmentStatePagerAdapter and attaches to a single container rather
 * than a pager. On creation it ends the process when no secret token exists, unless launched with
 * fromSplash. It then routes any pending deep link or push target held in GCApp fields, and starts
 * a background supplier-offer check and an AsyncTask that may show a server notice. Tabs other
 * than home and card need a token; without one, a retry dialog restarts the token fetch. Back must
 * be pressed twice within two seconds to exit, which also asks the server to clear the token.
 */
package com.branolio.gain;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.branolio.gain.card.CardDetailActivity;
import com.branolio.gain.card.ContactsFragmentList;
import com.branolio.gain.common.CodeGCActivity;
import com.branolio.gain.common.GetTokenThread;
import com.branolio.gain.common.HomeTokenHandler;
import com.branolio.gain.company.CompanyCertificateActivity;
import com.branolio.gain.company.CompanyDetailActivity;
import com.branolio.gain.company.CompanyProductActivity;
import com.branolio.gain.message.MessageDetailAct;
import com.branolio.gain.personal.InquiryReplyActivity;
import com.branolio.gain.personal.MeFragment;
import com.branolio.gain.product.ProductDetailActivity;
import com.branolio.gain.product.ProductWebDetailActivity;
import com.branolio.gain.search.CompanyResultActivity;
import com.branolio.gain.search.ProductResultActivity;
import com.branolio.gain.search.SearchFragment;
import com.branolio.gain.supply.InquiryActivity;
import com.branolio.gain.util.Constants;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.util.PreferenceTool;
import com.branolio.gain.webservice.ClientRequest;
import com.branolio.gain.webservice.ServiceUrl;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends CodeGCActivity implements RadioGroup.OnCheckedChangeListener {

	private static final String TAG = "MainActivity";
	private RadioGroup radioGroup;
	private FrameLayout mContainer;
	private SharedPreferences sp;
	/**
	 * Count reported by getCount; only positions 0 to 3 map to distinct fragments, and any higher
	 * position falls into getItem's default branch.
	 */
	static private int FRAGMENT_NUM = 20;
	private boolean fromSplash, isExitLogin;
	private Boolean isExit = false;
	public boolean hasUpgradeApp;
	/**
	 * Starts at 1 and is overwritten by SuppertOffer with the server's isview value, together with
	 * supplierUrl, once that request succeeds.
	 */
	public int isSupportOffer = 1;
	public String supplierUrl;
	
	/**
	 * 添加Fragment
	 */
	private FragmentStatePagerAdapter mFragmentPagerAdapter = new FragmentStatePagerAdapter(this.getSupportFragmentManager()) {

		/**
		 * 按下标创建对应的Fragment
		 */
		public Fragment getItem(int position) {
			// Positions follow the tab order used in onCheckedChanged: 0 home, 1 search, 2 card
			// contacts, 3 me.
			Fragment fragment;
			switch (position) {
				case 0:
					fragment = HomeFragment.newInstance();
					break;
				case 1:
					fragment = SearchFragment.newInstance();
					break;
				case 2:
					fragment = ContactsFragmentList.newInstance();
					break;
				case 3:
					fragment = MeFragment.newInstance();
					break;
				default:
					Toast.makeText(MainActivity.this, "默认返回空了", Toast.LENGTH_LONG).show();
					fragment = HomeFragment.newInstance();
					break;
			}
			return fragment;
		}

		/**
		 * 获取Fragment个数 20个，实际上只有4个有效果
		 */
		public int getCount() {
			return FRAGMENT_NUM;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Marks the main screen as open; SplashActivity checks this flag and, when it is set,
		// skips the splash and token fetch and only routes a deep link.
		GCApp.isOpen = true;
		fromSplash = getIntent().getBooleanExtra("fromSplash", false);
		// Without a token the process ends unless the launching intent set fromSplash true, as
		// GuideActivity does.
		if (GCApp.secretToken.length() == 0) {
			if (!fromSplash) {
				System.exit(0);
			}
		}
		fromSplash = false;
		sp = this.getSharedPreferences(Constants.getSharedPreferencesName(), Context.MODE_PRIVATE);
		setContentView(R.layout.main_activity);
		initViews();
		// Instantiates the me fragment first and then home, so both are added to the container
		// before any tab is pressed.
		setFragment(3);
		setFragment(0);
		// A deep link recorded by SplashActivity takes priority over a pending push; the flag is
		// cleared first so the link is routed only once.
		if (GCApp.fromWap) {
			GCApp.fromWap = false;
			switchForWap();
		}
		else {
			// Type 5 and -1 (no push) are not dispatched here. onNewIntent calls switchTo for any
			// type.
			if (GCApp.type != 5 && GCApp.type >= 0) {
				switchTo();
			}
		}

		new SuppertOffer().start();
		this.startNotifyTask();
	}

	@Override
	protected void onResume() {
		System.out.println("MainActivity*****************onResume");
		super.onResume();
		
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		StatService.onPause(this);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.DestroyFragmentItems();
		System.out.println("MainActivity*****************onDestroy");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		System.out.println("*****************bianName = onNewIntent");
		super.onNewIntent(intent);
		// Runs the push dispatch for whatever GCApp.type holds, including 5, which onCreate skips;
		// the new intent itself is not read.
		this.switchTo();
	}

	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Home and card stay reachable without a token; any other tab shows a retry dialog and
		// falls back to home.
		if (TextUtils.isEmpty(GCApp.secretToken) && checkedId != R.id.main_activity_home && checkedId != R.id.main_activity_card) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
			dialog.setTitle("验证失败").setMessage(GCApp.tipsStr).setNegativeButton("取消", null).setPositiveButton("重试", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					MainActivity.this.startGetToken();
				}
			}).show();
			RadioButton homeBtn = (RadioButton) group.findViewById(R.id.main_activity_home);
			// Checking home from inside the listener fires onCheckedChanged again with the home
			// id, which takes the else branch and shows fragment 0.
			homeBtn.setChecked(true);
		}
		else {
			int tab_item = 0;
			switch (checkedId) {
				case R.id.main_activity_search:
					tab_item = 1;
					break;
				case R.id.main_activity_card:
					tab_item = 2;
					break;
				case R.id.main_activity_me:
					tab_item = 3;
					break;
				default:
					break;
			}
			this.setFragment(tab_item);
		}
	}

	/**
	 * 初始化布局
	 */
	private void initViews() {
		mContainer = (FrameLayout) this.findViewById(R.id.main_activity_container);
		radioGroup = (RadioGroup) this.findViewById(R.id.main_radioGroup);
		radioGroup.setOnCheckedChangeListener(this);
	}

	/**
	 * 设置显示Fragment
	 * 
	 * @param position
	 *            页面下标
	 */
	private void setFragment(int position) {
		// instantiateItem reuses a fragment already created for this position or builds one with
		// getItem, and finishUpdate commits the pending fragment transaction so the change applies
		// now. The primary item is reported at index 0 whatever position was asked for.
		Fragment fragment = (Fragment) mFragmentPagerAdapter.instantiateItem(mContainer, position);
		mFragmentPagerAdapter.setPrimaryItem(mContainer, 0, fragment);
		mFragmentPagerAdapter.finishUpdate(mContainer);
	}

	public void DestroyFragmentItems() {
		// Each index in Constants.TAB_ITEMS is instantiated and then destroyed; an exception for
		// one tab is swallowed so the remaining tabs are still processed.
		int length = Constants.TAB_ITEMS.length;
		for (int i = 0; i < length; i++) {
			try {
				Object destroyObj = mFragmentPagerAdapter.instantiateItem(mContainer, Constants.TAB_ITEMS[i]);
				mFragmentPagerAdapter.destroyItem(mContainer, Constants.TAB_ITEMS[i], destroyObj);
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * Fetches a server notice for the current user. doInBackground returns 0 with message filled
	 * on success, and 601 or 603 passed through from the response code. It returns 2 for no
	 * response, any other code, or JSON that cannot be parsed.
	 */
	class NotifyTask extends AsyncTask<String, Integer, Integer> {

		private String message;

		@Override
		protected Integer doInBackground(String... params) {
			Integer nResult = -1;
			ServiceUrl su = new ServiceUrl("alertmsg");
			su.setServiceKey("uid", "randcode", "pushno", "uniquestr");
			su.setServiceValue(params[0], params[1], params[2], GCApp.uniqueStr);
			ClientRequest client = new ClientRequest(MainActivity.this.getApplicationContext());
			String result = client.getJson(su.getServiceValue());
			if (result == null) {
				nResult = 2;
			}
			else {
				try {
					JSONObject jsonObj = new JSONObject(result);
					int nCode = jsonObj.optInt("code");
					if (nCode == 601) {
						nResult = nCode;
						return nResult;
					}
					if (nCode == 603) {
						nResult = nCode;
						return nResult;
					}
					if (nCode != 200) {
						nResult = 2;
						return nResult;
					}
					// A 200 reply without a data object throws here and is reported as 2.
					JSONObject dataObj = jsonObj.getJSONObject("data");
					message = dataObj.optString("message");
					nResult = 0;
				}
				catch (JSONException e) {
					e.printStackTrace();
					nResult = 2;
				}
			}
			return nResult;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result == 0) {
				// The notice is dropped when the activity is finishing or being recreated.
				if (MainActivity.this.isFinishing() || MainActivity.this.isChangingConfigurations()) {
					return;
				}
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this).setTitle("通知").setMessage(message).setCancelable(false).setPositiveButton("知道了", null);
				alertDialog.show();
			}
			else {
				// Code 2 is silent; 601 and 603 go to the base-class handlers.
				if (result != 2) {
					if (result == 601) {
						MainActivity.this.error601Refresh();
					}
					else if (result == 603) {
						MainActivity.this.error603();
					}
				}
			}
		}
	}

	public void switchTo() {
		// The pending type is read and reset to -1 at once, so each push target is opened only
		// once even if switchTo runs again.
		int type = GCApp.type;
		GCApp.type = -1;
		Intent intent = new Intent();
		switch (type) {
			case 0:
				intent.setClass(MainActivity.this, InquiryReplyActivity.class);
				intent.putExtra("extra.inquiry.id", GCApp.tid);
				startActivity(intent);
				break;
			case 1:
				intent.setClass(MainActivity.this, CardDetailActivity.class);
				intent.putExtra("cardId", GCApp.tid);
				startActivity(intent);
				break;
			case 2:
				intent.setClass(MainActivity.this, MessageDetailAct.class);
				intent.putExtra("msgId", GCApp.tid);
				startActivity(intent);
				break;
			case 3:
				intent.setClass(MainActivity.this, InquiryActivity.class);
				startActivity(intent);
				break;
			case 4:
				intent.setClass(MainActivity.this, ProductWebDetailActivity.class);
				intent.putExtra("webUrl", GCApp.pushStr);
				intent.putExtra("noticeTitle", "努力加载中...");
				startActivity(intent);
				break;
			// Type 5 switches the user role to 1 and stores it. It checks the me button with the
			// listener detached, so onCheckedChanged and its token check do not run, and attaches
			// the me fragment 200 ms later through myHandler.
			case 5:
				GCApp.userRole = 1;
				PreferenceTool.putInt("user.role", GCApp.userRole);
				myHandler.postDelayed(new Runnable() {
					public void run() {
						setFragment(3);
					}
				}, 200);
				radioGroup.setOnCheckedChangeListener(null);
				RadioButton bMe = (RadioButton) radioGroup.findViewById(R.id.main_activity_me);
				bMe.setChecked(true);
				radioGroup.setOnCheckedChangeListener(MainActivity.this);
				break;
			// Any other value, including the -1 left by an earlier dispatch, sets hasUpgradeApp
			// and shows the home fragment.
			default:
				hasUpgradeApp = true;
				setFragment(0);
				break;
		}
	}

	/**
	 * Created with the activity on the main thread and used in this class only for postDelayed; it
	 * handles no messages itself.
	 */
	Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

		}
	};

	/**
	 * Mirrors SplashActivity.switchForWap but reads the target, keyword and id from GCApp; a
	 * target string that matches none of the branches opens nothing.
	 */
	private void switchForWap() {
		Intent intent = new Intent();
		if (GCApp.targetPage.equals("product:search:keyword")) {
			intent.setClass(MainActivity.this, ProductResultActivity.class);
			intent.putExtra("extra.from.web.product.search", true);
			intent.putExtra("extra.search.word", GCApp.keyWord);
			this.startActivity(intent);
		}
		else if (GCApp.targetPage.equals("product:cate:cateid")) {
			intent.setClass(MainActivity.this, ProductResultActivity.class);
			intent.putExtra("extra.from.web.product.cate", true);
			intent.putExtra("extra.catalog.id", GCApp.wtid);
			this.startActivity(intent);
		}
		else if (GCApp.targetPage.equals("product:featured:pid")) {
			intent.setClass(MainActivity.this, ProductDetailActivity.class);
			intent.putExtra("productId", GCApp.wtid);
			this.startActivity(intent);
		}
		else if (GCApp.targetPage.equals("product:description:pid")) {
			intent.setClass(MainActivity.this, ProductWebDetailActivity.class);
			intent.putExtra("webUrl", "http://m.shop.example/p/d" + GCApp.wtid + ".html");
			this.startActivity(intent);
		}
		else if (GCApp.targetPage.equals("company:search:keyword")) {
			intent.setClass(MainActivity.this, CompanyResultActivity.class);
			intent.putExtra("extra.search.word", GCApp.keyWord);
			this.startActivity(intent);
		}
		else if (GCApp.targetPage.equals("company:featured:cid")) {
			intent.setClass(MainActivity.this, CompanyDetailActivity.class);
			intent.putExtra("extra.company.id", GCApp.wtid);
			this.startActivity(intent);
		}
		else if (GCApp.targetPage.equals("company:product:cid")) {
			intent.setClass(MainActivity.this, CompanyProductActivity.class);
			intent.putExtra("extra.company.id", GCApp.wtid);
			this.startActivity(intent);
		}
		else if (GCApp.targetPage.equals("company:certificate:cid")) {
			intent.setClass(MainActivity.this, CompanyCertificateActivity.class);
			intent.putExtra("extra.company.id", GCApp.wtid);
			this.startActivity(intent);
		}
	}

	private void startNotifyTask() {
		String[] params = new String[3];
		// All four conditions must hold to send real credentials; otherwise every parameter is an
		// empty string, e.g. a uid of 0 sends three empty values.
		if (GCApp.getUerVo() != null && GCApp.getUerVo().getUid() > 0 && !TextUtils.isEmpty(GCApp.getUerVo().getRandCode()) && !TextUtils.isEmpty(GCApp.getPushId())) {
			params[0] = GCApp.getUerVo().getUid() + "";
			params[1] = GCApp.getUerVo().getRandCode();
			params[2] = GCApp.getPushId();
		}
		else {
			params[0] = "";
			params[1] = "";
			params[2] = "";
		}
		NotifyTask task = new NotifyTask();
		task.execute(params);
	}

	private void startGetToken() {
		// The handler is bound to the calling thread's looper, which is the main thread when the
		// retry dialog calls this.
		Looper looper = Looper.myLooper();
		HomeTokenHandler mHandler = new HomeTokenHandler(this, sp, looper);
		new GetTokenThread(this, mHandler).start();
	}

	private void exitBy2Click() {
		// A first press arms the flag and schedules its reset after 2000 ms on the timer's own
		// thread, which cancels the timer so that thread ends. A second press while armed clears
		// the token and finishes.
		if (!isExit) {
			isExit = true;
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			final Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {

				@Override
				public void run() {
					isExit = false; 
					tExit.cancel();
				}
			}, 2000); // 2秒后取消退出状态
		}
		else {
			new ClearToken().start();
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitBy2Click(); // 调用双击退出函数
		}
		// super.onKeyDown is never called and every key returns false; back only runs the
		// two-press check.
		return false;
	}
	
	/**
	 * Sends the cleartoken request with the unique string and ignores the reply, then ends the
	 * whole process whether or not the request succeeded.
	 */
	class ClearToken extends Thread {
		public void run() {
			ServiceUrl su = new ServiceUrl("cleartoken");
			su.setServiceKey("uniquestr");
			su.setServiceValue(GCApp.uniqueStr);
			ClientRequest client = new ClientRequest(MainActivity.this.getApplicationContext(), 10000);
			client.getJson(su.getServiceValue());
			System.exit(0);
		}
	}
	
	class SuppertOffer extends Thread {
		
		/**
		 * Runs on its own thread. On a 200 reply, isview defaults to 1 when absent; on any failure
		 * both fields keep their previous values.
		 */
		public void run() {
			String url = "http://cnrestapi.example/version";
			ClientRequest client = new ClientRequest(MainActivity.this.getApplicationContext(), 20000);
			String result = client.getJson(url);
			if (result != null) {
				try {
					JSONObject jsonObj = new JSONObject(result);				
					int nCode = jsonObj.optInt("code");
					if (nCode == 200) {
						JSONObject jsonObj1 = jsonObj.getJSONObject("data");
						isSupportOffer = jsonObj1.optInt("isview", 1);
						supplierUrl = jsonObj1.optString("url");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (NullPointerException e1) {
					e1.printStackTrace();
				}
			}
		}
	}
}
