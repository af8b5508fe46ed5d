/*
 * Shows the current user's saved products and companies as two pull-up lists, switched by a radio
 * group, with the product tab shown first. Each tab keeps its own page number, busy flag,
 * no-more-data flag, retry flag and edit flag in the activity's fields, and the background tasks
 * update these fields when they finish. CollectLoadFirstTask fetches the "favlist" service behind
 * a blocking progress dialog, writes each row to the local "collection" table, and replaces the
 * tab's adapter. CollectPullUpTask fetches later pages and appends them. A row's trash button
 * opens a confirm dialog, then DeleteTask calls "delfav", and only a confirmed delete removes the
 * row locally and from the adapter. Pages hold 20 rows: a full page advances the page number, and
 * a shorter page marks the tab as having no more data.
 */
package com.branolio.gain.personal;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.CodeGCActivity;
import com.branolio.gain.company.CompanyDetailActivity;
import com.branolio.gain.product.ProductDetailActivity;
import com.branolio.gain.util.CommonUtil;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.util.TaskResult;
import com.branolio.gain.vo.CollectionVo;
import com.branolio.gain.vo.UserVo;
import com.branolio.gain.webservice.ClientRequest;
import com.branolio.gain.webservice.ServiceUrl;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.orm.androrm.DatabaseAdapter;
import com.orm.androrm.Where;
import com.orm.androrm.statement.Statement;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 收藏列表
 */
public class CollectActivity extends CodeGCActivity implements OnClickListener,
		OnCheckedChangeListener {
	/**
	 * 收藏公司类型.
	 */
	private final int TYPE_COMPANY = 1;

	/**
	 * 收藏产品类型.
	 */
	private final int TYPE_PRODUCT = 2;

	/**
	 * 加载收藏产品.
	 */
	private PullToRefreshListView mProductPullRefreshListView;

	/**
	 * 收藏产品的adapter.
	 */
	private CollectProductAdapter productAdapter;

	/**
	 * 加载收藏公司.
	 */
	private PullToRefreshListView mCompanyPullRefreshListView;

	/**
	 * 收藏公司的adapter.
	 */
	private CollectCompanyAdapter companyAdapter;

	/**
	 * 实际产品listView.
	 */
	private ListView actualProductListView;

	/**
	 * 实际公司的listView.
	 */
	private ListView actualCompanyListView;

	/**
	 * 当前收藏的分类. 2表示产品，1表示公司.
	 */
	private int mCategory = TYPE_PRODUCT;

	/**
	 * 用户收藏产品加载更多的页数.
	 */
	private int mProductPage = 1;

	/**
	 * 用户收藏公司加载更多的页数.
	 */
	private int mCompanyPage = 1;

	/**
	 * 用户收藏是否面编辑状态.
	 */
	private boolean mIsProductEdit = true;

	/**
	 * 收藏公司是否在编辑状态.
	 */
	private boolean mIsCompanyEdit = true;

	/**
	 * 是否正在抓取动态的数据.
	 */
	private boolean mIsRefreshing = false;

	/**
	 * 是否正在抓取收藏公司的数据.
	 */
	private boolean mIsCompanyRefreshing = false;

	/**
	 * 用户收藏产品是否没有更多的数据.
	 */
	private boolean mIsProductCollectNoMoreData = false;

	/**
	 * 用户收藏公司是否没有更多的数据.
	 */
	private boolean mIsCompanyCollectNoMoreData = false;

	/**
	 * 是否可重新刷新收藏产品列表.
	 */
	private boolean mIsProductRetry = false;

	/**
	 * 是否可重新刷新收藏公司列表.
	 */
	private boolean mIsCompanyRetry = false;

	/**
	 * 是否收藏公司第一次加载.
	 */
	private boolean mIsCompanyCollectFirstLoad = true;

	/**
	 * OnCreate方法.
	 * 
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_activity_collect);
		bindActivity(this);
		// initView must run before the first load, because the task's onPostExecute uses the list
		// views it looks up. Only the product tab loads here; the company tab loads the first time
		// it is selected.
		initView();
		// 加载第一页产品
		loadData(TYPE_PRODUCT, mProductPage);
	}

	/**
	 * 重写onResume方法.
	 */
	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	/**
	 * 重写onPause.
	 */
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	public void onClick(View v) {
		// Handles three click sources: the back arrow, the right-hand edit/complete text, and the
		// reload view shown after a failed first load.
		switch (v.getId()) {
		case R.id.common_title_bar_ib_left:
			finish();
			break;
		case R.id.common_title_bar_tv_right:
			// The edit toggle acts only on the visible tab, and only when that tab's adapter has
			// rows. A true edit flag means the label reads "edit" and the trash icons are hidden.
			// Pressing it shows the icons, relabels the button "complete" and clears the flag.
			if (mCategory == TYPE_PRODUCT) {
				if (productAdapter != null && !productAdapter.isEmpty()) {
					if (mIsProductEdit) {
						showTextRight(R.string.complete);
						productAdapter.setRecyleVisibility(View.VISIBLE);
						mIsProductEdit = false;
					} else {
						showTextRight(R.string.edit);
						productAdapter.setRecyleVisibility(View.INVISIBLE);
						mIsProductEdit = true;
					}
					// getView reads the adapter's trash visibility for each row, so the list must
					// be redrawn for the new state to reach rows already on screen.
					productAdapter.notifyDataSetChanged();
				}
			} else if (mCategory == TYPE_COMPANY) {
				if (companyAdapter != null && !companyAdapter.isEmpty()) {
					if (mIsCompanyEdit) {
						showTextRight(R.string.complete);
						companyAdapter.setRecyleVisibility(View.VISIBLE);
						mIsCompanyEdit = false;
					} else {
						showTextRight(R.string.edit);
						companyAdapter.setRecyleVisibility(View.INVISIBLE);
						mIsCompanyEdit = true;
					}
					companyAdapter.notifyDataSetChanged();
				}
			}
			break;
		case R.id.reload_root_view:
			// 设置重新加载不可见
			setReloadVisibility(View.GONE);
			// Reload retries the current tab's current page through loadData. The page number only
			// advances after a full page succeeds, so this requests the page that failed, and the
			// first-load task builds a fresh adapter from it.
			if (mCategory == TYPE_PRODUCT) {
				loadData(mCategory, mProductPage);
			} else if (mCategory == TYPE_COMPANY) {
				loadData(mCategory, mCompanyPage);
			}
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.collect_acitivity_rb_production:
			mCategory = TYPE_PRODUCT;
			// Each tab restores its own label, because edit mode is tracked separately per tab.
			showTextRight(mIsProductEdit ? R.string.edit : R.string.complete);
			// The product tab never starts a load here, since onCreate already did. When its list
			// is empty, the retry flag decides between showing the list (and its empty view) and
			// showing the reload view.
			if (productAdapter == null || productAdapter.isEmpty()) {
				if (!mIsProductRetry) {
					// 既不重置加载，只需要隐藏公司
					setListViewVisibility(View.VISIBLE, View.GONE);
				} else {
					setReloadVisibility(View.VISIBLE);
					setListViewVisibility(View.GONE, View.GONE);
				}
			} else {
				setReloadVisibility(View.GONE);
				// 只需要重新显示出来
				setListViewVisibility(View.VISIBLE, View.GONE);
			}
			break;
		case R.id.collect_acitivity_rb_company:
			mCategory = TYPE_COMPANY;
			showTextRight(mIsCompanyEdit ? R.string.edit : R.string.complete);
			// The company tab loads lazily. The first-load flag is cleared as soon as the task
			// starts, so later visits with an empty adapter show the empty list instead of
			// fetching again.
			if (companyAdapter == null || companyAdapter.isEmpty()) {
				// 先隐藏两者
				setListViewVisibility(View.GONE, View.GONE);
				if (!mIsCompanyRetry) {
					// 既不重置加载，有数据则赋值给adapter
					if (mIsCompanyCollectFirstLoad) {
						loadData(mCategory, mCompanyPage);
						mIsCompanyCollectFirstLoad = false;
					} else {
						// 显示空视图
						setListViewVisibility(View.GONE, View.VISIBLE);
					}
				} else {
					// 如果需要重新加载
					setReloadVisibility(View.VISIBLE);
				}
			} else {
				setReloadVisibility(View.GONE);
				setListViewVisibility(View.GONE, View.VISIBLE);
			}
			break;
		}
	}

	/**
	 * 上拉加载更多listView.
	 */
	private OnRefreshListener2<ListView> onRefreshListener2 = new OnRefreshListener2<ListView>() {

		// Pull-down is ignored. A successful first load switches each list to pull-from-end only.
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			// 判断是否还有更多
			boolean isNoMoreData = false;
			// When the tab has no more data, a toast is shown and the spinner is stopped.
			// onRefreshComplete is posted so it runs on a later pass of the UI loop instead of
			// inside this callback.
			if (mCategory == TYPE_PRODUCT) {
				if (mIsProductCollectNoMoreData) {
					CommonUtil.showToast(CollectActivity.this,
							R.string.no_more_data);
					mProductPullRefreshListView.post(new Runnable() {
						@Override
						public void run() {
							mProductPullRefreshListView.onRefreshComplete();
						}
					});
					isNoMoreData = true;
				}
			} else if (mCategory == TYPE_COMPANY) {
				if (mIsCompanyCollectNoMoreData) {
					CommonUtil.showToast(CollectActivity.this,
							R.string.no_more_data);
					mCompanyPullRefreshListView.post(new Runnable() {
						@Override
						public void run() {
							mCompanyPullRefreshListView.onRefreshComplete();
						}
					});
					isNoMoreData = true;
				}
			}

			// Each tab has its own busy flag, and mIsRefreshing serves the product tab. Skipping
			// while busy keeps two pull-ups from requesting the same page at once.
			boolean isBusy = mCategory == TYPE_COMPANY ? mIsCompanyRefreshing
					: mIsRefreshing;
			// The page number is not advanced here; the task does that after a full page. Example:
			// a first load of 20 rows moves mProductPage to 2, so the next pull-up asks for page
			// 2.
			if (!isNoMoreData && !isBusy) {
				// 获取当前加载更多的页
				int page = 0;
				if (mCategory == TYPE_PRODUCT) {
					page = mProductPage;
				} else if (mCategory == TYPE_COMPANY) {
					page = mCompanyPage;
				}

				// 开始执行加载更多
				UserVo uv = GCApp.getUerVo();
				String uid = "";
				String randcode = "";
				if (uv != null) {
					uid = String.valueOf(uv.getUid());
					randcode = uv.getRandCode();
				}

				CollectPullUpTask task = new CollectPullUpTask(
						CollectActivity.this, mCategory);
				// These values pair by position with the task's PARAMETERS keys: uid, num, page,
				// type, randcode, pushno. "20" is the page size, the same threshold the tasks use
				// to decide whether more data exists. When no user is present, uid and randcode
				// are sent as empty strings.
				task.execute(uid, "20", String.valueOf(page),
						String.valueOf(mCategory), randcode,
						GCApp.getPushId());
				// The busy flag set here is cleared by doPostExecute, which runs on every result
				// branch of the pull-up task.
				if (mCategory == TYPE_COMPANY) {
					mIsCompanyRefreshing = true;
				} else {
					mIsRefreshing = true;
				}
			}
		}

	};

	/**
	 * 收藏产品项点击事件.
	 */
	private OnItemClickListener onProductItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Click positions here are offset by one from adapter indices, so the first row
			// arrives as position 1 and maps to getItem(0).
			CollectionVo cv = (CollectionVo) productAdapter
					.getItem(position - 1);
			if (cv != null) {
				Intent intent = new Intent();
				// The detail screen is given collectid, the id of the saved product, not the
				// collection row id used for deletion.
				intent.putExtra("productId",
						cv.getCollectId());
				startNextActivity(ProductDetailActivity.class, intent);
			}
		}
	};

	/**
	 * 收藏公司项点击事件.
	 */
	private OnItemClickListener onCompanyItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Uses the same off-by-one mapping as the product list, and passes the saved company's
			// collectid.
			CollectionVo cv = (CollectionVo) companyAdapter
					.getItem(position - 1);
			if (cv != null) {
				Intent intent = new Intent();
				intent.putExtra("extra.company.id",
						cv.getCollectId());
				startNextActivity(CompanyDetailActivity.class, intent);
			}
		}
	};

	/**
	 * 初始化View.
	 */
	private void initView() {
		// 设置title部分
		showArrowLeft();
		setArrowLeftClickListener(this);
		setTitleText(R.string.collection);
		showTextRight(R.string.edit);
		setTextRightClickListener(this);

		// 重新加载点击事件
		setReloadClickListener(this);

		// 初始化Radio
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.collect_acitivity_radioGroup);
		// The radio group drives the tab switch in onCheckedChanged. mCategory starts as
		// TYPE_PRODUCT without a check event, so nothing is loaded from here at startup.
		radioGroup.setOnCheckedChangeListener(this);

		// 加载收藏产品
		mProductPullRefreshListView = (PullToRefreshListView) findViewById(R.id.collect_activity_lv_product);
		mProductPullRefreshListView.setOnRefreshListener(onRefreshListener2);
		mProductPullRefreshListView
				.setOnItemClickListener(onProductItemClickListener);
		actualProductListView = mProductPullRefreshListView
				.getRefreshableView();
		actualProductListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// setEmptyView reads the emptyView field right after each initEmptyView call, so each list
		// takes the view built just before it. Keep each pair together.
		initEmptyView(R.string.product_collect_list_empty);
		mProductPullRefreshListView.setEmptyView(emptyView);

		// 加载收藏公司
		mCompanyPullRefreshListView = (PullToRefreshListView) findViewById(R.id.collect_activity_lv_company);
		mCompanyPullRefreshListView.setOnRefreshListener(onRefreshListener2);
		mCompanyPullRefreshListView
				.setOnItemClickListener(onCompanyItemClickListener);
		actualCompanyListView = mCompanyPullRefreshListView
				.getRefreshableView();
		actualCompanyListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		initEmptyView(R.string.company_collect_list_empty);
		mCompanyPullRefreshListView.setEmptyView(emptyView);
	}

	/**
	 * 加载数据.
	 * 
	 * @param category
	 * @param page
	 */
	private void loadData(int category, int page) {
		// Every call goes through the first-load task, so it shows the blocking progress dialog
		// and replaces, rather than appends to, the tab's adapter.
		UserVo uv = GCApp.getUerVo();
		String uid = "";
		String randcode = "";
		if (uv != null) {
			uid = String.valueOf(uv.getUid());
			randcode = uv.getRandCode();
		}
		CollectLoadFirstTask task = new CollectLoadFirstTask(
				CollectActivity.this, category);
		task.execute(uid, "20", String.valueOf(page), String.valueOf(category),
				randcode, GCApp.getPushId());
	}

	/**
	 * 设置产品adapter.
	 * 
	 * @param items
	 */
	private void setProductAdapter(List<CollectionVo> items) {
		// A new adapter starts with its trash icons hidden and holds only the rows of this fetch.
		// Any earlier rows are dropped.
		productAdapter = new CollectProductAdapter(this, items);
		actualProductListView.setAdapter(productAdapter);
	}

	/**
	 * 通过产品adpater刷新数据.
	 * 
	 * @param items
	 */
	private void notifyProductAdapter(List<CollectionVo> items) {
		// 添加数据到集合
		if (productAdapter != null) {
			// Appends the next page. This does nothing while the adapter is null, which happens
			// when no first load has succeeded for the tab.
			productAdapter.addData(items);
			// 刷新数据
			productAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 设置公司Adapter.
	 * 
	 * @param items
	 */
	private void setCompanyAdapter(List<CollectionVo> items) {
		companyAdapter = new CollectCompanyAdapter(this, items);
		actualCompanyListView.setAdapter(companyAdapter);
	}

	/**
	 * 通过公司adapter更新数据.
	 * 
	 * @param items
	 */
	private void notifyCompanyAdapter(List<CollectionVo> items) {
		if (companyAdapter != null) {
			companyAdapter.addData(items);
			companyAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 停止产品刷新样式.
	 */
	private void stopProductListViewRefresh() {
		// Clearing the busy flag is what allows the next pull-up on this tab to start a request.
		mProductPullRefreshListView.onRefreshComplete();
		mIsRefreshing = false;
	}

	/**
	 * 停止公司刷新样式.
	 */
	private void stopCompanyListViewRefresh() {
		mCompanyPullRefreshListView.onRefreshComplete();
		mIsCompanyRefreshing = false;
	}

	/**
	 * 删除收藏的产品.
	 * 
	 * @param position
	 */
	private void deleteProductCollection(int position) {
		// Runs only after the server confirms the delete. It removes the cached row matching the
		// collection id and user, then removes the adapter row at the position captured when the
		// row was drawn.
		if (productAdapter != null) {
			CollectionVo cv = (CollectionVo)productAdapter.getItem(position);
			if(cv != null){
				int id = cv.getId();
				UserVo uv = GCApp.getUerVo();
				int uid = uv.getUid();
				PersonalDBHelper.deleteFromCollection(CollectActivity.this, id, uid);
				productAdapter.removeItem(position);
				productAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 删除公司收藏条目.
	 * 
	 * @param position
	 */
	private void deleteCompanyCollection(int position) {
		// Works the same way as deleteProductCollection, but against the company adapter.
		if (companyAdapter != null) {
			CollectionVo cv = (CollectionVo) companyAdapter.getItem(position);
			if (cv != null) {
				int id = cv.getId();
				UserVo uv = GCApp.getUerVo();
				int uid = uv.getUid();
				PersonalDBHelper.deleteFromCollection(CollectActivity.this, id, uid);
				companyAdapter.removeItem(position);
				companyAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 显示删除提示.
	 * 
	 * @param position
	 * @param id
	 * @param category
	 */
	private void showDelTips(final int position, final int id, final int category) {
		// Nothing is deleted until the positive button is pressed. Position and category go into
		// DeleteTask so the confirmed removal hits the right adapter row. id is the collection row
		// id, cv.getId().
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle("提醒");
		builder.setMessage("确定要删除该条收藏记录？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 删除收藏记录
				DeleteTask task = new DeleteTask(CollectActivity.this,
						position, category);
				UserVo uv = GCApp.getUerVo();
				String uid = "";
				String randcode = "";
				if (uv != null) {
					uid = String.valueOf(uv.getUid());
					randcode = uv.getRandCode();
				}
				// Argument order matches DeleteTask's PARAMETERS: uid, id, randcode, pushno.
				task.execute(uid, String.valueOf(id), randcode, GCApp.getPushId());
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

	/**
	 * 设置列表是否可见.
	 * 
	 * @param productVisibility
	 * @param companyVisibility
	 */
	private void setListViewVisibility(int productVisibility,
			int companyVisibility) {
		// Sets both the pull-to-refresh wrapper and its inner list, so the two never disagree.
		// Passing GONE, GONE hides both tabs, for example while the reload view is shown.
		mProductPullRefreshListView.setVisibility(productVisibility);
		actualProductListView.setVisibility(productVisibility);
		mCompanyPullRefreshListView.setVisibility(companyVisibility);
		actualCompanyListView.setVisibility(companyVisibility);
	}

	/**
	 * 第一次加载CollectTask.
	 */
	private class CollectLoadFirstTask extends
			AsyncTask<String, Integer, CollectTaskResult> {
		/**
		 * Keys pair by index with the six values passed to execute, so the two orders must change
		 * together.
		 */
		private final String[] PARAMETERS = { "uid", "num", "page", "type",
				"randcode", "pushno" };
		private CollectActivity theActivity;
		private ProgressDialog mProgressDialog;
		private int mCateType;

		public CollectLoadFirstTask(CollectActivity activity, int cateType) {
			WeakReference<CollectActivity> mActivity = new WeakReference<CollectActivity>(
					activity);
			theActivity = mActivity.get();
			mCateType = cateType;
		}

		@Override
		protected void onPreExecute() {
			// The dialog cannot be cancelled and blocks touches until onPostExecute dismisses it,
			// which every result branch does.
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(theActivity);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setMessage("正在加载...");
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);
			}
			mProgressDialog.show();
		}

		@Override
		protected CollectTaskResult doInBackground(String... params) {
			// The resulting code is one of three things: the server's code, -2 when the response
			// is empty, or -1 when any exception occurs. JSON parse errors and a missing "data"
			// array both count as exceptions. Collections are attached even on failure, so rows
			// parsed before an exception still come back.
			CollectTaskResult ctr = new CollectTaskResult();
			List<CollectionVo> collections = new ArrayList<CollectionVo>();
			ServiceUrl su = new ServiceUrl("favlist");
			su.setServiceKey(PARAMETERS);
			su.setServiceValue(params);
			ClientRequest cr = new ClientRequest(theActivity);
			try {
				String strResponse = cr.getJson(su.getServiceValue());
				if (!TextUtils.isEmpty(strResponse)) {
					JSONObject jsonResponse = new JSONObject(strResponse);
					int code = jsonResponse.optInt("code");
					ctr.setCode(code);
					// Type 1 rows carry company fields and type 2 rows carry product fields. Any
					// other type keeps only id, type and collectid.
					if (code == 200) {
						JSONArray jsonCltArray = jsonResponse
								.getJSONArray("data");
						int iLength = jsonCltArray.length();
						for (int i = 0; i < iLength; i++) {
							JSONObject jsonColt = jsonCltArray.optJSONObject(i);
							CollectionVo cv = new CollectionVo();
							// 保存到数据库
							ContentValues cvs = new ContentValues();
							int id = jsonColt.optInt("id");
							int type = jsonColt.optInt("type");
							int collectid = jsonColt.optInt("collectid");
							if (type == 1) {
								String province = jsonColt
										.optString("province");
								String city = jsonColt.optString("city");
								String comname = jsonColt
										.optString("companyname");
								int is_mobile = jsonColt.optInt("is_mobile");
								// getInt throws when "licensestatus" is absent, which ends the
								// loop and turns the whole page into code -1.
								int licensestatus = jsonColt
										.getInt("licensestatus");
								cv.setProvince(province);
								cv.setCity(city);
								cv.setComName(comname);
								cv.setIsMobile(is_mobile);
								cv.setLicenseStatus(licensestatus);

								// The JSON key "companyname" is stored under the local column
								// "comname".
								cvs.put("province", province);
								cvs.put("city", city);
								cvs.put("comname", comname);
								cvs.put("is_mobile", is_mobile);
								cvs.put("licensestatus", licensestatus);
								cvs.put("uid", jsonColt.optInt("uid"));
							} else if (type == 2) {
								String title = jsonColt.optString("title");
								String contact = jsonColt.optString("contact");
								String tel = jsonColt.optString("tel");
								String picurl = jsonColt.optString("picurl");
								double price = jsonColt.optDouble("price");
								int uid = jsonColt.optInt("uid");
								cv.setTitle(title);
								cv.setContact(contact);
								cv.setTel(tel);
								cv.setPicUrl(picurl);
								cv.setPrice(price);
								cv.setUid(uid);

								cvs.put("tel", tel);
								cvs.put("picurl", picurl);
								cvs.put("price", price);
								cvs.put("contact", contact);
								cvs.put("uid", uid);
								cvs.put("title", title);
							}
							cv.setId(id);
							cv.setType(type);
							cv.setCollectId(collectid);
							collections.add(cv);

							cvs.put("id", id);
							cvs.put("type", type);
							cvs.put("collectid", collectid);
							// Upserting on id means reloading the same page updates cached rows
							// instead of duplicating them. This runs per row, on the background
							// thread.
							Where where = new Where();
							where.and(new Statement("id", "=",
									id));
							DatabaseAdapter dba = DatabaseAdapter
									.getInstance(theActivity);
							dba.doInsertOrUpdate("collection", cvs,
									where);
						}
					} else {
						// A non-200 reply takes its message from data.message, or uses an empty
						// string when that is absent.
						String message = "";
						JSONObject jsonData = jsonResponse.optJSONObject("data");
						if (jsonData != null) {
							message = jsonData.optString("message");
						}
						ctr.setMessage(message);
					}
				} else {
					ctr.setCode(-2);
				}
			} catch (Exception e) {
				e.printStackTrace();
				ctr.setCode(-1);
			}
			ctr.setCollections(collections);
			return ctr;
		}

		@Override
		protected void onPostExecute(CollectTaskResult result) {
			// Every branch dismisses the progress dialog. Success-like codes hide the reload view,
			// and failures show it.
			int code = result.getCode();
			if (code == 200) {
				// 取消掉提示信息
				dismissProgressDialog();
				if (theActivity.isReloadVisible()) {
					theActivity.setReloadVisibility(View.GONE);
				}
				List<CollectionVo> collections = result.getCollections();
				if (mCateType == TYPE_PRODUCT) {
					// 显示产品列表
					theActivity.mProductPullRefreshListView
							.setVisibility(View.VISIBLE);
					// Pull-up is enabled only from the end, after a successful first load.
					theActivity.mProductPullRefreshListView
							.setMode(Mode.PULL_FROM_END);
					theActivity.setProductAdapter(collections);
					if (!collections.isEmpty()) {
						// 不需要重置加载
						theActivity.mIsProductRetry = false;
						showTextRight(R.string.edit);
						int size = collections.size();
						// Fewer than 20 rows means this was the last page. For example, 13 rows
						// sets no-more-data and passes 13 to disablePullIfAllShown, while exactly
						// 20 moves the page number to 2.
						if (size < 20) {
							theActivity.mIsProductCollectNoMoreData = true;
							CommonUtil.disablePullIfAllShown(theActivity.mProductPullRefreshListView, size);
						} else {
							// 页数加1
							theActivity.mProductPage++;
						}
					} else {
						// An empty page also marks no-more-data. setListViewVisibility then
						// reveals the list, which shows its empty view.
						theActivity.mIsProductCollectNoMoreData = true;
					}
					theActivity.setListViewVisibility(View.VISIBLE, View.GONE);
				} else if (mCateType == TYPE_COMPANY) {
					// The company retry flag is cleared before the rows are checked, so a
					// successful but empty result still counts as loaded.
					theActivity.mIsCompanyRetry = false;
					// 显示公司列表
					theActivity.mCompanyPullRefreshListView
							.setVisibility(View.VISIBLE);
					theActivity.mCompanyPullRefreshListView
							.setMode(Mode.PULL_FROM_END);
					theActivity.setCompanyAdapter(collections);
					if (!collections.isEmpty()) {
						showTextRight(R.string.edit);
						int size = collections.size();
						if (size < 20) {
							theActivity.mIsCompanyCollectNoMoreData = true;
							CommonUtil.disablePullIfAllShown(theActivity.mCompanyPullRefreshListView, size);
						} else {
							// 页数加1
							theActivity.mCompanyPage++;
						}

					} else {
						theActivity.mIsCompanyCollectNoMoreData = true;
					}
					theActivity.setListViewVisibility(View.GONE, View.VISIBLE);
				}
			} else if (code == 204) {
				// 取消掉提示信息
				dismissProgressDialog();
				if (theActivity.isReloadVisible()) {
					theActivity.setReloadVisibility(View.GONE);
				}
				// Handled like an empty success: the reload view is hidden, the tab's list is
				// shown with its empty view, pulling is disabled, and the retry flag is cleared.
				if (mCateType == TYPE_PRODUCT) {
					theActivity.mIsProductRetry = false;
					theActivity.setListViewVisibility(View.VISIBLE, View.GONE);
					theActivity.mProductPullRefreshListView
							.setMode(Mode.DISABLED);
				} else if (mCateType == TYPE_COMPANY) {
					theActivity.mIsCompanyRetry = false;
					theActivity.setListViewVisibility(View.GONE, View.VISIBLE);
					theActivity.mCompanyPullRefreshListView
							.setMode(Mode.DISABLED);
				}
			} else if (code == 601) {
				// Calls the inherited error601Refresh, then offers the reload view without setting
				// any retry flag.
				error601Refresh();
				dismissProgressDialog();
				theActivity.setReloadVisibility(View.VISIBLE);
			} else if (code == 603) {
				dismissProgressDialog();
				// error603Finish is inherited and is reached only on code 603.
				error603Finish();
			} else if (code == -2) {
				// 取消掉提示信息
				dismissProgressDialog();
				// The retry flag makes a later switch back to this tab show the reload view
				// instead of an empty list.
				if (mCateType == TYPE_PRODUCT) {
					theActivity.mIsProductRetry = true;
				} else if (mCateType == TYPE_COMPANY) {
					theActivity.mIsCompanyRetry = true;
				}
				theActivity.setReloadVisibility(View.VISIBLE);
			} else if (code == -1) {
				dismissProgressDialog();
				if (mCateType == TYPE_PRODUCT) {
					theActivity.mIsProductRetry = true;
				} else if (mCateType == TYPE_COMPANY) {
					theActivity.mIsCompanyRetry = true;
				}
				theActivity.setReloadVisibility(View.VISIBLE);
			} else {
				dismissProgressDialog();
				theActivity.setReloadVisibility(View.VISIBLE);
				// Unknown codes also set the retry flag. Only the company tab additionally
				// disables pulling.
				if (mCateType == TYPE_PRODUCT) {
					theActivity.mIsProductRetry = true;
				} else if (mCateType == TYPE_COMPANY) {
					theActivity.mIsCompanyRetry = true;
					theActivity.mCompanyPullRefreshListView
							.setMode(Mode.DISABLED);
				}
			}
		}

		/**
		 * 取消提示.
		 */
		private void dismissProgressDialog() {
			// The dialog is created in onPreExecute, so this check only matters if that step never
			// ran.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		}
	}

	/**
	 * 加载更多的CollectPullUpTask.
	 */
	private class CollectPullUpTask extends
			AsyncTask<String, Integer, CollectTaskResult> {
		private final String[] PARAMETERS = { "uid", "num", "page", "type",
				"randcode", "pushno" };
		private CollectActivity theActivity;
		private int mCateType;

		public CollectPullUpTask(CollectActivity activity, int cateType) {
			WeakReference<CollectActivity> mActivity = new WeakReference<CollectActivity>(
					activity);
			theActivity = mActivity.get();
			mCateType = cateType;
		}

		/**
		 * Works like the first-load fetch, except that nothing is written to the local table and a
		 * non-200 reply carries no message.
		 */
		@Override
		protected CollectTaskResult doInBackground(String... params) {
			CollectTaskResult ctr = new CollectTaskResult();
			List<CollectionVo> collections = new ArrayList<CollectionVo>();
			ServiceUrl su = new ServiceUrl("favlist");
			su.setServiceKey(PARAMETERS);
			su.setServiceValue(params);
			ClientRequest cr = new ClientRequest(theActivity);
			try {
				String strResponse = cr.getJson(su.getServiceValue());
				if (!TextUtils.isEmpty(strResponse)) {
					JSONObject jsonResponse = new JSONObject(strResponse);
					int code = jsonResponse.optInt("code");
					ctr.setCode(code);
					if (code == 200) {
						JSONArray jsonCltArray = jsonResponse
								.getJSONArray("data");
						int iLength = jsonCltArray.length();
						for (int i = 0; i < iLength; i++) {
							JSONObject jsonColt = jsonCltArray.optJSONObject(i);
							CollectionVo cv = new CollectionVo();
							cv.setId(jsonColt.optInt("id"));
							int type = jsonColt.optInt("type");
							cv.setType(type);
							cv.setCollectId(jsonColt.optInt("collectid"));
							// uid is read for both row types here; the first-load task reads it
							// only inside the type branches.
							cv.setUid(jsonColt.optInt("uid"));
							if (type == 1) {
								cv.setProvince(jsonColt.optString("province"));
								cv.setCity(jsonColt.optString("city"));
								cv.setComName(jsonColt
										.optString("companyname"));
								// Here "is_mobile" is read with getInt, so a row without it fails
								// the whole page with code -1.
								cv.setIsMobile(jsonColt.getInt("is_mobile"));
								cv.setLicenseStatus(jsonColt
										.optInt("licensestatus"));
							} else if (type == 2) {
								cv.setTitle(jsonColt.optString("title"));
								cv.setContact(jsonColt.optString("contact"));
								cv.setTel(jsonColt.optString("tel"));
								cv.setPicUrl(jsonColt.optString("picurl"));
								cv.setPrice(jsonColt.optDouble("price"));
							}
							collections.add(cv);
						}
					}
				} else {
					ctr.setCode(-2);
				}
			} catch (Exception e) {
				e.printStackTrace();
				ctr.setCode(-1);
			}
			ctr.setCollections(collections);
			return ctr;
		}

		@Override
		protected void onPostExecute(CollectTaskResult result) {
			int code = result.getCode();
			// Every branch calls doPostExecute, which stops the spinner and clears the busy flag.
			// For code 601, error601Refresh runs first.
			if (code == 200) {
				doPostExecute();
				List<CollectionVo> collections = result.getCollections();
				if (mCateType == TYPE_PRODUCT) {
					theActivity.notifyProductAdapter(collections);
					// Example: 20 rows moves page 2 to 3, while 7 rows marks no-more-data. A reply
					// with more than 20 rows changes neither value.
					if (collections.size() == 20) {
						// 页数加1
						theActivity.mProductPage++;
					} else if (collections.size() < 20) {
						theActivity.mIsProductCollectNoMoreData = true;
					}
					theActivity.setListViewVisibility(View.VISIBLE, View.GONE);
				} else if (mCateType == TYPE_COMPANY) {
					theActivity.notifyCompanyAdapter(collections);
					if (collections.size() == 20) {
						// 页数加1
						theActivity.mCompanyPage++;
					} else if (collections.size() < 20) {
						theActivity.mIsCompanyCollectNoMoreData = true;
					}
					theActivity.setListViewVisibility(View.GONE, View.VISIBLE);
				}
			} else if (code == 204) {
				doPostExecute();
				if (mCateType == TYPE_PRODUCT) {
					theActivity.mIsProductCollectNoMoreData = true;
				} else if (mCateType == TYPE_COMPANY) {
					theActivity.mIsCompanyCollectNoMoreData = true;
				}

				// 提示没有更多了
				CommonUtil.showToast(theActivity, R.string.no_more_data);
			} else if (code == 601) {
				error601Refresh();
				doPostExecute();
				CommonUtil.showToast(theActivity, "暂时无法获取收藏列表，请稍后再试");
			} else if (code == 603) {
				doPostExecute();
				error603();
			} else if (code == -2) {
				doPostExecute();
				// -2 means an empty response, and it gets the timeout message. Exceptions (-1) and
				// unknown codes fall to the generic message.
				CommonUtil.showToast(theActivity, R.string.request_timeout_tip);
			} else {
				doPostExecute();
				CommonUtil.showToast(theActivity, "暂时无法获取收藏列表，请稍后再试");
			}
		}

		/**
		 * 停止当前列表的刷新样式.
		 */
		private void doPostExecute() {
			if (mCateType == TYPE_PRODUCT) {
				theActivity.stopProductListViewRefresh();
			} else if (mCateType == TYPE_COMPANY) {
				theActivity.stopCompanyListViewRefresh();
			}

		}
	}

	/**
	 * CollectTaskResult.
	 */
	private class CollectTaskResult extends TaskResult {
		/**
		 * Never null: setCollections copies the given rows into this list instead of keeping the
		 * caller's list.
		 */
		private List<CollectionVo> mCollections = new ArrayList<CollectionVo>();

		/**
		 * 获取Collections.
		 * 
		 * @return
		 */
		public List<CollectionVo> getCollections() {
			return mCollections;
		}

		/**
		 * 设置收藏数据.
		 * 
		 * @param collections
		 */
		public void setCollections(List<CollectionVo> collections) {
			mCollections.clear();
			mCollections.addAll(collections);
		}
	}

	/**
	 * 产品Adapter.
	 */
	private class CollectProductAdapter extends BaseAdapter {
		/**
		 * One visibility value is shared by all rows, so toggling edit mode affects every trash
		 * button. INVISIBLE keeps the button's space in the layout.
		 */
		private int mRecyleVisibility = View.INVISIBLE;
		private List<CollectionVo> mItems = new ArrayList<CollectionVo>();
		private Context mContext;

		/**
		 * 构造方法.
		 * 
		 * @param context
		 * @param items
		 */
		public CollectProductAdapter(Context context, List<CollectionVo> items) {
			mContext = context;
			// The constructor copies the rows, so the adapter does not depend on the result list
			// it was given.
			mItems.clear();
			mItems.addAll(items);
		}

		/**
		 * 添加数据.
		 * 
		 * @param items
		 */
		public void addData(List<CollectionVo> items) {
			if (mItems != null) {
				mItems.addAll(items);
			}
		}

		/**
		 * 设置回收站是否可见.
		 * 
		 * @param visibility
		 */
		public void setRecyleVisibility(int visibility) {
			mRecyleVisibility = visibility;
		}

		/**
		 * 移除收藏的产品.
		 * 
		 * @param position
		 */
		public void removeItem(int position){
			// Removing a row shifts later rows down by one index; notifyDataSetChanged redraws
			// them with their new positions.
			mItems.remove(position);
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
			// Every row reports id 0, so callers cannot use item ids to tell rows apart.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final CollectionVo cv = (CollectionVo) getItem(position);
			ProductHolder productHolder;
			// Views are recycled through the holder stored in the view's tag, so each branch below
			// must overwrite every field it shows.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.personal_activity_collect_list_product,
						parent, false);
				productHolder = new ProductHolder();
				productHolder.ivPic = (ImageView) convertView
						.findViewById(R.id.item_iv_pic);
				productHolder.tvProductName = (TextView) convertView
						.findViewById(R.id.item_tv_productName);
				productHolder.tvPrice = (TextView) convertView
						.findViewById(R.id.item_tv_price);
				productHolder.ibRecyle = (ImageButton) convertView
						.findViewById(R.id.item_ib_recyle);
				convertView.setTag(productHolder);
			} else {
				productHolder = (ProductHolder) convertView.getTag();
			}

			if (cv != null) {
				// 显示图片
				if (!TextUtils.isEmpty(cv.getPicUrl())) {
					// The thumbnail URL is the stored picurl with "-100x100.jpg" appended. A
					// loading placeholder is shown until the image arrives, and a no-picture image
					// is shown on error.
					Picasso.with(mContext)
							.load(cv.getPicUrl() + "-100x100.jpg")
							.error(R.drawable.nopic_100)
							.placeholder(R.drawable.nopic_100_loading)
							.into(productHolder.ivPic);
				} else {
					productHolder.ivPic.setImageResource(R.drawable.nopic_100);
				}

				// 产品名称
				productHolder.tvProductName.setText(cv.getTitle());

				double price = cv.getPrice();
				// A price of exactly 0.0 shows the negotiable text. Otherwise String.valueOf
				// formats the double, so 12.5 shows as "12.5元" and 100 shows as "100.0元".
				if (price == 0.0) {
					productHolder.tvPrice.setText(R.string.negotiable);
				} else {
					productHolder.tvPrice.setText(new StringBuilder(
							String.valueOf(String.valueOf(price))).append("元")
							.toString());
				}
				productHolder.ibRecyle.setVisibility(mRecyleVisibility);
				// The listener is rebound on every getView, because a recycled view would
				// otherwise keep the previous row's position and id.
				productHolder.ibRecyle
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showDelTips(position, cv.getId(), TYPE_PRODUCT);
							}
						});
			}
			return convertView;
		}

	}

	/**
	 * 公司adapter.
	 */
	private class CollectCompanyAdapter extends BaseAdapter {
		private int mRecyleVisibility = View.INVISIBLE;
		private List<CollectionVo> mItems = new ArrayList<CollectionVo>();
		private Context mContext;

		/**
		 * 构造方法.
		 * 
		 * @param context
		 * @param items
		 */
		public CollectCompanyAdapter(Context context, List<CollectionVo> items) {
			mContext = context;
			mItems.clear();
			mItems.addAll(items);
		}

		/**
		 * 添加数据.
		 * 
		 * @param items
		 */
		public void addData(List<CollectionVo> items) {
			if (mItems != null) {
				mItems.addAll(items);
			}
		}

		/**
		 * 是否可见.
		 * 
		 * @param visibility
		 */
		public void setRecyleVisibility(int visibility) {
			mRecyleVisibility = visibility;
		}

		/**
		 * 移除收藏的条目.
		 * 
		 * @param position
		 */
		public void removeItem(int position){
			mItems.remove(position);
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

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final CollectionVo cv = (CollectionVo) getItem(position);
			CompanyHolder companyHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.personal_activity_collect_list_company, parent,
						false);
				companyHolder = new CompanyHolder();
				companyHolder.tvCompanyName = (TextView) convertView
						.findViewById(R.id.item_tv_companyName);
				companyHolder.tvLicenceVerify = (TextView) convertView
						.findViewById(R.id.item_tv_licenseVerify);
				companyHolder.tvMobileVerify = (TextView) convertView
						.findViewById(R.id.item_tv_mobileVerify);
				companyHolder.tvArea = (TextView) convertView
						.findViewById(R.id.item_tv_area);
				companyHolder.ibRecyle = (ImageButton) convertView
						.findViewById(R.id.item_ib_recyle);
				convertView.setTag(companyHolder);
			} else {
				companyHolder = (CompanyHolder) convertView.getTag();
			}

			if (cv != null) {
				// 公司名称
				companyHolder.tvCompanyName.setText(cv.getComName());
				// 营业执照是否认证
				if (cv.getLicenseStatus() == 1) {
					companyHolder.tvLicenceVerify.setVisibility(View.VISIBLE);
				} else {
					companyHolder.tvLicenceVerify.setVisibility(View.GONE);
				}
				// 是否手机已认证
				if (cv.getIsMobile() == 1) {
					companyHolder.tvMobileVerify.setVisibility(View.VISIBLE);
				} else {
					companyHolder.tvMobileVerify.setVisibility(View.GONE);
				}
				// 所在地域
				String location = new StringBuilder(
						String.valueOf(cv.getProvince())).append(cv.getCity())
						.toString();
				if (!TextUtils.isEmpty(location)) {
					companyHolder.tvArea.setText(location);
				}

				companyHolder.ibRecyle.setVisibility(mRecyleVisibility);
				companyHolder.ibRecyle
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Passes the captured adapter position and collection id so that,
								// after confirmation, DeleteTask removes the matching company row.
								showDelTips(position, cv.getId(), TYPE_COMPANY);
							}
						});
			}
			return convertView;
		}

	}

	/**
	 * 放置产品的视图.
	 */
	private static class ProductHolder {
		public ImageView ivPic;
		public TextView tvProductName;
		public TextView tvPrice;
		public ImageButton ibRecyle;
	}

	/**
	 * 放置公司的类.
	 */
	private static class CompanyHolder {
		public TextView tvCompanyName;
		public TextView tvLicenceVerify;
		public TextView tvMobileVerify;
		public TextView tvArea;
		public ImageButton ibRecyle;
	}

	/**
	 * 收藏删除异步任务.
	 */
	private class DeleteTask extends AsyncTask<String, Integer, TaskResult> {
		/**
		 * Pairs by index with the four values passed to execute in showDelTips.
		 */
		private final String[] PARAMETERS = { "uid", "id","randcode", "pushno", };
		private ProgressDialog mProgressDialog;
		private CollectActivity theActivity;
		private int mPosition;
		private int mCategory;

		public DeleteTask(CollectActivity activity, int position, int category) {
			WeakReference<CollectActivity> mActivity = new WeakReference<CollectActivity>(
					activity);
			theActivity = mActivity.get();
			mPosition = position;
			mCategory = category;
		}

		@Override
		protected void onPreExecute() {
			// The dialog is created and shown only once per task, and every onPostExecute branch
			// dismisses it.
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(theActivity);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setMessage("正在删除...");
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.show();
			}
		}

		@Override
		protected TaskResult doInBackground(String... params) {
			// An empty response or an exception leaves tr as constructed, so onPostExecute acts on
			// TaskResult's initial code and message.
			TaskResult tr = new TaskResult();
			ServiceUrl su = new ServiceUrl("delfav");
			su.setServiceKey(PARAMETERS);
			su.setServiceValue(params);
			ClientRequest cr = new ClientRequest(theActivity);
			try {
				String strResponse = cr.getJson(su.getServiceValue());
				if (!TextUtils.isEmpty(strResponse)) {
					JSONObject jsonResponse = new JSONObject(strResponse);
					int code = jsonResponse.optInt("code");
					int status = 0;
					String message = "";
					JSONObject jsonData = jsonResponse.optJSONObject("data");
					if (jsonData != null) {
						// status and message come from the "data" object. When it is absent,
						// status stays 0 and nothing is removed locally.
						status = jsonData.optInt("status");
						message = jsonData.optString("message");
					}

					tr.setCode(code);
					tr.setMessage(message);
					tr.setStatus(status);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return tr;
		}

		@Override
		protected void onPostExecute(TaskResult result) {
			int code = result.getCode();
			if (code == 200) {
				dismissProgressDialog();
				// 获取数据
				int status = result.getStatus();
				// 根据是产品还是公司，进行删除
				if (status == 1) {
					if (mCategory == TYPE_PRODUCT) {
						theActivity.deleteProductCollection(mPosition);
					} else if (mCategory == TYPE_COMPANY) {
						theActivity.deleteCompanyCollection(mPosition);
					}
				}
				CommonUtil.showToast(theActivity, result.getMessage());
			} else if (code == 601) {
				// error601Refresh is inherited and runs before the dialog is dismissed, followed
				// by a generic failure toast.
				error601Refresh();
				dismissProgressDialog();
				CommonUtil.showToast(theActivity, "删除失败，请稍后再试");
			} else if (code == 603) {
				dismissProgressDialog();
				error603();
			} else {
				dismissProgressDialog();
				// The server's message is preferred, with a fixed fallback text when it is empty.
				String message = result.getMessage();
				if (!TextUtils.isEmpty(message)) {
					CommonUtil.showToast(theActivity, message);
				} else {
					CommonUtil.showToast(theActivity, "删除失败");
				}
			}
		}

		/**
		 * 取消提示.
		 */
		private void dismissProgressDialog() {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		}
	}
}
