/*
 * Shows a pageable list of keyword ranking rows fetched from the "stat" web service, and opens a
 * row's visit URL in BrowserActivity when it is tapped. onCreate builds the views and starts a
 * first load of 20 rows, and each pull-up from the list end asks for 10 more. Every load runs a
 * RankTask. The task sends the user, company and push identifiers with the page number, and parses
 * the JSON reply into BaiduRank rows off the UI thread. By response code, it then fills or extends
 * RankAdapter, advances mPage, or shows the reload view, a toast or the base class's error
 * handling. mPage, mIsRefreshing and mIsNoMoreData are shared between the pull listener and the
 * task's result handling.
 */
package com.branolio.gain.supply;

import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.ListView;
import android.widget.TextView;

import com.branolio.gain.R;
import com.branolio.gain.common.BrowserActivity;
import com.branolio.gain.common.CodeGCActivity;
import com.branolio.gain.util.CommonUtil;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.util.TaskResult;
import com.branolio.gain.vo.ComInfoVo;
import com.branolio.gain.vo.UserVo;
import com.branolio.gain.webservice.ClientRequest;
import com.branolio.gain.webservice.ServiceUrl;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class KeywordRankActivity extends CodeGCActivity implements OnClickListener{
    
    /**
     * Page number sent with the next request. It moves only after a 200 reply whose batch is
     * exactly full, so a failed or short load leaves it as it was. For example, a first load of 20
     * takes it from 1 to 3, and a following pull-up of 10 takes it to 4.
     */
    private int mPage = 1;

    private PullToRefreshListView mPullRefreshListView;
    private ListView actualListView;
    
    private RankAdapter adapter;
    
    /**
     * True while a pull-up request is in flight. The pull listener sets it, and
     * stopListViewRefresh clears it when that request's result arrives, so repeated pulls don't
     * start overlapping page requests.
     */
    private boolean mIsRefreshing = false;
    
    /**
     * Set once a batch comes back shorter than was asked for, or when a pull-up gets code 204.
     * After that, pull-ups only show a toast and send nothing.
     */
    private boolean mIsNoMoreData = false;
    
    private OnItemClickListener onItemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            
            if(adapter != null){
                
                // List positions are treated as one ahead of adapter indexes, for the row the
                // pull-to-refresh list places before the data.
                BaiduRank br = (BaiduRank) adapter.getItem(position - 1);
                if(br != null){
                    String url = br.getVisitUrl();
                    Intent intent = new Intent();
                    intent.putExtra("web.url", url);
                    startNextActivity(BrowserActivity.class, intent);
                }
            }
        }
        
    };
    
    private OnRefreshListener2<ListView> mOnRefreshListener2 = new OnRefreshListener2<ListView>() {

        // Pull-down does nothing; paging runs only through pull-up.
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            
            if (mIsNoMoreData) {
                
                CommonUtil.showToast(KeywordRankActivity.this, R.string.no_more_data);
                
                // Posting defers onRefreshComplete until this callback has returned, so the pull
                // is released after the list has finished entering its refreshing state.
                mPullRefreshListView.post(new Runnable() {

                    @Override
                    public void run() {
                        
                        mPullRefreshListView.onRefreshComplete();
                    }
                });
            } else {
                
                if (!mIsRefreshing) {
                    
                    // Load type 1 appends 10 rows at the current mPage. Setting the flag after
                    // execute still comes before the result, because onPostExecute runs later on
                    // this same UI thread.
                    loadData(1, "10");
                    mIsRefreshing = true;
                }
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.supply_activity_keyword_rank);
        bindActivity(this);
        
        initView();
        // The initial load is type 0, which shows a blocking progress dialog and asks for 20 rows,
        // twice the 10-row pull-up size.
        loadData(0, "20");
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.common_title_bar_ib_left:
            finish();
            break;
        case R.id.reload_root_view:
            setReloadVisibility(View.GONE);
            // A retry repeats the initial load with whatever mPage holds. Failed loads never
            // advance it, so this asks for the same page again.
            loadData(0, "20");
            break;
        default:
            break;
        }
    }
    
    private void initView(){
        
        showArrowLeft();
        setArrowLeftClickListener(this);
        setTitleText(R.string.supply_rank_of_keyword);
        setReloadClickListener(this);
        
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.supply_activity_keyword_rank_listView);
        actualListView = mPullRefreshListView.getRefreshableView();
        mPullRefreshListView.setOnRefreshListener(mOnRefreshListener2);
        mPullRefreshListView.setOnItemClickListener(onItemClickListener);
        
        // The empty view is attached here, so a first load that gets a 200 reply with no rows, or
        // a 204, leaves the list showing the empty message.
        initEmptyView(R.string.supply_keyword_rank_list_empty);
        mPullRefreshListView.setEmptyView(emptyView);
    }

    /**
     * 加載數據
     * @param loadType 0:自动加载，1：手动上拉刷新
     * @param num 返回记录数
     * 
     */
    private void loadData(int loadType, String num) {

        // A missing user or company record leaves its fields as empty strings; it does not stop
        // the request.
        UserVo uv = GCApp.getUerVo();
        String uid = "";
        String randcode = "";

        if (uv != null) {

            uid = String.valueOf(uv.getUid());
            randcode = uv.getRandCode();
        }

        ComInfoVo civ = GCApp.getComInfoVo();
        String cid = "";

        if (civ != null) {

            cid = String.valueOf(civ.getCid());
        }

        RankTask task = new RankTask(this, loadType);
        // The values are positional and must stay in the same order as RankTask.PARAMETERS: type,
        // cid, uid, num, page, randcode, pushno.
        task.execute(new String[] { "kw", cid, uid, num, String.valueOf(mPage),
                randcode, GCApp.getPushId() });
    }

    private void setAdapter(List<BaiduRank> items){
        
        // Each successful first load builds a new adapter, which replaces any rows shown before.
        adapter = new RankAdapter(this, items);
        actualListView.setAdapter(adapter);
    }
    
    private void notifyAdapter(List<BaiduRank> items){
        
        // With no adapter, appended rows are dropped. An adapter exists only after a first load
        // has returned rows.
        if(adapter != null){
            
            adapter.addData(items);
            adapter.notifyDataSetChanged();
        }
    }
    
    private void stopListViewRefresh(){
        
        mPullRefreshListView.onRefreshComplete();
        // Clearing the flag here lets the next pull-up send a request.
        mIsRefreshing = false;
    }
    
    private class RankTask extends AsyncTask<String, Integer, RankTaskResult> {

        /**
         * Parameter names for ServiceUrl, matched by index to the values passed to execute.
         */
        private final String PARAMETERS[] = { "type", "cid", "uid", "num",
                "page", "randcode", "pushno" };

        private KeywordRankActivity theActivity;

        private int mLoadType;

        private ProgressDialog mProgressDialog;

        public RankTask(KeywordRankActivity acitivity, int loadType) {
            WeakReference<KeywordRankActivity> wrActivity = new WeakReference<KeywordRankActivity>(acitivity);
            theActivity = wrActivity.get();
            mLoadType = loadType;
        }

        @Override
        protected void onPreExecute() {

            // Only the initial load blocks the screen, with a spinner the user cannot cancel.
            // Pull-ups rely on the list's own refresh indicator.
            if (mLoadType == 0) {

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
        protected RankTaskResult doInBackground(String... params) {

            RankTaskResult dptr = new RankTaskResult();
            List<BaiduRank> ranks = new ArrayList<BaiduRank>();

            ServiceUrl su = new ServiceUrl("stat");
            su.setServiceKey(PARAMETERS);
            su.setServiceValue(params);

            ClientRequest cr = new ClientRequest(theActivity);

            try {
                // Result codes are the server's code when a reply arrives, -2 for an empty reply,
                // and -1 when the request or the parsing throws.
                String strResponse = cr.getJson(su.getServiceValue());

                if (!TextUtils.isEmpty(strResponse)) {

                    JSONObject jsonResponse = new JSONObject(strResponse);

                    int code = jsonResponse.optInt("code");
                    dptr.setCode(code);

                    if (code == 200) {
                        // getJSONArray throws if "data" is absent or is not an array, which ends
                        // in code -1 through the catch below. A non-object entry ends the same
                        // way, because optJSONObject then returns null.
                        JSONArray jsonRankArray = jsonResponse
                                .getJSONArray("data");

                        int iLength = jsonRankArray.length();

                        for (int i = 0; i < iLength; i++) {

                            JSONObject jsonBDRank = jsonRankArray
                                    .optJSONObject(i);
                            BaiduRank br = new BaiduRank();
                            // optString gives an empty string for a missing field, so a row with
                            // absent keys still appears, with blank text.
                            br.setKeyword(jsonBDRank.optString("keyword"));
                            br.setBDRank(jsonBDRank.optString("bdrank"));
                            br.setVisitUrl(jsonBDRank.optString("visiturl"));

                            ranks.add(br);
                        }

                    } else {
                        String message = "";
                        // For a non-200 code, the server's explanation, if any, is read from
                        // data.message and later shown when a pull-up fails.
                        JSONObject jsonData = jsonResponse.optJSONObject("data");

                        if (jsonData != null) {
                            message = jsonData.optString("message");
                        }

                        dptr.setMessage(message);
                    }
                } else {
                    dptr.setCode(-2);
                }
            } catch (Exception e) {
                e.printStackTrace();
                dptr.setCode(-1);
            }

            // Rows collected before an exception are still attached, but only code 200 displays
            // them.
            dptr.setRanks(ranks);
            return dptr;
        }

        @Override
        protected void onPostExecute(RankTaskResult result) {

            int code = result.getCode();

            if (code == 200) {

                // Every branch calls doPostExecute first, so the dialog or the pull indicator is
                // cleared before any view changes.
                doPostExecute();
                
                if(theActivity.isReloadVisible()){
                    theActivity.setReloadVisibility(View.GONE);
                }
                
                theActivity.mPullRefreshListView.setVisibility(View.VISIBLE);
                
                // Only pull-up from the end is left enabled, because pull-up is what loads the
                // next page.
                theActivity.mPullRefreshListView.setMode(Mode.PULL_FROM_END);
                
                List<BaiduRank> ranks = result.getRanks();

                // An empty 200 batch changes nothing: no adapter, page or flag is updated, so a
                // first load keeps showing the empty view.
                if (!ranks.isEmpty()) {

                    if (mLoadType == 0) {

                        theActivity.setAdapter(ranks);
                        
                        int size = ranks.size();

                        // A short first page means the server has nothing more. A full page of 20
                        // is pages 1 and 2 of 10, so the next pull-up asks for page 3 with num 10.
                        if (size < 20) {

                            theActivity.mIsNoMoreData = true;
                            
                            // This checks whether every loaded row already fits on screen, once
                            // the list has laid out the new adapter. Header and footer rows are not
                            // counted. If all rows are visible, pulling is turned off because there
                            // is nothing below to reveal.
                            if (mLoadType == 0) {
                                CommonUtil.disablePullIfAllShown(theActivity.mPullRefreshListView, size);
                            }
                            
                        } else if (size == 20) {

                            // 当前数据可能不止20个
                            theActivity.mPage = theActivity.mPage + 2;
                        }

                    } else if (mLoadType == 1) {

                        theActivity.notifyAdapter(ranks);

                        // A pull-up batch of fewer than 10 rows is the last one, and exactly 10
                        // moves to the next page. For example, with mPage at 3, a batch of 10
                        // makes it 4, and a later batch of 7 stops further requests.
                        if (ranks.size() < 10) {

                            theActivity.mIsNoMoreData = true;

                        } else if (ranks.size() == 10) {

                            // 当前数据可能不止10个
                            theActivity.mPage = theActivity.mPage + 1;
                        }
                    }
                }

            } else if (code == 204) {

                doPostExecute();

                // Code 204 means there are no rows. A first load shows the list, which then shows
                // its empty view, and turns pulling off entirely. A pull-up only marks the end.
                if (mLoadType == 0) {
                    
                    if(theActivity.isReloadVisible()){
                        theActivity.setReloadVisibility(View.GONE);
                    }
                    theActivity.mPullRefreshListView.setVisibility(View.VISIBLE);
                    theActivity.mPullRefreshListView.setMode(Mode.DISABLED);
                } else if (mLoadType == 1) {

                    CommonUtil.showToast(theActivity, R.string.no_more_data);
                    theActivity.mIsNoMoreData = true;
                }
            } else if (code == 601) {

                // error601Refresh is called before the dialog is dismissed. After that, a first
                // load offers a retry and a pull-up shows a toast.
                error601Refresh();

                doPostExecute();

                if (mLoadType == 0) {
                    theActivity.setReloadVisibility(View.VISIBLE);
                } else if (mLoadType == 1) {
                    CommonUtil.showToast(theActivity,
                            "暂时无法获取关键词排名，请稍后再试");
                }
            } else if (code == 603) {
                
                doPostExecute();

                // Code 603 goes to the base class: the finishing variant for a first load, the
                // plain one for a pull-up.
                if (mLoadType == 0) {
                    error603Finish();
                } else if (mLoadType == 1) {
                    error603();
                }
            } else if (code == -2) {

                doPostExecute();

                if (mLoadType == 0) {
                    theActivity.setReloadVisibility(View.VISIBLE);
                } else if (mLoadType == 1) {
                    CommonUtil.showToast(theActivity, R.string.request_timeout_tip);
                }
            } else if (code == -1) {

                doPostExecute();

                if (mLoadType == 0) {
                    theActivity.setReloadVisibility(View.VISIBLE);
                } else if (mLoadType == 1) {
                    CommonUtil.showToast(theActivity,
                            "暂时无法获取关键词排名，请稍后再试");
                }
            } else {

                doPostExecute();

                // For any other code, a first load offers a retry, and a pull-up shows the
                // server's message or a generic failure text.
                if (mLoadType == 0) {

                    theActivity.setReloadVisibility(View.VISIBLE);

                } else if (mLoadType == 1) {

                    String message = result.getMessage();
                    if (!TextUtils.isEmpty(message)) {
                        CommonUtil.showToast(theActivity, message);
                    } else {
                        CommonUtil.showToast(theActivity, "获取失败");
                    }
                }
            }
        }
        
        private void doPostExecute(){
            
            // Only pull-ups put the list into its refreshing state and set mIsRefreshing, so only
            // they are reset here. The dialog exists only for first loads.
            if(mLoadType == 1){
                theActivity.stopListViewRefresh();
            }
            
            if(mProgressDialog != null){
                mProgressDialog.dismiss();
            }
        }
    }

    private class RankTaskResult extends TaskResult {

        /**
         * setRanks copies into this list, so later changes to the list passed in do not reach the
         * result.
         */
        private List<BaiduRank> mRanks = new ArrayList<BaiduRank>();

        public List<BaiduRank> getRanks() {
            return mRanks;
        }

        public void setRanks(List<BaiduRank> ranks) {
            mRanks.clear();
            mRanks.addAll(ranks);
        }
    }

    /**
     * One row of the reply: the keyword, its rank kept as the string received, and the URL opened
     * on tap.
     */
    private class BaiduRank {

        private String keyword;
        private String bdrank;
        private String visiturl;

        public BaiduRank() {
        }

        public String getKeyword() {
            return keyword;
        }

        public void setKeyword(String keyword) {
            this.keyword = keyword;
        }

        public String getBDRank() {
            return bdrank;
        }

        public void setBDRank(String bdrank) {
            this.bdrank = bdrank;
        }
        
        public String getVisitUrl(){
            return visiturl;
        }
        
        public void setVisitUrl(String visiturl){
            this.visiturl = visiturl;
        }
    }

    private static class RankHolder {
        public TextView tvKeyword;
        public TextView tvBDRank;
    }

    private class RankAdapter extends BaseAdapter {

        /**
         * The adapter holds its own copy of the rows. addData appends to that copy, and getItem
         * indexes into it.
         */
        private List<BaiduRank> mItems = new ArrayList<BaiduRank>();

        private Context mContext;

        public RankAdapter(Context context, List<BaiduRank> items) {
            mContext = context;

            mItems.clear();
            mItems.addAll(items);
        }
        
        public void addData(List<BaiduRank> items){
            
            // Rows are appended only when the list already has rows. The adapter is built only
            // from a non-empty first batch, so this condition holds in the flows above.
            if(mItems != null && !mItems.isEmpty()){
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

            RankHolder holder = null;

            // A new row inflates the layout and caches its two TextViews in the view's tag. A
            // recycled row reuses them, so binding needs no lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.supply_activity_keyword_rank_list_item,
                        parent, false);
                holder = new RankHolder();
                holder.tvKeyword = (TextView) convertView
                        .findViewById(R.id.item_tv_keyword);
                holder.tvBDRank = (TextView) convertView
                        .findViewById(R.id.item_tv_bdrank);
                convertView.setTag(holder);
            } else {
                holder = (RankHolder) convertView.getTag();
            }

            BaiduRank br = (BaiduRank) getItem(position);
            if (br != null) {
                holder.tvKeyword.setText(br.getKeyword());
                holder.tvBDRank.setText(br.getBDRank());
            }

            return convertView;
        }
    }
}
