/*
 * Shows product search results as a paged list, found either by keyword or by category, with a
 * right-hand drawer for filtering by category, province and city. On entry, initData reads intent
 * extras, sets mSearchType and starts a ProductResultTask; the task builds the request from a
 * service name and a key list, fetches and parses JSON in the background, and onPostExecute acts
 * on the result code and the task's load type. Load type 0 is the first load or a reload, 1 is a
 * pull-up load-more and 2 is applying drawer filters. Filter choices live in the mStr* fields,
 * which the drawer list listeners set and clearSelectedMark resets. mPage, mIsNoMoreData and
 * mIsRefreshing carry the paging state between tasks.
 */
package com.branolio.gain.search;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources.NotFoundException;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.CodeGCActivity;
import com.branolio.gain.personal.LoginActivity;
import com.branolio.gain.product.ProductDetailActivity;
import com.branolio.gain.util.CommonUtil;
import com.branolio.gain.util.DBHelper;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.util.TaskResult;
import com.branolio.gain.vo.CityVo;
import com.branolio.gain.vo.CompanyVo;
import com.branolio.gain.vo.ProductCategoryVo;
import com.branolio.gain.vo.ProductDtlVo;
import com.branolio.gain.vo.ProvinceVo;
import com.branolio.gain.webservice.ClientRequest;
import com.branolio.gain.webservice.ServiceUrl;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity state shared by ProductResultTask, the adapters and the listeners. The task reads
 * mSearchType in doInBackground, so it has to be set before execute, and the values passed to
 * execute have to follow the key order of the matching parameter array.
 */
public class ProductResultActivity extends CodeGCActivity implements OnClickListener {
    /**
     * Values of mSearchType. Each one picks both the service name and the parameter key list in
     * ProductResultTask, and it decides how many arguments the callers pass to execute (five for a
     * word search, four for a category).
     */
    private static final int SEARCH_TYPE_CATE = 0;
    private static final int SEARCH_TYPE_WORD = 1;
    /**
     * Request code for FurtherSearchActivity; onActivityResult acts only on results carrying this
     * code.
     */
    private static final int REQUEST_CODE_FURTHER_SEARCH = 1;
    // 图片处理
    protected DisplayImageOptions mOptions;
    // 侧滑菜单
    private DrawerLayout mDrawerLayout;
    private RelativeLayout mMenuLayoutRight;
    // 页面标题区
    private View searchBox;
    // 页面搜索结果区
    private PullToRefreshListView mPullRefreshListView;
    private ListView actualListView;
    // 布局区相关
    private View linearCate;
    private TextView tvCate;
    private TextView tvArea;
    private ListView lvCate;
    private ListView lvProvince;
    private ResultAdapter resultAdapter;
    private CateAdapter cateAdapter;
    private ListView lvFake;
    private ProvinceAdapter provinceAdapter;
    private ListView lvCity;
    private CityAdapter cityAdapter;
    // 业务区相关
    private int mSearchType; // 检索方式
    /**
     * Filter values sent as request parameters. An empty string means no filter for that key; ids
     * are kept as strings because they go straight into the execute varargs.
     */
    private String mStrCateId = "";
    private String mStrPid = "";
    private String mStrCid = "";
    /**
     * Display names for the chosen filters. Besides building the drawer labels, mStrCateName and
     * mStrPname decide in clearSelectedMark whether a checkmark has to be cleared.
     */
    private String mStrCateName = "";
    private String mStrPname = "";
    private String mStrCname = "";
    /**
     * One-based page number of the next request. It is reset to 1 for a new search or a filter
     * apply, and onPostExecute advances it only after a full page.
     */
    private int mPage = 1;
    // 搜索的关键字
    private String mWordToSearch = "";
    private String mCatelogName = "";
    /**
     * Keeps a second load-more task from starting while one is running. onPullUpToRefresh sets it
     * and stopListViewRefresh clears it when a load-more task ends.
     */
    private boolean mIsRefreshing = false;
    /**
     * Unit labels, loaded from resources in doInBackground once any non-empty response arrives;
     * ResultAdapter indexes into them with a product's unit value.
     */
    private CharSequence[] unitArray = null;
    /**
     * Set when a page comes back short or empty. While it is true, pull-up shows a toast instead
     * of requesting.
     */
    private boolean mIsNoMoreData = false; // 标记listView里的数据是否已经都刷完，加载完了

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no token the process is ended instead of building the page. Otherwise the layout
        // must be set before initView looks up views, and initView must run before initData
        // because the first task and the province adapter use those views.
        if (TextUtils.isEmpty(GCApp.secretToken)) {
            System.exit(0);
        } else {
            setContentView(R.layout.product_result_activity);
            bindActivity(this);
            initView();
            initData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page statistics calls are paired: onResume here and onPause below.
        StatService.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.common_title_bar_ib_left:
            this.finish();
            break;

        case R.id.common_title_bar_tv_right:
            // 点击侧滑菜单按钮
            openMenuRight();
            break;

        // Posting an inquiry carries over the current keyword, and it needs a logged-in user.
        // Otherwise a dialog offers to open LoginActivity and does not continue to the inquiry
        // page afterwards.
        case R.id.product_result_main_btn_post_inquiry:
            // 发布询价
            if (GCApp.isLogin) {
                Intent intent = new Intent();
                intent.putExtra("extra.search.word", mWordToSearch);
                startNextActivity(PostInquiryActivity.class, intent);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("提醒")
                        .setMessage("您必须先登录才能继续操作").setNegativeButton("暂不登录", null)
                        .setPositiveButton("直接登录", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startNextActivity(LoginActivity.class);
                            }
                        });
                builder.create().show();
            }
            break;

        // The search box opens FurtherSearchActivity for a result; a new word comes back through
        // onActivityResult.
        case R.id.product_result_main_searchbox:
            // 点击进行搜索，再次搜索
            startNextActivityForResult(FurtherSearchActivity.class, REQUEST_CODE_FURTHER_SEARCH);
            break;

        case R.id.product_result_menu_right_ib_close:
            closeMenuRight();
            break;

        // Toggles the category list and flips the arrow on its label to match.
        case R.id.product_result_menu_right_tv_cate:
            if (!lvCate.isShown()) {
                lvCate.setVisibility(View.VISIBLE);
                setTextViewDrawableRightUp(tvCate);
            } else {
                lvCate.setVisibility(View.GONE);
                setTextViewDrawableRightDown(tvCate);
            }
            break;

        // The area toggle shows or hides the listsArea container that holds the province and city
        // lists, and lvFake fills the space while it is collapsed. The test uses
        // lvProvince.isShown, which is false whenever the container is hidden.
        case R.id.product_result_menu_right_tv_area:
            if (!lvProvince.isShown()) {
                listsArea.setVisibility(View.VISIBLE);
                lvFake.setVisibility(View.GONE);
                setTextViewDrawableRightUp(tvArea);
            } else {
                listsArea.setVisibility(View.GONE);
                lvFake.setVisibility(View.VISIBLE);
                setTextViewDrawableRightDown(tvArea);
            }
            break;

        // Clearing resets the labels to bare prefixes, then the checkmarks and the filter fields.
        // Filters only take effect when Complete is pressed.
        case R.id.product_result_menu_right_btn_clear:
            clearTextView();
            clearSelectedMark();
            break;

        // Complete applies the current filters from page 1 with load type 2, so the result list is
        // replaced rather than appended. For example, in word mode with province 12 chosen, the
        // task gets (word, cateId, "1", "12", "").
        case R.id.product_result_menu_right_btn_complete:
            mPage = 1;
            mIsNoMoreData = false;
            closeMenuRight();
            ProductResultTask task2 = new ProductResultTask(this, 2);
            if (mSearchType == SEARCH_TYPE_WORD) {
                task2.execute(mWordToSearch, mStrCateId, String.valueOf(mPage), mStrPid, mStrCid);
            } else if (mSearchType == SEARCH_TYPE_CATE) {
                task2.execute(mStrCateId, String.valueOf(mPage), mStrPid, mStrCid);
            }
            break;

        // Retries after a failed first load with load type 0, using the current page and filters.
        // The reload view is hidden first, and onPostExecute shows it again if the retry fails
        // too.
        case R.id.reload_root_view:
            setReloadVisibility(View.GONE);
            ProductResultTask task3 = new ProductResultTask(this, 0);
            if (mSearchType == SEARCH_TYPE_WORD) {
                task3.execute(mWordToSearch, mStrCateId, String.valueOf(mPage), mStrPid, mStrCid);
            } else if (mSearchType == SEARCH_TYPE_CATE) {
                task3.execute(mStrCateId, String.valueOf(mPage), mStrPid, mStrCid);
            }
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful FurtherSearchActivity result with a non-empty word starts a new
        // search. mSearchType is set to word mode before the filters are cleared, so clearSelected
        // also empties mStrCateId even when the page was opened from a category.
        if (requestCode == REQUEST_CODE_FURTHER_SEARCH && resultCode == Activity.RESULT_OK && null != data) {
            String word = data.getStringExtra("extra.search.word");

            if (!TextUtils.isEmpty(word)) {
                mSearchType = SEARCH_TYPE_WORD;
                mPage = 1;
                mIsNoMoreData = false;
                clearTextView();
                clearSelectedMark();
                setTitleText(word);
                mWordToSearch = word;
                ProductResultTask task = new ProductResultTask(this, 0);
                task.execute(word, mStrCateId, String.valueOf(mPage), mStrPid, mStrCid);
            }
        }
    }

    private void initView() {
        // The drawer is locked closed, so swipes cannot open it and it opens only through
        // openMenuRight from the title bar button.
        mDrawerLayout = (android.support.v4.widget.DrawerLayout) findViewById(R.id.product_result_main_drawer_layout);
        // 手势滑动锁定方式，只能通过点击菜单从右侧弹出
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // 遮罩层颜色
        mDrawerLayout.setScrimColor(getResources().getColor(R.color.thirty_transparent_black));
        // 抽屉的监听事件
        mDrawerLayout.setOnKeyListener(onDrawerKeyListener);
        mMenuLayoutRight = (RelativeLayout) findViewById(R.id.product_result_menu_right_layout);

        // 页面顶部的标题栏
        showArrowLeft();
        setArrowLeftClickListener(this);
        showTextRight(R.string.filter);
        setTextRightClickListener(this);
        setReloadClickListener(this);

        searchBox = findViewById(R.id.product_result_main_searchbox);
        searchBox.setOnClickListener(this);

        // 页面搜索结果区
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.product_result_main_listView);
        // actualListView is the ListView inside the pull-to-refresh wrapper. Adapters are set on
        // it, and its touch listener shows or hides the search box.
        actualListView = mPullRefreshListView.getRefreshableView();
        // Item clicks go through the wrapper's listener, where positions include the header row.
        actualListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        actualListView.setOnTouchListener(onResultTouchListener);
        mPullRefreshListView.setOnItemClickListener(onResultItemClickListener);
        mPullRefreshListView.setOnRefreshListener(onResultRefreshListener2);

        // 右侧拉出的布局区
        ImageButton ibClose = (ImageButton) findViewById(R.id.product_result_menu_right_ib_close);
        ibClose.setOnClickListener(this);
        linearCate = findViewById(R.id.product_result_menu_right_linear_cate);

        tvCate = (TextView) findViewById(R.id.product_result_menu_right_tv_cate);
        tvCate.setOnClickListener(this);
        tvArea = (TextView) findViewById(R.id.product_result_menu_right_tv_area);
        tvArea.setOnClickListener(this);

        lvCate = (ListView) findViewById(R.id.product_result_menu_right_listView_cate);
        lvCate.setOnItemClickListener(onTypeItemClickListener);

        // Container for both the province and the city lists; the area toggle shows and hides it
        // as one unit.
        listsArea = findViewById(R.id.product_result_menu_right_lists_area);
        lvProvince = (ListView) findViewById(R.id.product_result_menu_right_listView_province);
        lvProvince.setOnItemClickListener(onProvinceItemClickListener);
        lvCity = (ListView) findViewById(R.id.product_result_menu_right_listView_city);
        lvCity.setOnItemClickListener(onCityItemClickListener);

        // Placeholder list shown while the area lists are collapsed.
        lvFake = (ListView) findViewById(R.id.product_result_menu_right_listView_fake);

        Button btnClear = (Button) findViewById(R.id.product_result_menu_right_btn_clear);
        btnClear.setOnClickListener(this);
        Button btnComplete = (Button) findViewById(R.id.product_result_menu_right_btn_complete);
        btnComplete.setOnClickListener(this);

        Button btnPost = (Button) findViewById(R.id.product_result_main_btn_post_inquiry);
        btnPost.setOnClickListener(this);
    }

    /**
     * Set in initView; used by the area toggle in onClick.
     */
    private View listsArea;

    private void initData() {
        mOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.nopic_100_loading)
                .showImageForEmptyUri(R.drawable.nopic_100).showImageOnFail(R.drawable.nopic_100).cacheOnDisc(true)
                .cacheInMemory(true).bitmapConfig(Bitmap.Config.ARGB_8888)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();

        // 页面跳转过来后请求网络数据
        Intent intent = getIntent();

        // The intent extras choose the mode. Any of the three keyword markers gives a word search
        // titled by the word, and a category marker gives a category search titled by the catalog
        // name.
        if (null != intent) {
            ProductResultTask task = new ProductResultTask(this, 0);
            if (intent.hasExtra("extra.from.search.history") || intent.hasExtra("extra.from.search.activity")
                    || intent.hasExtra("extra.from.web.product.search")) {
                mSearchType = SEARCH_TYPE_WORD;
                mWordToSearch = intent.getStringExtra("extra.search.word");
                setTitleText(mWordToSearch);
                task.execute(mWordToSearch, mStrCateId, String.valueOf(mPage), mStrPid, mStrCid);
            }
            if (intent.hasExtra("extra.from.check.category")) {
                mSearchType = SEARCH_TYPE_CATE;
                mCatelogName = intent.getStringExtra("extra.catalog.name");
                // A missing category id reads as -1 and becomes an empty string, so no cateid
                // filter is sent.
                int cateId = intent.getIntExtra("extra.catalog.id", -1);
                if (cateId == -1) {
                    mStrCateId = "";
                } else {
                    mStrCateId = String.valueOf(cateId);
                }
                setTitleText(mCatelogName);
                task.execute(mStrCateId, String.valueOf(mPage), mStrPid, mStrCid);
            }
            if (intent.hasExtra("extra.from.web.product.cate")) {
                mSearchType = SEARCH_TYPE_CATE;
                int cateId = intent.getIntExtra("extra.catalog.id", -1);
                if (cateId == -1) {
                    mStrCateId = "";
                } else {
                    mStrCateId = String.valueOf(cateId);
                }
                // This entry path carries no catalog name, so the title is looked up by id in the
                // local database.
                mCatelogName = DBHelper.queryProductCategoryName(this, cateId);
                setTitleText(mCatelogName);
                task.execute(mStrCateId, String.valueOf(mPage), mStrPid, mStrCid);
            }
        }

        // 初始化侧滑区域的内容
        if (null == provinceAdapter || provinceAdapter.isEmpty()) {
            setProvinceAdapter();
        }
    }

    /**
     * Loads one page of results. Load type 0 is the first load or a reload and shows a dialog,
     * with the reload view on failure; 1 is load-more with no dialog, and it appends; 2 is a
     * filter apply with a dialog, and it replaces the list.
     */
    private class ProductResultTask extends AsyncTask<String, Integer, ProductTaskResult> {
        private final String[] PARAMETERS_WORD = {"keyword", "cateid", "page", "province", "city"};
        private final String[] PARAMETERS_CATE = {"cateid", "page", "province", "city"};
        /**
         * theActivity is taken from the weak reference once in the constructor and used for every
         * later access.
         */
        private WeakReference<ProductResultActivity> mActivity;
        private ProductResultActivity theActivity;
        private ProgressDialog mProgressDialog;
        private int mLoadType;

        public ProductResultTask(ProductResultActivity activity, int loadType) {
            mActivity = new WeakReference<ProductResultActivity>(activity);
            theActivity = mActivity.get();
            mLoadType = loadType;
        }

        @Override
        protected void onPreExecute() {
            // Load-more relies on the list's own pull indicator, so only load types 0 and 2 show a
            // dialog. The dialog cannot be cancelled and stays up until doPostExecute dismisses
            // it.
            if (mLoadType != 1) {
                if (null == mProgressDialog) {
                    mProgressDialog = new ProgressDialog(theActivity);
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgressDialog.setMessage("正在加载...");
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.setCanceledOnTouchOutside(false);
                }
                mProgressDialog.show();
            }
        }

        @Override
        protected ProductTaskResult doInBackground(String... params) {
            ProductTaskResult ptr = new ProductTaskResult();
            List<ProductDtlVo> products = new ArrayList<ProductDtlVo>();
            List<ProductCategoryVo> cates = new ArrayList<ProductCategoryVo>();
            ServiceUrl su = null;

            // The service name and key list follow mSearchType as read when the task runs. Values
            // line up with keys by position: word mode sends keyword, cateid, page, province,
            // city, and category mode drops keyword.
            if (theActivity.mSearchType == SEARCH_TYPE_WORD) {
                su = new ServiceUrl("prosearch");
                su.setServiceKey(PARAMETERS_WORD);
            } else if (theActivity.mSearchType == SEARCH_TYPE_CATE) {
                su = new ServiceUrl("prolist");
                su.setServiceKey(PARAMETERS_CATE);
            }
            su.setServiceValue(params);

            ClientRequest cr = new ClientRequest(theActivity);

            try {
                // An empty response becomes code -2. Any exception while fetching or parsing,
                // including a missing "data", "result" or "golddata" entry, becomes code -1, and
                // the product list stays empty.
                String strResponse = cr.getJson(su.getServiceValue());

                if (!TextUtils.isEmpty(strResponse)) {
                    JSONObject jsonResponse = new JSONObject(strResponse);
                    // optInt gives 0 when "code" is absent, and onPostExecute treats 0 like any
                    // other unknown code.
                    int code = jsonResponse.optInt("code");
                    ptr.setCode(code);

                    // Only code 200 is parsed further; other codes return empty lists with the
                    // server code kept for onPostExecute.
                    if (code == 200) {
                        JSONObject jsonData = jsonResponse.getJSONObject("data");

                        // 搜索结果
                        JSONArray jsonProdArray = jsonData.getJSONArray("result");
                        int pLength = jsonProdArray.length();

                        for (int i = 0; i < pLength; i++) {
                            JSONObject jsonProd = jsonProdArray.getJSONObject(i);
                            ProductDtlVo pdv = new ProductDtlVo();
                            pdv.setFirstPicUrl(jsonProd.optString("first_img_url"));
                            pdv.setProId(jsonProd.optInt("pid"));
                            pdv.setProName(jsonProd.optString("proname"));
                            CompanyVo cv = new CompanyVo();
                            cv.setComId(jsonProd.optInt("cid"));
                            cv.setComName(jsonProd.optString("companyname"));
                            pdv.setCompany(cv);
                            pdv.setPrice(jsonProd.optDouble("price"));
                            pdv.setMinBuy(jsonProd.optInt("mincount"));
                            // Unit is stored as an index into the unitArray resource array, not as
                            // text.
                            pdv.setUnitt(jsonProd.optInt("unit"));
                            products.add(pdv);
                        }

                        // 点金产品数据只在基本搜索时有
                        if (theActivity.mSearchType == SEARCH_TYPE_WORD && mPage == 1) {
                            jsonProdArray = jsonData.getJSONArray("golddata");
                            pLength = jsonProdArray.length();

                            for (int i = 0; i < pLength; i++) {
                                JSONObject jsonProd = jsonProdArray.getJSONObject(i);
                                ProductDtlVo pdv = new ProductDtlVo();
                                pdv.setDianJin(true);
                                pdv.setFirstPicUrl(jsonProd.optString("first_img_url"));
                                pdv.setProId(jsonProd.optInt("pid"));
                                pdv.setProName(jsonProd.optString("proname"));
                                CompanyVo cv = new CompanyVo();
                                cv.setComId(jsonProd.optInt("cid"));
                                cv.setComName(jsonProd.optString("companyname"));
                                pdv.setCompany(cv);
                                pdv.setPrice(jsonProd.optDouble("price"));
                                pdv.setMinBuy(jsonProd.optInt("mincount"));
                                pdv.setUnitt(jsonProd.optInt("unit"));
                                products.add(0, pdv);
                            }
                        }

                        // 产品分类数据
                        try {
                            JSONArray jsonCateArray = jsonData.getJSONArray("cate");
                            int cLength = jsonCateArray.length();

                            for (int i = 0; i < cLength; i++) {
                                JSONObject jsonCate = jsonCateArray.getJSONObject(i);
                                int cid = jsonCate.optInt("id");
                                String catename = jsonCate.optString("name");
                                ProductCategoryVo pcv = new ProductCategoryVo();
                                pcv.setCateId(cid);
                                pcv.setCateName(catename);
                                cates.add(pcv);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Unit labels are loaded after any non-empty response, whatever its code,
                    // before the result reaches the adapters.
                    theActivity.unitArray = theActivity.getResources().getTextArray(R.array.amount_unit);
                } else {
                    ptr.setCode(-2);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ptr.setCode(-1);
            }

            // The lists are always filled, even on failure, so onPostExecute never sees a null
            // list.
            ptr.setCates(cates);
            ptr.setProducts(products);

            return ptr;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(ProductTaskResult result) {
            // Each branch calls doPostExecute to dismiss the dialog and end a pull-up, then reacts
            // according to the load type.
            int code = result.getCode();

            if (code == 200) {
                doPostExecute();

                // 由于服务器200请求正常所以只需这样处理
                if (theActivity.isEmptyVisible()) {
                    theActivity.setEmptyVisibility(View.GONE);
                }

                if (theActivity.isReloadVisible()) {
                    theActivity.setReloadVisibility(View.GONE);
                }

                theActivity.actualListView.setVisibility(View.VISIBLE);
                theActivity.mPullRefreshListView.setVisibility(View.VISIBLE);
                // 重新设置刷新模式为上拉
                theActivity.mPullRefreshListView.setMode(Mode.PULL_FROM_END);

                List<ProductDtlVo> products = result.getProducts();
                List<ProductCategoryVo> cates = result.getCates();

                // A 200 response with no products leaves the current list, page number and end
                // flag unchanged.
                if (!products.isEmpty()) {
                    if (!cates.isEmpty()) {
                        // Categories replace the drawer list only when the response has some. A
                        // new CateAdapter starts with no checkmark, even if mStrCateId still holds
                        // the earlier choice.
                        theActivity.setCateAdapter(cates);
                    }

                    if (theActivity.provinceAdapter == null || theActivity.provinceAdapter.isEmpty()) {
                        theActivity.setProvinceAdapter();
                    }

                    // Types 0 and 2 build a new adapter; type 1 appends to the current one.
                    if (mLoadType == 0) {
                        theActivity.setResultAdapter(products);
                    } else if (mLoadType == 1) {
                        theActivity.notifyResultAdapter(products);
                    } else if (mLoadType == 2) {
                        theActivity.setResultAdapter(products);
                    }

                    // size counts promoted items too. It decides whether pulling is disabled on a
                    // short first page, while the paging test uses only the regular count.
                    int size = products.size();
                    int regularSize = 0;
                    for (ProductDtlVo p : products) {
                        if (!p.isDianJin()) {
                            regularSize++;
                        }
                    }

                    // Twenty results (promoted items not counted) is treated as a full page. A shorter page marks the end, and
                    // the page number advances only after a full page. For example, page 1 returns
                    // 20 and mPage becomes 2; page 2 then returns 7, mIsNoMoreData is set, and
                    // mPage stays at 2.
                    if (regularSize < 20) {
                        theActivity.mIsNoMoreData = true;

                        // 该种请求方式可以处理第一次刚进入页面时item数不够20个的情况，去掉下拉刷新其实显示的更好
                        if (mLoadType == 0) {
                            CommonUtil.disablePullIfAllShown(theActivity.mPullRefreshListView, size);
                        }
                    } else if (regularSize >= 20) {
                        // 上拉加载一次完成后请求的页数加1
                        theActivity.mPage++;
                    }
                }
            } else if (code == 204) {
                // Code 204 means no results. A first load replaces the list with an empty message,
                // load-more marks the end, and a filter apply only shows a toast, so the previous
                // list stays on screen.
                doPostExecute();

                if (mLoadType == 0) {
                    if (theActivity.isReloadVisible()) {
                        theActivity.setReloadVisibility(View.GONE);
                    }

                    // The message embeds the search word. For category searches the word is empty,
                    // so the word falls back to the catalog name.
                    String word = mWordToSearch;

                    if (TextUtils.isEmpty(mWordToSearch)) {
                        word = mCatelogName;
                    }
                    // The no-result message is formatted around the word, and the word is then
                    // highlighted inside it.
                    String tip = theActivity.getResources().getString(R.string.no_product_search_result, word);

                    SpannableStringBuilder ssb = CommonUtil.makeHighLight(theActivity, word, tip, R.color.text_black);
                    theActivity.setEmptyText(ssb);
                    theActivity.setEmptyVisibility(View.VISIBLE);
                    theActivity.mPullRefreshListView.setVisibility(View.GONE);
                } else if (mLoadType == 1) {
                    CommonUtil.showToast(theActivity, R.string.no_more_data);
                    theActivity.mIsNoMoreData = true;
                } else if (mLoadType == 2) {
                    CommonUtil.showToast(theActivity, R.string.no_product_filter_result);
                }
            } else if (code == 601) {
                // Code 601 calls the inherited refresh handler before the dialog is dismissed;
                // only a first load also shows the reload view.
                error601Refresh();
                doPostExecute();

                if (mLoadType == 0) {
                    theActivity.setReloadVisibility(View.VISIBLE);
                }
            } else if (code == 603) {
                // Code 603 uses different inherited handlers for a first load and for later loads.
                doPostExecute();

                if (mLoadType == 0) {
                    error603Finish();
                } else if (mLoadType == 1 || mLoadType == 2) {
                    error603();
                }
            } else if (code == -2) {
                // Empty response body: a first load offers reload, and later loads show a timeout
                // toast.
                doPostExecute();

                if (mLoadType == 0) {
                    theActivity.setReloadVisibility(View.VISIBLE);
                } else {
                    CommonUtil.showToast(theActivity, R.string.request_timeout_tip);
                }
            } else if (code == -1) {
                // An exception during the request or parsing: a first load offers reload, and
                // later loads show a toast about load-more or filtering.
                doPostExecute();

                if (mLoadType == 0) {
                    theActivity.setReloadVisibility(View.VISIBLE);
                } else if (mLoadType == 1) {
                    CommonUtil.showToast(theActivity, "暂时无法加载更多，请稍后再试");
                } else {
                    CommonUtil.showToast(theActivity, "暂时无法筛选，请稍后再试");
                }
            } else {
                // Any other code, including 0 when the response had none. A first load also
                // disables pulling so load-more cannot start from an empty page; later loads show
                // the result's message, or a generic failure text.
                doPostExecute();

                if (mLoadType == 0) {
                    theActivity.setReloadVisibility(View.VISIBLE);
                    theActivity.mPullRefreshListView.setMode(Mode.DISABLED);
                } else {
                    String message = result.getMessage();

                    if (!TextUtils.isEmpty(message)) {
                        CommonUtil.showToast(theActivity, message);
                    } else {
                        CommonUtil.showToast(theActivity, "获取失败");
                    }
                }
            }
        }

        /**
         * Called first in every result branch. For load type 1 it ends the pull indicator and
         * clears mIsRefreshing so the next pull-up can start a task; the dialog exists only for
         * types 0 and 2.
         */
        private void doPostExecute() {
            if (mLoadType == 1) {
                theActivity.stopListViewRefresh();
            }

            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }
    }

    /**
     * Result carried from the background to the UI thread. Its setters copy into its own lists, so
     * the getters never return null.
     */
    private class ProductTaskResult extends TaskResult {
        private List<ProductDtlVo> mProducts;
        private List<ProductCategoryVo> mCates;

        public ProductTaskResult() {
            mProducts = new ArrayList<ProductDtlVo>();
            mCates = new ArrayList<ProductCategoryVo>();
        }

        public List<ProductDtlVo> getProducts() {
            return mProducts;
        }

        public void setProducts(List<ProductDtlVo> products) {
            mProducts.clear();
            mProducts.addAll(products);
        }

        public List<ProductCategoryVo> getCates() {
            return mCates;
        }

        public void setCates(List<ProductCategoryVo> cates) {
            mCates.clear();
            mCates.addAll(cates);
        }

    }

    /**
     * 侧滑布局的监听，如果按下返回键后侧滑区域是打开的就将其关闭
     */
    private OnKeyListener onDrawerKeyListener = new OnKeyListener() {
        // Returns true only when the back press was used to close the drawer, so the activity does
        // not also handle it.
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean flag = false;
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (mDrawerLayout.isDrawerOpen(mMenuLayoutRight)) {
                    closeMenuRight();
                    flag = true;
                }
            }
            return flag;
        }
    };

    private void openMenuRight() {
        mDrawerLayout.openDrawer(mMenuLayoutRight);
    }

    private void closeMenuRight() {
        mDrawerLayout.closeDrawer(mMenuLayoutRight);
    }

    /**
     * 产品Listview上拉加载更多的监听
     */
    private OnRefreshListener2<ListView> onResultRefreshListener2 = new OnRefreshListener2<ListView>() {
        // Pull-up is the only mode set in onPostExecute, so this callback does no work.
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            // 页面暂时不做下拉刷新
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            // When all data is loaded the indicator is closed without a request. The call is
            // posted so it runs after this callback returns.
            if (mIsNoMoreData) {
                CommonUtil.showToast(ProductResultActivity.this, R.string.no_more_data);
                // 当listview显示的数据全部加载完了，结束刷新
                mPullRefreshListView.post(new Runnable() {
                    @Override
                    public void run() {
                        mPullRefreshListView.onRefreshComplete();
                    }
                });
            } else {
                // The request uses the current mPage, which onPostExecute advanced after the last
                // full page.
                if (!mIsRefreshing) {
                    ProductResultTask task = new ProductResultTask(ProductResultActivity.this, 1);
                    if (mSearchType == SEARCH_TYPE_WORD) {
                        task.execute(mWordToSearch, mStrCateId, String.valueOf(mPage), mStrPid, mStrCid);
                    } else if (mSearchType == SEARCH_TYPE_CATE) {
                        task.execute(mStrCateId, String.valueOf(mPage), mStrPid, mStrCid);
                    }
                    mIsRefreshing = true;
                }
            }
        }
    };

    /**
     * Ends a load-more: closes the pull indicator and allows the next pull-up task.
     */
    private void stopListViewRefresh() {
        mPullRefreshListView.onRefreshComplete();
        mIsRefreshing = false;
    }

    /**
     * mMotionY holds the raw Y of the first move event in a gesture, and the value -1 means no
     * gesture has started. It is reset on ACTION_UP.
     */
    private OnTouchListener onResultTouchListener = new OnTouchListener() {
        private float mMotionY = -1f;

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (mMotionY == -1f) {
                    mMotionY = event.getRawY();
                }

                // Distance is measured from the first move point, not from the previous event. A
                // finger below where it started shows the search box, and above it hides the box.
                float delatY = event.getRawY() - mMotionY;
                int visibility = searchBox.getVisibility();

                if (delatY > 0) {
                    // 向下滑动
                    if (visibility == View.GONE) {
                        searchBox.setVisibility(View.VISIBLE);
                    }
                } else if (delatY < 0) {
                    // 向上滑动
                    if (visibility == View.VISIBLE) {
                        searchBox.setVisibility(View.GONE);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                mMotionY = -1f;
                break;
            }
            // Returning false lets the list keep scrolling and clicking normally.
            return false;
        }
    };

    /**
     * Listview的点击监听
     */
    private OnItemClickListener onResultItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // 注意由于添加了listview的头部视图所以此处position比item的position大1
            ProductDtlVo pdv = (ProductDtlVo) resultAdapter.getItem(position - 1);
            // Saves the product to the recent-browse history, then opens its detail page by
            // product id.
            if (null != pdv) {
                // 保存到最近浏览历史记录
                SearchDBHelper.saveProductToRecntBrowse(ProductResultActivity.this, pdv);
                Intent intent = new Intent();
                intent.putExtra("productId", pdv.getProId());
                startNextActivity(ProductDetailActivity.class, intent);
            }
        }
    };

    /**
     * Adapter over a copy of the given product list. Appended pages go through addData.
     */
    private class ResultAdapter extends BaseAdapter {
        private List<ProductDtlVo> mItems;
        private Context mContext;

        public ResultAdapter(Context context, List<ProductDtlVo> items) {
            mItems = new ArrayList<ProductDtlVo>();
            mContext = context;
            mItems.clear();
            mItems.addAll(items);
        }

        public void addData(List<ProductDtlVo> items) {
            // New items are appended only when the adapter already holds some.
            if (mItems != null && !mItems.isEmpty()) {
                mItems.addAll(items);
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ResultHolder holder;

            // Rows are recycled, and each holder is kept in the view's tag so that views are
            // looked up only once per row.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.product_result_list_item, parent, false);
                holder = new ResultHolder();
                holder.scopeView = (LinearLayout) convertView.findViewById(R.id.item_ll_scope);
                holder.ivPic = (ImageView) convertView.findViewById(R.id.item_iv_pic);
                holder.tvProductName = (TextView) convertView.findViewById(R.id.item_tv_productName);
                holder.dianjinPic = (ImageView) convertView.findViewById(R.id.item_dianjin_pic);
                holder.tvCompanyName = (TextView) convertView.findViewById(R.id.item_tv_companyName);
                holder.tvPrice = (TextView) convertView.findViewById(R.id.item_tv_price);
                holder.tvMinCount = (TextView) convertView.findViewById(R.id.item_tv_minCount);
                convertView.setTag(holder);
            } else {
                holder = (ResultHolder) convertView.getTag();
            }

            ProductDtlVo pdv = (ProductDtlVo) getItem(position);
            // Both branches set a background because a recycled row may still carry the promoted
            // style.
            if (pdv.isDianJin()) {
                holder.scopeView.setBackgroundResource(R.drawable.list_item_selector1);
            } else {
                holder.scopeView.setBackgroundResource(R.drawable.list_item_selector0);
            }

            if (null != pdv) {
                String picUrl = pdv.getFirstPicUrl();
                if (!TextUtils.isEmpty(picUrl)) {
                    // The stored URL gets "-100x100.jpg" appended before loading, with placeholder
                    // and error images; rows without a URL get the fixed no-picture image.
                    Picasso.with(mContext).load(picUrl + "-100x100.jpg")
                            .error(R.drawable.nopic_100).placeholder(R.drawable.nopic_100_loading).into(holder.ivPic);
                } else {
                    holder.ivPic.setImageResource(R.drawable.nopic_100);
                }
                holder.tvProductName.setText(pdv.getProName());
                if (pdv.isDianJin()) {
                    holder.dianjinPic.setVisibility(View.VISIBLE);
                } else {
                    holder.dianjinPic.setVisibility(View.GONE);
                }

                CompanyVo cv = pdv.getCompany();
                if (null != cv) {
                    holder.tvCompanyName.setText(cv.getComName());
                }
                // A price of 0 reads as negotiable. Other prices print as a double with 元, for
                // example 12 shows as "12.0元".
                if (pdv.getPrice() == 0d) {
                    holder.tvPrice.setText(R.string.negotiable);
                } else {
                    holder.tvPrice.setText(pdv.getPrice() + "元");
                }
                int minBuy = pdv.getMinBuy();
                // A minimum of 0 reads as unlimited. Otherwise the unit label is added only when
                // unitArray is loaded and the index fits; for example, 50 with unit index 2 shows
                // 50 followed by unitArray[2].
                if (minBuy == 0) {
                    holder.tvMinCount.setText(R.string.unlimited);
                } else {
                    CharSequence unit = "";
                    int index = pdv.getUnit();
                    if (unitArray != null && index < unitArray.length) {
                        unit = unitArray[index];
                    }
                    holder.tvMinCount.setText(pdv.getMinBuy() + "" + unit);
                }
            }

            return convertView;
        }
    }

    /**
     * Category list for the drawer. selectedPos -1 means no row is checked.
     */
    private class CateAdapter extends BaseAdapter {
        private List<ProductCategoryVo> mItems;
        private Context mContext;
        private int selectedPos = -1;

        public CateAdapter(Context context, List<ProductCategoryVo> items) {
            mItems = new ArrayList<ProductCategoryVo>();
            mContext = context;
            mItems.clear();
            mItems.addAll(items);
        }

        public void setSelectedPos(int position) {
            this.selectedPos = position;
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
        public View getView(int position, View convertView, ViewGroup parent) {
            CommonHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.simple_list_item_text, parent, false);
                holder = new CommonHolder();
                holder.txt = (TextView) convertView.findViewById(R.id.item_txt);
                convertView.setTag(holder);
            } else {
                holder = (CommonHolder) convertView.getTag();
            }

            ProductCategoryVo pcv = (ProductCategoryVo) getItem(position);

            if (!TextUtils.isEmpty(pcv.getCateName())) {
                holder.txt.setText(pcv.getCateName());
            }
            Drawable right = null;
            // Only the selected row gets the checkmark. Other rows have the drawable set to null
            // so that recycled rows lose an old mark.
            if (position == selectedPos) {
                try {
                    right = getResources().getDrawable(R.drawable.list_checkmark);
                } catch (NotFoundException e) {
                    e.printStackTrace();
                }
            }
            holder.txt.setCompoundDrawablesWithIntrinsicBounds(null, null, right, null);

            return convertView;
        }
    }

    /**
     * Picking a category stores its id and name, updates the label and moves the checkmark; the
     * filter is sent only when Complete is pressed.
     */
    private OnItemClickListener onTypeItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (null != cateAdapter && !cateAdapter.isEmpty()) {
                ProductCategoryVo pcv = (ProductCategoryVo) cateAdapter.getItem(position);
                if (null != pcv) {
                    mStrCateId = String.valueOf(pcv.getCateId());
                    mStrCateName = pcv.getCateName();
                    tvCate.setText("类别：" + mStrCateName);
                    cateAdapter.setSelectedPos(position);
                    cateAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Province list for the drawer. The selected row shows a right arrow, which points to the city
     * list.
     */
    private class ProvinceAdapter extends BaseAdapter {
        private List<ProvinceVo> mItems;
        private Context mContext;
        private int selectedPos = -1;

        public ProvinceAdapter(Context context, List<ProvinceVo> items) {
            mItems = new ArrayList<ProvinceVo>();
            mContext = context;
            mItems.clear();
            mItems.addAll(items);
        }

        public void setSelectedPos(int position) {
            this.selectedPos = position;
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
        public View getView(int position, View convertView, ViewGroup parent) {
            CommonHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.simple_list_item_text, parent, false);
                holder = new CommonHolder();
                holder.txt = (TextView) convertView.findViewById(R.id.item_txt);
                convertView.setTag(holder);
            } else {
                holder = (CommonHolder) convertView.getTag();
            }

            ProvinceVo pv = (ProvinceVo) getItem(position);
            if (!TextUtils.isEmpty(pv.getPname())) {
                holder.txt.setText(pv.getPname());
            }
            Drawable right = null;
            if (position == selectedPos) {
                try {
                    right = mContext.getResources().getDrawable(R.drawable.arrow_right_grey_normal);
                } catch (NotFoundException e) {
                    e.printStackTrace();
                }
            }
            holder.txt.setCompoundDrawablesWithIntrinsicBounds(null, null, right, null);

            return convertView;
        }
    }

    private OnItemClickListener onProvinceItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The city is cleared on any province click, so an earlier city is never sent with a
            // different province.
            mStrCid = "";

            if (null != provinceAdapter && !provinceAdapter.isEmpty()) {
                ProvinceVo pv = (ProvinceVo) provinceAdapter.getItem(position);

                if (null != pv) {
                    int pid = pv.getPid();
                    mStrPname = pv.getPname();

                    // pid -1 is the "全部" row added by setProvinceAdapter, which means no province
                    // filter and an empty city list.
                    if (pid == -1) {
                        mStrPid = "";
                        tvArea.setText("地区：" + mStrPname);
                        List<CityVo> cities = new ArrayList<CityVo>();
                        cityAdapter = new CityAdapter(ProductResultActivity.this, cities);
                        lvCity.setAdapter(cityAdapter);
                    } else {
                        // Labels differ by pid. Ids 0 to 6 show just the name, and from 7 up "全部"
                        // is added and the city list gets a leading "全部" row with cid -1. For
                        // example, pid 12 shows the name plus 全部, and its first city row means the
                        // whole province.
                        if (pid > -1 && pid <= 6) {
                            tvArea.setText("地区：" + mStrPname);
                        } else if (pid >= 7) {
                            tvArea.setText("地区：" + mStrPname + "全部");
                        }
                        mStrPid = String.valueOf(pid);
                        List<CityVo> cities = DBHelper.queryCity(ProductResultActivity.this, pid);
                        // If the database has no cities for this province, the city list is emptied
                        // and the province checkmark keeps its previous state. mStrPid has already
                        // changed by this point.
                        if (null != cities && !cities.isEmpty()) {
                            if (pid >= 7) {
                                CityVo cv = new CityVo();
                                cv.setCid(-1);
                                cv.setCname("全部");
                                cv.setPid(pid);
                                cities.add(0, cv);
                            }
                            cityAdapter = new CityAdapter(ProductResultActivity.this, cities);
                            lvCity.setAdapter(cityAdapter);
                            provinceAdapter.setSelectedPos(position);
                            provinceAdapter.notifyDataSetChanged();
                        } else {
                            cityAdapter = null;
                            lvCity.setAdapter(null);
                        }
                    }
                }
            }
        }
    };

    /**
     * City list for the drawer. selectedPos is not set in the constructor, so it starts at 0 and
     * the first row shows the checkmark until another city is picked.
     */
    private class CityAdapter extends BaseAdapter {
        private List<CityVo> mItems;
        private Context mContext;
        private int selectedPos;

        public CityAdapter(Context context, List<CityVo> items) {
            mItems = new ArrayList<CityVo>();
            mContext = context;
            mItems.clear();
            mItems.addAll(items);
        }

        public void setSelectedPos(int position) {
            this.selectedPos = position;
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
        public View getView(int position, View convertView, ViewGroup parent) {
            CommonHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.simple_list_item_text, parent, false);
                holder = new CommonHolder();
                holder.txt = (TextView) convertView.findViewById(R.id.item_txt);
                convertView.setTag(holder);
            } else {
                holder = (CommonHolder) convertView.getTag();
            }

            CityVo cv = (CityVo) getItem(position);
            if (null != cv) {
                if (!TextUtils.isEmpty(cv.getCname())) {
                    holder.txt.setText(cv.getCname());
                }
            }

            Drawable right = null;
            if (position == selectedPos) {
                try {
                    right = mContext.getResources().getDrawable(R.drawable.list_checkmark);
                } catch (NotFoundException e) {
                    e.printStackTrace();
                }
            }
            holder.txt.setCompoundDrawablesWithIntrinsicBounds(null, null, right, null);

            return convertView;
        }
    }

    private OnItemClickListener onCityItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (null != cityAdapter && !cityAdapter.isEmpty()) {
                CityVo cv = (CityVo) cityAdapter.getItem(position);

                // cid -1 is the added "全部" row, so no city filter is sent.
                if (cv.getCid() == -1) {
                    mStrCid = "";
                } else {
                    mStrCid = String.valueOf(cv.getCid());
                }

                mStrCname = cv.getCname();
                // The label joins province and city names, so picking the "全部" row shows the
                // province name followed by 全部.
                tvArea.setText("地区：" + mStrPname + mStrCname);
                cityAdapter.setSelectedPos(position);
                cityAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Holder for the single text view in the drawer list rows.
     */
    private static class CommonHolder {
        public TextView txt;
    }

    /**
     * Holder for the result row views, kept in each row's tag.
     */
    private static class ResultHolder {
        public LinearLayout scopeView;
        public ImageView ivPic;
        public TextView tvProductName;
        public ImageView dianjinPic;
        public TextView tvCompanyName;
        public TextView tvPrice;
        public TextView tvMinCount;
    }

    /**
     * Builds a new adapter on the given page, which drops every earlier page.
     */
    private void setResultAdapter(List<ProductDtlVo> items) {
        resultAdapter = new ResultAdapter(this, items);
        actualListView.setAdapter(resultAdapter);
    }

    /**
     * Appends a load-more page; does nothing if no first page has set an adapter.
     */
    private void notifyResultAdapter(List<ProductDtlVo> items) {
        if (null != resultAdapter) {
            resultAdapter.addData(items);
            resultAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the category section of the drawer only once the server has returned categories.
     */
    private void setCateAdapter(List<ProductCategoryVo> pcvs) {
        if (null != pcvs && !pcvs.isEmpty()) {
            cateAdapter = new CateAdapter(this, pcvs);
            lvCate.setAdapter(cateAdapter);
            linearCate.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Prepends a "全部" row with pid -1, which the province listener treats as no province filter.
     * If the database returns nothing, the adapter stays unset.
     */
    private void setProvinceAdapter() {
        List<ProvinceVo> provinces = DBHelper.queryProvince(this);

        if (null != provinces && !provinces.isEmpty()) {
            ProvinceVo pv = new ProvinceVo();
            pv.setPid(-1);
            pv.setPname("全部");
            provinces.add(0, pv);
            provinceAdapter = new ProvinceAdapter(this, provinces);
            lvProvince.setAdapter(provinceAdapter);
        }
    }

    private void setTextViewDrawableRightUp(TextView textView) {
        // An up arrow marks an expanded section.
        Drawable right = getResources().getDrawable(R.drawable.group_arrow_up);
        textView.setCompoundDrawablesWithIntrinsicBounds(null, null, right, null);
    }

    private void setTextViewDrawableRightDown(TextView textView) {
        // A down arrow marks a collapsed section.
        Drawable right = getResources().getDrawable(R.drawable.group_arrow_down);
        textView.setCompoundDrawablesWithIntrinsicBounds(null, null, right, null);
    }

    /**
     * Resets the checkmarks, then the filter fields. The category and province marks are reset
     * only while a name is stored, so clearSelected has to run last; running it first would leave
     * those marks in place.
     */
    private void clearSelectedMark() {
        if (null != cateAdapter && !cateAdapter.isEmpty()) {
            if (!TextUtils.isEmpty(mStrCateName)) {
                cateAdapter.setSelectedPos(-1);
                cateAdapter.notifyDataSetChanged();
            }
        }

        if (null != provinceAdapter && !provinceAdapter.isEmpty()) {
            if (!TextUtils.isEmpty(mStrPname)) {
                provinceAdapter.setSelectedPos(-1);
                provinceAdapter.notifyDataSetChanged();
            }
        }

        if (null != cityAdapter && !cityAdapter.isEmpty()) {
            if (mStrPid != "-1") {
                cityAdapter.setSelectedPos(-1);
                cityAdapter.notifyDataSetChanged();
            }
        }

        clearSelected();
    }

    /**
     * Clears only the filter values; the tvCate and tvArea labels are reset separately by
     * clearTextView. In category browsing the browsed category (the intent's) stays.
     */
    private void clearSelected() {
        // The category id is read again from the launching intent. For example, a page opened in
        // category mode with id 15 keeps "15" after clearing, while a word search always gets an
        // empty id.
        int cateId = getIntent().getIntExtra("extra.catalog.id", -1);
        mStrCateId = mSearchType == SEARCH_TYPE_CATE && cateId != -1 ? String.valueOf(cateId) : "";
        mStrCateName = "";
        mStrPid = "";
        mStrPname = "";
        mStrCid = "";
        mStrCname = "";
    }

    /**
     * Resets the drawer labels to their bare prefixes; the stored filter values are left to
     * clearSelectedMark.
     */
    private void clearTextView() {
        tvCate.setText("类别：");
        tvArea.setText("地区：");
    }
}
