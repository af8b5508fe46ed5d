/*
 * Runs the screen where a user fills in and submits an inquiry sheet (product, amount and unit,
 * validity period, category, description and contact details). onCreate wires the views and
 * pre-fills the contact fields from the current user. Clicks open a locked right-hand drawer
 * listing units, list dialogs for period and stock phrases, or a category screen whose result
 * fills mCate1 and mCate2. startPostTask validates every field in order, stopping at the first
 * failure with a toast, then hands an InquiryVo to PostTask. PostTask screens the text against two
 * banned-word sources, posts the form, saves the inquiry locally on success and maps the result
 * code to a toast, a handler or finishing the activity.
 */
package com.branolio.gain.search;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.bean.Inquiry;
import com.branolio.gain.common.CodeGCActivity;
import com.branolio.gain.util.CommonUtil;
import com.branolio.gain.util.DBHelper;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.util.NetworkUtil;
import com.branolio.gain.util.TaskResult;
import com.branolio.gain.vo.InquiryVo;
import com.branolio.gain.vo.ProductCategoryVo;
import com.branolio.gain.vo.UserVo;
import com.branolio.gain.widget.GCListDialog;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 发布询价单界面
 */
public class PostInquiryActivity extends CodeGCActivity implements View.OnClickListener {

	/** 请求码---所属类目*/
	private static final int REQUEST_CATEGORY = 1;
	/**
	 * Root drawer; it is locked closed in initView, so the unit menu opens only through
	 * openMenuRight and never by a swipe.
	 */
	private DrawerLayout mDrawerLayout;
	/** 右侧菜单布局*/
	private RelativeLayout mMenuLayoutRight;
	/** 右侧菜单标题*/
	private TextView tvMenuTitle;
	/** 单位列表*/
	private ListView listViewUnit;
	/** 单位列表适配器**/
	private UnitAdapter unitAdapter;
	
	/** 产品名称*/
	private EditText edtProductName;
	/** 采购量*/
	private EditText edtAmountPurchased;
	/** 单位*/
	private TextView tvAmountUnit;
	/** 有效期日期*/
	private TextView tvPeriodOfValidity;
	/** 所属类目*/
	private TextView tvCategoryBelongsTo;
	/** 采购说明*/
	private EditText edtPurchaseDescription;
	/** 采购说明，字数统计*/
	private TextView tvPhurchaseDescriptionCount;
	/**
	 * Opens a dialog of stock phrases that are appended to the purchase description.
	 */
	private TextView tvCommonPhrase;
	/** 联系人*/
	private EditText edtContact;
	/** 联系电话*/
	private EditText edtContactTel;
	/** 发送询价单按钮*/
	private Button btnSendBottom;
	
	/**
	 * Parent and child category ids taken from the CheckCategoryActivity result; both stay 0 until
	 * a category is picked, and startPostTask checks the category label rather than these ids.
	 */
	private int mCate1;
	private int mCate2;
	/**
	 * Validity value sent to the server; 30 is the value used while the label still shows the
	 * default text set in initView, until a dialog choice replaces both.
	 */
	private int mPeriod = 30;
	
	/**
	 * initView must run before initData, because initData fills listViewUnit, edtContact and
	 * edtContactTel, which initView looks up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_inquiry_activity);
		bindActivity(this);
		
		initView();
		initData();
	}
	
	/**
	 * The statistics service's onResume here and onPause below are called as a pair on every
	 * visible lifecycle of the screen.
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
	 * Both the title-bar text on the right and the bottom button lead to startPostTask, so both
	 * submit paths go through the same validation.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_title_bar_ib_left:
			finish();
			break;

		case R.id.common_title_bar_tv_right:
			startPostTask();
			break;
			
		case R.id.post_inquiry_activity_tv_amountUnit:
			// The drawer title is set before opening; the unit list is the only content this
			// drawer shows.
			tvMenuTitle.setText(R.string.unit);
			openMenuRight();
			CommonUtil.hideSoftKeyboard(this);
			break;
		
		case R.id.post_inquiry_menu_right_ib_close:
			closeMenuRight();
			break;
			
		case R.id.post_inquiry_activity_tv_categoryBelongsTo:
			Intent intent = new Intent();
			intent.putExtra("extra.from.post.inquiry", true);
			// The extra flag is passed to CheckCategoryActivity; the chosen category comes back
			// through onActivityResult under REQUEST_CATEGORY.
			startNextActivityForResult(CheckCategoryActivity.class, intent, REQUEST_CATEGORY);
			break;
			
		case R.id.post_inquiry_activity_tv_periodOfValidity:
			
			GCListDialog.Builder builder = new GCListDialog.Builder(this);
			builder.setTitleVisible(true);
			builder.setTitle(R.string.period_of_validity);

			final CharSequence[] items = getResources()
					.getTextArray(R.array.period_of_validity);
			// The label and the value are looked up by the same index, so the period_of_validity
			// and period_value arrays must have the same length and order, or a choice shows one
			// period and sends another.
			final int [] periods = getResources().getIntArray(R.array.period_value);
			
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					CharSequence period = items[which];
					tvPeriodOfValidity.setText(period);
					mPeriod = periods[which];
				}
			});
			GCListDialog dialog = builder.create();
			dialog.show();
			
			break;
		case R.id.post_inquiry_activity_tv_commonPhrase:
			final GCListDialog.Builder phraseBuilder = new GCListDialog.Builder(this);
			phraseBuilder.setTitleVisible(true);
			phraseBuilder.setTitle(R.string.common_phrase);
			final CharSequence[] phrases = getResources()
					.getTextArray(R.array.common_phrase);
			phraseBuilder.setItems(phrases, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					CharSequence phrase = phrases[which];
					// The existing text is trimmed before the phrase is appended, so trailing
					// spaces are dropped; the caret is then moved to the end so typing continues
					// after the phrase.
					String existPhrase = edtPurchaseDescription.getEditableText().toString().trim();
					existPhrase += phrase;
					edtPurchaseDescription.setText(existPhrase);
					edtPurchaseDescription.setSelection(existPhrase.length());
				}
			});
			GCListDialog phraseDialog = phraseBuilder.create();
			phraseDialog.show();
			break;

		case R.id.post_inquiry_activity_btn_post_bottom:
			startPostTask();
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled result, another request code or a missing intent leaves the current category
		// untouched.
		if(requestCode == REQUEST_CATEGORY && resultCode == RESULT_OK && data != null){
			ProductCategoryVo pcv = (ProductCategoryVo) data.getSerializableExtra("extra.product.category.vo");
			// Only a non-null category updates both the label and the two ids together, keeping
			// them consistent.
			if(pcv != null){
				tvCategoryBelongsTo.setText(pcv.getCateName());
				mCate1 = pcv.getParentId();
				mCate2 = pcv.getCateId();
			}
		}
	}

	private void initView() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.post_inquiry_main_drawer_layout);
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		// The scrim colour dims the form while the unit drawer is open.
		mDrawerLayout.setScrimColor(getResources().getColor(R.color.thirty_transparent_black));
		// Lets the back key close the open drawer instead of leaving the screen; see
		// onDrawerKeyListener.
		mDrawerLayout.setOnKeyListener(onDrawerKeyListener);
		
		mMenuLayoutRight = (RelativeLayout) findViewById(R.id.post_inquiry_menu_right_layout);
		tvMenuTitle = (TextView) findViewById(R.id.post_inquiry_menu_right_tv_tilte);
		ImageButton ibClose = (ImageButton) findViewById(R.id.post_inquiry_menu_right_ib_close);
		ibClose.setOnClickListener(this);
		
		//顶部标题栏
		showArrowLeft();
		setArrowLeftClickListener(this);
		setTitleText(R.string.inquiry_sheet);
		showTextRight(R.string.send);
		setTextRightClickListener(this);
		
		listViewUnit = (ListView) mMenuLayoutRight.findViewById(R.id.post_inquiry_menu_right_listView_unit);
		edtProductName = (EditText) findViewById(R.id.post_inquiry_activity_edit_productName);
		edtAmountPurchased = (EditText) findViewById(R.id.post_inquiry_activity_edit_amountPurchased);
		tvAmountUnit = (TextView) findViewById(R.id.post_inquiry_activity_tv_amountUnit);
		tvAmountUnit.setOnClickListener(this);
		tvPeriodOfValidity = (TextView) findViewById(R.id.post_inquiry_activity_tv_periodOfValidity);
		// Initial label that matches the default mPeriod of 30, so the form is valid for period
		// without opening the dialog.
		tvPeriodOfValidity.setText("一个月内");
		tvPeriodOfValidity.setOnClickListener(this);
		tvCategoryBelongsTo = (TextView) findViewById(R.id.post_inquiry_activity_tv_categoryBelongsTo);
		tvCategoryBelongsTo.setOnClickListener(this);
		edtPurchaseDescription = (EditText) findViewById(R.id.post_inquiry_activity_edit_purchaseDescription);
		edtPurchaseDescription.addTextChangedListener(PurchaseDescriptionCountTextWatcher);
		tvPhurchaseDescriptionCount = (TextView) findViewById(R.id.post_inquiry_activity_tv_purchaseDescription_count);
		tvCommonPhrase = (TextView) findViewById(R.id.post_inquiry_activity_tv_commonPhrase);
		tvCommonPhrase.setOnClickListener(this);
		edtContact = (EditText) findViewById(R.id.post_inquiry_activity_edit_contact);
		edtContactTel = (EditText) findViewById(R.id.post_inquiry_activity_edit_contactTel);
		btnSendBottom = (Button) findViewById(R.id.post_inquiry_activity_btn_post_bottom);
		btnSendBottom.setOnClickListener(this);
	}
	
	private void initData() {
		
		CharSequence[] unitArray = getResources().getTextArray(R.array.amount_unit);
		// With a missing or empty unit array no adapter or click listener is set, so the drawer
		// list stays empty and the unit label can never be filled.
		if(unitArray != null && unitArray.length > 0){
			unitAdapter = new UnitAdapter(this, unitArray);
			listViewUnit.setAdapter(unitAdapter);
			listViewUnit.setOnItemClickListener(onUnitItemClickListener);
		}
		
		// Pre-fills the contact name from the current user when one exists; the phone is only
		// filled when the stored mobile is non-empty.
		UserVo uv = GCApp.getUerVo();
		if(uv != null){
			edtContact.setText(uv.getName());
			String mobile = uv.getMobile();
			if(TextUtils.isEmpty(mobile) == false){
				edtContactTel.setText(mobile);
			}
		}
	}
	
	
	/**
	 * "采购说明"输入框字数统计
	 */
	private TextWatcher PurchaseDescriptionCountTextWatcher = new TextWatcher(){
		
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// The counter shows the current length over the 250 limit that startPostTask enforces;
			// for example, 12 characters display as "12/250".
			int length = 0;
			if(TextUtils.isEmpty(s) == false){
				length = s.length();
			}
			StringBuilder sb = new StringBuilder();
			sb.append(length);
			sb.append("/");
			sb.append(250);
			tvPhurchaseDescriptionCount.setText(sb);
		}
	};

	/**
	 * 打开右侧菜单
	 */
	private void openMenuRight() {
		// The drawer opens 250 ms after the soft keyboard hide request, and the unit list is made
		// visible at the same moment.
		hideSoftKeyboard();
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mDrawerLayout.openDrawer(mMenuLayoutRight);
				listViewUnit.setVisibility(View.VISIBLE);
			}
		}, 250L);
	}
	
	/**
	 * 关闭右侧菜单
	 */
	private void closeMenuRight() {
		mDrawerLayout.closeDrawer(mMenuLayoutRight);
	}
	
	/**
	 * 拦截右侧菜单的返回键监听事件
	 */
	private View.OnKeyListener onDrawerKeyListener = new View.OnKeyListener() {
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean intercept = false;
			// Only the ACTION_DOWN of the back key is handled, and it is consumed only while the
			// drawer is open; returning false otherwise lets the normal back handling run.
			if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
				if(mDrawerLayout.isDrawerOpen(mMenuLayoutRight)){
					closeMenuRight();
					intercept = true;
				}
			}
			return intercept;
		}
	};
	
	/**
	 * 右侧单位列表项点击事件
	 */
	private AdapterView.OnItemClickListener onUnitItemClickListener =  new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The selected unit goes into the label, the adapter is told to redraw so the
			// checkmark moves to this row, and the drawer closes.
			if(unitAdapter != null && unitAdapter.isEmpty() == false){
				CharSequence selectedUnit = (CharSequence) unitAdapter.getItem(position);
				tvAmountUnit.setText(selectedUnit);
				unitAdapter.setSelectedPos(position);
				unitAdapter.notifyDataSetChanged();
				closeMenuRight();
			}
		}
	};

	/**
	 * 开始提交任务
	 */
	private void startPostTask() {
		/** 产品名称*/
		String proname = edtProductName.getEditableText().toString().trim();
		// Checks run in form order and each failure shows one toast and returns, so the user sees
		// only the first problem.
		if(TextUtils.isEmpty(proname)){
			CommonUtil.showToast(this, "请输入产品名称");
			return;
		}
		// Length is counted after trimming, so a name of 30 characters plus surrounding spaces
		// still passes.
		if(proname.length() > 30){
			CommonUtil.showToast(this, R.string.inquiry_proname_hint_entire);
			return;
		}
		/** 采购量*/
		String buycount = edtAmountPurchased.getEditableText().toString().trim();
		if(TextUtils.isEmpty(buycount)){
			CommonUtil.showToast(this, "请输入采购量");
			return;
		}
		// Only digits pass here, which rules out signs and decimal points; overflow is caught
		// later in Integer.valueOf.
		if(TextUtils.isDigitsOnly(buycount) == false){
			CommonUtil.showToast(this, R.string.inquiry_buy_count_hint);
			return;
		}
		/** 采购量单位*/
		String unit = tvAmountUnit.getText().toString();
		// The unit label is empty until a unit is chosen from the drawer, so this forces a
		// selection.
		if(TextUtils.isEmpty(unit)){
			CommonUtil.showToast(this, "请选择单位");
			return;
		}
		/** 有效期*/
		String period = tvPeriodOfValidity.getText().toString();
		if(TextUtils.isEmpty(period)){
			CommonUtil.showToast(this, "请选择有效期");
			return;
		}
		/** 所属类目*/
		String cate = tvCategoryBelongsTo.getText().toString();
		if(TextUtils.isEmpty(cate)){
			CommonUtil.showToast(this, "请选择所属类目");
			return;
		}
		/** 采购说明*/
		String message = edtPurchaseDescription.getEditableText().toString().trim();
		if(TextUtils.isEmpty(message)){
			CommonUtil.showToast(this, "请输入采购说明");
			return;
		}
		// The description must be 10 to 250 characters after trimming, matching the counter limit.
		if(message.length() < 10){
			CommonUtil.showToast(this, R.string.inquiry_purchase_description_hint_less);
			return;
		}
		if(message.length() > 250){
			CommonUtil.showToast(this, R.string.inquiry_purchase_description_hint_more);
			return;
		}
		/** 联系人*/
		String contact = edtContact.getEditableText().toString().trim();
		if(TextUtils.isEmpty(contact)){
			CommonUtil.showToast(this, "请输入联系人");
			return;
		}
		// The contact name is capped at 7 characters after trimming.
		if(contact.length() > 7){
			CommonUtil.showToast(this, R.string.inquiry_contact_hint_entire);
			return;
		}
		/** 联系电话*/
		String tel = edtContactTel.getEditableText().toString().trim();
		if(TextUtils.isEmpty(tel)){
			CommonUtil.showToast(this, "请输入联系电话");
			return;
		}
		// The phone must be digits only; its length is not checked.
		if(TextUtils.isDigitsOnly(tel) == false){
			CommonUtil.showToast(this, R.string.inquiry_contact_tel_hint);
			return;
		}
		
		
		InquiryVo iv = new InquiryVo();
		UserVo uv = GCApp.getUerVo();
		iv.setUid(uv.getUid());
		iv.setProName(proname);
		try {
			// A digits-only amount can still overflow int, for example "99999999999", which throws
			// NumberFormatException and shows the same amount hint.
			iv.setBuyCount(Integer.valueOf(buycount));
		} catch (NumberFormatException e) {
			CommonUtil.showToast(this, R.string.inquiry_buy_count_hint);
			return;
		}
		iv.setUnit(unit);
		iv.setPeriod(mPeriod);
		iv.setCate1(mCate1);
		iv.setCate2(mCate2);
		iv.setMessgae(message);
		iv.setContact(contact);
		iv.setTel(tel);
		
		// Submission runs off the main thread; a new task is built for each tap, since an
		// AsyncTask can execute only once.
		PostTask taks = new PostTask(this, iv);
		taks.execute();
	}
	
	/**
	 * Performs the network submit and turns the outcome into a TaskResult code: -3 for banned
	 * words, -2 for no response, -1 for any exception, otherwise the server's code.
	 */
	private class PostTask extends AsyncTask<String, Integer, TaskResult> {
		private WeakReference<PostInquiryActivity> mActivity;
		private PostInquiryActivity theActivity;
		private InquiryVo mInquiryVo;
		private ProgressDialog mProgressDialog;
		
		public PostTask(PostInquiryActivity activity, InquiryVo iv) {
			mActivity = new WeakReference<PostInquiryActivity>(activity);
			theActivity = mActivity.get();
			mInquiryVo = iv;
		}
		
		/**
		 * The progress dialog can be cancelled by the back key or an outside touch; that only
		 * dismisses the dialog and does not cancel the task.
		 */
		@Override
		protected void onPreExecute() {
			if(mProgressDialog == null){
				mProgressDialog = new ProgressDialog(theActivity);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setMessage("正在提交询价单...");
				mProgressDialog.setCancelable(true);
				mProgressDialog.setCanceledOnTouchOutside(true);
			}
			mProgressDialog.show();
		}
		
		@Override
		protected TaskResult doInBackground(String... params) {
			TaskResult tr = new TaskResult();
			
			// Product name and description are joined with a space so both banned-word checks scan
			// them in one string.
			StringBuilder sb = new StringBuilder();
			sb.append(mInquiryVo.getProName()).append(" ");
			sb.append(mInquiryVo.getMessage());
			String input = sb.toString();
			/** true，包含敏感词; false，不包含敏感词*/
			boolean hasBannedWord = hasBannedWordForInquiry(input);
			if(hasBannedWord){
				tr.setCode(-3);
				return tr;
			}
			
			// A second, database-backed banned-word check runs only when the resource list finds
			// nothing.
			boolean isContaindBannedWord = DBHelper.hasBannedWord(theActivity, input);
			if(isContaindBannedWord){
				tr.setCode(-3);
				return tr;
			}
			
			try {
				Map<String, String> forms = new HashMap<String, String>();
				forms.put("uid", String.valueOf(mInquiryVo.getUid()));
				// cid is always sent as 0; the category ids go as cate1 and cate2.
				forms.put("cid", String.valueOf(0));
				forms.put("proname", mInquiryVo.getProName());
				forms.put("buycount", String.valueOf(mInquiryVo.getBuyCount()));
				forms.put("unit", mInquiryVo.getUnit());
				forms.put("period", String.valueOf(mInquiryVo.getPeriod()));
				forms.put("contact", mInquiryVo.getContact());
				forms.put("tel", String.valueOf(mInquiryVo.getTel()));
				forms.put("cate1", String.valueOf(mInquiryVo.getCate1()));
				forms.put("cate2", String.valueOf(mInquiryVo.getCate2()));
				forms.put("message", mInquiryVo.getMessage());
				forms.put("token", GCApp.secretToken);
				String randcode = "";
				UserVo uv = GCApp.getUerVo();
				if(uv != null){
					// The random code comes from the current user and stays empty when none is
					// stored.
					randcode = uv.getRandCode();
				}
				forms.put("randcode", randcode);
				forms.put("pushno", GCApp.getPushId());
				forms.put("version", "1.7.1");
				forms.put("device", "2");
				
				HttpResponse httpResponse = NetworkUtil.doPost("https://restapi.trade-portal.example/addenq", forms);
				// A null response is reported as a timeout (-2); a response with a non-200 HTTP
				// status leaves tr unchanged.
				if (httpResponse != null) {
					StatusLine statusLine = httpResponse.getStatusLine();
					int statusCode = statusLine.getStatusCode();
					if (statusCode == 200) {
						String strResponse = EntityUtils.toString(httpResponse.getEntity());
						
						// An empty body also leaves tr unchanged; a body that is not valid JSON
						// throws and ends in the -1 branch.
						if(TextUtils.isEmpty(strResponse) == false){
							JSONObject jsonResponse = new JSONObject(strResponse);
							int code = 0;
							int status = 0;
							String message = "";
							
							/***code 200=成功，401=询价单总数超出上限*/
							code = jsonResponse.optInt("code");
							// code is read from the top level, while status and message are read
							// from the data object; when data is missing, code is still returned
							// with an empty message.
							JSONObject jsonData = jsonResponse.optJSONObject("data");
							if(jsonData != null){
								status = jsonData.optInt("status");
								message = jsonData.optString("message");
								// Only a server code of 200 saves a local Inquiry, with its eid
								// and last-action time taken from the response.
								if(code == 200){
									Inquiry inquiry = InquiryVo2Inquiry(mInquiryVo);
									if(inquiry != null){
										inquiry.setEid(jsonData.optInt("eid"));
										inquiry.setLastDoTime(jsonData.optInt("lastdotime"));
										inquiry.save(theActivity);
									}
								}
							}
							tr.setCode(code);
							tr.setMessage(message);
							tr.setStatus(status);
						}
					}
				}
				else {
					/** 请求超时*/
					tr.setCode(-2);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Every exception during building the form, posting or parsing is reported as code
				// -1.
				tr.setCode(-1);
			}
			return tr;
		}
		
		/**
		 * Every branch dismisses the progress dialog; code 200 also finishes the activity after
		 * the server's message is shown.
		 */
		@Override
		protected void onPostExecute(TaskResult result) {
			int code = result.getCode();
			if(code == 200){
				dismissProgressDialog();
				CommonUtil.showToast(theActivity, result.getMessage());
				theActivity.finish();
			}
			else if(code == 401){
				dismissProgressDialog();
				CommonUtil.showToast(theActivity, "询价单总数超出了权限");
			}
			else if(code == 601){
				// For 601 the base-class refresh handler runs before the dialog is dismissed; for
				// 603 the order is reversed.
				error601Refresh();
				dismissProgressDialog();
			}
			else if(code == 603){
				dismissProgressDialog();
				error603();
			}
			else if(code == -2){
				dismissProgressDialog();
				CommonUtil.showToast(theActivity, R.string.request_timeout_tip);
			}
			else if(code == -1){
				dismissProgressDialog();
				CommonUtil.showToast(theActivity, "暂时无法发布询价单，请稍后再试");
			}
			else if(code == -3){
				dismissProgressDialog();
				CommonUtil.showToast(theActivity, R.string.banned_word_tip);
			}
			else{
				// Any other code, including 200 from an unexpected branch ordering, never reaches
				// here; unknown codes show the server message, or a generic failure text when it
				// is empty.
				dismissProgressDialog();
				String message = result.getMessage();
				if(!TextUtils.isEmpty(message)){
					CommonUtil.showToast(theActivity, message);
				}
				else{
					CommonUtil.showToast(theActivity, "提交失败");
				}
			}
		}
		
		/**
		 * Guarded because onPreExecute is the only place that creates the dialog.
		 */
		private void dismissProgressDialog() {
			if(mProgressDialog != null){
				mProgressDialog.dismiss();
			}
		}
	}
	
	/**
	 * Copies the inquiry fields into the persisted bean; eid, end time, offer count and status are
	 * never set by startPostTask, and eid is overwritten from the response right after this call.
	 */
	private Inquiry InquiryVo2Inquiry(InquiryVo iv) {
		Inquiry inquiry = new Inquiry();
		inquiry.setEid(iv.getEid());
		inquiry.setEndTime(iv.getEndTime());
		inquiry.setOfferNum(iv.getOfferNum());
		inquiry.setStatus(iv.getStatus());
		inquiry.setUid(iv.getUid());
		inquiry.setCid(iv.getCid());
		inquiry.setProName(iv.getProName());
		inquiry.setBuyCount(iv.getBuyCount());
		inquiry.setUnit(iv.getUnit());
		inquiry.setPeriod(iv.getPeriod());
		inquiry.setContact(iv.getContact());
		inquiry.setTel(iv.getTel());
		inquiry.setCate1(iv.getCate1());
		inquiry.setCate2(iv.getCate2());
		inquiry.setMessage(iv.getMessage());
		return inquiry;
	}
	
	/**
	 * 是否含有递交询价单敏感词，true，包含敏感词；false，不包含敏感词
	 * @param input
	 * @return
	 */
	private boolean hasBannedWordForInquiry(final String input) {
		// The banned words are one comma-separated resource string; a plain substring match on any
		// entry counts as a hit, so with entries "ab,cd" an input "xcdx" returns true.
		String bannedWord = getString(R.string.banned_word_for_inquiry);
		String[] bannedWrodArray = bannedWord.split(",");
		if(bannedWrodArray != null){
			int p = 0;
			for(int i = 0; i < bannedWrodArray.length; i++){
				p = input.indexOf(bannedWrodArray[i]);
				if(p != -1){
					return true;
				}
			}
		}
		return false;
	}
	

	/**
	 * Lists the units in the drawer and draws a checkmark beside the row at selectedPos.
	 */
	private class UnitAdapter extends BaseAdapter{
		private Context mContext;
		private CharSequence[] mItems;
		/**
		 * -1 means no unit is selected, so no row shows a checkmark until the first pick.
		 */
		private int selectedPos = -1;
		
		public UnitAdapter(Context context, CharSequence[] items){
			mContext = context;
			mItems = items;
		}
		
		/**
		 * 选中单位的位置
		 * @param position -1表示未选中
		 */
		public void setSelectedPos(int position) {
			selectedPos = position;
		}

		@Override
		public int getCount() {
			return mItems.length;
		}

		@Override
		public Object getItem(int position) {
			return mItems[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows reuse their ViewHolder from the tag, avoiding a findViewById call for
			// each bind.
			ViewHolder holder = null;
			if(convertView == null){
				convertView = LayoutInflater.from(mContext).inflate(R.layout.simple_list_item_text, parent, false);
				holder = new ViewHolder();
				holder.textView = (TextView) convertView.findViewById(R.id.item_txt);
				convertView.setTag(holder);
			}
			else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			CharSequence unit = (CharSequence) getItem(position);
			if(!TextUtils.isEmpty(unit)){
				holder.textView.setText(unit);
			}
			Drawable right = null;
			if(position == selectedPos){
				try {
					right = mContext.getResources().getDrawable(
						R.drawable.list_checkmark);
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				}
			}
			// The drawable is always set, to null for unselected rows, so a recycled view that
			// once held the checkmark does not keep it.
			holder.textView.setCompoundDrawablesWithIntrinsicBounds(null, null, right, null);
			
			return convertView;
		}
	}
	
	/**
	 * Static so holders keep no reference to the activity.
	 */
	private static class ViewHolder {
		/** 文字*/
		TextView textView;
	}

}
