/*
 * Shows one company's products as a paged list that loads more on pull-up, with a right-hand
 * drawer of categories that filters that list. onCreate reads the company id from the intent and
 * starts a ResultTask with load type 0. The task fetches and parses one page of JSON off the main
 * thread; on the first load it also parses the category tree. Its onPostExecute then fills
 * ResultAdapter and GroupingAdapter according to the response code. The click and pull listeners
 * start further tasks and share the activity's paging state: mPage, mStrGid, mIsNoMoreData and
 * mIsRefreshing. The views must exist before any task finishes, because the task updates them.
 */
package com.branolio.gain.company;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.CodeGCActivity;
import com.branolio.gain.product.ProductDetailActivity;
import com.branolio.gain.search.SearchDBHelper;
import com.branolio.gain.util.CommonUtil;
import com.branolio.gain.util.TaskResult;
import com.branolio.gain.vo.ProductDtlVo;
import com.branolio.gain.webservice.ClientRequest;
import com.branolio.gain.webservice.ServiceUrl;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 企业内某个分类下的产品列表
 */
public class CompanyProductActivity extends CodeGCActivity implements View.OnClickListener {

    /**
     * Sent as "num" and compared with each returned page's size. Exactly 20 items means another
     * page may exist; fewer means the end of the list was reached.
     */
    private static final int PAGE_SIZE = 20; // 每页的记录数
    /**
     * 1-based page number sent with each request. It advances only after a full page arrives and
     * is reset to 1 when a category is picked, so a filter always starts at its first page.
     */
    private int mPage = 1;
    /**
     * Company id as text, filled by initData. It stays empty when the intent has no
     * "extra.company.id" extra.
     */
    private String mStrCid = "";
    /**
     * Category id sent as "gid". It stays empty until a category is picked, so the initial load
     * and any reload go out with an empty gid.
     */
    private String mStrGid = "";

    /**
     * True from the start of a pull-up load until doPostExecute calls stopListViewRefresh. It
     * stops repeated pull gestures from starting overlapping page requests.
     */
    private boolean mIsRefreshing = false;

    /**
     * Unit labels from R.array.amount_unit, loaded by the task after a non-empty successful parse.
     * getView indexes them by the product's unit and leaves the unit blank while this is null.
     */
    private CharSequence[] unitArray = null;
    /**
     * Set when a page comes back short, or with code 204 on pull-up. While it is set, pull-up only
     * shows a toast. Picking a category clears it.
     */
    private boolean mIsNoMoreData = false;
    private DrawerLayout mDrawerLayout;
    private RelativeLayout mMenuLayoutRight;
    private PullToRefreshListView mPullRefreshListView;
    /**
     * The ListView inside the pull-to-refresh wrapper; adapters are attached to it directly.
     */
    private ListView actualListView;
    private ExpandableListView expListViewGrouping;

    private ResultAdapter resultAdapter;
    private GroupingAdapter groupingAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.company_product_activity);
        bindActivity(this);

        // The order matters. initView creates the views that the task's onPostExecute touches, and
        // initData sets mStrCid before loadData puts it in the request.
        initView();
        initData();
        loadData(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with StatService.onPause below, so the statistics calls bracket the time the
        // screen is in the foreground.
        StatService.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public void onClick(View v) {
        // Handles the title bar's back and menu buttons, the drawer's close button and the reload
        // view.
        switch (v.getId()) {
            case R.id.common_title_bar_ib_left:
                finish();
                break;

            case R.id.common_title_bar_ib_right:
                openMenuRight();
                break;

            case R.id.company_product_menu_right_ib_close:
                closeMenuRight();
                break;

            case R.id.reload_root_view:
                // Hides the reload view and repeats the initial load, which also rebuilds the
                // category menu if it succeeds.
                setReloadVisibility(View.GONE);
                loadData(0);
                break;
        }
    }

    /**
     * 初始化界面
     */
    private void initView() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.company_product_main_drawer_layout);
        // Locked closed means a swipe cannot open the drawer. It opens only through openMenuRight
        // from the title bar's right button, and closeDrawer still works from code.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // 设置DrawerLayout半透明阴影的颜色
        mDrawerLayout.setScrimColor(getResources().getColor(R.color.thirty_transparent_black));
        // Lets the back key close the drawer before it can finish the activity.
        mDrawerLayout.setOnKeyListener(onDrawerKeyListener);

        // 初始化右侧菜单布局
        mMenuLayoutRight = (RelativeLayout) findViewById(R.id.company_product_menu_right_layout);

        // 返回箭头、标题栏
        showArrowLeft();
        setArrowLeftClickListener(this);

        setTitleText(R.string.company_product);
        showIBRight(R.drawable.icon_grouping_selector);
        setIBRightClickListener(this);

        // 重新加载
        setReloadClickListener(this);

        // 右侧关闭按钮
        ImageButton ibClose = ((ImageButton) findViewById(R.id.company_product_menu_right_ib_close));
        ibClose.setOnClickListener(this);


        // 结果列表
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.company_product_main_listView);
        actualListView = mPullRefreshListView.getRefreshableView();
        // Single choice mode, with choices kept on the inner ListView.
        actualListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mPullRefreshListView.setOnItemClickListener(onResultItemClickListener);
        mPullRefreshListView.setOnRefreshListener(onResultRefreshListener2);
        // initEmptyView builds the emptyView used below. The wrapper shows it while the list has
        // no rows, for example after a 204 on the initial load.
        initEmptyView(R.string.company_product_empty);
        mPullRefreshListView.setEmptyView(emptyView);

        // 分类
        expListViewGrouping = (ExpandableListView) findViewById(R.id.company_product_menu_right_expListView);
        // Removes the built-in expand indicator; getGroupView draws its own arrow or checkmark
        // instead.
        expListViewGrouping.setGroupIndicator(null);
        expListViewGrouping.setOnGroupClickListener(onGroupClickListener);
        expListViewGrouping.setOnChildClickListener(onChildClickListener);
    }

    private View.OnKeyListener onDrawerKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // The back key is consumed only on its down event and only while the drawer is open.
            // In every other case false is returned, so normal back handling continues.
            boolean isHandled = false;
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                if (mDrawerLayout.isDrawerOpen(mMenuLayoutRight)) {
                    closeMenuRight();
                    isHandled = true;
                }
            }
            return isHandled;
        }
    };

    /**
     * 初始化数据
     */
    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            // The extra is checked first, so mStrCid keeps its empty default when the caller did
            // not pass an id.
            if (intent.hasExtra("extra.company.id")) {
                int cid = intent.getIntExtra("extra.company.id", -1);
                mStrCid = String.valueOf(cid);
            }
        }
    }

    // loadType: 0 初始加载, 1 上拉加载更多, 2 按分类筛选
    private void loadData(int loadType) {
        // The four values go in the order of ResultTask.PARAMETERS (cid, gid, page, num). For
        // example, a first load for company 37 sends "37", "", "1", "20".
        ResultTask task = new ResultTask(this, loadType);
        task.execute(mStrCid, mStrGid, String.valueOf(mPage), String.valueOf(PAGE_SIZE));
    }

    private void setResultAdapter(List<ProductDtlVo> products) {
        // Builds a new adapter, so the list restarts with exactly these products. It is used for
        // the initial load and for category filters.
        resultAdapter = new ResultAdapter(this, products);
        actualListView.setAdapter(resultAdapter);
    }

    private void notifyResultAdapter(List<ProductDtlVo> items) {
        // Appends a pull-up page to the current adapter. It does nothing if no successful load has
        // created an adapter yet.
        if (resultAdapter != null) {
            resultAdapter.addData(items);
            resultAdapter.notifyDataSetChanged();
        }
    }

    private PullToRefreshBase.OnRefreshListener2<ListView> onResultRefreshListener2 = new PullToRefreshBase.OnRefreshListener2<ListView>() {
        // Left empty. After a successful load the task sets the mode to PULL_FROM_END, which
        // offers only pull-up.
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            // At the end of the data no request is made. onRefreshComplete is posted to the view's
            // queue so it runs later and ends the indicator the gesture started.
            if (mIsNoMoreData) {
                CommonUtil.showToast(CompanyProductActivity.this, R.string.no_more_data);
                mPullRefreshListView.post(new Runnable() {
                    @Override
                    public void run() {
                        mPullRefreshListView.onRefreshComplete();
                    }
                });
            } else {
                // Setting the flag right after starting the task is enough, because onPostExecute,
                // which clears it, runs later on this same main thread.
                if (!mIsRefreshing) {
                    loadData(1);
                    mIsRefreshing = true;
                }
            }
        }
    };

    private AdapterView.OnItemClickListener onResultItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Subtracts one because the refreshable list has a header row at position 0, so data
            // item 0 sits at position 1.
            ProductDtlVo pdv = (ProductDtlVo) resultAdapter.getItem(position - 1);
            if (pdv != null) {
                // Records the product in recent browsing first, then opens the detail screen with
                // its id under "productId".
                SearchDBHelper.saveProductToRecntBrowse(CompanyProductActivity.this, pdv);

                Intent intent = new Intent();
                intent.putExtra("productId", pdv.getProId());
                startNextActivity(ProductDetailActivity.class, intent);
            }
        }
    };

    private void setGroupingAdapter(List<Group> groups) {
        groupingAdapter = new GroupingAdapter(this, groups);
        expListViewGrouping.setAdapter(groupingAdapter);
    }

    private ExpandableListView.OnGroupClickListener onGroupClickListener = new ExpandableListView.OnGroupClickListener() {
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            // Always returns true, so the ExpandableListView's own toggling is skipped and this
            // code decides. A group with children expands or collapses; a group without children
            // acts as a filter.
            if (groupingAdapter != null) {
                Group group = (Group) groupingAdapter.getGroup(groupPosition);
                if (group != null) {
                    if (group.getChildCount() > 0) {
                        if (expListViewGrouping.isGroupExpanded(groupPosition)) {
                            expListViewGrouping.collapseGroup(groupPosition);
                        } else {
                            expListViewGrouping.expandGroup(groupPosition);
                        }
                    } else {
                        // Marks the childless group as selected so its row shows the checkmark.
                        // Paging and the no-more flag are reset before the request, so the
                        // filtered list starts at page 1 and pull-up works again.
                        groupingAdapter.setSelectedGroupPos(groupPosition);
                        groupingAdapter.notifyDataSetChanged();
                        mPage = 1;
                        mIsNoMoreData = false;
                        closeMenuRight();
                        mStrGid = String.valueOf(group.getGid());
                        // Load type 2 replaces the product list but keeps the category menu that
                        // is already built.
                        ResultTask task = new ResultTask(CompanyProductActivity.this, 2);
                        task.execute(mStrCid, mStrGid, String.valueOf(mPage), String.valueOf(PAGE_SIZE));
                    }
                }
            }
            return true;
        }
    };

    private ExpandableListView.OnChildClickListener onChildClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            if (groupingAdapter != null) {
                Group group = (Group) groupingAdapter.getChild(groupPosition, childPosition);
                if (group != null) {
                    // Stores both positions so getChildView shows the checkmark on this child
                    // alone. The parent group gets no checkmark because it has children.
                    groupingAdapter.setSelectedChildPos(childPosition);
                    groupingAdapter.setSelectedGroupPos(groupPosition);
                    groupingAdapter.notifyDataSetChanged();
                    mPage = 1;
                    mIsNoMoreData = false;
                    closeMenuRight();
                    mStrGid = String.valueOf(group.getGid());
                    ResultTask task = new ResultTask(CompanyProductActivity.this, 2);
                    task.execute(mStrCid, mStrGid, String.valueOf(mPage), String.valueOf(PAGE_SIZE));
                }
            }
            return true;
        }
    };

    private void openMenuRight() {
        mDrawerLayout.openDrawer(mMenuLayoutRight);
    }

    private void closeMenuRight() {
        mDrawerLayout.closeDrawer(mMenuLayoutRight);
    }

    /**
     * Ends the pull indicator and clears mIsRefreshing, which lets the next pull-up start a
     * request.
     */
    private void stopListViewRefresh() {
        mPullRefreshListView.onRefreshComplete();
        mIsRefreshing = false;
    }

    /**
     * Runs one product request. onPreExecute shows a spinner, doInBackground fetches and parses
     * the JSON off the main thread, and onPostExecute updates the activity according to the
     * response code and the load type.
     */
    private class ResultTask extends AsyncTask<String, Integer, CPTaskResult> {
        /**
         * Request keys, paired by position with the arguments given to execute.
         */
        private final String[] PARAMETERS = {"cid", "gid", "page", "num"};

        private CompanyProductActivity theActivity;
        /**
         * 0 is the initial load, 1 is pull-up and 2 is a category filter. The type decides whether
         * the dialog shows, whether categories are parsed, how adapters are updated and which
         * error is shown.
         */
        private int mLoadType;
        private ProgressDialog mProgressDialog;

        public ResultTask(CompanyProductActivity activity, int loadType) {
            WeakReference<CompanyProductActivity> mActivity = new WeakReference<CompanyProductActivity>(activity);
            theActivity = mActivity.get();

            mLoadType = loadType;
        }

        @Override
        protected void onPreExecute() {
            // Pull-up already has the list's own indicator, so only types 0 and 2 show a blocking
            // spinner. The spinner cannot be cancelled, so the screen stays blocked until the
            // result arrives.
            if (mLoadType != 1) {
                if (mProgressDialog == null) {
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
        protected CPTaskResult doInBackground(String... params) {
            // The result starts with empty lists. Failures return it with those lists still empty.
            CPTaskResult cptr = new CPTaskResult();
            List<ProductDtlVo> products = new ArrayList<ProductDtlVo>();
            List<Group> groups = new ArrayList<Group>();

            // The service name plus the key/value pairs form the request; ClientRequest returns
            // the response as JSON text.
            ServiceUrl su = new ServiceUrl("getcompro");
            su.setServiceKey(PARAMETERS);
            su.setServiceValue(params);
            ClientRequest cr = new ClientRequest(theActivity);
            try {
                String strResponse = cr.getJson(su.getServiceValue());
                // An empty response becomes code -2, which onPostExecute treats as a timeout.
                if (!TextUtils.isEmpty(strResponse)) {
                    JSONObject jsonResponse = new JSONObject(strResponse);

                    // optInt returns 0 when "code" is missing, and 0 falls into onPostExecute's
                    // final branch.
                    int code = jsonResponse.optInt("code");
                    cptr.setCode(code);
                    if (code == 200) {// 请求成功
                        JSONObject jsonData = jsonResponse.getJSONObject("data");
                        // A total of 0 returns code 200 with empty lists. onPostExecute then
                        // changes no adapter and no paging flag.
                        if (jsonData.optInt("total") == 0) {// 没有数据
                            return cptr;
                        } else {
                            // Missing product fields take org.json's opt defaults: an empty
                            // string, 0, or NaN for the price.
                            JSONArray jsonProdArray = jsonData.getJSONArray("proinfo");
                            int pLength = jsonProdArray.length();
                            for (int i = 0; i < pLength; ++i) {
                                JSONObject jsonProd = jsonProdArray.getJSONObject(i);

                                ProductDtlVo pdv = new ProductDtlVo();
                                pdv.setFirstPicUrl(jsonProd.optString("first_img_url"));
                                pdv.setProId(jsonProd.optInt("pid"));
                                pdv.setProName(jsonProd.optString("proname"));
                                pdv.setPrice(jsonProd.optDouble("price"));
                                pdv.setMinBuy(jsonProd.optInt("mincount"));
                                pdv.setUnitt(jsonProd.optInt("unit"));

                                products.add(pdv);
                            }

                            // Categories are parsed only on the initial load. Pull-up and filter
                            // responses ignore "cateinfo", so the menu built once stays in place.
                            if (mLoadType == 0) {
                                JSONArray jsonGroupArray = jsonData.getJSONArray("cateinfo");
                                int cLength = jsonGroupArray.length();
                                for (int i = 0; i < cLength; ++i) {
                                    JSONObject jsonParentGroup = jsonGroupArray.getJSONObject(i);
                                    Group parent = new Group();
                                    parent.setGname(jsonParentGroup.optString("groupname"));
                                    parent.setGid(jsonParentGroup.optInt("gid"));
                                    parent.setProNum(jsonParentGroup.optInt("pronum"));

                                    // "child" is an object keyed by id whose values are child
                                    // categories. Values that are not objects are skipped, and
                                    // only this one level of nesting is read.
                                    JSONObject jsonChildGroups = jsonParentGroup.optJSONObject("child");
                                    if (jsonChildGroups != null) {
                                        Iterator<?> keys = jsonChildGroups.keys();
                                        while (keys.hasNext()) {
                                            String gid = keys.next().toString();
                                            JSONObject jsonChildGroup = jsonChildGroups.optJSONObject(gid);
                                            if (jsonChildGroup != null) {
                                                Group child = new Group();
                                                child.setGid(jsonChildGroup.optInt("gid"));
                                                child.setGname(jsonChildGroup.optString("groupname"));
                                                child.setProNum(jsonChildGroup.optInt("pronum"));

                                                parent.addChild(child);
                                            }
                                        }
                                    }

                                    groups.add(parent);
                                }
                            }

                            // Reads the unit labels here on the worker thread, after the products
                            // are parsed, so getView can show units once the list appears.
                            theActivity.unitArray = theActivity.getResources().getTextArray(R.array.amount_unit);
                        }
                    } else {
                        // For any other code, the code is kept and a message is taken from
                        // "data.message" when present. The toast in onPostExecute uses that
                        // message.
                        String message = "";
                        JSONObject jsonData = jsonResponse.optJSONObject("data");
                        if (jsonData != null) {
                            message = jsonData.optString("message");
                        }
                        cptr.setMessage(message);
                    }
                } else {
                    cptr.setCode(-2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The lists are set on every path, so onPostExecute never gets null lists.
            cptr.setGroups(groups);
            cptr.setProducts(products);
            return cptr;
        }

        @Override
        protected void onPostExecute(CPTaskResult result) {
            // Each branch calls doPostExecute, which dismisses the dialog and, for pull-up, ends
            // the refresh state. Only 601 first calls error601Refresh before it.
            int code = result.getCode();
            if (code == 200) {//请求成功
                doPostExecute();

                if (theActivity.isReloadVisible()) {
                    theActivity.setReloadVisibility(View.GONE);
                }
                theActivity.mPullRefreshListView.setVisibility(View.VISIBLE);
                // After any successful load, only pull-up is offered.
                theActivity.mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

                List<ProductDtlVo> products = result.getProducts();
                if (products != null && !products.isEmpty()) {
                    // Type 0 sets both adapters, type 1 appends a page, and type 2 replaces only
                    // the products.
                    if (mLoadType == 0) {
                        theActivity.setResultAdapter(products);
                        theActivity.setGroupingAdapter(result.getGroups());
                    } else if (mLoadType == 1) {
                        theActivity.notifyResultAdapter(products);
                    } else if (mLoadType == 2) {
                        theActivity.setResultAdapter(products);
                    }

                    // For example, a page of 20 moves mPage from 1 to 2. A page of 13 sets
                    // mIsNoMoreData and leaves mPage unchanged.
                    int size = products.size();
                    if (size < PAGE_SIZE) {
                        theActivity.mIsNoMoreData = true;
                        // On the initial load with a short page, pull-up is disabled only when,
                        // once laid out, every item returned is visible (header row not counted).
                        if (mLoadType == 0) {
                            CommonUtil.disablePullIfAllShown(theActivity.mPullRefreshListView, size);
                        }
                    } else if (size == PAGE_SIZE) {
                        theActivity.mPage = theActivity.mPage + 1;
                    }
                }
            } else if (code == 204) {//没有数据
                doPostExecute();
                // On the initial load, the list is shown with its empty view and pull is turned
                // off.
                if (mLoadType == 0) {
                    if (theActivity.isReloadVisible()) {
                        theActivity.setReloadVisibility(View.GONE);
                    }
                    theActivity.mPullRefreshListView.setVisibility(View.VISIBLE);
                    theActivity.mPullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
                } else if (mLoadType == 1) {
                    // The previous pages stay in the list; further pulls now only show the
                    // no-more-data toast.
                    CommonUtil.showToast(theActivity, R.string.no_more_data);
                    theActivity.mIsNoMoreData = true;
                } else if (mLoadType == 2) {
                    CommonUtil.showToast(theActivity, "该分类下暂无产品");
                    // Pull is turned off for the chosen category.
                    theActivity.mPullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
                }
            } else if (code == 601) {
                // Calls the base-class handler for 601 before the dialog is dismissed.
                error601Refresh();

                doPostExecute();
                if (mLoadType == 0) {
                    theActivity.setReloadVisibility(View.VISIBLE);
                } else if (mLoadType == 1) {
                    CommonUtil.showToast(theActivity, "暂时无法加载更多，请稍后再试");
                } else {
                    CommonUtil.showToast(theActivity, "暂时无法筛选，请稍后再试");
                }
            } else if (code == 603) {
                doPostExecute();

                // Dismisses the dialog first, then hands 603 to the base-class handler.
                error603Finish();
            } else if (code == -2) {// 请求超时
                doPostExecute();

                // A timeout on the initial load shows the reload view; for other load types a
                // toast is enough because the list keeps its content.
                if (mLoadType == 0) {
                    theActivity.setReloadVisibility(View.VISIBLE);
                } else {
                    CommonUtil.showToast(theActivity, R.string.request_timeout_tip);
                }
            } else if (code == -1) {// 请求失败
                doPostExecute();
                if (mLoadType == 0) {
                    theActivity.setReloadVisibility(View.VISIBLE);
                } else if (mLoadType == 1) {
                    CommonUtil.showToast(theActivity, "暂时无法加载更多，请稍后再试");
                } else {
                    CommonUtil.showToast(theActivity, "暂时无法筛选，请稍后再试");
                }
            } else {
                // Any other code, including 0 from a missing "code", shows the server's message or
                // a generic failure text.
                doPostExecute();

                if (mLoadType == 0) {
                    theActivity.setReloadVisibility(View.VISIBLE);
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
         * Shared cleanup. Only pull-up started the list's refresh indicator, so only pull-up calls
         * stopListViewRefresh.
         */
        private void doPostExecute() {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }

            if (mLoadType == 1) {
                theActivity.stopListViewRefresh();
            }
        }
    }


    /**
     * Caches the row's child views so recycled rows skip findViewById.
     */
    private static class ResultHolder {
        public ImageView ivPic;//产品主图
        public TextView tvProductName;//产品名称
        public View linearBottom;//价格和最小起订量的容器布局，主要是作显示和隐藏
        public View linearPrice;//价格容器布局，主要是作显示和隐藏
        public TextView tvPrice;//价格
        public TextView tvDivider;//价格和最小起订量的分隔线
        public View linearMinCount;//最小起订量容器布局，主要是作显示和隐藏
        public TextView tvMinCount;//最小起订量
    }

    /**
     * Holds its own copy of the products, so later changes to the caller's list do not reach the
     * adapter.
     */
    private class ResultAdapter extends BaseAdapter {

        private Context mContext;
        private List<ProductDtlVo> mItems = new ArrayList<ProductDtlVo>();

        public ResultAdapter(Context context, List<ProductDtlVo> items) {
            mContext = context;

            mItems.clear();
            mItems.addAll(items);
        }

        public void addData(List<ProductDtlVo> items) {
            // Appends only when the list is already non-empty. onPostExecute creates this adapter
            // only with a non-empty product list.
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
            // Every id is 0; the item click handler works from the position, not the id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ResultHolder holder = null;
            // Inflates and tags a new row only when no recycled view is given; otherwise it reuses
            // the holder stored in the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.company_product_list_item, parent, false);

                holder = new ResultHolder();
                holder.ivPic = (ImageView) convertView.findViewById(R.id.item_image);
                holder.tvProductName = (TextView) convertView.findViewById(R.id.item_tv_productName);
                holder.linearBottom = convertView.findViewById(R.id.item_linear_bottom);
                holder.linearPrice = convertView.findViewById(R.id.item_linear_price);
                holder.tvPrice = (TextView) convertView.findViewById(R.id.item_tv_price);
                holder.tvDivider = (TextView) convertView.findViewById(R.id.item_tv_divider);
                holder.linearMinCount = convertView.findViewById(R.id.item_linear_minCount);
                holder.tvMinCount = (TextView) convertView.findViewById(R.id.item_tv_minCount);

                convertView.setTag(holder);
            } else {
                holder = (ResultHolder) convertView.getTag();
            }

            ProductDtlVo pdv = (ProductDtlVo) getItem(position);
            if (pdv != null) {
                //产品主图
                String picUrl = pdv.getFirstPicUrl();
                if (!TextUtils.isEmpty(picUrl)) {
                    // Loads a thumbnail by appending "-100x100.jpg" to the stored URL, for example
                    // "p/1" becomes "p/1-100x100.jpg". A loading image shows until it arrives and
                    // an error image shows on failure.
                    Picasso.with(mContext)
                            .load(new StringBuilder(picUrl).append("-100x100.jpg").toString())
                            .error(R.drawable.nopic_100)
                            .placeholder(R.drawable.nopic_100_loading)
                            .into(holder.ivPic);
                } else {
                    holder.ivPic.setImageResource(R.drawable.nopic_100);
                }

                //产品名称
                holder.tvProductName.setText(pdv.getProName());

                //价格和最小起订量容器布局
                String strPrice = String.valueOf(pdv.getPrice());
                String strMinCount = String.valueOf(pdv.getMinBuy());
                if (TextUtils.isEmpty(strPrice) && TextUtils.isEmpty(strMinCount)) {
                    holder.linearBottom.setVisibility(View.GONE);
                } else {
                    holder.linearBottom.setVisibility(View.VISIBLE);

                    //价格
                    if (!TextUtils.isEmpty(strPrice)) {
                        // A price of 0 shows the negotiable text; otherwise the number gets the
                        // "元" suffix, so 12.5 becomes "12.5元".
                        if (pdv.getPrice() == 0) {
                            holder.tvPrice.setText(R.string.negotiable);
                        } else {
                            holder.tvPrice.setText(new StringBuilder(strPrice).append("元").toString());
                        }
                        holder.linearPrice.setVisibility(View.VISIBLE);
                    } else {
                        holder.linearPrice.setVisibility(View.GONE);
                    }

                    //最小起订量
                    if (!TextUtils.isEmpty(strMinCount)) {
                        int nMinCount = pdv.getMinBuy();
                        // A minimum of 0 shows the unlimited text. Otherwise the unit label is
                        // looked up by index; for example, minBuy 5 with unit 2 shows "5" followed
                        // by unitArray[2]. With no array, or an index past its end, only the
                        // number shows.
                        if (nMinCount == 0) {
                            holder.tvMinCount.setText(R.string.unlimited);
                        } else {
                            CharSequence unit = "";
                            int index = pdv.getUnit();
                            if (unitArray != null && index < unitArray.length) {
                                unit = unitArray[index];
                            }
                            holder.tvMinCount.setText(new StringBuilder(strMinCount).append(unit).toString());
                        }
                        holder.linearMinCount.setVisibility(View.VISIBLE);
                    } else {
                        holder.linearMinCount.setVisibility(View.GONE);
                    }

                    //价格和最小起订量的分隔线
                    if (!TextUtils.isEmpty(strPrice) && !TextUtils.isEmpty(strMinCount)) {
                        holder.tvDivider.setVisibility(View.VISIBLE);
                    } else {
                        holder.tvDivider.setVisibility(View.GONE);
                    }
                }
            }
            return convertView;
        }
    }


    /**
     * Caches the single text view of a category row.
     */
    private static class ViewHolder {
        public TextView textView;
    }

    /**
     * Feeds the two-level category menu. The selected positions start at -1, so no row shows a
     * checkmark until a category is picked.
     */
    private class GroupingAdapter extends BaseExpandableListAdapter {

        private Context mContext;
        private List<Group> mItems = new ArrayList<Group>();
        private int selectedGroupPos = -1;
        private int selectedChildPos = -1;

        public GroupingAdapter(Context context, List<Group> items) {
            mContext = context;

            mItems.clear();
            mItems.addAll(items);
        }

        public void setSelectedGroupPos(int groupPosition) {
            selectedGroupPos = groupPosition;
        }

        public void setSelectedChildPos(int childPosition) {
            selectedChildPos = childPosition;
        }

        @Override
        public int getGroupCount() {
            return mItems.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // The child count comes from the Group itself; getChildCount returns 0 for a group
            // without children.
            Group parent = (Group) mItems.get(groupPosition);
            return parent.getChildCount();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mItems.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            Group parent = (Group) mItems.get(groupPosition);
            return parent.getChild(childPosition);
        }

        /**
         * Ids are the category gids, which is why hasStableIds returns true.
         */
        @Override
        public long getGroupId(int groupPosition) {
            Group parent = (Group) getGroup(groupPosition);
            return parent.getGid();
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            Group child = (Group) getChild(groupPosition, childPosition);
            return child.getGid();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.simple_list_item_text, parent, false);

                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.item_txt);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Group group = (Group) getGroup(groupPosition);
            if (group != null) {
                // The label is the name plus the product count, for example "Tools(12)".
                holder.textView.setText(new StringBuilder(group.getGname()).append("(").append(group.getProNum()).append(")").toString());
            }

            Drawable right = null;
            try {
                // A group with children shows an up or down arrow for its expanded state. A
                // childless group shows the checkmark only when it is the selected one.
                if (getChildrenCount(groupPosition) > 0) {
                    int i = isExpanded ? R.drawable.group_arrow_up : R.drawable.group_arrow_down;
                    right = mContext.getResources().getDrawable(i);
                } else {
                    if (groupPosition == selectedGroupPos) {
                        right = mContext.getResources().getDrawable(R.drawable.list_checkmark);
                    }
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
            // Always sets the right drawable, even null, so a recycled row does not keep the
            // previous row's arrow or checkmark.
            holder.textView.setCompoundDrawablesWithIntrinsicBounds(null, null, right, null);

            // Forces a transparent background on every group row, recycled rows included.
            convertView.setBackgroundResource(R.color.transparent);
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.simple_list_item_text_sub_padding, parent, false);

                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.item_txt);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Group group = (Group) getChild(groupPosition, childPosition);
            if (group != null) {
                holder.textView.setText(new StringBuilder(group.getGname()).append("(").append(group.getProNum()).append(")").toString());
            }

            Drawable right = null;
            // The checkmark marks the stored child of the selected group only.
            if (groupPosition == selectedGroupPos && childPosition == selectedChildPos) {
                try {
                    right = mContext.getResources().getDrawable(R.drawable.list_checkmark);
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
            // Clears or sets the drawable every time, so recycled child rows do not keep a stale
            // checkmark.
            holder.textView.setCompoundDrawablesWithIntrinsicBounds(null, null, right, null);

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

    }

    /**
     * One category node. Top-level entries hold their children as Group objects in childs;
     * children parsed from the response have none of their own.
     */
    private class Group {
        private int gid = 0;
        private String gname = "";
        private int pronum = 0;
        private List<Group> childs = new ArrayList<Group>();

        public Group() {
        }

        public int getGid() {
            return gid;
        }

        public void setGid(int gid) {
            this.gid = gid;
        }

        public String getGname() {
            return gname;
        }

        public void setGname(String gname) {
            this.gname = gname;
        }

        public int getProNum() {
            return pronum;
        }

        public void setProNum(int pronum) {
            this.pronum = pronum;
        }

        public void addChild(Group group) {
            childs.add(group);
        }

        public Group getChild(int location) {
            return childs.get(location);
        }

        public int getChildCount() {
            // Treats a null or empty child list as 0, so callers can test for children without a
            // null check.
            return (childs != null && !childs.isEmpty()) ? childs.size() : 0;
        }
    }

    /**
     * Adds the parsed products and categories to the code and message that TaskResult carries.
     * Both setters copy into lists owned here.
     */
    private class CPTaskResult extends TaskResult {
        private List<ProductDtlVo> mProducts = new ArrayList<ProductDtlVo>();
        private List<Group> mGroups = new ArrayList<Group>();

        public List<ProductDtlVo> getProducts() {
            return mProducts;
        }

        public void setProducts(List<ProductDtlVo> products) {
            mProducts.clear();
            mProducts.addAll(products);
        }

        public List<Group> getGroups() {
            return mGroups;
        }

        public void setGroups(List<Group> groups) {
            mGroups.clear();
            mGroups.addAll(groups);
        }
    }
}
