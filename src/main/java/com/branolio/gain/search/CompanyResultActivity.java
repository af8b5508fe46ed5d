/*
 * Shows company search results for a keyword passed in the launching intent, with a right-hand
 * drawer that filters by business mode, province and city. Each load runs a CompanyResultTask that
 * sends keyword, mode id, page, province id and city id to the "comsearch" service and parses the
 * JSON into CompanyVo items. On the UI thread the task then replaces or extends the result list
 * according to its load type: 0 for first load or reload, 1 for pull-up next page, 2 for an
 * applied filter. Drawer clicks write the selected* fields, the task reads and advances mPage, and
 * pull-up checks mIsRefreshing and mIsNoMoreData before starting another load. The filter adapters
 * are built only after a successful load that returns at least one company.
 */
package com.branolio.gain.search;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.branolio.gain.company.CompanyDetailActivity;
import com.branolio.gain.util.CommonUtil;
import com.branolio.gain.util.Constants;
import com.branolio.gain.util.DBHelper;
import com.branolio.gain.util.TaskResult;
import com.branolio.gain.vo.CityVo;
import com.branolio.gain.vo.CompanyVo;
import com.branolio.gain.vo.ProvinceVo;
import com.branolio.gain.webservice.ClientRequest;
import com.branolio.gain.webservice.ServiceUrl;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the click listener for the title bar, the reload view and the drawer
 * controls, so onClick tells them apart only by view id.
 */
public class CompanyResultActivity extends CodeGCActivity implements View.OnClickListener {
    private PullToRefreshListView mPullRefreshListView;
    private ListView actualListView;
    private ResultAdapter resultAdapter;

    private DrawerLayout mDrawerLayout;
    private RelativeLayout mMenuLayoutRight;
    private ListView lvMode;
    private ModeAdapter modeAdapter;
    private TextView tvMode, tvArea;
    private View linearArea;
    private ListView lvProvince, lvCity, lvFake;
    private ProvinceAdapter provinceAdapter;
    private CityAdapter cityAdapter;
    /**
     * Selections start empty and are sent to the service as they stand; clearSelectedMark resets
     * all six, and picking the province "全部" row also empties the province values.
     */
    private String selectedModeId = "", selectedPid = "", selectedCid = "";
    private String selectedModeName = "", selectedPname = "", selectedCname = "";
    /**
     * One-based page sent with each request. It is reset to 1 when a filter is applied and
     * increased only after a page returns at least 20 regular entries. The task also compares it
     * with 1 to decide whether to read gold entries.
     */
    private int mPage = 1;
    private String mWordToSearch = "";
    /**
     * Set when a pull-up load starts and cleared by stopListViewRefresh when that load finishes,
     * so a second pull-up during a running load starts nothing.
     */
    private boolean mIsRefreshing = false;
    /**
     * Becomes true when a page has fewer than 20 regular entries, or when a pull-up gets code 204;
     * while it is true, pull-up only shows a toast.
     */
    private boolean mIsNoMoreData = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.company_result_activity);
        // The layout must be set before initView looks up views, and initView must run before
        // initData, because initData may start a load whose result is written into actualListView
        // and the drawer lists.
        bindActivity(this);
        initView();
        initData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this page's resume to StatService; onPause makes the matching call.
        StatService.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public void onClick(View v) {
        // All registered controls reach this switch; an id not listed here falls to default and
        // does nothing.
        switch (v.getId()) {
            // 标题栏左箭头
            case R.id.common_title_bar_ib_left:
                CompanyResultActivity.this.finish();
                break;
            // 标题栏“筛选”
            case R.id.common_title_bar_tv_right:
                openMenuRight();
                break;
            // 右侧抽屉菜单的“关闭”
            case R.id.company_result_menu_right_ib_close:
                closeMenuRight();
                break;
            // 右侧抽屉菜单的“类别”
            case R.id.company_result_menu_right_tv_type:
                // Toggles on the list's current visibility and flips the arrow on tvMode to match,
                // so the arrow points up while the list is open.
                if (!lvMode.isShown()) {
                    lvMode.setVisibility(View.VISIBLE);
                    setTextViewDrawableRightUp(tvMode);
                } else {
                    lvMode.setVisibility(View.GONE);
                    setTextViewDrawableRightDown(tvMode);
                }
                break;
            // 右侧抽屉菜单的“地区”
            case R.id.company_result_menu_right_tv_area:
                // The area box and lvFake are always shown opposite each other: opening the area
                // box hides lvFake, closing it shows lvFake again.
                if (!lvProvince.isShown()) {
                    linearArea.setVisibility(View.VISIBLE);
                    lvFake.setVisibility(View.GONE);
                    setTextViewDrawableRightUp(tvArea);
                } else {
                    linearArea.setVisibility(View.GONE);
                    lvFake.setVisibility(View.VISIBLE);
                    setTextViewDrawableRightDown(tvArea);
                }
                break;
            // 右侧抽屉菜单的“清空”
            case R.id.company_result_menu_right_btn_clear:
                // Resets only the labels and the selection state; no request is sent, so the
                // current results stay until "完成" is pressed.
                clearTextView();
                clearSelectedMark();
                break;
            // 右侧抽屉菜单的“完成”
            case R.id.company_result_menu_right_btn_complete:
                // The page must be reset before execute. The task sends this value as the "page"
                // argument, and it also reads mPage directly to decide whether to take gold
                // entries. The filtered list may have more pages again.
                mPage = 1;
                mIsNoMoreData = false;
                closeMenuRight();
                // Load type 2 shows the progress dialog and replaces the whole adapter with the
                // filtered results instead of appending to it.
                CompanyResultTask task = new CompanyResultTask(CompanyResultActivity.this, 2);
                task.execute(mWordToSearch, String.valueOf(selectedModeId),
                        String.valueOf(mPage), String.valueOf(selectedPid),
                        String.valueOf(selectedCid));
                break;
            // 重新加载
            case R.id.reload_root_view:
                // Hides the reload view and repeats a first-type load with the current keyword,
                // filters and page.
                setReloadVisibility(View.GONE);
                loadData(0);
                break;
            default:
                break;
        }
    }

    /**
     * 初始化布局控件
     */
    private void initView() {
        // 滑动布局
        mDrawerLayout = (DrawerLayout) findViewById(R.id.company_result_main_drawer_layout);
        // Locked closed, the drawer cannot be opened by swiping; it opens only through
        // openMenuRight from the "筛选" title text.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mDrawerLayout.setScrimColor(getResources().getColor(R.color.thirty_transparent_black));
        // Lets the back key close the drawer before it reaches the activity; see
        // onDrawerKeyListener.
        mDrawerLayout.setOnKeyListener(onDrawerKeyListener);
        /**
         * 侧滑布局(右)
         */
        mMenuLayoutRight = (RelativeLayout) findViewById(R.id.company_result_menu_right_layout);
        // 标题栏左箭头，即返回箭头
        showArrowLeft();
        setArrowLeftClickListener(this);
        // 标题栏“筛选”
        showTextRight(R.string.filter);
        setTextRightClickListener(this);
        // 重新加载
        setReloadClickListener(this);
        // 右侧抽屉菜单的“关闭”
        ImageButton ibClose = (ImageButton) findViewById(R.id.company_result_menu_right_ib_close);
        ibClose.setOnClickListener(this);
        // 公司搜索结果
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.company_result_main_listView);
        // Clicks come from the pull-to-refresh wrapper, and onResultItemClickListener offsets the
        // position by one before reading resultAdapter.
        mPullRefreshListView.setOnItemClickListener(onResultItemClickListener);
        mPullRefreshListView.setOnRefreshListener(onResultRefreshListener2);
        // The wrapped ListView is the one that receives adapters and visibility changes from the
        // task.
        actualListView = mPullRefreshListView.getRefreshableView();
        actualListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // 右侧抽屉菜单的工商类型
        tvMode = (TextView) findViewById(R.id.company_result_menu_right_tv_type);
        tvMode.setOnClickListener(this);
        // 右侧抽屉菜单的地区
        tvArea = (TextView) findViewById(R.id.company_result_menu_right_tv_area);
        tvArea.setOnClickListener(this);
        // 右侧抽屉菜单的工商类型列表
        lvMode = (ListView) findViewById(R.id.company_result_menu_right_listView_mode);
        lvMode.setOnItemClickListener(onModeItemClickListener);
        // 右侧抽屉菜单的地区框
        linearArea = findViewById(R.id.company_result_menu_right_linear_area);
        // 右侧抽屉菜单的地区列表
        lvProvince = (ListView) findViewById(R.id.company_result_menu_right_listView_province);
        lvProvince.setOnItemClickListener(onProvinceItemClickListener);
        // 右侧抽屉菜单的城市列表
        lvCity = (ListView) findViewById(R.id.company_result_menu_right_listView_city);
        lvCity.setOnItemClickListener(onCityItemClickListener);
        // 右侧抽屉菜单的假ListView列表，模仿城市列表，占一部分空间
        lvFake = (ListView) findViewById(R.id.company_result_menu_right_listView_fake);
        // 右侧抽屉菜单的清空按钮
        Button btnClear = (Button) findViewById(R.id.company_result_menu_right_btn_clear);
        btnClear.setOnClickListener(this);
        // 右侧抽屉菜单的完成按钮
        Button btnComplete = (Button) findViewById(R.id.company_result_menu_right_btn_complete);
        btnComplete.setOnClickListener(this);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // A load starts only when the intent carries "extra.search.word"; without it the title and
        // list stay empty and no request is made.
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("extra.search.word")) {
                mWordToSearch = intent.getStringExtra("extra.search.word");
                setTitleText(mWordToSearch);
                loadData(0);
            }
        }
    }

    /**
     * 加载搜索结果
     * @param loadType 刷新类型
     */
    private void loadData(int loadType) {
        // The five values follow the order of PARAMETERS in CompanyResultTask: keyword, busmode,
        // page, province, city.
        CompanyResultTask task = new CompanyResultTask(
                CompanyResultActivity.this, loadType);
        task.execute(mWordToSearch, String.valueOf(selectedModeId), String.valueOf(mPage),
                String.valueOf(selectedPid), String.valueOf(selectedCid));
    }

    /**
     * 设置搜索结果的适配器
     * @param items 搜索结果列表源
     */
    private void setResultAdapter(List<CompanyVo> items) {
        // A new adapter copies the list, so load types 0 and 2 drop all rows shown before.
        resultAdapter = new ResultAdapter(CompanyResultActivity.this, items);
        actualListView.setAdapter(resultAdapter);
    }

    /**
     * 上拉加载更多搜索结果
     * @param items 搜索结果列表源
     */
    private void notifyResultAdapter(List<CompanyVo> items) {
        // Nothing happens if no adapter exists yet, and ResultAdapter.addData itself only appends
        // when it already holds rows.
        if (resultAdapter != null) {
            resultAdapter.addData(items);
            resultAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 设置工商类型的适配器
     */
    private void setModeAdapter() {
        // Row order defines the ids sent as busmode: onModeItemClickListener maps row position p
        // to mode id p + 1.
        modeAdapter = new ModeAdapter(CompanyResultActivity.this,
                Arrays.asList(com.branolio.gain.util.Constants.BUSINESS_MODE));
        lvMode.setAdapter(modeAdapter);
    }

    /**
     * 设置地区的适配器
     */
    private void setProvinceAdapter() {
        // Rebuilt after every successful non-empty load. If the database returns null or an empty
        // list, no adapter is set and any earlier one stays.
        List<ProvinceVo> items = DBHelper.queryProvince(CompanyResultActivity.this);
        if (items != null && !items.isEmpty()) {
            ProvinceVo pv = new ProvinceVo();
            // 在首位加入“全部”一项
            pv.setPid(-1);
            pv.setPname("全部");
            // The "全部" row takes index 0, so real provinces start at position 1 and
            // onProvinceItemClickListener reads pid -1 for the first row.
            items.add(0, pv);
            provinceAdapter = new ProvinceAdapter(CompanyResultActivity.this, items);
            lvProvince.setAdapter(provinceAdapter);
        }
    }

    /**
     * 打开右侧菜单
     */
    private void openMenuRight() {
        mDrawerLayout.openDrawer(mMenuLayoutRight);
    }

    /**
     * 关闭右侧菜单
     */
    private void closeMenuRight() {
        mDrawerLayout.closeDrawer(mMenuLayoutRight);
    }

    /**
     * 设置右端箭头向上
     */
    private void setTextViewDrawableRightUp(TextView textView) {
        Drawable right = getResources().getDrawable(R.drawable.group_arrow_up);
        // This call replaces all four compound drawables, so only the right arrow remains on the
        // label.
        textView.setCompoundDrawablesWithIntrinsicBounds(null, null, right, null);
    }

    /**
     * 设置右端箭头向下
     */
    private void setTextViewDrawableRightDown(TextView textView) {
        Drawable right = getResources().getDrawable(R.drawable.group_arrow_down);
        textView.setCompoundDrawablesWithIntrinsicBounds(null, null, right, null);
    }

    /**
     * 清空被选中标志
     */
    private void clearSelectedMark() {
        // The marks are removed only while a name is recorded; these checks read selectedModeName
        // and selectedPname, so they must run before the fields are emptied below.
        if (modeAdapter != null && !modeAdapter.isEmpty()) {
            if (!TextUtils.isEmpty(selectedModeName)) {
                modeAdapter.setSelectedPos(-1);
                modeAdapter.notifyDataSetChanged();
            }
        }
        if (provinceAdapter != null && !provinceAdapter.isEmpty()) {
            if (!TextUtils.isEmpty(selectedPname)) {
                provinceAdapter.setSelectedPos(-1);
                provinceAdapter.notifyDataSetChanged();
            }
        }
        if (cityAdapter != null && !cityAdapter.isEmpty()) {
            if (selectedPid != "-1") {
                cityAdapter.setSelectedPos(-1);
                cityAdapter.notifyDataSetChanged();
            }
        }
        selectedModeId = "";
        selectedModeName = "";
        selectedPid = "";
        selectedPname = "";
        selectedCid = "";
        selectedCname = "";
    }

    /**
     * 清空右侧菜单的类别和地区文字
     */
    private void clearTextView() {
        // Restores the bare prefixes that the item listeners prepend to the chosen names.
        tvMode.setText("类别：");
        tvArea.setText("地区：");
    }

    /**
     * 停止刷新
     */
    private void stopListViewRefresh() {
        // Called only from doPostExecute for pull-up loads. Clearing the flag lets the next
        // pull-up start a new task.
        mPullRefreshListView.onRefreshComplete();
        mIsRefreshing = false;
    }

    /**
     * 菜单抽屉布局的监听事件
     */
    private View.OnKeyListener onDrawerKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only the down event of the back key is consumed, and only while the drawer is open;
            // otherwise false is returned and the event goes on to the default handling.
            boolean consumed = false;
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (mDrawerLayout.isDrawerOpen(mMenuLayoutRight)) {
                    closeMenuRight();
                    consumed = true;
                }
            }
            return consumed;
        }
    };

    /**
     * PullToRefreshListView的监听事件
     */
    private PullToRefreshBase.OnRefreshListener2<ListView>
            onResultRefreshListener2 = new PullToRefreshBase.OnRefreshListener2<ListView>() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            if (mIsNoMoreData) {
                CommonUtil.showToast(CompanyResultActivity.this, R.string.no_more_data);
                // The completion call is posted to the list's message queue, so it runs after this
                // refresh callback has returned.
                mPullRefreshListView.post(new Runnable() {
                    @Override
                    public void run() {
                        mPullRefreshListView.onRefreshComplete();
                    }
                });
            } else {
                // The flag is set right after loadData. execute only schedules the task, and
                // onPostExecute runs later on this same main thread, so it cannot clear the flag
                // before it is set.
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
            // Offsets the position by one: a tap on the first company row arrives as position 1
            // and reads adapter index 0.
            CompanyVo cv = (CompanyVo) resultAdapter.getItem(position - 1);
            if (cv != null) {
                // 把被点击的公司添加到本地浏览记录
                SearchDBHelper.saveCompanyToRecntBrowse(CompanyResultActivity.this, cv);
                Intent intent = new Intent();
                // CompanyDetailActivity receives only the numeric company id, under
                // "extra.company.id".
                intent.putExtra("extra.company.id", cv.getComId());
                startNextActivity(CompanyDetailActivity.class, intent);
            }
        }
    };

    /**
     * 工商类型的监听事件
     */
    private AdapterView.OnItemClickListener onModeItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (modeAdapter != null) {
                if (!modeAdapter.isEmpty()) {
                    // The mode id is the row position plus one, so tapping the first row sends
                    // busmode "1".
                    selectedModeId = String.valueOf(position + 1);
                    selectedModeName = (String) modeAdapter.getItem(position);
                    tvMode.setText("类别：" + selectedModeName);
                    modeAdapter.setSelectedPos(position);
                    modeAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * 地区的监听事件
     */
    private AdapterView.OnItemClickListener onProvinceItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A city chosen under an earlier province is cleared on every province tap, so an old
            // city id is never sent with a new province id.
            selectedCid = "";
            if (provinceAdapter != null && !provinceAdapter.isEmpty()) {
                ProvinceVo pv = (ProvinceVo) provinceAdapter.getItem(position);
                if (pv != null) {
                    int pid = pv.getPid();
                    selectedPid = String.valueOf(pid);
                    selectedPname = pv.getPname();
                    // The "全部" province clears the province filter, and the label shows "地区："
                    // alone because selectedPname has just been emptied. The city list gets one
                    // "全部" row whose pid is -1, which onCityItemClickListener ignores.
                    if (pid == -1) {
                        selectedPid = "";
                        selectedPname = "";
                        tvArea.setText("地区：" + selectedPname);
                        List<CityVo> items = new ArrayList<CityVo>();
                        CityVo cv = new CityVo();
                        // 城市列表只有“全部”一项
                        cv.setCid(-1);
                        cv.setCname("全部");
                        cv.setPid(pid);
                        items.add(cv);
                        cityAdapter = new CityAdapter(CompanyResultActivity.this, items);
                        lvCity.setAdapter(cityAdapter);
                    } else {
                        // Province ids 0 to 6 show only the province name. Ids of 7 and above
                        // append "全部" until a city is picked; for example, pid 9 shows "地区：" plus
                        // the name plus "全部".
                        if (pid > -1 && pid <= 6) {
                            tvArea.setText("地区：" + selectedPname);
                        } else if (pid >= 7) {
                            tvArea.setText("地区：" + selectedPname
                                    + "全部");
                        }
                        List<CityVo> items = DBHelper.queryCity(CompanyResultActivity.this, pid);
                        // The province is marked as selected only when it has cities. If the query
                        // returns nothing, the city list is emptied, while the old province mark
                        // stays and selectedPid already holds the new id.
                        if (items != null && !items.isEmpty()) {
                            // 省份编号不小于7时，在首位加入“全部”一项
                            if (pid >= 7) {
                                CityVo cv = new CityVo();
                                cv.setCid(-1);
                                cv.setCname("全部");
                                cv.setPid(pid);
                                items.add(0, cv);
                            }
                            cityAdapter = new CityAdapter(CompanyResultActivity.this, items);
                            lvCity.setAdapter(cityAdapter);
                            // 标记省份已选中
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
     * 城市的监听事件
     */
    private AdapterView.OnItemClickListener onCityItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The pid check skips the single row built for the "全部" province. Any other row sets
            // cid and name, and the label joins province and city names, for example "地区：" + pname
            // + cname.
            if (cityAdapter != null && !cityAdapter.isEmpty()) {
                CityVo cv = (CityVo) cityAdapter.getItem(position);
                if (cv.getPid() != -1) {
                    selectedCid = String.valueOf(cv.getCid());
                    selectedCname = cv.getCname();
                    tvArea.setText("地区：" + selectedPname + selectedCname);
                    // 标记城市已选中
                    cityAdapter.setSelectedPos(position);
                    cityAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Non-static inner task, so besides theActivity it reads the activity fields mPage and
     * mWordToSearch directly. Type 1 shows no dialog and ends the pull-up refresh; types 0 and 2
     * show a blocking dialog.
     */
    private class CompanyResultTask extends AsyncTask<String, Integer, CompanyTaskResult> {
        private ProgressDialog mProgressDialog;
        private WeakReference<CompanyResultActivity> mActivity;
        /**
         * Keys in the same order as the five execute arguments; both arrays are handed to
         * ServiceUrl together.
         */
        private final String[] PARAMETERS = {"keyword", "busmode", "page", "province", "city"};
        private int mLoadType;
        private CompanyResultActivity theActivity;

        public CompanyResultTask(CompanyResultActivity activity, int loadType) {
            mActivity = new WeakReference<CompanyResultActivity>(activity);
            theActivity = mActivity.get();
            mLoadType = loadType;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is shown for load types 0 and 2 only; pull-up relies on the list's own
            // indicator. It cannot be cancelled, so the screen stays blocked until doPostExecute
            // dismisses it.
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
        protected CompanyTaskResult doInBackground(String... params) {
            // The code field carries the server "code" on a parsed reply, -2 for an empty reply
            // and -1 for any exception during the request or parsing. The company list starts
            // empty and stays empty unless code 200 parses fully.
            CompanyTaskResult ctr = new CompanyTaskResult();
            List<CompanyVo> companies = new ArrayList<CompanyVo>();
            ServiceUrl su = new ServiceUrl("comsearch");
            su.setServiceKey(PARAMETERS);
            su.setServiceValue(params);
            ClientRequest cr = new ClientRequest(theActivity);
            try {
                String strResponse = cr.getJson(su.getServiceValue());
                if (!TextUtils.isEmpty(strResponse)) {
                    JSONObject jsonResponse = new JSONObject(strResponse);
                    // optInt gives 0 when "code" is missing; 0 takes the non-200 branch here and
                    // the final else branch in onPostExecute.
                    int code = jsonResponse.optInt("code");
                    ctr.setCode(code);
                    if (code == 200) {
                        // getJSONObject and getJSONArray throw on missing keys, so a 200 reply
                        // without "data", "result" or "product" ends in the catch with code -1.
                        JSONObject josonData = jsonResponse.getJSONObject("data");

                        JSONArray jsonCompArray = josonData.getJSONArray("result");
                        int cLength = jsonCompArray.length();
                        for (int i = 0; i < cLength; i++) {
                            JSONObject jsonComp = jsonCompArray.getJSONObject(i);
                            CompanyVo cv = new CompanyVo();
                            cv.setComId(jsonComp.optInt("cid"));
                            cv.setComName(jsonComp.optString("companyname"));
                            cv.setUsername(jsonComp.optString("username"));

                            JSONArray jsonProductArray = jsonComp.getJSONArray("product");
                            int pLength = jsonProductArray.length();
                            StringBuilder sb = new StringBuilder();
                            // Products are joined with "|" and no trailing separator; for example
                            // ["a","b","c"] gives "a|b|c", and an empty array gives "".
                            for (int j = 0; j < pLength; j++) {
                                String product = jsonProductArray.getString(j);
                                sb.append(product);
                                if (j < (pLength - 1)) {
                                    sb.append("|");
                                }
                            }
                            cv.setMainProduct(sb.toString());
                            cv.setBusinessMode(jsonComp.optString("busmodestr"));
                            cv.setVerifyLicense(jsonComp.optInt("licensestatus"));
                            cv.setVerifyMobile(jsonComp.optInt("is_mobile"));
                            // The builder is reused for the location, "province city" with one
                            // space between; optString gives "" for missing keys, so the text
                            // always holds at least the space.
                            sb.delete(0, sb.length());
                            sb.append(jsonComp.optString("province_c"));
                            sb.append(" ");
                            sb.append(jsonComp.optString("city_c"));
                            cv.setLocation(sb.toString());

                            companies.add(cv);
                        }

                        // Gold entries are read only for page 1, and each is inserted at index 0,
                        // so they come before regular entries in reverse server order: golddata
                        // [A,B] with result [x,y] gives [B,A,x,y].
                        if (mPage == 1
                                && josonData.has("golddata")) {
                            jsonCompArray = josonData.getJSONArray("golddata");
                            cLength = jsonCompArray.length();
                            for (int i = 0; i < cLength; i++) {
                                JSONObject jsonComp = jsonCompArray.getJSONObject(i);
                                CompanyVo cv = new CompanyVo();
                                // The flag keeps these entries out of the page-size count in
                                // onPostExecute and gives them their own background and icon in
                                // ResultAdapter.
                                cv.setDianJin(true);
                                cv.setComId(jsonComp.optInt("cid"));
                                cv.setComName(jsonComp.optString("companyname"));
                                cv.setUsername(jsonComp.optString("username"));

                                JSONArray jsonProductArray = jsonComp.getJSONArray("product");
                                int pLength = jsonProductArray.length();
                                StringBuilder sb = new StringBuilder();
                                for (int j = 0; j < pLength; j++) {
                                    String product = jsonProductArray.getString(j);
                                    sb.append(product);
                                    if (j < (pLength - 1)) {
                                        sb.append("|");
                                    }
                                }
                                cv.setMainProduct(sb.toString());
                                cv.setBusinessMode(jsonComp.optString("busmodestr"));
                                cv.setVerifyLicense(jsonComp.optInt("licensestatus"));
                                cv.setVerifyMobile(jsonComp.optInt("is_mobile"));
                                sb.delete(0, sb.length());
                                sb.append(jsonComp.optString("province_c"));
                                sb.append(" ");
                                sb.append(jsonComp.optString("city_c"));
                                cv.setLocation(sb.toString());

                                companies.add(0, cv);
                            }
                        }
                        ctr.setCompanies(companies);
                    } else {
                        // For any non-200 code, the message comes from data.message when present
                        // and is otherwise empty; onPostExecute shows it only for unlisted codes
                        // on load types 1 and 2.
                        String message = "";
                        JSONObject jsonData = jsonResponse.optJSONObject("data");
                        if (jsonData != null) {
                            message = jsonData.optString("message");
                        }
                        ctr.setMessage(message);
                    }
                } else {
                    // A null or empty reply is marked -2, which onPostExecute shows as a reload
                    // view on first load or as a timeout toast otherwise.
                    ctr.setCode(-2);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ctr.setCode(-1);
            }
            return ctr;
        }

        @Override
        protected void onPostExecute(CompanyTaskResult result) {
            // Runs on the main thread. Every branch calls doPostExecute, so the dialog is
            // dismissed and a pull-up refresh ends whatever the code.
            int code = result.getCode();
            if (code == 200) {
                doPostExecute();
                // 当数据加载成功时, 设置相应布局的状态
                if (theActivity.isEmptyVisible()) {
                    theActivity.setEmptyVisibility(View.GONE);
                }
                if (theActivity.isReloadVisible()) {
                    theActivity.setReloadVisibility(View.GONE);
                }
                // On success the empty and reload views are hidden and the list shown again;
                // PULL_FROM_END allows only pull-up, which is how later pages load.
                theActivity.actualListView.setVisibility(View.VISIBLE);
                theActivity.mPullRefreshListView.setVisibility(View.VISIBLE);
                // 设置上拉刷新
                theActivity.mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

                List<CompanyVo> companies = result.getCompanies();
                // A 200 reply with no companies shows the list but leaves the adapter, the filter
                // lists, mPage and mIsNoMoreData unchanged.
                if (!companies.isEmpty()) {
                    theActivity.setModeAdapter();
                    theActivity.setProvinceAdapter();

                    // Types 0 and 2 replace the rows; type 1 appends the next page.
                    if (mLoadType == 0) {
                        theActivity.setResultAdapter(companies);
                    } else if (mLoadType == 1) {
                        theActivity.notifyResultAdapter(companies);
                    } else if (mLoadType == 2) {
                        theActivity.setResultAdapter(companies);
                    }

                    /*
                     * 当搜索结果少于20时，说明没有更多数据；
                     * 否则页码加一 (promoted companies not counted)
                     */
                    int size = companies.size();
                    // Gold entries are not counted. Page 1 with 3 gold and 20 regular gives size
                    // 23 and regularSize 20, so mPage becomes 2; with 3 gold and 12 regular,
                    // mIsNoMoreData is set instead.
                    int regularSize = 0;
                    for (CompanyVo c : companies) {
                        if (!c.isDianJin()) {
                            regularSize++;
                        }
                    }
                    if (regularSize < 20) {
                        theActivity.mIsNoMoreData = true;
                        // 当界面已显示所有的结果时, 禁用上拉刷新
                        if (mLoadType == 0) {
                            // Only on first load, and with the full row count including gold
                            // entries.
                            CommonUtil.disablePullIfAllShown(theActivity.mPullRefreshListView, size);
                        }
                    } else if (regularSize >= 20) {
                        theActivity.mPage++;
                    }
                }
            } else if (code == 204) {
                // Code 204 on first load shows the empty view with the keyword highlighted and
                // hides the list. On pull-up it marks no more data. On a filter it only shows a
                // toast and leaves the previous rows on screen.
                doPostExecute();
                if (mLoadType == 0) {
                    if (theActivity.isReloadVisible()) {
                        theActivity.setReloadVisibility(View.GONE);
                    }
                    String tip = theActivity.getResources().getString(R.string.no_company_search_result, mWordToSearch);
                    SpannableStringBuilder ssb = CommonUtil.makeHighLight(theActivity, mWordToSearch, tip, R.color.text_black);
                    theActivity.setEmptyText(ssb);
                    theActivity.setEmptyVisibility(View.VISIBLE);
                    theActivity.mPullRefreshListView.setVisibility(View.GONE);
                } else if (mLoadType == 1) {
                    CommonUtil.showToast(theActivity, R.string.no_more_data);
                    theActivity.mIsNoMoreData = true;
                } else if (mLoadType == 2) {
                    CommonUtil.showToast(theActivity, R.string.no_company_filter_result);
                }
            } else if (code == 601) {
                // 601 calls its inherited handler before the dialog is dismissed. First load then
                // offers the reload view; the other types show a toast.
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
                // 603 goes to error603Finish on first load and to error603 for pull-up or filter
                // loads.
                doPostExecute();
                if (mLoadType == 0) {
                    error603Finish();
                } else if (mLoadType == 1
                        || mLoadType == 2) {
                    error603();
                }
            } else if (code == -2) {
                // An empty reply offers the reload view on first load and a timeout toast
                // otherwise.
                doPostExecute();
                if (mLoadType == 0) {
                    theActivity.setReloadVisibility(View.VISIBLE);
                } else {
                    CommonUtil.showToast(theActivity, R.string.request_timeout_tip);
                }
            } else if (code == -1) {
                // Request or parse failures get the same handling as 601, without calling its
                // handler.
                doPostExecute();
                if (mLoadType == 0) {
                    theActivity.setReloadVisibility(View.VISIBLE);
                } else if (mLoadType == 1) {
                    CommonUtil.showToast(theActivity, "暂时无法加载更多，请稍后再试");
                } else {
                    CommonUtil.showToast(theActivity, "暂时无法筛选，请稍后再试");
                }
            } else {
                // Any other code, including the 0 from a missing "code": first load shows the
                // reload view and disables pulling, while other loads show the server message or
                // "获取失败".
                doPostExecute();
                if (mLoadType == 0) {
                    theActivity.setReloadVisibility(View.VISIBLE);
                    theActivity.mPullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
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
         * Only pull-up loads started a refresh, so only they end it here. The dialog exists only
         * for types 0 and 2, hence the null check.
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
     * Shared by the mode, province and city adapters for their single-text row layout.
     */
    private static class CommonHolder {
        public TextView txt;
    }

    /**
     * Holds its own copy of the rows; setResultAdapter builds a new one for each replacing load,
     * and notifyResultAdapter extends it.
     */
    private class ResultAdapter extends BaseAdapter {
        private List<CompanyVo> mItems;
        private Context mContext;

        public ResultAdapter(Context context, List<CompanyVo> items) {
            mItems = new ArrayList<CompanyVo>();
            mContext = context;
            mItems.clear();
            mItems.addAll(items);
        }

        /**
         * Appends only when rows are already present; items passed to an empty adapter are
         * dropped.
         */
        public void addData(List<CompanyVo> items) {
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
            // Ids are never used; the click listener reads rows through getItem by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ResultHolder holder;
            // Child views are looked up once per inflated row and cached in the tag, then reused
            // when the list recycles the row.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext)
                        .inflate(R.layout.company_result_list_item, parent, false);

                holder = new ResultHolder();
                holder.scopeView = (LinearLayout) convertView.findViewById(R.id.item_ll_scope);
                holder.tvCompanyName = (TextView) convertView.findViewById(R.id.item_tv_companyName);
                holder.dianjinPic = (ImageView) convertView.findViewById(R.id.item_dianjin_pic);
                holder.tvProductName = (TextView) convertView.findViewById(R.id.item_tv_productName);
                holder.tvBusinessMode = (TextView) convertView.findViewById(R.id.item_tv_businessMode);
                holder.tvLicenceVerify = (TextView) convertView.findViewById(R.id.item_tv_licenseVerify);
                holder.tvMobileVerify = (TextView) convertView.findViewById(R.id.item_tv_mobileVerify);
                holder.tvArea = (TextView) convertView.findViewById(R.id.item_tv_area);

                convertView.setTag(holder);
            } else {
                holder = (ResultHolder) convertView.getTag();
            }

            CompanyVo cv = (CompanyVo) getItem(position);
            // Both branches set a background, so a recycled row never keeps the previous item's
            // look.
            if (cv.isDianJin()) {
                holder.scopeView.setBackgroundResource(R.drawable.list_item_selector1);
            } else {
                holder.scopeView.setBackgroundResource(R.drawable.list_item_selector0);
            }

            if (cv != null) {
                holder.tvCompanyName.setText(cv.getComName());
                if (cv.isDianJin()) {
                    holder.dianjinPic.setVisibility(View.VISIBLE);
                } else {
                    holder.dianjinPic.setVisibility(View.GONE);
                }
                // 主营产品
                String mainProduct = mContext.getResources()
                        .getString(R.string.main_business_with_colon, cv.getMainProduct());
                holder.tvProductName.setText(mainProduct);
                // 销售模式
                String businessMode = mContext.getResources()
                        .getString(R.string.business_model_with_colon, cv.getBusinessMode());
                holder.tvBusinessMode.setText(businessMode);
                // 执照认证
                if (cv.getVerifyLicense() == 1) {
                    holder.tvLicenceVerify.setVisibility(View.VISIBLE);
                } else {
                    holder.tvLicenceVerify.setVisibility(View.GONE);
                }
                // 手机认证
                if (cv.getVerifyMobile() == 1) {
                    holder.tvMobileVerify.setVisibility(View.VISIBLE);
                } else {
                    holder.tvMobileVerify.setVisibility(View.GONE);
                }
                // 所在地区
                if (!TextUtils.isEmpty(cv.getLocation())) {
                    holder.tvArea.setText(cv.getLocation());
                    holder.tvArea.setVisibility(View.VISIBLE);
                }
            }
            return convertView;
        }
    }

    /**
     * Caches the child views of one result row, stored in the row's tag.
     */
    private static class ResultHolder {
        public LinearLayout scopeView;
        public TextView tvCompanyName;
        public ImageView dianjinPic;
        public TextView tvProductName;
        public TextView tvBusinessMode;
        public TextView tvLicenceVerify;
        public TextView tvMobileVerify;
        public TextView tvArea;
    }

    private class ModeAdapter extends BaseAdapter {
        private List<String> mItems;
        private Context mContext;
        /**
         * -1 means no row is checked; getView draws the checkmark only on the row whose position
         * equals this value.
         */
        private int selectedPos = -1;

        public ModeAdapter(Context context, List<String> items) {
            mItems = new ArrayList<String>();
            mContext = context;
            mItems.clear();
            mItems.addAll(items);
        }

        public void setSelectedPos(int position) {
            selectedPos = position;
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
                convertView = LayoutInflater.from(mContext)
                        .inflate(R.layout.simple_list_item_text, parent, false);

                holder = new CommonHolder();
                holder.txt = (TextView) convertView.findViewById(R.id.item_txt);

                convertView.setTag(holder);
            } else {
                holder = (CommonHolder) convertView.getTag();
            }

            String mode = (String) getItem(position);
            if (!TextUtils.isEmpty(mode)) {
                holder.txt.setText(mode);
            }

            Drawable right = null;
            // Rows other than the selected one get a null drawable, which also clears a mark left
            // on a recycled row.
            if (position == selectedPos) {
                try {
                    right = getResources().getDrawable(R.drawable.list_checkmark);
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
            holder.txt.setCompoundDrawablesWithIntrinsicBounds(null, null, right, null);

            return convertView;
        }
    }

    private class ProvinceAdapter extends BaseAdapter {
        private List<ProvinceVo> mItems;
        private Context mContext;
        /**
         * -1 means no province is marked; the listener sets it only when the chosen province has
         * cities.
         */
        private int selectedPos = -1;

        public ProvinceAdapter(Context context, List<ProvinceVo> items) {
            mItems = new ArrayList<ProvinceVo>();
            mContext = context;
            mItems.clear();
            mItems.addAll(items);
        }

        public void setSelectedPos(int position) {
            selectedPos = position;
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
                convertView = LayoutInflater.from(mContext)
                        .inflate(R.layout.simple_list_item_text, parent, false);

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
            // The marked province shows a grey right arrow, pointing toward its city list, instead
            // of a checkmark.
            if (position == selectedPos) {
                try {
                    right = getResources().getDrawable(R.drawable.arrow_right_grey_normal);
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
            holder.txt.setCompoundDrawablesWithIntrinsicBounds(null, null, right, null);

            return convertView;
        }
    }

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
            selectedPos = position;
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
                convertView = LayoutInflater.from(mContext)
                        .inflate(R.layout.simple_list_item_text, parent, false);

                holder = new CommonHolder();
                holder.txt = (TextView) convertView.findViewById(R.id.item_txt);

                convertView.setTag(holder);
            } else {
                holder = (CommonHolder) convertView.getTag();
            }

            CityVo cv = (CityVo) getItem(position);
            if (cv != null && !TextUtils.isEmpty(cv.getCname())) {
                holder.txt.setText(cv.getCname());
            }

            Drawable right = null;
            // The checked city shows the same checkmark as the mode list; other rows get null.
            if (position == selectedPos) {
                try {
                    right = getResources().getDrawable(R.drawable.list_checkmark);
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
            holder.txt.setCompoundDrawablesWithIntrinsicBounds(null, null, right, null);

            return convertView;
        }
    }

    private class CompanyTaskResult extends TaskResult {
        /**
         * Starts as an empty list, so getCompanies never returns null even when nothing was
         * parsed; onPostExecute calls isEmpty on it directly.
         */
        private List<CompanyVo> mCompanies = new ArrayList<CompanyVo>();

        public List<CompanyVo> getCompanies() {
            return mCompanies;
        }

        public void setCompanies(List<CompanyVo> companies) {
            // Copies into the existing list instead of keeping the caller's list.
            mCompanies.clear();
            mCompanies.addAll(companies);
        }
    }
}
