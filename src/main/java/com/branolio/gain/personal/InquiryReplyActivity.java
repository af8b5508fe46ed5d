/*
 * Shows the quotes received for one inquiry in a pull-to-refresh list, fetched 20 at a time from
 * the "getquote" service, and lets the user open the supplier's detail page, dial or copy its
 * phone number, or delete a quote through the "delquote" service. onCreate reads the inquiry id
 * from the intent and starts a first load (type 0, with a spinner). Pulling up from the end starts
 * a type 1 load that appends rows to the adapter. The fields mPage, mIsRefreshing and
 * mIsNoMoreData control paging; mIsEdit switches the per-row delete buttons; mIsRead goes back to
 * the caller in doBack. A deleted row is removed locally only after the server reports status 1.
 */
package com.branolio.gain.personal;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.CodeGCActivity;
import com.branolio.gain.company.CompanyDetailActivity;
import com.branolio.gain.util.CommonUtil;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.util.TaskResult;
import com.branolio.gain.util.TimeUtil;
import com.branolio.gain.vo.InquiryReplyVo;
import com.branolio.gain.vo.UserVo;
import com.branolio.gain.webservice.ClientRequest;
import com.branolio.gain.webservice.ServiceUrl;
import com.branolio.gain.widget.GCListDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 收到回复
 */
public class InquiryReplyActivity extends CodeGCActivity implements View.OnClickListener {

    private PullToRefreshListView mPullRefreshListView;
    private ListView actualListView;
    private InquiryReplyAdapter adapter;
    /**
     * Page number sent as "page"; InquiryReplyTask increments it only after a page of exactly 20
     * rows, so a short page is requested again rather than skipped.
     */
    private int mPage = 1;
    /**
     * Flipped by the right title text; while true the delete buttons are hidden and the text reads
     * "edit".
     */
    private boolean mIsEdit = true; // if true,no show TextRight,click show Recyle
    /**
     * Set only by a first load that returned at least one row, and reported back to the caller in
     * doBack as "extra.read.new.offer".
     */
    private boolean mIsRead; // if true,there was new offer
    /**
     * Set right after a load-more task starts and cleared in stopListViewRefresh, so repeated
     * pull-ups cannot start overlapping load-more tasks.
     */
    private boolean mIsRefreshing = false; // if true is refreshing, otherwise no
    /**
     * Set when a load returns fewer than 20 rows, none, or code 204; no code in this class sets it
     * back to false, so later pull-ups only show a toast.
     */
    private boolean mIsNoMoreData = false; // if true no more data to load, otherwise..
    /**
     * Stays 0 when the intent has no "extra.inquiry.id"; sent to the service as "eid".
     */
    private int mInquiryId;

    /**
     * initView must run before loadData because the task's onPostExecute uses
     * mPullRefreshListView, and initData must run first so the request carries the inquiry id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_activity_inquiry_reply);
        bindActivity(this);
        initView();
        initData();
        loadData(0);
    }

    /**
     * Reports the resume to the statistics service; paired with the call in onPause.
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
     * Handles three views: the back arrow, the right title text (edit toggle) and the reload view
     * shown after a failed first load.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_bar_ib_left: // 返回
                doBack();
                break;
            // Toggles edit mode: flips mIsEdit and the adapter's shared delete-button visibility,
            // then notifies the adapter so getView reapplies the visibility to every visible row.
            case R.id.common_title_bar_tv_right:
                if (adapter != null) {
                    if (mIsEdit) {
                        showTextRight(R.string.complete);
                        adapter.setRecyleVisibility(View.VISIBLE);
                        mIsEdit = false;
                    } else {
                        showTextRight(R.string.edit);
                        adapter.setRecyleVisibility(View.INVISIBLE);
                        mIsEdit = true;
                    }
                    adapter.notifyDataSetChanged();
                }
                break;
            // Hides the reload view and retries as a first load with the current mPage, which
            // replaces the adapter on success.
            case R.id.reload_root_view:
                setReloadVisibility(View.GONE);
                loadData(0);
                break;
        }
    }

    /**
     * Back goes through doBack so the result for the caller is set before finishing.
     */
    @Override
    public void onBackPressed() {
        doBack();
    }

    private void initView() {
        showArrowLeft();
        setArrowLeftClickListener(this);
        setTitleText(R.string.inquiry_reply);
        setTextRightClickListener(this);
        setReloadClickListener(this);
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.inquiry_reply_activity_listView);
        actualListView = mPullRefreshListView.getRefreshableView();
        // The list view shows its empty view by itself while the adapter has no rows.
        actualListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mPullRefreshListView.setOnItemClickListener(onItemClickListener);
        mPullRefreshListView.setOnRefreshListener(onRefreshListener2);
        initEmptyView(R.string.inquiry_reply_list_empty);
        mPullRefreshListView.setEmptyView(emptyView);
    }

    /**
     * Without the extra, mInquiryId keeps its default of 0.
     */
    private void initData() {
        Intent intent = getIntent();
        if (intent.hasExtra("extra.inquiry.id")) {
            mInquiryId = intent.getIntExtra("extra.inquiry.id", -1);
        }
    }

    /**
     * Opens a four-entry menu for the tapped reply; the entry index passed as which matches the
     * case numbers in executeItem, so the list order here and those cases must change together.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Tapping the first reply gives position 1, which becomes adapter index 0.
            final int thePosition = position - 1; // list header takes position 0
            final InquiryReplyVo irv = (InquiryReplyVo) adapter.getItem(thePosition);
            if (irv != null) {
                GCListDialog.Builder builder = new GCListDialog.Builder(InquiryReplyActivity.this);
                builder.setTitleVisible(true);
                builder.setTitle(R.string.operation);
                List<String> items = new ArrayList<String>();
                items.add("查看供应商信息");
                // The entry text shows the reply's phone number.
                items.add("拨打电话" + irv.getTel());
                items.add("复制联系方式");
                items.add("删除");
                builder.setItems(items,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                executeItem(irv, which, thePosition);
                            }
                        });
                builder.create().show();
            }
        }
    };

    /**
     * Builds six positional arguments in the order of InquiryReplyTask.PARAMETERS: uid, eid, num,
     * page, randcode, pushno. With no logged-in user, uid and randcode are sent as empty strings.
     * The page size "20" must match the size checks in onPostExecute.
     */
    private void loadData(int loadType) {
        String uid = "";
        String randcode = "";
        UserVo uv = GCApp.getUerVo();
        if (uv != null) {
            uid = String.valueOf(uv.getUid());
            randcode = uv.getRandCode();
        }

        InquiryReplyTask task = new InquiryReplyTask(this, loadType);
        task.execute(uid, String.valueOf(mInquiryId), "20", String.valueOf(mPage), randcode, GCApp.getPushId());
    }

    /**
     * Used for first loads, so a successful reload replaces all rows, including earlier appended
     * pages; the adapter copies the given list into its own.
     */
    private void setAdapter(List<InquiryReplyVo> items) {
        adapter = new InquiryReplyAdapter(this, items);
        actualListView.setAdapter(adapter);
    }

    /**
     * Appends a load-more page; does nothing if no first load has yet created an adapter.
     */
    private void notifyAdapter(List<InquiryReplyVo> items) {
        if (adapter != null) {
            adapter.addData(items);
            adapter.notifyDataSetChanged();
        }
    }

    private PullToRefreshBase.OnRefreshListener2<ListView> onRefreshListener2 = new PullToRefreshBase.OnRefreshListener2<ListView>() {

        // Left empty; after a successful load the mode is PULL_FROM_END, so only the pull-up
        // callback is used.
        @Override
        public void onPullDownToRefresh(
                PullToRefreshBase<ListView> refreshView) {

        }

        // When mIsNoMoreData is set, the refresh indicator is closed through post, so the close
        // runs after this callback returns rather than inside it.
        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            if (mIsNoMoreData) {
                CommonUtil.showToast(InquiryReplyActivity.this, R.string.no_more_data);
                mPullRefreshListView.post(new Runnable() {
                    @Override
                    public void run() {
                        mPullRefreshListView.onRefreshComplete();
                    }
                });
            } else {
                // Skips the request while an earlier load-more task has not reached doPostExecute.
                if (!mIsRefreshing) {
                    loadData(1);
                    mIsRefreshing = true;
                }
            }
        }
    };

    /**
     * Called only from doPostExecute for load type 1, which is the only type started by a pull-up.
     */
    private void stopListViewRefresh() {
        mPullRefreshListView.onRefreshComplete();
        mIsRefreshing = false;
    }

    private class InquiryReplyAdapter extends BaseAdapter {

        private Context mContext;
        /**
         * The adapter's own list; the constructor and addData copy rows into it, so the caller's
         * list can change later without affecting the display.
         */
        private List<InquiryReplyVo> mItems = new ArrayList<InquiryReplyVo>();
        /**
         * One visibility shared by all delete buttons, applied in getView on each bind.
         */
        private int mRecyleVisibility = View.INVISIBLE;

        public InquiryReplyAdapter(Context context, List<InquiryReplyVo> items) {
            mContext = context;
            mItems.clear();
            mItems.addAll(items);
        }

        public void addData(List<InquiryReplyVo> items) {
            // Rows are appended to the current list, even when it is empty.
            if (mItems != null) {
                mItems.addAll(items);
            }
        }

        public void setRecyleVisibility(int visibility) {
            mRecyleVisibility = visibility;
        }

        /**
         * Removes by index and does not notify; the caller must call notifyDataSetChanged.
         */
        public void removeItem(int position) {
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
            // Every row reports id 0; nothing here reads item ids.
            return 0;
        }

        /**
         * Reuses recycled rows through the ViewHolder kept in the view's tag, so findViewById runs
         * only when a row is inflated.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.personal_activity_inquiry_reply_list_item,
                        parent, false);
                holder = new ViewHolder();
                holder.tvContact = (TextView) convertView.findViewById(R.id.item_tv_contact);
                holder.tvComName = (TextView) convertView.findViewById(R.id.item_tv_companyName);
                holder.tvTime = (TextView) convertView.findViewById(R.id.item_tv_time);
                holder.tvPrice = (TextView) convertView.findViewById(R.id.item_tv_price);
                holder.ibRecyle = (ImageButton) convertView.findViewById(R.id.item_ib_recyle);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final InquiryReplyVo irv = (InquiryReplyVo) getItem(position);
            if (irv != null) {
                holder.tvContact.setText(irv.getContact());
                holder.tvComName.setText(irv.getComName());
                // pubtime is in seconds and is widened to long before the multiplication:
                // 1500000000 * 1000 would overflow an int, but as a long it gives 1500000000000
                // milliseconds for TimeUtil.
                Long pubtime = (long) irv.getPubTime();
                holder.tvTime.setText(TimeUtil.getStrTimeFromLong(pubtime * 1000, "yyyy-MM-dd kk:mm"));
                // The price is a double, so a value of 12 shows as "￥12.0".
                holder.tvPrice.setText("￥" + String.valueOf(irv.getPrice()));
                holder.ibRecyle.setVisibility(mRecyleVisibility);
                // The listener is set again on each bind, so a recycled row's button acts on the
                // reply now shown at this position.
                holder.ibRecyle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDelTips(irv, position);
                    }
                });
            }
            return convertView;
        }

    }

    private static class ViewHolder {
        public TextView tvContact;
        public TextView tvComName;
        public TextView tvTime;
        public TextView tvPrice;
        public ImageButton ibRecyle;
    }

    // 异步请求数据
    private class InquiryReplyTask extends AsyncTask<String, Integer, InquiryReplyTaskResult> {

        /**
         * Key names for ServiceUrl; their order must match the argument order in loadData.
         */
        private final String[] PARAMETERS = {"uid", "eid", "num", "page", "randcode", "pushno"};
        private InquiryReplyActivity theActivity; // 使用弱引用避免内存泄漏
        private ProgressDialog mProgressDialog;
        /**
         * Load type decides the spinner, whether rows replace or extend the adapter, and whether
         * errors show the reload view or a toast.
         */
        private int mLoadType; // 0,first;1 load more

        public InquiryReplyTask(InquiryReplyActivity activity, int loadType) {
            WeakReference<InquiryReplyActivity> mActivity = new WeakReference<InquiryReplyActivity>(activity);
            theActivity = mActivity.get();
            mLoadType = loadType;
        }

        @Override
        protected void onPreExecute() {
            // Only a first load shows the spinner; a load-more relies on the list's own refresh
            // indicator. The spinner can be dismissed by the user.
            if (mLoadType == 0) {
                if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(theActivity);
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgressDialog.setMessage("正在加载...");
                    mProgressDialog.setCancelable(true);
                    mProgressDialog.setCanceledOnTouchOutside(true);
                }
                mProgressDialog.show();
            }
        }

        /**
         * Maps every outcome to a code: the server code when the response parses, -2 for an empty
         * response and -1 for any exception. The rows list is always set, empty on failure.
         */
        @Override
        protected InquiryReplyTaskResult doInBackground(String... params) {
            InquiryReplyTaskResult irtr = new InquiryReplyTaskResult();
            List<InquiryReplyVo> replies = new ArrayList<InquiryReplyVo>();
            ServiceUrl su = new ServiceUrl("getquote");
            su.setServiceKey(PARAMETERS);
            su.setServiceValue(params);
            ClientRequest cr = new ClientRequest(theActivity);
            try {
                String strResponse = cr.getJson(su.getServiceValue());
                if (!TextUtils.isEmpty(strResponse)) { // 加这个针对接口呆的容错处理
                    JSONObject jsonResponse = new JSONObject(strResponse);
                    int code = jsonResponse.optInt("code");
                    irtr.setCode(code);
                    // A code of 200 without "data" or "quoteinfo" throws here, and the whole load
                    // ends as code -1.
                    if (code == 200) {
                        JSONObject jsonData = jsonResponse.optJSONObject("data");
                        JSONArray jsonInqReplyArray = jsonData.getJSONArray("quoteinfo");
                        int iLength = jsonInqReplyArray.length();
                        for (int i = 0; i < iLength; i++) {
                            JSONObject jsonInqReply = jsonInqReplyArray.optJSONObject(i);
                            int oid = jsonInqReply.optInt("oid");
                            int eid = jsonInqReply.optInt("eid");
                            int uid = jsonInqReply.optInt("uid");
                            int cid = jsonInqReply.optInt("cid");
                            int fid = jsonInqReply.optInt("fid");
                            String comname = jsonInqReply.optString("companyname");
                            // Missing numbers become 0 through optInt, and a missing price becomes
                            // NaN through optDouble.
                            double price = jsonInqReply.optDouble("price");
                            int pubtime = jsonInqReply.optInt("pubtime");
                            String contact = jsonInqReply.optString("contact");
                            String tel = jsonInqReply.optString("tel");
                            // scid is later used as the company id when opening the supplier
                            // detail page.
                            int scid = jsonInqReply.optInt("scid");

                            InquiryReplyVo irv = new InquiryReplyVo();
                            irv.setOid(oid);
                            irv.setEid(eid);
                            irv.setUid(uid);
                            irv.setCid(cid);
                            irv.setFid(fid);
                            irv.setComName(comname);
                            irv.setPrice(price);
                            irv.setPubTime(pubtime);
                            irv.setContact(contact);
                            irv.setTel(tel);
                            irv.setScid(scid);

                            replies.add(irv);
                        }
                    } else {
                        // For any code other than 200, data.message is kept for the load-more
                        // error toast; a response without "data" throws here and ends as code -1.
                        String message = "";
                        JSONObject jsonData = jsonResponse.getJSONObject("data");
                        if (jsonData != null) {
                            message = jsonData.getString("message");
                        }
                        irtr.setMessage(message);
                    }
                } else { // json is null
                    irtr.setCode(-2);
                }
            } catch (Exception e) {
                e.printStackTrace();
                irtr.setCode(-1);
            }
            irtr.setReplies(replies);
            return irtr;
        }

        /**
         * Every branch calls doPostExecute to close the spinner or the pull-up indicator. For
         * failures, a first load shows the reload view and a load-more shows a toast, except codes
         * 601 and 603, which go to the base class handlers.
         */
        @Override
        protected void onPostExecute(InquiryReplyTaskResult result) {
            int code = result.getCode();
            if (code == 200) { // GC_SUCCESS
                doPostExecute();
                List<InquiryReplyVo> replies = result.getReplies();
                // Any row clears the reload view, shows the list and restores the right title text
                // for the current edit mode.
                if (!replies.isEmpty()) {
                    if (theActivity.isReloadVisible()) { // remove onReload tips
                        theActivity.setReloadVisibility(View.GONE);
                    }
                    theActivity.mPullRefreshListView.setVisibility(View.VISIBLE);
                    // Enables pull-up loading from the end of the list only.
                    theActivity.mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                    showTextRight(theActivity.mIsEdit ? R.string.edit : R.string.complete);
                    if (mLoadType == 0) {
                        theActivity.mIsRead = true;
                        theActivity.setAdapter(replies);
                    } else if (mLoadType == 1) {
                        theActivity.notifyAdapter(replies);
                    }
                    int size = replies.size();
                    // Worked paging: a first load of 20 rows moves mPage from 1 to 2; the next
                    // load returns 7 rows, appends them and sets mIsNoMoreData, and mPage stays 2.
                    if (size < 20) {
                        theActivity.mIsNoMoreData = true;
                        if (mLoadType == 0) {
                            // Called only after a short first page.
                            CommonUtil.disablePullIfAllShown(theActivity.mPullRefreshListView, size);
                        }
                    } else if (replies.size() == 20) {
                        theActivity.mPage += 1; // 如果返回个数未满,则不累加;
                    }
                } else { // size == 0
                    if (mLoadType == 0) { // 非null的空
                        if (theActivity.isReloadVisible()) { // remove onReload tips
                            theActivity.setReloadVisibility(View.GONE);
                        }
                        theActivity.mPullRefreshListView.setVisibility(View.VISIBLE);
                        theActivity.mPullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
                    } else if (mLoadType == 1) {
                        CommonUtil.showToast(theActivity, R.string.no_more_data);
                        theActivity.mIsNoMoreData = true;
                    }
                }
            } else if (code == 204) { // (null)没有询价单报价
                doPostExecute();
                if (mLoadType == 0) {
                    if (theActivity.isReloadVisible()) {
                        theActivity.setReloadVisibility(View.GONE);
                    }
                    theActivity.mPullRefreshListView.setVisibility(View.VISIBLE);
                    theActivity.mPullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
                } else if (mLoadType == 1) {
                    CommonUtil.showToast(theActivity, R.string.no_more_data); // 没有更多数据
                    theActivity.mIsNoMoreData = true;
                }
            } else if (code == 601) {
                error601Refresh();
                doPostExecute();
                if (mLoadType == 0) {
                    theActivity.setReloadVisibility(View.VISIBLE);
                }
            } else if (code == 603) {
                doPostExecute();
                if (mLoadType == 0) {
                    error603Finish();
                } else if (mLoadType == 1) {
                    error603();
                }
            } else if (code == -2) { // 响应为空
                doPostExecute();
                if (mLoadType == 0) {
                    theActivity.setReloadVisibility(View.VISIBLE);
                } else if (mLoadType == 1) {
                    CommonUtil.showToast(theActivity, R.string.request_timeout_tip); // 请求超时
                }
            } else if (code == -1) { // -1 表示请求或解析异常
                doPostExecute();
                if (mLoadType == 0) {
                    theActivity.setReloadVisibility(View.VISIBLE);
                } else if (mLoadType == 1) {
                    CommonUtil.showToast(theActivity, "暂时无法获取询价单回复列表，请稍后再试");
                }
            } else { // other error_code
                doPostExecute();
                if (mLoadType == 0) {
                    theActivity.setReloadVisibility(View.VISIBLE);
                } else if (mLoadType == 1) {
                    String message = result.getMessage();
                    if (!TextUtils.isEmpty(message)) { // prompt error message
                        CommonUtil.showToast(theActivity, message);
                    } else {
                        CommonUtil.showToast(theActivity, "获取失败");
                    }
                }
            }
        }

        /**
         * The pull-up state is ended only for load type 1, because only a pull-up started it; the
         * spinner exists only for first loads.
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

    private class InquiryReplyTaskResult extends TaskResult {

        private List<InquiryReplyVo> mReplies = new ArrayList<InquiryReplyVo>();

        public List<InquiryReplyVo> getReplies() {
            return mReplies;
        }

        /**
         * Copies the rows instead of keeping the caller's list.
         */
        public void setReplies(List<InquiryReplyVo> replies) {
            mReplies.clear();
            mReplies.addAll(replies);
        }
    }

    /**
     * Removes the row at the index captured when the delete was requested, then redraws the list.
     */
    private void deleteInquiryReply(int position) {
        if (adapter != null) {
            final InquiryReplyVo irv = (InquiryReplyVo) adapter.getItem(position);
            if (irv != null) {
                adapter.removeItem(position);
                adapter.notifyDataSetChanged();
            }
        }
    }

    // 异步请求数据
    private class DeleteTask extends AsyncTask<String, Integer, TaskResult> {

        /**
         * Key names for ServiceUrl; their order must match the arguments built in showDelTips and
         * executeItem.
         */
        private final String[] PARAMETERS = {"uid", "eid", "oid", "fid", "randcode", "pushno"};
        private InquiryReplyActivity theActivity;
        /**
         * Adapter index of the row to remove once the server confirms the delete.
         */
        private int mPosition;
        private ProgressDialog mProgressDialog;

        public DeleteTask(InquiryReplyActivity activity, int position) {
            WeakReference<InquiryReplyActivity> mActivity = new WeakReference<InquiryReplyActivity>(activity);
            theActivity = mActivity.get();
            mPosition = position;
        }

        @Override
        protected void onPreExecute() {
            // The spinner cannot be dismissed, so the list stays blocked until the delete request
            // returns.
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(theActivity);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage("正在删除...");
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
            }
            mProgressDialog.show();
        }

        /**
         * For an empty response or an exception, tr is returned without any value set.
         */
        @Override
        protected TaskResult doInBackground(String... params) {
            TaskResult tr = new TaskResult();
            ServiceUrl su = new ServiceUrl("delquote");
            su.setServiceKey(PARAMETERS);
            su.setServiceValue(params);
            ClientRequest cr = new ClientRequest(theActivity);
            try {
                String strResponse = cr.getJson(su.getServiceValue());
                if (!TextUtils.isEmpty(strResponse)) { // 加这个针对接口呆的容错处理
                    JSONObject jsonResponse = new JSONObject(strResponse);
                    int status = 0;
                    String message = "";
                    int code = jsonResponse.optInt("code");
                    JSONObject jsonData = jsonResponse.optJSONObject("data");
                    if (jsonData != null) {
                        status = jsonData.optInt("status"); // 1->del suc,0->del fail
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
            // Code 200 means the request was handled; only status 1 removes the row, and the
            // server message is shown either way.
            if (code == 200) {
                dismissProgressDialog();
                if (result.getStatus() == 1) {
                    theActivity.deleteInquiryReply(mPosition);
                }
                CommonUtil.showToast(theActivity, result.getMessage());
            } else if (code == 601) {
                error601Refresh();
                dismissProgressDialog();
            } else if (code == 603) {
                dismissProgressDialog();
                error603();
            } else { // other code
                // The server message is shown when present, otherwise a generic failure text.
                dismissProgressDialog();
                String message = result.getMessage();
                if (!TextUtils.isEmpty(message)) {
                    CommonUtil.showToast(theActivity, message);
                } else {
                    CommonUtil.showToast(theActivity, "删除失败");
                }
            }
        }

        private void dismissProgressDialog() {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }
    }

    /**
     * Reached from a row's delete button; after confirmation it sends the same delete request as
     * menu entry 3.
     */
    private void showDelTips(final InquiryReplyVo irv, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle("提醒");
        builder.setMessage("确定要删除该条询价单回复？");
        builder.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        InquiryReplyActivity.DeleteTask task = new DeleteTask(InquiryReplyActivity.this, position);
                        UserVo uv = GCApp.getUerVo();
                        String uid = "";
                        String randcode = "";
                        if (uv != null) {
                            uid = String.valueOf(uv.getUid());
                            randcode = uv.getRandCode();
                        }
                        // uid、eid、oid、fid、randcode、pushno
                        task.execute(uid, String.valueOf(irv.getEid()),
                                String.valueOf(irv.getOid()), String.valueOf(irv.getFid()), randcode, GCApp.getPushId());
                    }
                });

        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create();
        builder.show();
    }

    /**
     * which is the menu index from onItemClick: 0 detail, 1 dial, 2 copy, 3 delete. The annotation
     * covers the ClipData calls used only on newer API levels.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void executeItem(InquiryReplyVo irv, int which, int position) {
        switch (which) {
            case 0: { // 查看供应商信息
                Intent intent = new Intent();
                intent.putExtra("extra.company.id", irv.getScid());
                startNextActivity(CompanyDetailActivity.class, intent);
                break;
            }
            case 1: // 拨打电话
                if (!TextUtils.isEmpty(irv.getTel())) {
                    // ACTION_DIAL opens the dialer with the number filled in and does not place
                    // the call; an empty number does nothing.
                    Uri uri = Uri.parse("tel:" + irv.getTel());
                    Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                    startActivity(intent);
                }
                break;
            case 2: // 复制联系方式
                ClipboardManager cbm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (cbm != null) {
                    // Older API levels only have the text-based clipboard call.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        cbm.setText(irv.getTel());
                    } else {
                        ClipData clip = ClipData.newPlainText("Simple Text", irv.getTel());
                        cbm.setPrimaryClip(clip);
                    }
                    CommonUtil.showToast(InquiryReplyActivity.this, "号码已复制到剪贴板");
                }
                break;
            // Unlike the row button, the menu entry deletes without a confirmation dialog.
            case 3: // 删除
                String uid = "";
                String randcode = "";
                UserVo uv = GCApp.getUerVo();
                if (uv != null) {
                    uid = String.valueOf(uv.getUid());
                    randcode = uv.getRandCode();
                }
                DeleteTask task = new DeleteTask(InquiryReplyActivity.this, position);
                // uid、eid、oid、fid、randcode、pushno
                task.execute(uid, String.valueOf(irv.getEid()), String.valueOf(irv.getOid()), String.valueOf(irv.getFid()), randcode, GCApp.getPushId());
                break;
        }
    }

    /**
     * A result is set only when the caller passed "extra.inquiry.position"; it carries mIsRead and
     * echoes that position back. Otherwise the activity finishes without setting a result.
     */
    private void doBack() {
        Intent thisIntent = getIntent();
        if (thisIntent != null) {
            if (thisIntent.hasExtra("extra.inquiry.position")) {
                int position = thisIntent.getIntExtra("extra.inquiry.position", -1);
                Intent data = new Intent();
                data.putExtra("extra.read.new.offer", mIsRead);
                data.putExtra("extra.inquiry.position", position);
                setResult(RESULT_OK, data);
            }
        }
        finish();
    }
}
