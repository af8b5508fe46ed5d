/*
 * Shows the seller's products in two tabs: under review (list0, server type 1) and on sale (list1,
 * server type 0). Each tab is a pull-up list that GetDataTask fills one page at a time. The radio
 * group switches tabs, and the tab's first display builds its adapter and loads page 1. An on-sale
 * row's share button stores the row in release and opens a dialog of four platforms; a finished
 * share comes back through SharePlat, which starts AddAwardTask to record it and refresh the row's
 * share time. Every task returns an integer code from the background thread and acts on it in
 * onPostExecute on the main thread.
 */
package com.branolio.gain.sell;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.ShareCodeActivity;
import com.branolio.gain.common.SharePlatIntfc;
import com.branolio.gain.util.CommonUtil;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.util.MD5;
import com.branolio.gain.util.TimeUtil;
import com.branolio.gain.vo.ReleaseProEntityVo;
import com.branolio.gain.webservice.ClientRequest;
import com.branolio.gain.webservice.ServiceUrl;
import com.branolio.gain.widget.GCListDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我要销售主页面
 */
public class SellMainActivity extends ShareCodeActivity implements
		OnClickListener, OnCheckedChangeListener {

	/**
	 * Tab switch: button cut0 shows the review list and cut1 shows the on-sale list; its listener
	 * drives every tab change and first load.
	 */
	private RadioGroup cutRadioView;

	/**
	 * Review tab (list0, type 1); puListView1 below is the on-sale tab (list1, type 0).
	 */
	private PullToRefreshListView puListView0;
	private PullToRefreshListView puListView1;
	private ListView listView0;
	private ListView listView1;

	private TextView resendView;

	/**
	 * Each adapter is created lazily the first time its tab is checked, so a null adapter means
	 * that tab has never been shown.
	 */
	private ReleaseAdapter0 adapter0;
	private ReleaseAdapter1 adapter1;
	/**
	 * Rows are only appended, in GetDataTask.onPostExecute on the main thread; nothing here
	 * removes them.
	 */
	private List<ReleaseProEntityVo> list0 = new ArrayList<ReleaseProEntityVo>();
	private List<ReleaseProEntityVo> list1 = new ArrayList<ReleaseProEntityVo>();

	// 产品类型 0发布，1审核
	private int productTatus;
	/**
	 * Which tab is visible: 0 for review, 1 for on sale. It decides the progress dialog and the
	 * empty-list message.
	 */
	private int currentItem;
	/**
	 * Next page to request for each list. Each starts at 1 and rises only after a successful load,
	 * so a failed page is asked for again. A value of 1 also means the tab's first load, which
	 * shows the progress dialog.
	 */
	private int page0 = 1, page1 = 1;

	/**
	 * Shared loader, used for on-sale thumbnails and for the synchronous bitmap loads that the
	 * share actions need.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Built in onCreate; it caches in memory and on disk and shows placeholders while loading, for
	 * an empty URI and on failure.
	 */
	private DisplayImageOptions mOptions;

	/**
	 * Looked up only on the first call to initErrorTips, so it stays null until an error or empty
	 * result has been shown.
	 */
	private LinearLayout errorView;

	/**
	 * Request codes for ShareShowActivity. onActivityResult uses them to tell which platform's
	 * edited text is coming back.
	 */
	private static int EDIT_SINA = 21;
	private static int EDIT_TENCENT = 22;
	/**
	 * Share text returned by ShareShowActivity; request code 1 reuses whatever is stored here.
	 */
	private String shareCon;
	/**
	 * On-sale row whose share button was tapped last. The share dialogs, onActivityResult,
	 * SharePlat and AddAwardTask all read it, so it must be set before any of them run.
	 */
	private ReleaseProEntityVo release;
	/**
	 * Tip icon of the platform picked in the share dialog. SharePlat switches it to the off icon
	 * when that share succeeds.
	 */
	private ImageView shareTips;
	/**
	 * Slot order is fixed: 0 for the first platform, 1 for the second, 2 for qzone and 3 for
	 * moments. ShareListener picks its slot by index.
	 */
	private ImageView[] shareTipsArr = new ImageView[4];

	/**
	 * The ProductType extra defaults to 1. A value of 1 sets productTatus to 0 and checks the
	 * on-sale button; any other value sets it to 1 and checks the review button. Checking a button
	 * fires onCheckedChanged, which performs the first load. For that reason initView and
	 * initListener must run before the setChecked calls, or nothing loads.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int temp = getIntent().getIntExtra("ProductType", 1);

		if (temp == 1) {
			productTatus = 0;
		} else {
			productTatus = 1;
		}

		setContentView(R.layout.sell_main_activity);
		mOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.nopic_100_loading)
				.showImageForEmptyUri(R.drawable.nopic_100)
				.showImageOnFail(R.drawable.nopic_100).cacheOnDisc(true)
				.cacheInMemory(true).bitmapConfig(Bitmap.Config.ARGB_8888)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();

		bindActivity(SellMainActivity.this);
		initView();
		initListener();
		if (productTatus == 1) {
			((RadioButton) cutRadioView
					.findViewById(R.id.sell_main_activity_cut0)).setChecked(true);
		} else {
			((RadioButton) cutRadioView
					.findViewById(R.id.sell_main_activity_cut1)).setChecked(true);
		}

		// SharePlat is handed to the inherited share setup, and its callbacks are how share
		// results reach this activity.
		SharePlat sharePlat = new SharePlat();
		initialize(sharePlat);
	}

	/**
	 * Reports the page to the statistics library. onPause must report the matching end.
	 */
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	/**
	 * Replaces the stored intent so that later getIntent calls see the new one, then passes it to
	 * the inherited api with wxEvent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		System.out.println("*****************bianName = onNewIntent");
		setIntent(intent);
		api.handleIntent(intent, wxEvent);
	}

	/**
	 * All three branches read release, so a row must already have been chosen. Request code 1
	 * shares again with the stored shareCon. The two edit codes first take the edited text from
	 * ShareShowActivity; only EDIT_SINA passes true as the second argument.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == RESULT_OK) {
			shareWithPicture(release.getPicUrl() + "-100x100.jpg", false, shareCon);
		} else if (requestCode == EDIT_SINA && resultCode == RESULT_OK) {
			shareCon = data.getStringExtra("shareCon");
			shareWithPicture(release.getPicUrl() + "-100x100.jpg", true, shareCon);

		} else if (requestCode == EDIT_TENCENT && resultCode == RESULT_OK) {
			shareCon = data.getStringExtra("shareCon");
			shareWithPicture(release.getPicUrl() + "-100x100.jpg", false, shareCon);
		}
	}

	/**
	 * Both lists allow only the pull from the end, so the only gesture is load-more. Its label is
	 * changed on the end loading layout.
	 */
	private void initView() {
		showArrowLeft();
		setTitleText("我要销售");
		cutRadioView = (RadioGroup) findViewById(R.id.sell_main_activity_cut);

		puListView0 = (PullToRefreshListView) findViewById(R.id.sell_main_activity_frame0);

		puListView0.setMode(Mode.PULL_FROM_END);
		puListView0.getLoadingLayoutProxy(false, true).setPullLabel(
				"向上滑动加载更多");

		puListView1 = (PullToRefreshListView) findViewById(R.id.sell_main_activity_frame1);
		puListView1.setMode(Mode.PULL_FROM_END);
		puListView1.getLoadingLayoutProxy(false, true).setPullLabel(
				"向上滑动加载更多");

		listView0 = puListView0.getRefreshableView();
		listView0.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView1 = puListView1.getRefreshableView();
		listView1.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		resendView = (TextView) findViewById(R.id.sell_main_activity_resend);
	}

	private void initListener() {
		setArrowLeftClickListener(this);
		cutRadioView.setOnCheckedChangeListener(this);
		resendView.setOnClickListener(this);
	}

	/**
	 * Review list: pulling up from the end loads the next page0 page with type 1.
	 */
	private void initVerifyListView() {
		adapter0 = new ReleaseAdapter0();
		puListView0.setAdapter(adapter0);

		puListView0.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (Mode.PULL_FROM_START == puListView0.getCurrentMode()) {
					// 点击顶部

				} else if (Mode.PULL_FROM_END == puListView0.getCurrentMode()) {
					// 上拉加载
					GetDataTask task = new GetDataTask();
					task.execute(1);

				}
			}
		});
	}

	/**
	 * On-sale list: pulling up from the end loads the next page1 page with type 0.
	 */
	private void initPutawayListView() {
		adapter1 = new ReleaseAdapter1();
		puListView1.setAdapter(adapter1);
		puListView1.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (Mode.PULL_FROM_START == puListView1.getCurrentMode()) {
					// 点击顶部
				} else if (Mode.PULL_FROM_END == puListView1.getCurrentMode()) {
					// 上拉加载
					GetDataTask task = new GetDataTask();
					task.execute(0);
				}

			}
		});
	}

	/**
	 * Code 204 with the visible tab's list empty shows that tab's empty message, and a tap
	 * reloads. Code 204 with rows already loaded means no further page, so only a toast appears.
	 * Code 601 and every other code show the second tip with a tap-to-retry. The retry passes
	 * productTatus, which onCheckedChanged keeps equal to the visible tab's server type.
	 */
	private void initErrorTips(int errorCode) {
		if (errorView == null) {
			errorView = (LinearLayout) findViewById(R.id.message_list_error);
		}

		TextView tips0View = (TextView) errorView.findViewById(R.id.error_tips0);
		TextView tips1View = (TextView) errorView.findViewById(R.id.error_tips1);
		// The tap target is the parent of the second tip, and each call replaces its click
		// listener.
		final View uploadiew = (View) tips1View.getParent();

		switch (errorCode) {
		case 204:
			// 当列表为空显示提示
			if ((currentItem == 0 && list0.size() == 0)
					|| (currentItem == 1 && list1.size() == 0)) {
				errorView.setVisibility(View.VISIBLE);
				tips0View.setVisibility(View.VISIBLE);
				if (currentItem == 0) {
					tips0View.setText(CommonUtil.getAlertMessage(this,
							"NULLDenyProduct"));
				} else if (currentItem == 1) {
					tips0View.setText(CommonUtil.getAlertMessage(this,
							"NULLOnSale"));
				}
				tips1View.setVisibility(View.GONE);

				uploadiew.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						GetDataTask task = new GetDataTask();
						task.execute(productTatus);
						errorView.setVisibility(View.GONE);
					}
				});

			} else {
				Toast.makeText(this, "已加载完所有数据", 500).show();
			}
			break;

		case 601:
			errorView.setVisibility(View.VISIBLE);
			tips0View.setVisibility(View.GONE);
			tips1View.setVisibility(View.VISIBLE);
			uploadiew.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					GetDataTask task = new GetDataTask();
					task.execute(productTatus);
					errorView.setVisibility(View.GONE);
				}
			});

			break;

		default:
			errorView.setVisibility(View.VISIBLE);
			tips0View.setVisibility(View.GONE);
			tips1View.setVisibility(View.VISIBLE);
			uploadiew.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					GetDataTask task = new GetDataTask();
					task.execute(productTatus);
					errorView.setVisibility(View.GONE);
				}
			});
			break;

		}

	}

	/**
	 * Each platform is refused when its stored share time is less than 86400 seconds (one day)
	 * before now. For example, a share time of 1,000,000 with now at 1,050,000 gives a gap of
	 * 50,000, which is below 86,400, so a toast appears and nothing is shared. Thumbnails are
	 * loaded synchronously as bitmaps for every platform except qzone, which takes the image URL.
	 */
	public void showShare() {
		// Seconds, not milliseconds, to match the share times the server returns and AddAwardTask
		// stores.
		final long currentTime = System.currentTimeMillis() / 1000L;

		GCListDialog.Builder builder = new GCListDialog.Builder(this);

		builder.setTitleVisible(true);
		builder.setTitle("请选择");
		final CharSequence[] items = new CharSequence[] { "新浪微博", "腾讯微博",
				"QQ空间", "微信朋友圈" };
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				System.out.println("*****************getProName = "
						+ release.getProName());
				if (which == 0) {
					if (currentTime
							- (Integer) release.getShareTime().get("sinawb") < 86400L) {
						Toast.makeText(SellMainActivity.this,
								"亲,此产品在此平台今天已分享", Toast.LENGTH_SHORT).show();
						return;
					}
					sinaAction(imageLoader.loadImageSync(release.getPicUrl()
							+ "-100x100.jpg"), release.getProName(), GCApp
							.getComInfoVo().getMobileUrl());

				} else if (which == 1) {
					if (currentTime
							- (Integer) release.getShareTime().get("txwb") < 86400L) {
						Toast.makeText(SellMainActivity.this,
								"亲,此产品在此平台今天已分享", Toast.LENGTH_SHORT).show();
						return;
					}
					tencentWeiboAction(
							imageLoader.loadImageSync(release.getPicUrl()
									+ "-100x100.jpg"), release.getProName(),
							GCApp.getComInfoVo().getMobileUrl());

				} else if (which == 2) {
					if (currentTime
							- (Integer) release.getShareTime().get("qzone") < 86400L) {
						Toast.makeText(SellMainActivity.this,
								"亲,此产品在此平台今天已分享", Toast.LENGTH_SHORT).show();
						return;
					}
					String description = "￥" + release.getPrice() + "--"
							+ GCApp.getComInfoVo().getCompanyName();
					qzoneAction(release.getPicUrl() + "-100x100.jpg",
							release.getProName(), description, GCApp
									.getComInfoVo().getMobileUrl());

				} else if (which == 3) {
					if (currentTime
							- (Integer) release.getShareTime().get("wxmoments") < 86400L) {
						Toast.makeText(SellMainActivity.this,
								"亲,此产品在此平台今天已分享", Toast.LENGTH_SHORT).show();
						return;
					}
					String description = "￥" + release.getPrice() + "--"
							+ GCApp.getComInfoVo().getCompanyName();
					WMomentsAction(
							imageLoader.loadImageSync(release.getPicUrl()
									+ "-100x100.jpg"), release.getProName(),
							description, GCApp.getComInfoVo().getMobileUrl());
				}
			}
		});
		GCListDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Builds the custom share dialog. Each platform shared within the last 86400 seconds gets the
	 * off tip icon and a disabled button. One ShareListener serves all four buttons.
	 */
	private void showShareTips() {
		final long currentTime = System.currentTimeMillis() / 1000L;
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		Window window = dlg.getWindow();

		// 清除FLAG_ALT_FOCUSABLE_IM，使对话框可弹出输入法
		window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		// 设置窗口的内容页面
		window.setContentView(R.layout.sell_share_dialog);

		TextView closeView = (TextView) window
				.findViewById(R.id.sell_share_dialog_close);
		closeView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});

		ImageView sinaView = (ImageView) window
				.findViewById(R.id.sell_share_dialog_sina);
		ImageView tencentView = (ImageView) window
				.findViewById(R.id.sell_share_dialog_tencent);
		ImageView qzoneView = (ImageView) window
				.findViewById(R.id.sell_share_dialog_qzone);
		ImageView momentView = (ImageView) window
				.findViewById(R.id.sell_share_dialog_moment);

		ImageView sinaTips = (ImageView) window
				.findViewById(R.id.sell_share_dialog_sina_tips);
		ImageView tencentTips = (ImageView) window
				.findViewById(R.id.sell_share_dialog_tencent_tips);
		ImageView qzoneTips = (ImageView) window
				.findViewById(R.id.sell_share_dialog_qzone_tips);
		ImageView momentTips = (ImageView) window
				.findViewById(R.id.sell_share_dialog_moment_tips);

		// ShareListener reads these slots later to set shareTips, so they must be filled before
		// any button can be tapped.
		shareTipsArr[0] = sinaTips;
		shareTipsArr[1] = tencentTips;
		shareTipsArr[2] = qzoneTips;
		shareTipsArr[3] = momentTips;

		ShareListener shareLis = new ShareListener();

		if (currentTime - (Integer) release.getShareTime().get("sinawb") < 86400L) {
			sinaTips.setImageResource(R.drawable.ico_share_off);
			sinaView.setEnabled(false);
		}

		if (currentTime - (Integer) release.getShareTime().get("txwb") < 86400L) {
			tencentTips.setImageResource(R.drawable.ico_share_off);
			tencentView.setEnabled(false);
		}

		if (currentTime - (Integer) release.getShareTime().get("qzone") < 86400L) {
			qzoneTips.setImageResource(R.drawable.ico_share_off);
			qzoneView.setEnabled(false);
		}

		if (currentTime - (Integer) release.getShareTime().get("wxmoments") < 86400L) {
			momentTips.setImageResource(R.drawable.ico_share_off);
			momentView.setEnabled(false);
		}

		sinaView.setOnClickListener(shareLis);
		tencentView.setOnClickListener(shareLis);
		qzoneView.setOnClickListener(shareLis);
		momentView.setOnClickListener(shareLis);
	}

	/**
	 * Builds the product page link from the id, ending in "d<proId>.html"; proId 42 gives a path
	 * ending in d42.html.
	 */
	private String getProUrl(int proId) {
		String proUrl = "http://m.shop.example/p/d" + proId + ".html";
		return proUrl;
	}

	/**
	 * Sets shareTips first so that SharePlat can grey the right icon later. The first two
	 * platforms go to ShareShowActivity so the user can edit the text, and their result returns to
	 * onActivityResult under EDIT_SINA or EDIT_TENCENT. Qzone and moments share directly with a
	 * product link.
	 */
	private class ShareListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.sell_share_dialog_sina) {

				shareTips = shareTipsArr[0];
				Intent intent = new Intent(SellMainActivity.this,
						ShareShowActivity.class);
				intent.putExtra("shareCon",
						release.getProName()
								+ "--"
								+ getProUrl(release.getProId())
								+ " 『我在用优品汇手机客户端，"
								+ "你也快来下载吧http://dl.shop.example/app』");
				startActivityForResult(intent, EDIT_SINA);

			} else if (v.getId() == R.id.sell_share_dialog_tencent) {

				shareTips = shareTipsArr[1];
				Intent intent = new Intent(SellMainActivity.this,
						ShareShowActivity.class);
				intent.putExtra("shareCon",
						release.getProName()
								+ "--"
								+ getProUrl(release.getProId())
								+ " 『我在用优品汇手机客户端，"
								+ "你也快来下载吧http://dl.shop.example/app』");
				startActivityForResult(intent, EDIT_TENCENT);

			} else if (v.getId() == R.id.sell_share_dialog_qzone) {

				shareTips = shareTipsArr[2];
				String description = "￥" + release.getPrice() + "--"
						+ GCApp.getComInfoVo().getCompanyName()
						+ " 『我在用优品汇手机客户端，"
						+ "你也快来下载吧http://dl.shop.example/app』";

				qzoneAction(release.getPicUrl() + "-100x100.jpg",
						release.getProName(), description,
						getProUrl(release.getProId()));

			} else if (v.getId() == R.id.sell_share_dialog_moment) {

				shareTips = shareTipsArr[3];
				String description = "￥" + release.getPrice() + "--"
						+ GCApp.getComInfoVo().getCompanyName()
						+ " 『我在用优品汇手机客户端，"
						+ "你也快来下载吧http://dl.shop.example/app』";

				// For moments, the name and description are joined into one text and an empty
				// description is passed.
				WMomentsAction(
						imageLoader.loadImageSync(release.getPicUrl()
								+ "-100x100.jpg"),
						release.getProName() + "\n" + description, "",
						getProUrl(release.getProId()));
			}

		}
	}

	/**
	 * Hides any error panel, then records the tab in currentItem and its server type in
	 * productTatus. On a tab's first visit it builds the adapter and loads; later visits load
	 * again only if that list is still empty. The resend button is visible only on the on-sale
	 * tab.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		System.out.println("*****************onCheckedChanged");
		if (errorView != null) {
			errorView.setVisibility(View.GONE);
		}

		switch (checkedId) {
		case R.id.sell_main_activity_cut0:
			currentItem = 0;
			productTatus = 1;
			if (adapter0 == null) {
				initVerifyListView();
				GetDataTask task = new GetDataTask();
				task.execute(1);
			} else {
				if (list0.size() == 0) {
					GetDataTask task = new GetDataTask();
					task.execute(1);
				}
			}

			puListView0.setVisibility(View.VISIBLE);
			listView0.setVisibility(View.VISIBLE);
			puListView1.setVisibility(View.GONE);
			listView1.setVisibility(View.GONE);
			resendView.setVisibility(View.GONE);
			break;
		case R.id.sell_main_activity_cut1:
			currentItem = 1;
			productTatus = 0;
			if (adapter1 == null) {
				initPutawayListView();
				GetDataTask task = new GetDataTask();
				task.execute(0);

			} else {

				if (list1.size() == 0) {
					GetDataTask task = new GetDataTask();
					task.execute(0);
				}
			}

			listView1.setVisibility(View.VISIBLE);
			puListView1.setVisibility(View.VISIBLE);
			resendView.setVisibility(View.VISIBLE);
			listView0.setVisibility(View.GONE);
			puListView0.setVisibility(View.GONE);
			break;

		}
	}

	/**
	 * The title bar back arrow closes the activity; the resend button starts ResendProTask.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.common_title_bar_ib_left) {
			finish();
		} else if (v.getId() == R.id.sell_main_activity_resend) {
			ResendProTask task = new ResendProTask();
			task.execute();
		}

	}

	/**
	 * 分享成功后赠送工厂币
	 */
	class AddAwardTask extends AsyncTask<String, Integer, Integer> {
		private String pid;
		private String time;
		private String plat;
		private String auth;

		/**
		 * Default text for code 2; a code-200 reply replaces it with the server's message.
		 */
		private String message = "操作失败,请检查网络连接";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			pid = params[0];
			time = params[1];
			plat = params[2];
			auth = new MD5().getMD5ofStr(
					"AUTH_SALT_PLACEHOLDER" + pid + time + plat)
					.toLowerCase();

			ServiceUrl su = new ServiceUrl("product");
			su.setServiceKey("pushno", "randcode", "uid", "pid", "time",
					"plat", "auth");
			su.setServiceValue(GCApp.getPushId(), GCApp.getUerVo()
					.getRandCode(), GCApp.getUerVo().getUid() + "", pid, time,
					plat, auth);
			int nCode;
			ClientRequest client = new ClientRequest(getApplicationContext());
			String json = client.getJsonByRest("POST", su.getServiceValue());
			if (json == null) {
				return 2;
			} else {
				try {
					JSONObject jsonObj = new JSONObject(json);
					nCode = jsonObj.optInt("code");
					if (nCode == 601) {
						return 601;
					}

					if (nCode == 603) {
						return 603;
					}

					if (nCode == 200) {
						jsonObj = jsonObj.getJSONObject("data");
						int status = jsonObj.optInt("status");
						message = jsonObj.optString("message");

						if (status == 0) {
							return 2;
						} else if (status == 1) {
							return 0;
						}

					} else if (nCode == 204) {
						return 0;
					} else {
						return 2;
					}

				} catch (JSONException e) {
					e.printStackTrace();
					return 2;
				}

			}

			return 0;
		}

		/**
		 * On 0, the current second is stored under the map key that matches plat: sina to sinawb,
		 * tx to txwb, qq to qzone, wx to wxmoments. The share dialog then disables that platform
		 * for the next day.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch (result) {
			case 0:
				int current = (int) (System.currentTimeMillis() / 1000L);
				Toast.makeText(SellMainActivity.this, "工厂币 +1",
						Toast.LENGTH_SHORT).show();
				if (plat.equals("sina")) {
					release.getShareTime().put("sinawb", current);

				} else if (plat.equals("tx")) {
					release.getShareTime().put("txwb", current);

				} else if (plat.equals("qq")) {
					release.getShareTime().put("qzone", current);

				} else if (plat.equals("wx")) {
					release.getShareTime().put("wxmoments", current);
				}

				break;

			case 601:
				error601();
				break;

			case 603:
				error603();
				break;

			case 2:
				// 请求异常
				Toast.makeText(SellMainActivity.this, message,
						Toast.LENGTH_SHORT).show();
				break;

			}

		}

	}

	/**
	 * 加载数据
	 */
	class GetDataTask extends AsyncTask<Integer, Integer, Integer> {

		private int type;
		private ProgressDialog pd;
		private int page;
		// 本页的产品：后台读取，在主线程加入列表，列表的数据只在主线程改动
		private List<ReleaseProEntityVo> rows = new ArrayList<ReleaseProEntityVo>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog appears only for the visible tab's first page, so later
			// load-more pulls do not block the screen.
			if ((page0 == 1 && currentItem == 0)
					|| (page1 == 1 && currentItem == 1)) {
				pd = ProgressDialog.show(SellMainActivity.this, null,
						getResources().getString(R.string.loading_text), true,
						false);
				pd.setCanceledOnTouchOutside(true);
			}
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			int nCode;
			// type is kept in a field because onPostExecute picks the list and adapter by it.
			type = params[0];
			if (type == 1) {
				// 审核中的产品
				if (page0 > 10) {
					return 10001;
				}
				page = page0;

			} else if (type == 0) {
				if (page1 > 10) {
					return 10002;
				}
				page = page1;
			}

			ServiceUrl su = new ServiceUrl("product");
			// Value order must match this key order.
			su.setServiceKey("pushno", "randcode", "uid", "cid", "type", "page");
			su.setServiceValue(GCApp.getPushId(), GCApp.getUerVo()
					.getRandCode(), GCApp.getUerVo().getUid(), GCApp
					.getComInfoVo().getCid(), type, page);

			ClientRequest client = new ClientRequest(getApplicationContext());
			String json = client.getJsonByRest("GET", su.getServiceValue());
			if (json == null) {
				return 2;
			} else {
				try {
					JSONObject jsonObj = new JSONObject(json);
					nCode = jsonObj.optInt("code");
					if (nCode == 601) {
						return 601;
					}

					if (nCode == 603) {
						return 603;
					}

					if (nCode == 200) {
						JSONArray jsonArr = jsonObj.getJSONArray("data");
						for (int i = 0; i < jsonArr.length(); i++) {
							jsonObj = jsonArr.getJSONObject(i);
							ReleaseProEntityVo release = new ReleaseProEntityVo();
							release.setProId(jsonObj.optInt("pid"));
							release.setProName(jsonObj.optString("proname"));
							release.setPrice(jsonObj.optString("price"));
							release.setPicUrl(jsonObj.optString("imgurl"));
							release.setUnit(jsonObj.optString("unit"));
							release.setEndTime(jsonObj.optInt("endtime"));
							// Only on-sale rows carry a share object. Its server keys qq, sina, tx
							// and wx are renamed to the keys the share dialogs read; a missing key
							// gives 0, which is never within a day.
							if (type == 0) {
								jsonObj = jsonObj.getJSONObject("share");
								Map<String, Integer> shareTime = new HashMap<String, Integer>();

								shareTime.put("qzone", jsonObj.optInt("qq"));
								shareTime.put("sinawb", jsonObj.optInt("sina"));
								shareTime.put("txwb", jsonObj.optInt("tx"));
								shareTime.put("wxmoments", jsonObj.optInt("wx"));
								release.setShareTime(shareTime);
								rows.add(release);
							} else if (type == 1) {
								rows.add(release);
							}

						}
					} else if (nCode == 204) {
						return 204;
					} else {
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
			// Rows are merged and the pull is completed before the result is examined, so the pull
			// indicator stops on every code.
			super.onPostExecute(result);
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			(type == 0 ? list1 : list0).addAll(rows);

			int num;
			// On the on-sale tab, the resend button is shown only when at least one row is loaded.
			if (type == 0) {
				puListView1.onRefreshComplete();
				num = list1.size();
				if (num == 0) {
					resendView.setVisibility(View.GONE);
				} else {
					resendView.setVisibility(View.VISIBLE);
				}
			} else {
				puListView0.onRefreshComplete();
				num = list0.size();
			}

			switch (result) {
			case 0:
				// The page counter advances only here, so after an error the same page is
				// requested again.
				if (type == 0) {
					adapter1.notifyDataSetChanged();
					page1++;
				} else if (type == 1) {
					adapter0.notifyDataSetChanged();
					page0++;
				}

				break;

			case 2:
				// 请求异常
				initErrorTips(2);
				break;

			case 601:
				error601Refresh();
				initErrorTips(601);
				break;

			case 603:
				error603Finish();
				break;

			case 204:
				initErrorTips(204);
				break;

			case 10001:
				Toast.makeText(SellMainActivity.this, "更多审核信息,请移步至电脑查看",
						Toast.LENGTH_SHORT).show();
				break;

			case 10002:
				Toast.makeText(SellMainActivity.this, "更多销售信息,请移步至电脑查看",
						Toast.LENGTH_SHORT).show();
				break;

			}

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

	}

	/**
	 * 重新发布产品
	 */
	class ResendProTask extends AsyncTask<Void, Integer, Integer> {
		private ProgressDialog pd;
		private String message = "产品重发失败,请检查网络连接";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = ProgressDialog.show(SellMainActivity.this, null,
					getResources().getString(R.string.loading_text), true,
					false);
			pd.setCanceledOnTouchOutside(true);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int nCode;
			ServiceUrl su = new ServiceUrl("product");
			su.setServiceKey("pushno", "randcode", "uid", "cid");
			su.setServiceValue(GCApp.getPushId(), GCApp.getUerVo()
					.getRandCode(), GCApp.getUerVo().getUid(), GCApp
					.getComInfoVo().getCid());

			ClientRequest client = new ClientRequest(getApplicationContext());
			String json = client.getJsonByRest("PUT", su.getServiceValue());
			if (json == null) {
				return 2;
			} else {
				try {
					JSONObject jsonObj = new JSONObject(json);
					nCode = jsonObj.optInt("code");
					if (nCode == 601) {
						return 601;
					}

					if (nCode == 603) {
						return 603;
					}

					if (nCode == 200) {
						jsonObj = jsonObj.getJSONObject("data");
						int status = jsonObj.optInt("status");
						message = jsonObj.optString("message");

						if (status == 0) {
							return 2;
						} else if (status == 1) {
							return 0;
						}

					} else if (nCode == 204) {
						return 0;
					} else {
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
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}

			switch (result) {
			case 0:
				Toast.makeText(SellMainActivity.this, message,
						Toast.LENGTH_SHORT).show();
				break;

			case 601:
				error601();
				break;

			case 603:
				error603();
				break;

			case 2:
				// 请求异常
				Toast.makeText(SellMainActivity.this, message,
						Toast.LENGTH_SHORT).show();
				break;

			}

		}

	}

	/**
	 * 审核中的商品列表适配器
	 */
	class ReleaseAdapter0 extends BaseAdapter {

		@Override
		public int getCount() {
			return list0.size();
		}

		@Override
		public Object getItem(int position) {
			// A position past the end returns null instead of throwing.
			if (position < getCount()) {
				return list0.get(position);
			} else {
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ReleaseProEntityVo release = list0.get(position);
			ReleaseHolder holder;

			// Holder pattern: views are looked up once per inflated row and then reused through
			// the tag.
			if (convertView == null) {
				holder = new ReleaseHolder();
				convertView = View.inflate(SellMainActivity.this,
						R.layout.sell_main_verify_item, null);
				holder.picView = (ImageView) convertView
						.findViewById(R.id.sell_main_item_verify_pic);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.sell_main_item_verify_name);
				holder.priceView = (TextView) convertView
						.findViewById(R.id.sell_main_item_verify_price);
				holder.endTimeView = (TextView) convertView
						.findViewById(R.id.sell_main_item_verify_endtime);

				convertView.setTag(holder);
			} else {
				holder = (ReleaseHolder) convertView.getTag();
			}
			Picasso.with(SellMainActivity.this)
			.load(release.getPicUrl() + "-100x100.jpg")
			.error(R.drawable.nopic_100)
			.placeholder(R.drawable.nopic_100_loading)
			.into(holder.picView);
			holder.nameView.setText(release.getProName());
			holder.priceView.setText(String.format(getResources().getString(
					R.string.product_picture_price), release.getPrice()));

			long currentTime = System.currentTimeMillis() / 1000L;
			final int timeout = 2 * 24 * 60 * 60;
			String endTime = TimeUtil.getStrTimeFromLong(
					release.getEndTime() * 1000L, "yyyy-MM-dd");
			// Red when fewer than 172800 seconds (48 hours) remain or the date has passed. An end
			// time of now plus 100000 gives 100000, which is below 172800, so it shows red. Color
			// is set in both branches because reused rows keep their old color.
			if (release.getEndTime() - currentTime < timeout) {
				// 48小时内过期红色显示
				holder.endTimeView.setTextColor(Color.RED);
				holder.endTimeView.setText(String.format(getResources()
						.getString(R.string.sell_cut_endtime), endTime));
			} else {
				holder.endTimeView.setTextColor(Color.BLACK);
				holder.endTimeView.setText(String.format(getResources()
						.getString(R.string.sell_cut_endtime), endTime));
			}

			return convertView;
		}

		class ReleaseHolder {
			ImageView picView;
			TextView nameView;
			TextView priceView;
			TextView endTimeView;
		}
	}

	/**
	 * 已上架的商品列表适配器
	 */
	class ReleaseAdapter1 extends BaseAdapter {

		@Override
		public int getCount() {
			return list1.size();
		}

		@Override
		public Object getItem(int position) {
			if (position < getCount()) {
				return list1.get(position);
			} else {
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ReleaseProEntityVo release = list1.get(position);
			ReleaseHolder holder;

			if (convertView == null) {
				holder = new ReleaseHolder();
				convertView = View.inflate(SellMainActivity.this,
						R.layout.sell_main_putaway_item, null);
				holder.picView = (ImageView) convertView
						.findViewById(R.id.sell_main_item_putaway_pic);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.sell_main_item_putaway_name);
				holder.priceView = (TextView) convertView
						.findViewById(R.id.sell_main_item_putaway_price);
				holder.endTimeView = (TextView) convertView
						.findViewById(R.id.sell_main_item_putaway_endtime);
				holder.shareView = (ImageButton) convertView
						.findViewById(R.id.sell_main_item_putaway_share);
				convertView.setTag(holder);
			} else {
				holder = (ReleaseHolder) convertView.getTag();
			}

			imageLoader.displayImage(release.getPicUrl()
					+ "-100x100.jpg", holder.picView, mOptions, null);

			holder.nameView.setText(release.getProName());
			holder.priceView.setText(String.format(getResources().getString(
					R.string.product_picture_price), release.getPrice()));

			long currentTime = System.currentTimeMillis() / 1000L;
			final int timeout = 2 * 24 * 60 * 60;
			String endTime = TimeUtil.getStrTimeFromLong(
					release.getEndTime() * 1000L, "yyyy-MM-dd");
			if (release.getEndTime() - currentTime < timeout) {
				// 48小时内过期红色显示
				holder.endTimeView.setTextColor(Color.RED);
				holder.endTimeView.setText(String.format(getResources()
						.getString(R.string.sell_cut_endtime), endTime));
			} else {
				holder.endTimeView.setTextColor(Color.BLACK);
				holder.endTimeView.setText(String.format(getResources()
						.getString(R.string.sell_cut_endtime), endTime));
			}
			// The listener is replaced on every bind, so a recycled row shares its current item.
			// The item is stored in both the activity field and GCApp.releasePro because the share
			// code reads both.
			holder.shareView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					SellMainActivity.this.release = release;
					GCApp.releasePro = release;
					showShareTips();
				}
			});

			return convertView;
		}

		class ReleaseHolder {
			ImageView picView;
			TextView nameView;
			TextView priceView;
			TextView endTimeView;
			ImageButton shareView;
		}
	}

	/**
	 * Callbacks from the inherited share flows. A flag of 1 marks success: the selected tip icon
	 * is greyed and AddAwardTask records the share with the product id, the current second and the
	 * platform code sina, tx, wx or qq. Any other flag only shows a toast.
	 */
	class SharePlat implements SharePlatIntfc {

		@Override
		public void shareToSina(int flag) {
			if (flag == 1) {
				shareTips.setImageResource(R.drawable.ico_share_off);
				long currentTime = System.currentTimeMillis() / 1000L;
				AddAwardTask task = new AddAwardTask();
				task.execute(
						release.getProId() + "",
						currentTime + "", "sina");

			} else {
				Toast.makeText(SellMainActivity.this, "为分享成功",
						Toast.LENGTH_SHORT).show();
			}

		}

		@Override
		public void shareToTctWeibo(int flag) {
			if (flag == 1) {
				shareTips.setImageResource(R.drawable.ico_share_off);
				long currentTime = System.currentTimeMillis() / 1000L;
				AddAwardTask task = new AddAwardTask();
				task.execute(
						release.getProId() + "",
						currentTime + "", "tx");

			} else {
				Toast.makeText(SellMainActivity.this, "为分享成功",
						Toast.LENGTH_SHORT).show();
			}

		}

		@Override
		public void shareToWMoments(int flag) {
			if (flag == 1) {
				shareTips.setImageResource(R.drawable.ico_share_off);
				long currentTime = System.currentTimeMillis() / 1000L;
				AddAwardTask task = new AddAwardTask();
				// Moments reads the product id from GCApp.releasePro, which the share button sets
				// together with release.
				task.execute(
						GCApp.releasePro.getProId() + "",
						currentTime + "", "wx");

			} else {
				Toast.makeText(SellMainActivity.this, "为分享成功",
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void shareToQzone(int flag) {
			if (flag == 1) {
				shareTips.setImageResource(R.drawable.ico_share_off);
				long currentTime = System.currentTimeMillis() / 1000L;
				AddAwardTask task = new AddAwardTask();
				task.execute(
						release.getProId() + "",
						currentTime + "", "qq");

			} else {
				Toast.makeText(SellMainActivity.this, "为分享成功",
						Toast.LENGTH_SHORT).show();
			}

		}

	}

}
