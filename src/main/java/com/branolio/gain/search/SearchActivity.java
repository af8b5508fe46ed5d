/*
 * Runs the search screen: as the user types, it waits for a pause, asks the server for related
 * keywords, and lists them. When the input is empty, it lists the saved search history for the
 * category chosen on the check box (product or company) instead. The shared ListView swaps between
 * HistoryAdapter and KeywordAdapter as the input changes. startWaitRunnable is the single entry
 * point for typing, check-box toggles and text set from code; it cancels the pending WaitRunnable
 * so that at most one KeywordTask starts per pause. Starting a search saves the word to the
 * database and the in-memory history, then opens the product or company result screen.
 */
package com.branolio.gain.search;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.baidu.voicerecognition.android.ui.BaiduASRDigitalDialog;
import com.baidu.voicerecognition.android.ui.DialogRecognitionListener;
import com.branolio.gain.R;
import com.branolio.gain.bean.SearchHistory;
import com.branolio.gain.common.GCActivity;
import com.branolio.gain.util.CommonUtil;
import com.branolio.gain.util.DBHelper;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.util.PreferenceTool;
import com.branolio.gain.vo.KeyWordVo;
import com.branolio.gain.vo.SearchHistoryVo;
import com.branolio.gain.webservice.ClientRequest;
import com.branolio.gain.webservice.ServiceUrl;
import com.branolio.gain.widget.ClearableEditText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends GCActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	/** 输入等待时间（毫秒）。用户输入过快时，不向服务器请求搜索 */
	private long mWatiThreshold = 1000;
	/** 当前等待搜索任务  */
	private WaitRunnable mCurrentTask;
	/**
	 * Created first in initData, because setChecked and setText later in that method fire
	 * listeners that post to this handler.
	 */
	private Handler mWaitHandler;
	private ListView listView;
	private ClearableEditText clearEditText;
	private View titleBar;
	private CheckBox checkBox;
	private ImageButton btnVoice;
	private KeywordAdapter keywordAdapter;
	private HistoryAdapter historyAdapter;
	/**
	 * Only afterTextChanged acts, so every edit goes through the delay, including text set from
	 * code by history rows, voice results and intent extras.
	 */
	private ClearableEditText.OnTextWatcher onInputTextWatcher = new ClearableEditText.OnTextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void afterTextChanged(Editable s) {
			startWaitRunnable(s);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The process exits before any layout is set when GCApp.secretToken is empty.
		if (TextUtils.isEmpty(GCApp.secretToken)) {
			System.exit(0);
		}
		setContentView(R.layout.search_activity);
		bindActivity(this);
		// initView must run before initData, because initData sets the check box and edit text
		// that initView looks up.
		initView();
		initData();

	}

	public void onResume() {
		super.onResume();
		// StatService.onResume here is paired with StatService.onPause in onPause.
		StatService.onResume(this);
	}

	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_activity_tv_search:
			// Declared final so the delayed Runnable below can capture the text as it was at click
			// time.
			final String input = clearEditText.getEditableText().toString();
			// Empty input shakes the title bar and shows a hint, and no search starts.
			if (TextUtils.isEmpty(input)) {
				CommonUtil.setShakeAnimation(titleBar);
				CommonUtil.showToast(this, R.string.no_search_input_hint);
			} else {
				hideSoftKeyboard();
				// startSearch runs 50 ms after the keyboard is hidden, on a new main-thread
				// Handler.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						startSearch(input);
					}
				}, 50);
			}
			break;
		case R.id.search_activity_ib_voice:
			showASRDialog();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The tag mirrors the check state (1 for company, 0 for product), and history row clicks
		// read it to pick the result screen. The current text is then fed back through
		// startWaitRunnable, so empty text reloads history for the new category and other text
		// reschedules the keyword lookup.
		if (isChecked) {
			checkBox.setText(R.string.company);
			checkBox.setTag(1);
		} else {
			checkBox.setText(R.string.product);
			checkBox.setTag(0);
		}
		CharSequence s = clearEditText.getEditableText();
		startWaitRunnable(s);
	}
	private void initView() {
		titleBar = findViewById(R.id.search_activity_layout_top);
		checkBox = (CheckBox) findViewById(R.id.search_activity_checkBox);
		// Read back later as an Integer, so it must always hold 0 or 1 as a boxed int.
		checkBox.setTag(0);    // 默认搜索的是产品
		checkBox.setOnCheckedChangeListener(this);
		clearEditText = (ClearableEditText) findViewById(R.id.search_activity_clearableEditText);
		clearEditText.setOnTextWatcher(onInputTextWatcher);
		btnVoice = (ImageButton) findViewById(R.id.search_activity_ib_voice);
		btnVoice.setOnClickListener(this);
		TextView tvSearch = (TextView) findViewById(R.id.search_activity_tv_search);
		tvSearch.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.search_activity_listView);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The tip keeps appearing until the user taps its image, which stores false under this
		// key.
		boolean showTip = PreferenceTool.getBoolean("key.show.search.help.tip", true);
		if (showTip) {
			initHelpTip();
		}
	}

	private void initData() {
		mWaitHandler = new Handler();
		Intent intent = getIntent();
		if (intent != null) {
			// 传入的搜索类别
			if (intent.hasExtra("extra.search.cate")) {
				int cate = intent.getIntExtra("extra.search.cate", 0);
				// setChecked(true) also fires onCheckedChanged, which sets the same text and tag.
				// A cate other than 0 or 1 leaves the box alone and sets no history adapter here.
				if (cate == 1) {
					checkBox.setChecked(true);
					checkBox.setText(R.string.company);
					checkBox.setTag(1);
					setHistoryAdapter(1);
				} else if (cate == 0){
					checkBox.setChecked(false);
					checkBox.setText(R.string.product);
					checkBox.setTag(0);
					setHistoryAdapter(0);
				}
			}  else {
				setHistoryAdapter(0);
			}
			
			// 传入的搜索词
			if (intent.hasExtra("extra.search.word")) {
				String word = intent.getStringExtra("extra.search.word");
				if (!TextUtils.isEmpty(word)) {
					// Setting the text fires the watcher, so the passed word is looked up after
					// the usual delay.
					clearEditText.setText(word);
					clearEditText.setSelection(word.length());
				}
			}
		}
		// showASRDialog reads this listener when it first builds the dialog, so it must already be
		// set by then.
		mRecognitionListener = new DialogRecognitionListener() {

			@Override
			public void onResults(Bundle results) {
				ArrayList<String> rs = results != null ? results.getStringArrayList("results_recognition") : null;
				if (rs != null && rs.size() > 0) {
					String result = rs.get(0);
					// Only the first recognition candidate is used, and any full-width "。" is
					// stripped before it fills the input.
					result = result.replaceAll("。", "");
					clearEditText.setText(result);
					clearEditText.setSelection(result.length());
				}
			}
		};
	}

	/**
	 * Loads up to 20 saved words for the category. A non-empty list gets one extra row of type 1
	 * carrying the clear label. An empty result keeps and empties the adapter but still updates
	 * its category, so a later clear dialog names the right one.
	 */
	private void setHistoryAdapter(int category) {
		List<SearchHistoryVo> words = SearchDBHelper.querySearchHistorisByCategory(this, category, 20);
		if (words.isEmpty()) {
			if (historyAdapter != null) {
				if (!historyAdapter.isEmpty()) {
					historyAdapter.clearData();
					historyAdapter.notifyDataSetChanged();
				}
				historyAdapter.setCategory(category);
			} else {
				historyAdapter = new HistoryAdapter(this, category, words);
			}
			listView.setAdapter(historyAdapter);
		} else {
			String strClear = getString(R.string.clear_search_history);
			SearchHistoryVo shv = new SearchHistoryVo();
			shv.setType(1);
			shv.setWord(strClear);
			// Appended last, so 3 saved words give 4 rows, and only the last one opens the clear
			// dialog through getItemViewType.
			words.add(shv);
			if (historyAdapter == null) {
				historyAdapter = new HistoryAdapter(this, category, words);
			} else {
				historyAdapter.setCategory(category);
				historyAdapter.setData(words);
			}
			listView.setAdapter(historyAdapter);
		}

	}

	private void setKeywordAdapter(CharSequence s, List<KeyWordVo> keyWords) {
		// When the server returned nothing for non-empty text, local keywords from DBHelper are
		// shown instead.
		if ((keyWords == null || keyWords.isEmpty()) && !TextUtils.isEmpty(s)) {
			keyWords = DBHelper.queryKeyWordsByInput(this, s.toString());
		}
		
		if (keywordAdapter == null) {
			keywordAdapter = new KeywordAdapter(this, keyWords);
		} else {
			keywordAdapter.setData(keyWords);
		}
		// Setting the adapter each time is what switches the list away from the history view.
		listView.setAdapter(keywordAdapter);
	}

	private void startSearch(final String input) {
		hideSoftKeyboard();
		int category = 0;
		Class<?> cls = null;
		// The category comes from the label text, not the tag: "企业" gives CompanyResultActivity
		// and category 1, while "产品" gives ProductResultActivity and category 0.
		String word = checkBox.getText().toString();
		if ("产品".equals(word)) {
			cls = ProductResultActivity.class;
		} else if ("企业".equals(word)) {
			cls = CompanyResultActivity.class;
			category = 1;
		}

		SearchHistory sh = new SearchHistory();
		sh.setCategory(category);
		sh.setWord(input);
		// The word is stored in the database first, then mirrored in the in-memory adapter so it
		// is at the top when the user returns.
		SearchDBHelper.saveIpnutToSearchHistory(this, sh, input, category);

		SearchHistoryVo shv = new SearchHistoryVo();
		shv.setCategory(category);
		shv.setWord(input);
		if (historyAdapter == null) {
			List<SearchHistoryVo> items = new ArrayList<SearchHistoryVo>();
			items.add(shv);
			historyAdapter = new HistoryAdapter(this, category, items);
			listView.setAdapter(historyAdapter);
		} else {
			// Drops the first earlier copy, then inserts at the top, so [a, b, clear] becomes [b,
			// a, clear] after searching "b".
			historyAdapter.removeRepeatWord(input);
			historyAdapter.addItem(0, shv);
			historyAdapter.notifyDataSetChanged();
		}
		Intent intent = new Intent();
		intent.putExtra("extra.from.search.activity", true);
		intent.putExtra("extra.search.word", input);
		// The result screen gets the word and a flag saying it was opened from this activity.
		startNextActivity(cls, intent);

	}

	/**
	 * 初始化搜索帮助信息提示框
	 */
	private void initHelpTip() {
		final Dialog dialog = new Dialog(this, R.style.HelpTipDialogTheme);
		dialog.setContentView(R.layout.search_activity_help_tip);
		ImageView ivKnown = (ImageView) dialog.findViewById(R.id.search_activity_help_iv_known);
		ivKnown.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stored and committed so that initView skips the tip on later launches.
				PreferenceTool.putBoolean("key.show.search.help.tip", false);
				PreferenceTool.commit();
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Builds the prompt from the category (0 names products, 1 names companies). Confirming
	 * deletes that category's rows from the database and empties the adapter, including the clear
	 * row.
	 */
	private void showClearTips(final int category) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle("提醒");
		StringBuilder sb = new StringBuilder();
		sb.append("确定要清空");
		if (category == 0) {
			sb.append("产品");
		} else if (category == 1) {
			sb.append("企业");
		}
		sb.append("搜索历史吗？");
		builder.setMessage(sb);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The database is cleared only when a history adapter exists.
				if (historyAdapter != null) {
					SearchDBHelper.clearSearchHistoryByCategory(SearchActivity.this, category);
					historyAdapter.clearData();
					historyAdapter.notifyDataSetChanged();
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create();
		builder.show();
	}

	// 语音搜索使用的对话框，使用UI-SDK的BaiduASRDigitalDialog
	private BaiduASRDigitalDialog mASRDialog;
	private DialogRecognitionListener mRecognitionListener;

	private void showASRDialog() {
		// The dialog is built once with these parameters and reused on later voice taps.
		if (mASRDialog == null) {
			if (mASRDialog != null) {
				mASRDialog.dismiss();
			}

			Bundle params = new Bundle();
			params.putString("open_api_key", "YOUR_API_KEY");
			params.putString("open_secret_key", "YOUR_SECRET_KEY");
			params.putInt("prop", 20000);
			params.putString("language", "cmn-Hans-CN");
			params.putInt("BaiduASRDigitalDialog_theme", 16777217);
			params.putBoolean("start_tone_enable", false);
			params.putBoolean("end_tone_enable", false);
			params.putBoolean("tips_tone_enable", false);
			mASRDialog = new BaiduASRDigitalDialog(this, params);
			mASRDialog.setDialogRecognitionListener(mRecognitionListener);
		}
		mASRDialog.show();
	}

	private void startWaitRunnable(CharSequence s) {
		// Removing the old task first guarantees that at most one delayed lookup is pending.
		synchronized (this) {
			mWaitHandler.removeCallbacks(mCurrentTask);
			// Empty text skips the delay and shows the current category's history right away.
			if (s == null || s.length() == 0) {
				// 输入为空，重新显示历史记录
				if (checkBox.isChecked()) {
					setHistoryAdapter(1);
				} else {
					setHistoryAdapter(0);
				}
			} else {
				// s is the live Editable when called from the text watcher or a toggle, so the
				// task sends whatever text it holds when the delay ends.
				mCurrentTask = new WaitRunnable(this, s);
				mWaitHandler.postDelayed(mCurrentTask, mWatiThreshold);
			}
		}
	}

	/**
	 * Runs on the main thread once the delay passes and hands the text to a new KeywordTask.
	 */
	private class WaitRunnable implements Runnable {

		private CharSequence payload;

		private SearchActivity theActivity;

		public WaitRunnable(SearchActivity activity, CharSequence s) {
			payload = s;
			WeakReference<SearchActivity> refActivity = new WeakReference<SearchActivity>(activity);
			theActivity = refActivity.get();
		}

		@Override
		public void run() {
			// 搜索
			KeywordTask task = new KeywordTask(theActivity);
			task.execute(payload.toString());
		}
	}

	/**
	 * KeywordAdapter reuses this holder too and leaves ivPencil unset.
	 */
	private static class ViewHolder extends Holder {
		public ImageView ivPencil;
	}

	private static class Holder {
		public TextView textVeiw;
	}

	private class HistoryAdapter extends BaseAdapter {

		/**
		 * Owns its own list, and setData copies entries into it, so callers' lists are not shared.
		 */
		private List<SearchHistoryVo> mItems = new ArrayList<SearchHistoryVo>();

		private Context mContext;

		private int mCategory;

		public HistoryAdapter(Context context, int category, List<SearchHistoryVo> items) {
			mContext = context;
			mCategory = category;
			setData(items);
		}

		public void setCategory(int category) {
			mCategory = category;
		}

		public void setData(List<SearchHistoryVo> items) {
			mItems.clear();
			mItems.addAll(items);
		}

		public void clearData() {
			mItems.clear();
		}

		public void addItem(int position, SearchHistoryVo shv) {
			mItems.add(position, shv);
		}

		/**
		 * 删除重复的搜索项
		 */
		public void removeRepeatWord(String input) {
			// Stops after the first match, so only one copy of the word is removed.
			if (!mItems.isEmpty()) {
				int count = getCount();
				for (int i = 0; i < count; i++) {
					SearchHistoryVo shv = mItems.get(i);
					if (input.equals(shv.getWord())) {
						mItems.remove(i);
						return;
					}
				}
			}
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Type 0 is a saved word and type 1 is the clear row. getViewTypeCount returns 2, so
		 * recycled views are only reused for rows of the same type.
		 */
		@Override
		public int getItemViewType(int position) {
			SearchHistoryVo shv = (SearchHistoryVo) getItem(position);
			return shv.getType();
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (getItemViewType(position) == 1) {
				if (convertView == null) {
					convertView = LayoutInflater.from(mContext).inflate(R.layout.search_history_list_item_clear,
							parent, false);
				}
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The category comes from the adapter, as last set by setHistoryAdapter.
						showClearTips(mCategory);
					}
				});
			} else {
				ViewHolder holder = null;
				if (convertView == null) {
					convertView = LayoutInflater.from(mContext).inflate(R.layout.search_history_list_item_word, parent,
							false);
					holder = new ViewHolder();
					holder.textVeiw = (TextView) convertView.findViewById(R.id.item_txt);
					holder.ivPencil = (ImageView) convertView.findViewById(R.id.item_edit);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				final SearchHistoryVo shv = (SearchHistoryVo) getItem(position);
				if (shv != null) {
					holder.textVeiw.setText(shv.getWord());
					// The pencil only copies the word into the input, which leads to a keyword
					// lookup rather than a search.
					holder.ivPencil.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (!TextUtils.isEmpty(shv.getWord())) {
								clearEditText.setText(shv.getWord());
								clearEditText.setSelection(shv.getWord().length());
							}
						}
					});
					convertView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (!TextUtils.isEmpty(shv.getWord())) {
								hideSoftKeyboard();
								Intent intent = new Intent();
								Class<?> cls = null;
								String word = shv.getWord();
								intent.putExtra("extra.search.word", word);
								// The result screen is chosen from the check box tag; only product
								// searches get the history flag. The word is saved again in the
								// database, but the in-memory order is not changed.
								int tag = (Integer) checkBox.getTag();
								if (tag == 0) {
									intent.putExtra("extra.from.search.history", true);
									cls = ProductResultActivity.class;
								} else if (1 == tag) {
									cls = CompanyResultActivity.class;
								}

								SearchHistory sh = new SearchHistory();
								sh.setCategory(tag);
								sh.setWord(word);
								SearchDBHelper.saveIpnutToSearchHistory(SearchActivity.this, sh, word, tag);
								startNextActivity(cls, intent);
							}
						}
					});
				}
			}

			return convertView;
		}
	}

	/**
	 * Lists server or local keyword suggestions; tapping one runs startSearch with that word.
	 */
	private class KeywordAdapter extends BaseAdapter {

		private List<KeyWordVo> mWords = new ArrayList<KeyWordVo>();

		private Context mContext;

		public KeywordAdapter(Context context, List<KeyWordVo> words) {
			mContext = context;
			setData(words);
		}

		public void setData(List<KeyWordVo> words) {
			mWords.clear();
			mWords.addAll(words);
		}

		public void clearData() {
			mWords.clear();
		}

		@Override
		public int getCount() {
			return mWords.size();
		}

		@Override
		public Object getItem(int position) {
			return mWords.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.simple_list_item_text, parent, false);
				holder = new ViewHolder();
				holder.textVeiw = (TextView) convertView.findViewById(R.id.item_txt);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final KeyWordVo kwv = (KeyWordVo) getItem(position);
			if (kwv != null) {
				holder.textVeiw.setText(kwv.getWord());
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!TextUtils.isEmpty(kwv.getWord())) {
							startSearch(kwv.getWord());
						}
					}
				});
			}
			return convertView;
		}
	}

	/**
	 * Pairs the requested text with its keywords so onPostExecute can discard answers for outdated
	 * input.
	 */
	private class KeywordTaskResult {
		private String mPayload;
		List<KeyWordVo> mKeyWords = new ArrayList<KeyWordVo>();

		private String getPayload() {
			return mPayload;
		}

		private void setPayload(String payload) {
			mPayload = payload;
		}

		private List<KeyWordVo> getKeywords() {
			return mKeyWords;
		}

		private void setKeywords(List<KeyWordVo> keyWords) {
			mKeyWords.clear();
			mKeyWords.addAll(keyWords);
		}
	}

	private class KeywordTask extends AsyncTask<String, Integer, KeywordTaskResult> {

		private SearchActivity theActivity;

		/**
		 * Paired with the execute arguments by position, so params[0] is sent as "keyword".
		 */
		private final String[] PARAMETERS = { "keyword" };

		public KeywordTask(SearchActivity activity) {
			WeakReference<SearchActivity> refActivity = new WeakReference<SearchActivity>(activity);
			theActivity = refActivity.get();
		}

		@Override
		protected KeywordTaskResult doInBackground(String... params) {

			KeywordTaskResult result = new KeywordTaskResult();

			List<KeyWordVo> keyWords = new ArrayList<KeyWordVo>();
			ServiceUrl su = new ServiceUrl("relkwds");
			su.setServiceKey(PARAMETERS);
			su.setServiceValue(params);
			// The payload is set before the request, so even a failed call returns a result tied
			// to its text, with an empty keyword list.
			result.setPayload(params[0]);
			ClientRequest cr = new ClientRequest(theActivity, 1000);
			try {
				String strResponse = cr.getJson(su.getServiceValue());
				if (!TextUtils.isEmpty(strResponse)) {
					JSONObject jsonObject = new JSONObject(strResponse);
					// 获取关联关键词
					JSONArray jsonKeywordArray = jsonObject.getJSONArray("data");
					int cLength = jsonKeywordArray.length();
					for (int i = 0; i < cLength; i++) {
						String word = jsonKeywordArray.getString(i);
						KeyWordVo kwv = new KeyWordVo();
						kwv.setWord(word);
						keyWords.add(kwv);
					}
					result.setKeywords(keyWords);
					return result;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(KeywordTaskResult result) {
			if (result != null && TextUtils.equals(result.getPayload(),
					theActivity.clearEditText.getEditableText().toString())) {
				// An empty list here makes setKeywordAdapter fall back to local keywords for the
				// same input.
				List<KeyWordVo> keyWords = result.getKeywords();
				String input = result.getPayload();
				// Each result carries the text it was requested for; it is shown only while that
				// text is still the current input.
				theActivity.setKeywordAdapter(input, keyWords);
			}
		}
	}

}
