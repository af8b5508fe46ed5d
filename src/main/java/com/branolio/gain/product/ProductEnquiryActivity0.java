/*
 * Lets a signed-in user send a purchase enquiry for the product passed in the intent extra
 * "proDetail". onCreate reads that product, then initViews wires the form, a right-hand drawer
 * holding either a unit list or a category tree, and two pop-up pickers. initValue prefills the
 * locked product name and the stored user's contact details, and initListener hooks both send
 * controls and the description counter. Pickers store their choices in fields (unitStr, validity),
 * the remaining form values are copied into fields on send, and AddEnquiryTask reads those fields
 * on a background thread to post to the "newenqtosup" service and report the outcome.
 */
package com.branolio.gain.product;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.CodeGCActivity;
import com.branolio.gain.util.Category;
import com.branolio.gain.util.CommonUtil;
import com.branolio.gain.util.DBHelper;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.vo.ProductCategoryVo;
import com.branolio.gain.vo.ProductDtlVo;
import com.branolio.gain.webservice.ClientRequest;
import com.branolio.gain.webservice.ServiceUrl;
import com.branolio.gain.widget.GCListDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductEnquiryActivity0 extends CodeGCActivity implements View.OnClickListener {
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Read before initValue runs, because initValue and AddEnquiryTask both dereference
		// proDetail without a null check.
		proDetail = (ProductDtlVo) getIntent().getSerializableExtra("proDetail");
		
		setContentView(R.layout.post_inquiry_activity);
		bindActivity(this);
		
		initViews();
		initValue();
		initListener();
		
		
	}
	
	private LinearLayout cateView;
	private DrawerLayout mDrawerLayout;
	private RelativeLayout mMenuLayoutRight;
	private TextView tvMenuTitle;
	private ListView listViewUnit;
	private ExpandableListView expListViewCategory;
	
	private EditText edtProductName;
	private EditText edtAmountPurchased;
	private TextView tvAmountUnit;
	private TextView tvPeriodOfValidity;
	private EditText edtPurchaseDescription;
	
	private TextView tvCategoryBelongsTo;
	private TextView tvCommonPhrase;

	
	private EditText edtContact;
	private EditText edtContactTel;
	
	private Button btnSendBottom ;
	private TextView tvPhurchaseDescriptionCount;
	private TextView sendText;

	private void initViews() {
		
		cateView = (LinearLayout) findViewById(R.id.post_inquiry_activity_cate);
		cateView.setVisibility(View.GONE);
		
		//open and hide Menu Right
		mDrawerLayout = (DrawerLayout) findViewById(R.id.post_inquiry_main_drawer_layout);
		// Locked closed, the user can't swipe the drawer open, but openDrawer in openMenuRight can
		// still open it from code.
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED); // disable drawer slide
		mDrawerLayout.setScrimColor(getResources().getColor(R.color.thirty_transparent_black)); // drawer opened scrim
		// Lets the back key close the open drawer instead of leaving the screen; see
		// onDrawerKeyListener.
		mDrawerLayout.setOnKeyListener(onDrawerKeyListener);
		
		mMenuLayoutRight = (RelativeLayout) findViewById(R.id.post_inquiry_menu_right_layout);
		tvMenuTitle = (TextView) findViewById(R.id.post_inquiry_menu_right_tv_tilte);
		
		ImageButton ibClose = (ImageButton) findViewById(R.id.post_inquiry_menu_right_ib_close);
		ibClose.setOnClickListener(this);
		
		
		//title bar
		showArrowLeft();
		setArrowLeftClickListener(this);
		setTitleText(R.string.inquiry_sheet);
		showTextRight(R.string.send);
		
		listViewUnit = (ListView) mMenuLayoutRight.findViewById(R.id.post_inquiry_menu_right_listView_unit);
		
		CharSequence[] unitArray = getResources().getTextArray(R.array.amount_unit);
		// With an empty unit array no adapter is set, and onUnitItemClickListener separately
		// returns early on a null or empty adapter.
		if (unitArray != null && unitArray.length > 0) {
			unitAdapter = new UnitAdapter(this, unitArray);
			listViewUnit.setAdapter(unitAdapter);
			listViewUnit.setOnItemClickListener(onUnitItemClickListener);
		}
		
		expListViewCategory = (ExpandableListView) mMenuLayoutRight.findViewById(R.id.post_inquiry_menu_right_expListView_category);
		// Removes the default expand indicator because getGroupView draws its own up or down arrow
		// on each group row.
		expListViewCategory.setGroupIndicator(null);
		List<Category> categoryGroupList = new ArrayList<Category>();
		List<Category> categoryList = DBHelper.queryAllProductCategoris(this);
		// With no stored categories, categoryAdapter stays null and no child listener is attached,
		// so onCategoryChildClickListener can't run against a null adapter.
		if (categoryList != null && !categoryList.isEmpty()) {
			categoryAdapter = new CategoryAdapter(this, categoryList);
			expListViewCategory.setAdapter(categoryAdapter);
			expListViewCategory.setOnChildClickListener(onCategoryChildClickListener);
		}
	
		
		edtProductName = (EditText) findViewById(R.id.post_inquiry_activity_edit_productName);
		
		edtAmountPurchased = (EditText) findViewById(R.id.post_inquiry_activity_edit_amountPurchased);
		
		tvAmountUnit = (TextView) findViewById(R.id.post_inquiry_activity_tv_amountUnit);
		tvAmountUnit.setOnClickListener(this);
		
		tvPeriodOfValidity = (TextView) findViewById(R.id.post_inquiry_activity_tv_periodOfValidity);
		tvPeriodOfValidity.setOnClickListener(this);
		
		tvCategoryBelongsTo = (TextView) findViewById(R.id.post_inquiry_activity_tv_categoryBelongsTo);
		tvCategoryBelongsTo.setOnClickListener(this);

		edtPurchaseDescription = (EditText) findViewById(R.id.post_inquiry_activity_edit_purchaseDescription);
		tvCommonPhrase = (TextView) findViewById(R.id.post_inquiry_activity_tv_commonPhrase);
		tvCommonPhrase.setOnClickListener(this);
		
		edtContact = (EditText) findViewById(R.id.post_inquiry_activity_edit_contact);
		edtContactTel = (EditText) findViewById(R.id.post_inquiry_activity_edit_contactTel);
		btnSendBottom = (Button)findViewById(R.id.post_inquiry_activity_btn_post_bottom);
		tvPhurchaseDescriptionCount = (TextView) findViewById(R.id.post_inquiry_activity_tv_purchaseDescription_count);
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
	
	private void initValue() {
		// The name comes from the passed product and can't be edited; checkInput still rejects it
		// if the product has an empty name.
		edtProductName.setText(proDetail.getProName());
		edtProductName.setEnabled(false);
		
		// The contact fields stay blank for the user to fill in when no user object is stored.
		if (GCApp.getUerVo() != null) {
			edtContact.setText(GCApp.getUerVo().getName());
			edtContactTel.setText(GCApp.getUerVo().getMobile());
		}
	}
	
	private void initListener() {
		btnSendBottom.setOnClickListener(this);
		// The title bar's send text and the bottom button share this activity as listener, and
		// onClick sends the same way for both.
		setTextRightClickListener(this);
		edtPurchaseDescription.addTextChangedListener(PurchaseDescriptionCountTextWatcher);
	}
	
	private UnitAdapter unitAdapter;
	private CategoryAdapter categoryAdapter;
	
	/**
	 * Selects which of the two lists openMenuRight shows inside the one shared drawer.
	 */
	private static final int MENU_RIGHT_TYPE_UNIT = 0;
	private static final int MENU_RIGHT_TYPE_CATE = 1;
	/**
	 * Opens the drawer and shows one list while hiding the other; any other type value opens the
	 * drawer with both lists left as they were.
	 */
	private void openMenuRight(int type) {
		mDrawerLayout.openDrawer(mMenuLayoutRight);
		if (type == MENU_RIGHT_TYPE_UNIT) {
			listViewUnit.setVisibility(View.VISIBLE);
			expListViewCategory.setVisibility(View.GONE);
		} else if (type == MENU_RIGHT_TYPE_CATE) {
			listViewUnit.setVisibility(View.GONE);
			expListViewCategory.setVisibility(View.VISIBLE);
		}
	}
	
	private void closeMenuRight() {
		mDrawerLayout.closeDrawer(mMenuLayoutRight);
	}
	
	// maps the selected validity period item to a number of days
	private int getValidity(int which) {
		int temp = 0;
		switch (which) {
			case 0 : {
				temp = 3;
				break;
			}
			case 1 : {
				temp = 7;
				break;
			}
			case 2 : {
				temp = 14;
				break;
			}
			case 3 : {
				temp = 30;
				break;
			}
			case 4 : {
				temp = 90;
				break;
			}
		}     
		return temp;
	}
	
	
	private View.OnKeyListener onDrawerKeyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean result = false;
			// Consumes only the back key's down event and only while the drawer is open; otherwise
			// returning false leaves normal back handling to finish the activity.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
				if (mDrawerLayout.isDrawerOpen(mMenuLayoutRight)) {
					// close menu_right drawer
					closeMenuRight();
					result = true;
				}
			}
			return result;
		}
		
	};
	
	private AdapterView.OnItemClickListener onUnitItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (unitAdapter == null || unitAdapter.isEmpty())
				return;
			// unitStr is the value sent by AddEnquiryTask; the label text set next is what
			// checkInput tests.
			unitStr = (String) unitAdapter.getItem(position);
			tvAmountUnit.setText(unitStr);
			
			// Records the pick so that after the refresh getView draws the checkmark on this row
			// alone.
			unitAdapter.setSelectedPos(position);
			unitAdapter.notifyDataSetChanged();
			
			closeMenuRight();
			
		}
	};
	
	private ExpandableListView.OnChildClickListener onCategoryChildClickListener = new ExpandableListView.OnChildClickListener() {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			
			// A null child leaves the category label unchanged, but the drawer still closes.
			ProductCategoryVo pcv = (ProductCategoryVo) categoryAdapter.getChild(groupPosition, childPosition);
			if (pcv != null) {
				tvCategoryBelongsTo.setText(pcv.getCateName());
			}
			closeMenuRight();
			
			// Returning true tells the list the click has been handled.
			return true;
		}
	};
	
	private TextWatcher PurchaseDescriptionCountTextWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Shows the typed length against the maximum, e.g. 20 characters displays "20/250";
			// the counter itself doesn't stop further typing.
			int len = 0;
			if (!TextUtils.isEmpty(s)) {
				len = s.length();
			}
			StringBuilder sb = new StringBuilder();
			sb.append(len)
					.append("/")
					.append(PURCHASE_DESCRIPTION_MAX_COUNT);
			tvPhurchaseDescriptionCount.setText(sb);
		}

		@Override
		public void afterTextChanged(Editable s) {
			
		}
		
		
	};
	
	private ProductDtlVo proDetail;
	
	/**
	 * unitStr and validity are set by the pickers, while buyNum, remarkStr, contactsName and
	 * telephone are copied from the form on send; all are read by AddEnquiryTask in the
	 * background.
	 */
	private String unitStr;
	private int buyNum;
	private String remarkStr;
	private int validity;
	private String contactsName;
	private String telephone;
	/**
	 * The maximum only appears in the counter text; checkInput enforces just the minimum.
	 */
	private static final int PURCHASE_DESCRIPTION_MAX_COUNT = 250;
	private static final int PURCHASE_DESCRIPTION_MIN_COUNT = 15;
	
	
	/**
	 * Checks the fields in form order and stops at the first one that fails, showing one toast for
	 * it; returns true only when every check passes.
	 */
	private boolean checkInput() {
		if (edtProductName.getText().length() == 0) {
			Toast.makeText(this, "请输入询价单名字", Toast.LENGTH_SHORT).show();
			return false;
		} else if (edtAmountPurchased.getText().length() == 0) {
			Toast.makeText(this, "请输入采购量", Toast.LENGTH_SHORT).show();
			return false;
		} else if (tvAmountUnit.getText().length() == 0) {
			Toast.makeText(this, "请确定采购量单位", Toast.LENGTH_SHORT).show();
			return false;
		} else if (tvPeriodOfValidity.getText().length() == 0) {
			Toast.makeText(this, "请确定有效期", Toast.LENGTH_SHORT).show();
			return false;
		} else if (edtPurchaseDescription.getText().length() < PURCHASE_DESCRIPTION_MIN_COUNT) {
			Toast.makeText(this, "采购说明不能小于15个字符", Toast.LENGTH_SHORT).show();
			return false;
		} else if (edtContact.getText().length() == 0) {
			Toast.makeText(this, "请输入联系人", Toast.LENGTH_SHORT).show();
			return false;
		} else if (edtContactTel.getText().length() == 0) {
			Toast.makeText(this, "请输入联系人电话", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		return true;
		
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_title_bar_ib_left: // 返回
			finish();
			break;
		// There is no break here, so the title's send text falls through and runs the same send
		// path as the bottom button.
		case R.id.common_title_bar_tv_right: //发送
			
		case R.id.post_inquiry_activity_btn_post_bottom: // 发送 
			if (checkInput()) {
				// Values are copied from the views now, on the main thread, because doInBackground
				// reads only these fields.
				buyNum = Integer.valueOf(edtAmountPurchased.getText().toString());
				remarkStr = edtPurchaseDescription.getText().toString();
				contactsName = edtContact.getText().toString();
				telephone = edtContactTel.getText().toString();			
				// A new task is built for every send because an AsyncTask instance can be executed
				// only once.
				AddEnquiryTask enquiry = new AddEnquiryTask();
				enquiry.execute();
			}
			break;
			
		case R.id.post_inquiry_activity_tv_amountUnit: // 采购单位
			tvMenuTitle.setText(R.string.unit);
			openMenuRight(MENU_RIGHT_TYPE_UNIT);
			// The soft keyboard is hidden once the drawer is opened to show the unit list.
			CommonUtil.hideSoftKeyboard(this);
			break;
		case R.id.post_inquiry_activity_tv_periodOfValidity: // 有效期
			Dialog dialog = null;
			GCListDialog.Builder builder = new GCListDialog.Builder(this);
			builder.setTitleVisible(true);
			builder.setTitle(R.string.period_of_validity);
			
			// Declared final so the dialog listener can index it; the same index is what
			// getValidity maps to days.
			final CharSequence[] items = getResources().getTextArray(R.array.period_of_validity);
			
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					CharSequence period = items[which];
					
					// The number of days is what gets sent as "period"; the label keeps the
					// readable text, and that text is what checkInput tests.
					validity = getValidity(which);
					
					tvPeriodOfValidity.setText(period);
				}
			});
			dialog = builder.create();
			dialog.show();
			break;
		case R.id.post_inquiry_activity_tv_categoryBelongsTo: // 所属分类
			tvMenuTitle.setText(R.string.category_belongs_to);
			openMenuRight(MENU_RIGHT_TYPE_CATE);
			break;
			
		case R.id.post_inquiry_activity_tv_commonPhrase: // 常用语
			dialog = null;
			GCListDialog.Builder builderCommonPhrase = new GCListDialog.Builder(this);
			builderCommonPhrase.setTitleVisible(true);
			builderCommonPhrase.setTitle(R.string.common_phrase);
			
			final CharSequence[] itemsCommonPhrase = getResources().getTextArray(R.array.common_phrase);
			
			builderCommonPhrase.setItems(itemsCommonPhrase, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					CharSequence phrase = itemsCommonPhrase[which];
					
					// Appends the phrase to the existing text instead of replacing it, and each
					// append updates the counter through the text watcher.
					edtPurchaseDescription.setText("" + edtPurchaseDescription.getText().toString() + "" + phrase );
				}
			});
			dialog = builderCommonPhrase.create();
			dialog.show();
			break;
			
		case R.id.post_inquiry_menu_right_ib_close: // 关闭menu_right
			closeMenuRight();
			break;
		}
		
	}
	
	
	
	
	/**
	 * Lists the unit strings from the resource array; selectedPos starts at -1, so no row is
	 * checked until a unit is picked.
	 */
	private class UnitAdapter extends BaseAdapter {
		private Context mContext;
		private CharSequence[] mItems;
		private int selectedPos = -1;
		
		public UnitAdapter(Context context, CharSequence[] items) {
			mContext = context;
			mItems = items;
		}
		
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
			// Row ids aren't used by this screen, so every row reports 0.
			return 0;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated only when there is no recycled view; recycled rows reuse the
			// TextView cached in their ViewHolder tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.simple_list_item_text, null);
				holder = new ViewHolder();
				holder.textView = (TextView) convertView.findViewById(R.id.item_txt);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			CharSequence unit = (CharSequence) getItem(position);
			if (!TextUtils.isEmpty(unit)) {
				holder.textView.setText(unit);
			}
			
			// right stays null on unselected rows, which clears a checkmark left over on a
			// recycled view.
			Drawable right = null;
			if (position == selectedPos) {
				try {
					right = mContext.getResources().getDrawable(R.drawable.list_checkmark);
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				}
			}
			holder.textView.setCompoundDrawablesWithIntrinsicBounds(null, null, right, null);
			
			return convertView;
		}
		
	} // end UnitAdapter
	
	
	private class CategoryAdapter extends BaseExpandableListAdapter {
		
		private List<Category> mCategoryList = new ArrayList<Category>();
		private Context mContext;

		/**
		 * The categories are copied into the adapter's own list, so later changes to the caller's
		 * list don't change what is shown.
		 */
		public CategoryAdapter(Context context, List<Category> categoryList) {
			mContext = context;
			mCategoryList.clear();
			mCategoryList.addAll(categoryList);
		}

		@Override
		public int getGroupCount() {
			return mCategoryList.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Each group's child count and children come from the Category at that position.
			Category category = mCategoryList.get(groupPosition);
			return category.getListSize();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mCategoryList.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			Category category = mCategoryList.get(groupPosition);
			return category.getListItem(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.simple_list_item_text, null);
				holder = new ViewHolder();
				holder.textView = (TextView) convertView.findViewById(R.id.item_txt);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			Category category = (Category) getGroup(groupPosition);
			holder.textView.setText(category.getCategoryName());
			Drawable right = null;
			int resId;
			// The arrow follows the expansion state, e.g. an expanded group shows group_arrow_up
			// and a collapsed one group_arrow_down.
			if (isExpanded) {
				resId = R.drawable.group_arrow_up;
			} else {
				resId = R.drawable.group_arrow_down;
			}
			
			try {
				right = mContext.getResources().getDrawable(resId);
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
			holder.textView.setCompoundDrawablesWithIntrinsicBounds(null, null, right, null);
			convertView.setBackgroundResource(R.color.transparent);
			
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// Child rows use a separate padded layout, which must also contain item_txt
				// because the shared ViewHolder looks it up.
				convertView = LayoutInflater.from(mContext).inflate(R.layout.simple_list_item_text_sub_padding, null);
				holder = new ViewHolder();
				holder.textView = (TextView) convertView.findViewById(R.id.item_txt);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			Category category = (Category) getGroup(groupPosition);
			// A null child or an empty name leaves the row's text unchanged.
			ProductCategoryVo pcv = (ProductCategoryVo) category.getListItem(childPosition);
			if (pcv != null && !TextUtils.isEmpty(pcv.getCateName())) {
				holder.textView.setText(pcv.getCateName());
			}
			
			return convertView;
		}
		
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	} // end CategoryAdapter
	
	/**
	 * Caches the single text view of a row so recycled rows skip findViewById; both adapters use
	 * it.
	 */
	private static class ViewHolder {
		TextView textView;
	}
	
	/**
	 * Shows a progress dialog, sends the enquiry, and turns the reply into a result: 0 for
	 * success, 601 and 603 passed through, and 2 for anything else.
	 */
	class AddEnquiryTask extends AsyncTask<Void, Integer, Integer> {
		private ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = ProgressDialog.show(ProductEnquiryActivity0.this, null, "正在发送", true, false);
			pd.setCanceledOnTouchOutside(true);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Keys and values are paired by position, so the two lists must keep the same order
			// and length.
			ServiceUrl su = new ServiceUrl("newenqtosup");
			su.setServiceKey("pushno", "randcode", "uid", "recid", "proname", "buycount", 
			"unit", "period", "contact", "tel", "buydesc");
			// Numbers become strings by concatenation, e.g. buyNum 50 is sent as "50" and validity
			// 7 as "7".
			su.setServiceValue(GCApp.getPushId(), GCApp.getUerVo().getRandCode(), GCApp.getUerVo().getUid()+"", proDetail.getSecurityCode(), proDetail.getProName(),
					buyNum + "", unitStr, validity + "", contactsName, telephone, remarkStr);	
			ClientRequest client = new ClientRequest(getApplicationContext());
			String json = client.getJson(su.getService(), su.getParams());
			// A null reply from the request counts as failure, result 2.
			if (json == null) {
				return 2;
			} else {
				try {
					JSONObject jsonObj = new JSONObject(json);
					// optInt yields 0 when "code" is absent, and 0 ends in the failure branch.
					int nCode = jsonObj.optInt("code");
					// Called only to require a "data" object: if it is missing or not an object,
					// the JSONException makes the result 2 even when the code is 200.
					jsonObj.getJSONObject("data");
					if (nCode == 601) {
						return 601;
					} else if (nCode == 603) {
						return 603;
					} else if (nCode == 200) { // 成功
						return 0;
					} else {
						return 2;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return 2;
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// The progress dialog is dismissed before any toast or error handler runs.
			pd.dismiss();
			if (result == 2) { // 失败
				Toast.makeText(ProductEnquiryActivity0.this, "发送失败", Toast.LENGTH_SHORT).show();
			} else if (result == 0) { // 成功
				
				Toast.makeText(ProductEnquiryActivity0.this, "发送成功", Toast.LENGTH_SHORT).show();
			} else if (result == 601) {
				// After error601 runs, control continues to the finish call below.
				error601();
			} else if (result == 603) {
				error603();
				return; // the login prompt needs this screen, so it stays open
			}
			
			// The activity finishes after every other result, including failure, so the entered
			// form is not kept for another try.
			finish();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
	}
}
