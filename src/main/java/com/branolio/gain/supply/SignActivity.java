/*
 * Shows a daily sign-in screen: a sign button, a coin total and one reward row per entry of the
 * sign_type resource, each row with a progress bar and a claim button. On creation, today's cached
 * sign data from PreferenceTool is rendered directly; otherwise DetailTask fetches it from the
 * server. SignTask (sign in) and DrawTask (claim one row's reward) post form fields and parse the
 * same JSON layout. Each task's onPostExecute feeds a setSign overload, which redraws the button
 * and calls SignManage.setItemView. Each task's doInBackground also writes the latest numbers back
 * to the cache.
 */
package com.branolio.gain.supply;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.CodeGCActivity;
import com.branolio.gain.util.CommonUtil;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.util.NetworkUtil;
import com.branolio.gain.util.PreferenceTool;
import com.branolio.gain.util.TaskResult;
import com.branolio.gain.util.TimeUtil;
import com.branolio.gain.vo.UserVo;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * @说明: 每日签到
 * 
 */
public class SignActivity extends CodeGCActivity implements OnClickListener {

	private TextView tvCoin;
	private TextView tvHelp;
	private TextView tvSign;
	/**
	 * Builds and owns the reward rows; created in initView, so any setSign call must come after
	 * initView has run.
	 */
	private SignManage signManage;
	/**
	 * Set when a SignTask is started and cleared at the end of that task's onPostExecute, so
	 * repeated taps on the sign button start only one request at a time.
	 */
	private boolean isSignRunning = false;
	private boolean isDrawRunning = false;
	/**
	 * Field positions inside the comma-separated "sign.data" string written by
	 * putSignDataToPreference; the order there must match these indexes.
	 */
	private static final int INDEX_COINS = 0;
	private static final int INDEX_DAYS = 1;
	private static final int INDEX_IS_SIGN = 2;
	private static final int INDEX_IS_1STEP = 3;
	private static final int INDEX_IS_2STEP = 4;
	private static final int INDEX_IS_3STEP = 5;
	private static final int INDEX_IS_4STEP = 6;
	private static final int INDEX_IS_5STEP = 7;

	/**
	 * initView runs before iniData because iniData may call setSign at once from the cache, and
	 * setSign needs tvCoin, tvSign and the rows built by signManage.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.supply_activity_sign);
		bindActivity(this);
		initView();
		iniData();
	}

	/**
	 * The StatService call here is paired with the one in onPause so the statistics library sees
	 * this screen's visible period.
	 */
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

	/**
	 * The title bar back button, the help text and the sign button all share this listener, told
	 * apart by view id.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_title_bar_ib_left:
			this.onBackPressed();
			break;
		case R.id.supply_activity_sign_tv_help:// 帮助
			showHelpDialog();
			break;
		case R.id.supply_activity_sign_tv_sign:// 签到
			startSignTask();
			break;
		default:
			break;
		}
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		this.showArrowLeft();
		this.setArrowLeftClickListener(this);
		this.setTitleText(R.string.supply_sign);
		// The reload handler is also this activity, but onClick has no case for its id, so a
		// reload tap falls to default and does nothing.
		this.setReloadClickListener(this);

		tvCoin = (TextView) findViewById(R.id.supply_activity_sign_tv_coin);
		tvHelp = (TextView) findViewById(R.id.supply_activity_sign_tv_help);
		tvHelp.setOnClickListener(this);
		tvSign = (TextView) findViewById(R.id.supply_activity_sign_tv_sign);
		tvSign.setOnClickListener(this);

		signManage = new SignManage(this);
		// Builds the rows with 0 days, so each label reads "0/N天" and no progress is set until
		// real data arrives through setItemView.
		signManage.initView(0);
	}

	/** 初始化数据 */
	private void iniData() {
		// Chooses the data source: today's cached values, or a DetailTask request when the cache
		// is missing, empty or stamped on another day.
		UserVo userVo = GCApp.getUerVo();

		// 从本地缓存读取签到数据,如果满足则不到服务器获取签到详细数据
		long signTime = PreferenceTool.getLong("sign.time", 0);
		String signData = PreferenceTool.getString("sign.data");
		// For example, a "sign.time" stamp from earlier today with a non-empty "sign.data" skips
		// the network; a stamp of 0 (never stored) or from yesterday triggers the request.
		if (signTime > 0 && TimeUtil.isToday(signTime) && !TextUtils.isEmpty(signData)) {// 缓存的签到时间为今天
			// A cached value such as "120,3,1,1,0,0,0,0" gives coins 120, days 3, signed 1, first
			// step claimed 1 and the other four steps 0.
			String[] signDataArray = signData.split(",");
			DetailTaskResult dtr = new DetailTaskResult();
			dtr.setCoins(Integer.parseInt(signDataArray[INDEX_COINS]));
			dtr.setDays(Integer.parseInt(signDataArray[INDEX_DAYS]));
			dtr.setIsSign(Integer.parseInt(signDataArray[INDEX_IS_SIGN]));
			SparseIntArray sparseStepArray = new SparseIntArray();
			// Step flags are keyed by the sign_type day counts in resource order, matching how the
			// tasks build the same map from the server's is_1step to is_5step.
			int[] signTypeArray = getResources().getIntArray(R.array.sign_type);
			sparseStepArray.append(signTypeArray[0], Integer.parseInt(signDataArray[INDEX_IS_1STEP]));
			sparseStepArray.append(signTypeArray[1], Integer.parseInt(signDataArray[INDEX_IS_2STEP]));
			sparseStepArray.append(signTypeArray[2], Integer.parseInt(signDataArray[INDEX_IS_3STEP]));
			sparseStepArray.append(signTypeArray[3], Integer.parseInt(signDataArray[INDEX_IS_4STEP]));
			sparseStepArray.append(signTypeArray[4], Integer.parseInt(signDataArray[INDEX_IS_5STEP]));
			dtr.setSparseStepArray(sparseStepArray);
			setSign(dtr);
		} else {
			// With no logged-in user, uid and randcode are sent as empty strings instead of being
			// omitted.
			String uid = "";
			String randcode = "";
			if (userVo != null) {
				uid = String.valueOf(userVo.getUid());
				randcode = userVo.getRandCode();
			}
			DetailTask task = new DetailTask(this);
			// Argument order must match DetailTask's PARAMETERS array, since doInBackground pairs
			// them by index; the last two values fill the version and device fields.
			task.execute(uid, randcode, GCApp.getPushId(), GCApp.secretToken, "1.7.1", "2");
		}
	}

	/** 设置签到 */
	private void setSign(DetailTaskResult result) {
		// Always updates the coin text and the rows, but restyles the sign button only when
		// is_sign is 1; otherwise the button keeps its current look and stays clickable.
		int coins = result.getCoins();
		tvCoin.setText("工厂币:" + coins);
		int days = result.getDays();
		int is_sign = result.getIsSign();
		if (is_sign == 1) {// 已签到
			String totalDays = getString(R.string.supply_this_month_sign_days, days);
			tvSign.setText(totalDays);
			int color = getResources().getColor(R.color.sign_btn_txt_grey);
			tvSign.setTextColor(color);
			tvSign.setBackgroundResource(R.drawable.signed_btn);
			// Turning off clicks keeps an already-signed user from starting another SignTask from
			// this button.
			tvSign.setClickable(false);
		}

		// 设置进度
		SparseIntArray sparseStepArray = result.getSparseStepArray();
		// Refreshes every row's label, progress and claim button from the day count and the
		// per-step claimed flags.
		signManage.setItemView(days, sparseStepArray);
	}

	/** 设置签到 */
	private void setSign(SignTaskResult result) {
		// Same rendering as the DetailTaskResult overload, used after a sign request succeeds.
		int coins = result.getCoins();
		tvCoin.setText("工厂币:" + coins);
		int days = result.getDays();
		int is_sign = result.getIsSign();
		if (is_sign == 1) {// 已签到
			String totalDays = getString(R.string.supply_this_month_sign_days, days);
			tvSign.setText(totalDays);
			int color = getResources().getColor(R.color.sign_btn_txt_grey);
			tvSign.setTextColor(color);
			tvSign.setBackgroundResource(R.drawable.signed_btn);
			tvSign.setClickable(false);
		}

		// 设置进度
		SparseIntArray sparseStepArray = result.getSparseStepArray();
		signManage.setItemView(days, sparseStepArray);
	}

	/** 设置签到 */
	private void setSign(DrawTaskResult result) {
		// Same rendering as the other overloads, used after a claim request succeeds.
		int coins = result.getCoins();
		tvCoin.setText("工厂币:" + coins);
		int days = result.getDays();
		int is_sign = result.getIsSign();
		if (is_sign == 1) {// 已签到
			String totalDays = getString(R.string.supply_this_month_sign_days, days);
			tvSign.setText(totalDays);
			int color = getResources().getColor(R.color.sign_btn_txt_grey);
			tvSign.setTextColor(color);
			tvSign.setBackgroundResource(R.drawable.signed_btn);
			tvSign.setClickable(false);
		}
		// 设置进度
		SparseIntArray sparseStepArray = result.getSparseStepArray();
		signManage.setItemView(days, sparseStepArray);
	}

	/**
	 * 签到按钮消息
	 */
	private void startSignTask() {
		// Ignores taps while an earlier SignTask has not yet reached onPostExecute.
		if (!isSignRunning) {
			UserVo userVo = GCApp.getUerVo();
			String uid = "";
			String randcode = "";
			if (userVo != null) {
				uid = String.valueOf(userVo.getUid());
				randcode = userVo.getRandCode();
			}
			SignTask task = new SignTask(this);
			task.execute(uid, randcode, GCApp.getPushId(), GCApp.secretToken, "1.7.1", "2");
			// The flag is raised after execute; execute only queues the work, and onPostExecute
			// runs later on this same thread, so the flag is set before it can be cleared.
			isSignRunning = true;
		}
	}

	/** 领取工厂币 **/
	private void startDrawTask(String type) {
		// The type argument comes from a row's tag, e.g. row index 2 sends "3step".
		UserVo userVo = GCApp.getUerVo();
		String uid = "";
		String randcode = "";
		if (userVo != null) {
			uid = String.valueOf(userVo.getUid());
			randcode = userVo.getRandCode();
		}
		DrawTask task = new DrawTask(this);
		// The type value sits second to match DrawTask's PARAMETERS order, which differs from the
		// other two tasks.
		task.execute(uid, type, randcode, GCApp.getPushId(), GCApp.secretToken, "1.7.1", "2");
	}

	/** 将签到数据存入缓存 */
	private void putSignDataToPreference(int coins, int days, int is_sign, int is_1step, int is_2step, int is_3step, int is_4step, int is_5step) {
		// Eight values joined in the order read back through the INDEX_ constants in iniData, e.g.
		// coins 50, days 2, signed 1 and no steps claimed gives "50,2,1,0,0,0,0,0".
		PreferenceTool.putString("sign.data", coins + "," + days + "," + is_sign + "," + is_1step + "," + is_2step + "," + is_3step + "," + is_4step + "," + is_5step);
		// The write time is what iniData passes to TimeUtil.isToday, so the cache is only reused
		// on the day it was stored.
		PreferenceTool.putLong("sign.time", System.currentTimeMillis());
		PreferenceTool.commit();
	}

	/**
	 * 显示签到帮助文档
	 */
	private void showHelpDialog() {
		// Builds the dialog around a WebView that shows a bundled HTML asset.
		final Dialog dialog = new Dialog(this, R.style.SignHelpDialog);
		LayoutInflater inflater = LayoutInflater.from(this);
		View layout = inflater.inflate(R.layout.supply_activity_sign_help_dialog, null);
		dialog.addContentView(layout, new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		WebView webView = (WebView) dialog.findViewById(R.id.supply_activity_sign_help_dialog_webView);
		webView.loadUrl("file:///android_asset/html/sign_regulation_help.html");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The dialog is only shown once the page has finished loading, so it never appears
				// empty; if loading never finishes, the dialog never opens.
				dialog.show();
			}
		});
		TextView tvClose = (TextView) dialog.findViewById(R.id.supply_activity_sign_help_dialog_tv_close);
		tvClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing only dismisses the dialog; a new dialog and WebView are built on each
				// help tap.
				dialog.dismiss();
			}
		});
	}

	/**
	 * @说明: 签到控制类
	 * 
	 */
	private class SignManage {
		private SignActivity theActivity;
		private LinearLayout signLinear;
		/**
		 * Kept from initView so setItemView walks the same day thresholds in the same order.
		 */
		private int[] signTypeArray;
		/**
		 * Keyed by row index 0..n-1, the same index stored as each claim button's tag.
		 */
		private SparseArray<ViewHolder> signHolderArray;

		public SignManage(SignActivity activity) {
			signHolderArray = new SparseArray<ViewHolder>();
			theActivity = activity;
		}

		/** 初始化数据 **/
		public void initView(int days) {
			// Appends one inflated row per sign_type entry to the container; calling it again
			// would add a second set of rows.
			signLinear = (LinearLayout) theActivity.findViewById(R.id.supply_activity_sign_linear); // 主容器
			// LayoutParams
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// A 16-pixel bottom margin separates stacked rows.
			lp.setMargins(0, 0, 0, 16);
			Resources res = theActivity.getResources();
			// 天数以及工厂币
			signTypeArray = res.getIntArray(R.array.sign_type);
			// sign_coin is read by the same index as sign_type, so it needs at least as many
			// entries.
			String[] signCoinArray = res.getStringArray(R.array.sign_coin);

			// 动态添加View
			for (int i = 0; i < signTypeArray.length; i++) {
				ViewHolder holder = new ViewHolder();
				View item = View.inflate(theActivity, R.layout.supply_activity_sign_item, null);
				holder.tvDays = (TextView) item.findViewById(R.id.supply_activity_sign_item_tv_days);
				holder.tvCoins = (TextView) item.findViewById(R.id.supply_activity_sign_item_tv_coins);

				holder.progressBar = (ProgressBar) item.findViewById(R.id.supply_activity_sign_item_progressBar);
				holder.tvDraw = (TextView) item.findViewById(R.id.supply_activity_sign_item_tv_draw);
				// Rows start non-clickable; setItemView enables a claim button only when its step
				// is reachable and unclaimed.
				holder.tvDraw.setClickable(false);
				holder.tvDraw.setTag(i);
				holder.tvDraw.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						int tag = (Integer) v.getTag();
						// The tag is the zero-based row index, so the first row sends "1step", in
						// line with the server's is_1step flag.
						theActivity.startDrawTask((tag + 1) + "step");
					}
				});
				int signType = signTypeArray[i];
				// The label caps at the threshold: days 10 with a threshold of 7 shows "7/7天",
				// days 4 shows "4/7天".
				if (days > signType) {
					holder.tvDays.setText(signType + "/" + signType + "天");
				} else {
					holder.tvDays.setText(days + "/" + signType + "天");
				}
				holder.tvCoins.setText(signCoinArray[i]);
				if (days > 0) {
					// Progress is days over threshold as a percentage, cut to an int: days 5,
					// threshold 7 gives 71; days 10 gives 142, above the usual maximum of 100.
					int progress = (int) (((float) days / signTypeArray[i]) * 100);
					holder.progressBar.setProgress(progress);
				}
				signLinear.addView(item, lp);
				signHolderArray.put(i, holder);
			}
		}

		/** 设置 **/
		public void setItemView(int days, SparseIntArray sparseStepArray) {
			// Relies on initView having filled signTypeArray; before that the field is null and
			// the loop would fail.
			for (int i = 0; i < signTypeArray.length; i++) {
				int signType = signTypeArray[i];
				ViewHolder holder = signHolderArray.get(i);
				// Rows missing from the holder map are skipped rather than failing.
				if (holder != null) {
					if (days > signType) {
						holder.tvDays.setText(signType + "/" + signType + "天");
					} else {
						holder.tvDays.setText(days + "/" + signType + "天");
					}
					if (days > 0) {
						// Progress is only set when days is positive, so a count of 0 leaves each
						// bar at its previous value instead of resetting it.
						int progress = (int) (((float) days / signType) * 100);
						holder.progressBar.setProgress(progress);
					}

					Resources res = theActivity.getResources();
					// 若为0说明更未领取
					int strId, bgColorId;
					ColorStateList txtColor;
					boolean clickable;
					// SparseIntArray.get returns 0 for an absent key, so a threshold missing from
					// the map counts as not yet claimed.
					int is_step = sparseStepArray.get(signType);
					// Three states: unclaimed and reached (red, clickable), unclaimed and not
					// reached (grey, disabled), or already claimed (grey, "has drawn" text).
					if (is_step == 0) {
						// Reached means days at least the threshold: with a threshold of 7, days 7
						// enables the claim and days 6 does not.
						if (days >= signType) {
							// 可领取
							strId = R.string.supply_draw;
							bgColorId = R.color.sign_btn_bg_red;
							txtColor = res.getColorStateList(R.color.sign_btn_txt_yellow_selector);
							clickable = true;
						} else {
							// 未可领取
							strId = R.string.supply_draw;
							bgColorId = R.color.sign_btn_bg_grey;
							txtColor = res.getColorStateList(R.color.sign_btn_txt_grey);
							clickable = false;
						}
					} else {
						// 已领取
						strId = R.string.supply_has_drawn;
						bgColorId = R.color.sign_btn_bg_grey;
						txtColor = res.getColorStateList(R.color.sign_btn_txt_grey);
						clickable = false;
					}
					holder.tvDraw.setText(strId);
					holder.tvDraw.setTextColor(txtColor);
					holder.tvDraw.setBackgroundResource(bgColorId);
					// Clickability is set last, after the text, color and background for the same
					// state.
					holder.tvDraw.setClickable(clickable);
				}
			}
		}
	}

	/**
	 * 一个条目 View
	 * 
	 */
	public static class ViewHolder {
		/** 天数**/
		public TextView tvDays;
		/** 工厂币**/
		public TextView tvCoins;
		/** 进度条**/
		public ProgressBar progressBar;
		/** 领取按钮**/
		public TextView tvDraw;
	}

	/**
	 * 获取签到详情
	 * 
	 */
	private class DetailTask extends AsyncTask<String, Integer, DetailTaskResult> {
		/** 所属的Activity **/
		private SignActivity theActivity;
		/** 用于显示一个进度提示窗口 **/
		private ProgressDialog mProgressDialog;
		/** 提交的参数 **/
		private final String[] PARAMETERS = { "uid", "randcode", "pushno", "token", "version", "device" };

		/**
		 * Keeps a strong field reference to the activity, used for the dialog, resources, the
		 * cache write and callbacks.
		 */
		public DetailTask(SignActivity activity) {
			WeakReference<SignActivity> wrActivity = new WeakReference<SignActivity>(activity);
			theActivity = wrActivity.get();
		}

		@Override
		protected void onPreExecute() {
			// The dialog is built once per task instance and shown before the background work
			// starts; it is not cancelable, so the user waits for a result.
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(theActivity);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setMessage("正在加载...");
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);
			}
			mProgressDialog.show();
		}

		/**
		 * Posts the fields, then fills the result from the JSON: "code" at the top level, "status"
		 * and "message" under "data", and the sign details under "data.data" only when status is
		 * 1.
		 */
		@Override
		protected DetailTaskResult doInBackground(String... params) {
			DetailTaskResult taskResult = new DetailTaskResult();
			SparseIntArray sparseStepArray = new SparseIntArray();
			Map<String, String> forms = new HashMap<String, String>();
			int length = params.length;
			// Pairs each argument with the field name at the same position; more arguments than
			// PARAMETERS entries would overflow the array.
			for (int i = 0; i < length; i++) {
				forms.put(PARAMETERS[i], params[i]);
			}
			try {
				HttpResponse httpResponse = NetworkUtil.doPost("https://api.example/sign", forms);
				if (httpResponse == null) {
					// -2 marks "no response object at all", kept apart from the -1 used for
					// exceptions.
					taskResult.setCode(-2);
					return taskResult;
				}
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				// Any other HTTP status, or an empty body, skips parsing and returns the result
				// with none of its fields set here.
				if (statusCode == HttpStatus.SC_OK) {
					String strResponse = EntityUtils.toString(httpResponse.getEntity());
					if (!TextUtils.isEmpty(strResponse)) {
						JSONObject jsonResponse = new JSONObject(strResponse);
						// code,200执行data中的结果, 601刷新缓存,603退出登陆
						int code = jsonResponse.optInt("code");
						// status 1表示获取成功, 0表示获取失败
						int status = 0;
						// message 获取失败提示信息
						String message = "";
						JSONObject jsonData = jsonResponse.optJSONObject("data");
						if (jsonData != null) {
							status = jsonData.optInt("status");
							message = jsonData.optString("message");
							JSONObject jsonSignData = jsonData.optJSONObject("data");
							// Only status 1 reads "data.data"; if that inner object were absent,
							// the optInt calls on it would throw and the catch would set code -1.
							if (status == 1) {
								// 连续签到天数
								int days = jsonSignData.optInt("days");
								taskResult.setDays(days);
								// 工厂币
								int coins = jsonSignData.optInt("gcbs");
								taskResult.setCoins(coins);
								// 是否签到
								int is_sign = jsonSignData.optInt("is_sign");
								taskResult.setIsSign(is_sign);

								Resources res = theActivity.getResources();
								// The five flags are mapped onto the first five sign_type entries;
								// fewer than five entries would throw an index error.
								int[] signTypeArray = res.getIntArray(R.array.sign_type);
								// 领取情况
								int is_1step = jsonSignData.optInt("is_1step");
								sparseStepArray.append(signTypeArray[0], is_1step);
								int is_2step = jsonSignData.optInt("is_2step");
								sparseStepArray.append(signTypeArray[1], is_2step);
								int is_3step = jsonSignData.optInt("is_3step");
								sparseStepArray.append(signTypeArray[2], is_3step);
								int is_4step = jsonSignData.optInt("is_4step");
								sparseStepArray.append(signTypeArray[3], is_4step);
								int is_5step = jsonSignData.optInt("is_5step");
								sparseStepArray.append(signTypeArray[4], is_5step);
								taskResult.setSparseStepArray(sparseStepArray);
								// Caches from the background thread, so a later onCreate the same
								// day can render without a request.
								theActivity.putSignDataToPreference(coins, days, is_sign, is_1step, is_2step, is_3step, is_4step, is_5step);
							}
						}
						// The top-level code is stored even when "data" is missing, in which case
						// status stays 0 and message stays empty.
						taskResult.setCode(code);
						taskResult.setMessage(message);
						taskResult.setStatus(status);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any parse, I/O or other exception turns into code -1, which onPostExecute
				// handles in its general failure branch.
				taskResult.setCode(-1);
			}
			return taskResult;
		}

		@Override
		protected void onPostExecute(DetailTaskResult result) {
			// 200 with status 1 renders the data; 200 with another status or any other code shows
			// the server message or a fixed fallback; 601 and 603 go to the inherited handlers.
			int code = result.getCode();
			if (code == 200) {// 正常
				dismissProgressDialog();
				int status = result.getStatus();
				if (status == 1) {
					theActivity.setSign(result);
				} else {
					String message = result.getMessage();
					if (!TextUtils.isEmpty(message)) {
						CommonUtil.showToast(theActivity, message);
					} else {
						CommonUtil.showToast(theActivity, "获取失败");
					}
				}
			} else if (code == 601) {// 刷新缓存
				// For 601 the inherited refresh runs before the dialog is dismissed and a retry
				// message is shown.
				error601Refresh();
				dismissProgressDialog();
				CommonUtil.showToast(theActivity, "获取失败，请稍后再试");
			} else if (code == 603) {// 退出登录
				dismissProgressDialog();
				// For 603 the dialog is dismissed before the inherited handler runs.
				error603Finish();
			} else {
				dismissProgressDialog();
				String message = result.getMessage();
				if (!TextUtils.isEmpty(message)) {
					CommonUtil.showToast(theActivity, message);
				} else {
					CommonUtil.showToast(theActivity, "获取失败");
				}
			}
		}

		/** 处理关闭提示框 **/
		private void dismissProgressDialog() {
			// Null check covers a task whose onPreExecute never created the dialog.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		}
	}

	/**
	 * 获取详情结果数据
	 */
	private class DetailTaskResult extends TaskResult {
		/** 连续签到天数 **/
		private int days;
		/** 获取工厂币**/
		private int coins;
		/** 签到情况**/
		private int is_sign;
		/** 领取情况 **/
		private SparseIntArray sparseStepArray = new SparseIntArray();

		public int getDays() {
			return days;
		}

		public void setDays(int days) {
			this.days = days;
		}

		public int getCoins() {
			return coins;
		}

		public void setCoins(int coins) {
			this.coins = coins;
		}

		public int getIsSign() {
			return is_sign;
		}

		public void setIsSign(int is_sign) {
			this.is_sign = is_sign;
		}

		public SparseIntArray getSparseStepArray() {
			return sparseStepArray;
		}

		/**
		 * Clears the current map, then keeps the caller's map itself rather than a copy, so later
		 * changes by the caller show through.
		 */
		public void setSparseStepArray(SparseIntArray sparseStepArray) {
			this.sparseStepArray.clear();
			this.sparseStepArray = sparseStepArray;
		}
	}

	/**
	 * Sends the sign-in request with the same six fields as DetailTask and parses the same JSON
	 * layout; on success the refreshed totals are cached and rendered.
	 */
	private class SignTask extends AsyncTask<String, Integer, SignTaskResult> {
		/** 所属的Activity **/
		private SignActivity theActivity;
		/** 用于显示一个进度提示窗口 **/
		private ProgressDialog mProgressDialog;
		/** 提交的参数 **/
		private final String[] PARAMETERS = { "uid", "randcode", "pushno", "token", "version", "device" };

		public SignTask(SignActivity activity) {
			WeakReference<SignActivity> wrActivity = new WeakReference<SignActivity>(activity);
			theActivity = wrActivity.get();
		}

		@Override
		protected void onPreExecute() {
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(theActivity);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setMessage("正在签到...");
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);
			}
			mProgressDialog.show();
		}

		@Override
		protected SignTaskResult doInBackground(String... params) {
			// The sparse map is filled only on status 1; otherwise the result keeps its own empty
			// map.
			SignTaskResult signResult = new SignTaskResult();
			SparseIntArray sparseStepArray = new SparseIntArray();
			Map<String, String> forms = new HashMap<String, String>();
			int length = params.length;
			for (int i = 0; i < length; i++) {
				// Same index pairing as DetailTask; startSignTask supplies exactly six values.
				forms.put(PARAMETERS[i], params[i]);
			}
			try {
				HttpResponse httpResponse = NetworkUtil.doPost("https://api.example/supplier", forms);
				if (httpResponse == null) {
					signResult.setCode(-2);
					return signResult;
				}
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					String strResponse = EntityUtils.toString(httpResponse.getEntity());
					if (!TextUtils.isEmpty(strResponse)) {
						JSONObject jsonResponse = new JSONObject(strResponse);
						// code,200执行data中的结果, 601刷新缓存,603退出登陆
						int code = jsonResponse.optInt("code");
						// status 1表示获取成功, 0表示获取失败
						int status = 0;
						// message 获取失败提示信息
						String message = "";
						JSONObject jsonData = jsonResponse.optJSONObject("data");
						if (jsonData != null) {
							status = jsonData.optInt("status");
							message = jsonData.optString("message");
							JSONObject jsonSignData = jsonData.optJSONObject("data");
							if (status == 1) {
								// 连续签到天数
								int days = jsonSignData.optInt("days");
								signResult.setDays(days);
								// 工厂币
								int coins = jsonSignData.optInt("gcbs");
								signResult.setCoins(coins);
								// 是否签到
								int is_sign = jsonSignData.optInt("is_sign");
								signResult.setIsSign(is_sign);

								Resources res = theActivity.getResources();
								int[] signTypeArray = res.getIntArray(R.array.sign_type);
								// 领取情况
								int is_1step = jsonSignData.optInt("is_1step");
								sparseStepArray.append(signTypeArray[0], is_1step);
								int is_2step = jsonSignData.optInt("is_2step");
								sparseStepArray.append(signTypeArray[1], is_2step);
								int is_3step = jsonSignData.optInt("is_3step");
								sparseStepArray.append(signTypeArray[2], is_3step);
								int is_4step = jsonSignData.optInt("is_4step");
								sparseStepArray.append(signTypeArray[3], is_4step);
								int is_5step = jsonSignData.optInt("is_5step");
								sparseStepArray.append(signTypeArray[4], is_5step);
								signResult.setSparseStepArray(sparseStepArray);
								theActivity.putSignDataToPreference(coins, days, is_sign, is_1step, is_2step, is_3step, is_4step, is_5step);
							}
						}
						signResult.setCode(code);
						signResult.setMessage(message);
						signResult.setStatus(status);
					}
				}
			} catch (Exception e) {
				// Unlike the other two tasks, an exception here leaves the result code as it was
				// and does not set -1.
				e.printStackTrace();
			}
			return signResult;
		}

		@Override
		protected void onPostExecute(SignTaskResult result) {
			int code = result.getCode();
			// The server message is read up front because the success branch also shows it as a
			// toast.
			String message = result.getMessage();
			if (code == 200) {// 正常
				dismissProgressDialog();
				int status = result.getStatus();
				if (status == 1) {// 签到成功
					theActivity.setSign(result);
					// On success the server's message is shown after the screen is redrawn; an
					// empty message still goes to showToast.
					CommonUtil.showToast(theActivity, message);
				} else {
					if (!TextUtils.isEmpty(message)) {
						CommonUtil.showToast(theActivity, message);
					} else {
						CommonUtil.showToast(theActivity, "签到失败");
					}
				}
			} else if (code == 601) {// 刷新缓存
				error601Refresh();
				dismissProgressDialog();
				CommonUtil.showToast(theActivity, "签到失败，请稍后再试");
			} else if (code == 603) {// 退出登录
				dismissProgressDialog();
				error603Finish();
			} else {
				dismissProgressDialog();
				if (!TextUtils.isEmpty(message)) {
					CommonUtil.showToast(theActivity, message);
				} else {
					CommonUtil.showToast(theActivity, "签到失败");
				}
			}
			// Cleared after every outcome, including failures and 603, so the sign button can
			// start a new request.
			theActivity.isSignRunning = false;
		}

		/** 处理关闭提示框 **/
		private void dismissProgressDialog() {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		}
	}

	/** 签到结果 **/
	private class SignTaskResult extends TaskResult {
		/** 连续签到天数 **/
		private int days;
		/** 当前领取多少工厂币 **/
		private int coin;
		/** 获取工厂币**/
		private int coins;
		/** 签到情况**/
		private int is_sign;
		/** 领取情况 **/
		private SparseIntArray sparseStepArray = new SparseIntArray();

		public int getDays() {
			return days;
		}

		public void setDays(int days) {
			this.days = days;
		}

		/**
		 * Holds the amount earned by one sign-in, separate from the coins total.
		 */
		public int getCoin() {
			return coin;
		}

		public void setCoin(int coin) {
			this.coin = coin;
		}

		public int getCoins() {
			return coins;
		}

		public void setCoins(int coins) {
			this.coins = coins;
		}

		public int getIsSign() {
			return is_sign;
		}

		public void setIsSign(int is_sign) {
			this.is_sign = is_sign;
		}

		public SparseIntArray getSparseStepArray() {
			return sparseStepArray;
		}

		/**
		 * Stores a copy, so later changes to the caller's map do not reach this result.
		 */
		public void setSparseStepArray(SparseIntArray sparseStepArray) {
			this.sparseStepArray.clear();
			this.sparseStepArray = sparseStepArray.clone();
		}
	}

	/** 获取工厂币**/
	private class DrawTask extends AsyncTask<String, Integer, DrawTaskResult> {
		/** 所属的Activity **/
		private SignActivity theActivity;
		/** 用于显示一个进度提示窗口 **/
		private ProgressDialog mProgressDialog;
		/** 提交的参数 **/
		private final String[] PARAMETERS = { "uid", "type", "randcode", "pushno", "token", "version", "device" };

		/**
		 * Holds the activity the same way as the other two tasks.
		 */
		public DrawTask(SignActivity activity) {
			WeakReference<SignActivity> wrActivity = new WeakReference<SignActivity>(activity);
			theActivity = wrActivity.get();
		}

		@Override
		protected void onPreExecute() {
			// Built once per task and shown with a non-cancelable spinner until onPostExecute
			// dismisses it.
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(theActivity);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setMessage("正在领取...");
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);
			}
			mProgressDialog.show();
		}

		@Override
		protected DrawTaskResult doInBackground(String... params) {
			// Same parsing as DetailTask, but the request carries the extra "type" field naming
			// which step to claim.
			DrawTaskResult taskResult = new DrawTaskResult();
			SparseIntArray sparseStepArray = new SparseIntArray();
			Map<String, String> forms = new HashMap<String, String>();
			int length = params.length;
			for (int i = 0; i < length; i++) {
				// Seven arguments are expected here, in the order uid, type, randcode, pushno,
				// token, version, device.
				forms.put(PARAMETERS[i], params[i]);
			}
			try {
				HttpResponse httpResponse = NetworkUtil.doPost("https://api.example/sign", forms);
				if (httpResponse == null) {
					taskResult.setCode(-2);
					return taskResult;
				}
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					String strResponse = EntityUtils.toString(httpResponse.getEntity());
					if (!TextUtils.isEmpty(strResponse)) {
						JSONObject jsonResponse = new JSONObject(strResponse);
						// code,200执行data中的结果, 601刷新缓存,603退出登陆
						int code = jsonResponse.optInt("code");
						// status 1表示获取成功, 0表示获取失败
						int status = 0;
						// message 获取失败提示信息
						String message = "";
						JSONObject jsonData = jsonResponse.optJSONObject("data");
						if (jsonData != null) {
							status = jsonData.optInt("status");
							message = jsonData.optString("message");
							JSONObject jsonSignData = jsonData.optJSONObject("data");
							if (status == 1) {
								// 连续签到天数
								int days = jsonSignData.optInt("days");
								taskResult.setDays(days);
								// 工厂币
								int coins = jsonSignData.optInt("gcbs");
								taskResult.setCoins(coins);
								// 是否签到
								int is_sign = jsonSignData.optInt("is_sign");
								taskResult.setIsSign(is_sign);

								Resources res = theActivity.getResources();
								int[] signTypeArray = res.getIntArray(R.array.sign_type);
								// 领取情况
								int is_1step = jsonSignData.optInt("is_1step");
								sparseStepArray.append(signTypeArray[0], is_1step);
								int is_2step = jsonSignData.optInt("is_2step");
								sparseStepArray.append(signTypeArray[1], is_2step);
								int is_3step = jsonSignData.optInt("is_3step");
								sparseStepArray.append(signTypeArray[2], is_3step);
								int is_4step = jsonSignData.optInt("is_4step");
								sparseStepArray.append(signTypeArray[3], is_4step);
								int is_5step = jsonSignData.optInt("is_5step");
								sparseStepArray.append(signTypeArray[4], is_5step);
								taskResult.setSparseStepArray(sparseStepArray);
								theActivity.putSignDataToPreference(coins, days, is_sign, is_1step, is_2step, is_3step, is_4step, is_5step);
							}
						}
						taskResult.setCode(code);
						taskResult.setMessage(message);
						taskResult.setStatus(status);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Exceptions become code -1, as in DetailTask.
				taskResult.setCode(-1);
			}
			return taskResult;
		}

		@Override
		protected void onPostExecute(DrawTaskResult result) {
			// Same branching as SignTask's onPostExecute, but with claim-specific fallback texts;
			// there is no running flag to reset.
			int code = result.getCode();
			String message = result.getMessage();
			if (code == 200) {// 正常
				dismissProgressDialog();
				int status = result.getStatus();
				if (status == 1) {//获取成功
					// Redraws with the returned totals, so the claimed row switches to the "has
					// drawn" state when its flag comes back non-zero.
					theActivity.setSign(result);
					CommonUtil.showToast(theActivity, message);
				} else {
					if (!TextUtils.isEmpty(message)) {
						CommonUtil.showToast(theActivity, message);
					} else {
						CommonUtil.showToast(theActivity, "领取失败");
					}
				}
			} else if (code == 601) {// 刷新缓存
				error601Refresh();
				dismissProgressDialog();
				CommonUtil.showToast(theActivity, "领取失败，请稍后再试");
			} else if (code == 603) {// 退出登录
				dismissProgressDialog();
				error603Finish();
			} else {
				dismissProgressDialog();
				if (!TextUtils.isEmpty(message)) {
					CommonUtil.showToast(theActivity, message);
				} else {
					CommonUtil.showToast(theActivity, "领取失败");
				}
			}
		}
		/** 处理关闭提示框 **/
		private void dismissProgressDialog() {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		}
	}

	/**获取工厂币结果**/
	private class DrawTaskResult extends TaskResult {
		/** 连续签到天数 **/
		private int days;
		/** 获取工厂币 **/
		private int coins;
		/** 签到情况 **/
		private int is_sign;
		/** 领取状态 **/
		private SparseIntArray sparseStepArray = new SparseIntArray();

		public int getDays() {
			return days;
		}

		public void setDays(int days) {
			this.days = days;
		}

		public int getCoins() {
			return coins;
		}

		public void setCoins(int coins) {
			this.coins = coins;
		}

		public int getIsSign() {
			return is_sign;
		}

		public void setIsSign(int is_sign) {
			this.is_sign = is_sign;
		}

		public SparseIntArray getSparseStepArray() {
			return sparseStepArray;
		}

		/**
		 * Like SignTaskResult, stores a copy of the given map.
		 */
		public void setSparseStepArray(SparseIntArray sparseStepArray) {
			this.sparseStepArray.clear();
			this.sparseStepArray = sparseStepArray.clone();
		}
	}
}
