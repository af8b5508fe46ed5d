/*
 * Shows the signed-in user's inquiry sheets in a pull-to-refresh list, loaded 20 per page from the
 * enqlist service and cached row by row in the local inquiry table. onCreate builds the views and
 * starts the first load. InquiryTask runs the request off the main thread and turns the JSON rows
 * into InquiryVo objects. On success it either builds a fresh InquiryAdapter (load type 0) or
 * appends to the existing one (load type 1, started by pulling up). The fields mPage,
 * mIsRefreshing and mIsNoMoreData are shared between the pull-up listener and the task, so pages
 * advance in order and only one pull-up load runs at a time. The title's right button shows or
 * hides per-row delete buttons; a delete is confirmed in a dialog, sent to delenq by DeleteTask,
 * and applied locally only when the server reports success.
 */
package com.branolio.gain.personal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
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
import com.branolio.gain.util.CommonUtil;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.util.TaskResult;
import com.branolio.gain.util.TimeUtil;
import com.branolio.gain.vo.InquiryVo;
import com.branolio.gain.vo.UserVo;
import com.branolio.gain.webservice.ClientRequest;
import com.branolio.gain.webservice.ServiceUrl;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.orm.androrm.DatabaseAdapter;
import com.orm.androrm.Where;
import com.orm.androrm.statement.Statement;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 这个类描述的是：我的询价单页面
 */
public class InquiryActivity extends CodeGCActivity implements View.OnClickListener{

    /**
     * Request code used only for the reply screen opened from a row with a new offer;
     * onActivityResult matches on it to clear that row's red dot.
     */
    private static final int REQUEST_CODE_REPLY = 1;

    /**
     * Next page to request, starting at 1. It advances only when a page comes back full with
     * exactly 20 rows, so a short page leaves it unchanged and mIsNoMoreData stops further
     * requests.
     */
    private int mPage = 1;

    /**
     * True while the list is in view mode and the title shows the edit label; onClick flips it
     * together with the label and the delete buttons' visibility.
     */
    private boolean mIsEdit = true;
    /** 正在刷新*/
    private boolean mIsRefreshing = false;
    /** 没有数据*/
    private boolean mIsNoMoreData = false;

    /**
     * The pull-to-refresh wrapper; actualListView is the ListView inside it, and that inner list
     * is the one that holds the adapter.
     */
    private PullToRefreshListView mPullRefreshListView;
    private ListView actualListView;
    private InquiryAdapter adapter;

    /**
     * Sets the layout and wires the views, then starts the first load with type 0, which shows a
     * blocking spinner and builds the adapter from scratch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_activity_inquiry);

        bindActivity(this);

        initView();

        loadData(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page tracking for the statistics SDK is started here and stopped in onPause, so the two
        // calls stay paired.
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
                finish();
                break;
            // Toggles edit mode. The adapter only stores the new visibility, so
            // notifyDataSetChanged is needed for getView to rebind each visible row and show or
            // hide its delete button. Before the first successful load the adapter is null and the
            // button does nothing.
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
            // The reload view is shown after a failed first load; tapping it hides the view and
            // repeats a type 0 load for the current mPage.
            case R.id.reload_root_view:
                setReloadVisibility(View.GONE);
                loadData(0);
                break;
        }
    }

    /**
     * Handles the return from the reply screen. The position extra is only put on the intent when
     * the row had a new offer, so the hasExtra check limits this to that path. If the reply screen
     * reports the offer as read, the row's flag is cleared and the row is redrawn without the red
     * dot.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_REPLY && resultCode == Activity.RESULT_OK
                && data != null && data.hasExtra("extra.inquiry.position")) {
            boolean is_read = data.getBooleanExtra("extra.read.new.offer", false);
            if (is_read) {
                int position = data.getIntExtra("extra.inquiry.position", -1);
                if (adapter != null) {
                    InquiryVo iv = (InquiryVo) adapter.getItem(position);
                    iv.setHasNewOffer(false);
                    adapter.setItem(position, iv);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Pull-down does nothing; after a successful load the mode is set to PULL_FROM_END, so pull-up
     * is the gesture that drives paging.
     */
    private PullToRefreshBase.OnRefreshListener2<ListView> onRefreshListener2 = new PullToRefreshBase.OnRefreshListener2<ListView>() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            // When there are no more pages the refresh indicator still has to be closed.
            // onRefreshComplete is posted to the view's queue so it runs after this callback
            // returns.
            if (mIsNoMoreData) {
                CommonUtil.showToast(InquiryActivity.this, R.string.no_more_data);
                mPullRefreshListView.post(new Runnable() {
                    @Override
                    public void run() {
                        mPullRefreshListView.onRefreshComplete();
                    }
                });
            } else {
                // mIsRefreshing blocks a second pull-up while a load is in flight. It is set right
                // after execute, which is still before the task's onPostExecute can run on this
                // thread, and it is cleared in stopListViewRefresh.
                if (!mIsRefreshing) {
                    loadData(1);
                    mIsRefreshing = true;
                }
            }
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The code treats the list position as one higher than the adapter index: the first
            // inquiry arrives as 1 and is read as index 0. The same offset is applied to the
            // result extra below.
            InquiryVo iv = (InquiryVo) adapter.getItem(position - 1);
            if (iv != null) {
                int status  = iv.getStatus();
                // End time comes in seconds and is scaled to milliseconds to compare with the
                // clock, so 1,700,000,000 s becomes 1,700,000,000,000 ms. Only active (status 1)
                // inquiries whose end time has not passed open the reply screen; taps on other
                // rows are ignored.
                long endtime = iv.getEndTime() * 1000L;
                long nowTime = System.currentTimeMillis();
                if (status == 1 && endtime > nowTime) {
                    Intent intent = new Intent();
                    intent.putExtra("extra.inquiry.id", iv.getEid());
                    // Only rows with a new offer are started for a result, carrying their adapter
                    // index so the red dot can be cleared on return.
                    if (iv.getHasNewOffer()) {
                        intent.putExtra("extra.inquiry.position", position - 1);
                        startNextActivityForResult(InquiryReplyActivity.class, intent, REQUEST_CODE_REPLY);
                    } else {
                        startNextActivity(InquiryReplyActivity.class, intent);
                    }
                }
            }
        }
    };

    /**
     * 初始化视图
     */
    private void initView() {
        // Wires the title bar and the reload view to this activity's onClick, and sets both list
        // listeners. The list shows the empty view whenever no adapter is set or the adapter has
        // no rows.
        showArrowLeft();
        setArrowLeftClickListener(this);
        setTitleText(R.string.inquiry_sheet);
        showTextRight(R.string.edit);
        setTextRightClickListener(this);
        setReloadClickListener(this);

        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.inquiry_activity_listView);
        actualListView = mPullRefreshListView.getRefreshableView();
        actualListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mPullRefreshListView.setOnItemClickListener(this.onItemClickListener);
        mPullRefreshListView.setOnRefreshListener(onRefreshListener2);
        //设置空视图
        initEmptyView(R.string.inquiry_list_empty);
        mPullRefreshListView.setEmptyView(emptyView);

    }

    /**
     * Replaces any existing adapter, so a type 0 load discards the rows already shown and starts
     * from the given list.
     */
    private void setAdapter(List<InquiryVo> items) {
        adapter = new InquiryAdapter(InquiryActivity.this, items) ;
        actualListView.setAdapter(adapter);
    }

    /**
     * 加载数据
     *
     */
    private void loadData(int loadType) {
        // Without a signed-in user, uid and randcode stay empty and are still sent.
        String uid = "";
        String randcode = "";
        UserVo uv = GCApp.getUerVo();
        if (uv != null) {
            uid = String.valueOf(uv.getUid());
            randcode = uv.getRandCode();
        }

        InquiryTask task = new InquiryTask(this, loadType);
        //"uid", "type", "num", "page", "randcode", "pushno"
        task.execute(uid, "all", "20", String.valueOf(mPage), randcode, GCApp.getPushId());
    }

    /**
     * Appends a further page to the existing adapter; nothing is appended if no adapter exists
     * yet.
     */
    private void notifyAdapter(List<InquiryVo> items) {
        if (adapter != null) {
            adapter.addData(items);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Ends the pull-up indicator and clears mIsRefreshing so the next pull-up can load; only type
     * 1 loads reach this, through doPostExecute.
     */
    private void stopListViewRefresh() {
        mPullRefreshListView.onRefreshComplete();
        mIsRefreshing = false;
    }

    /**
     * Runs after the server confirms a delete. It removes the row from the local table by eid,
     * then from the adapter at the index captured when the row's delete button was bound.
     */
    private void deleteInquiry(int position) {
        if (adapter != null) {
            InquiryVo iv = (InquiryVo) adapter.getItem(position);
            if (iv != null) {
                PersonalDBHelper.deleteInquiry(this, iv.getEid());
                adapter.removeItem(position);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks for confirmation. Only the positive button sends the delete request, with values in the
     * order of DeleteTask.PARAMETERS, and local removal waits for the task's result.
     */
    private void showDelTips(final int position, final int eid) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle("提醒");
        builder.setMessage("确定要删除该条询价单？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String uid = "";
                String randcode = "";
                UserVo uv = GCApp.getUerVo();
                if (uv != null) {
                    uid = String.valueOf(uv.getUid());
                    randcode = uv.getRandCode();
                }

                DeleteTask task = new DeleteTask(InquiryActivity.this, position);
                task.execute(uid, String.valueOf(eid), randcode, GCApp.getPushId());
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
     * Carries the parsed rows alongside the code and message held by TaskResult; setInquiries
     * copies the rows into its own list.
     */
    private class InquiryTaskResult extends TaskResult {
        private List<InquiryVo> mInquiries = new ArrayList<>();

        public List<InquiryVo> getInquiries() {
            return mInquiries;
        }

        public void setInquiries(List<InquiryVo> inquiries) {
            mInquiries.clear();
            mInquiries.addAll(inquiries);
        }
    }


    /**
     * Loads one page of inquiries. When mLoadType is 0 it shows a blocking spinner and rebuilds
     * the adapter; when it is 1 it is a pull-up that appends rows and ends the list's refresh
     * indicator.
     */
    private class InquiryTask extends AsyncTask<String, Integer, InquiryTaskResult> {
        private final String PARAMETERS[] = {"uid", "type", "num", "page", "randcode", "pushno"};

        private ProgressDialog mProgressDialog;

        private int mLoadType;
        private InquiryActivity theActivity;

        public InquiryTask(InquiryActivity activity, int loadType) {
            WeakReference<InquiryActivity> mActivity = new WeakReference<>(activity);
            theActivity = mActivity.get();
            mLoadType = loadType;
        }

        @Override
        protected void onPreExecute() {
            // Pull-up loads show no dialog, because the list's own indicator covers them.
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
        protected InquiryTaskResult doInBackground(String... params) {
            InquiryTaskResult itr = new InquiryTaskResult();
            List<InquiryVo> inquiries = new ArrayList<>();
            ServiceUrl su = new ServiceUrl("enqlist");
            //设置键
            su.setServiceKey(PARAMETERS);
            //设置值
            su.setServiceValue(params);
            //发送请求
            ClientRequest cr = new ClientRequest(theActivity);
            try {
                // An empty response is recorded as code -2, and any exception during the request
                // or parsing as -1, so onPostExecute always gets a code to branch on.
                String strResponse = cr.getJson(su.getServiceValue());
                if (!TextUtils.isEmpty(strResponse)) {
                    JSONObject jsonResponse = new JSONObject(strResponse);
                    int code = jsonResponse.optInt("code");
                    itr.setCode(code);

                    // Each row becomes an InquiryVo for the list and is also written to the
                    // inquiry table, inserted or updated by eid so repeated loads keep one table
                    // row per inquiry.
                    if (code == 200) {
                        JSONArray jsonInqArray = jsonResponse.getJSONArray("data");
                        int iLength = jsonInqArray.length();
                        for (int i = 0; i < iLength; i++) {
                            JSONObject jsonInq = jsonInqArray.optJSONObject(i);
                            int eid = jsonInq.optInt("eid");
                            String proname = jsonInq.optString("proname");
                            int endtime = jsonInq.optInt("endtime");
                            int status = jsonInq.optInt("status");
                            // The uid stored with each row comes from the request parameter, not
                            // from the JSON.
                            int uid = Integer.parseInt(params[0]);

                            int pubtime = jsonInq.optInt("pubtime");
                            // Unlike the other fields, lastdotime is read with getInt, so a
                            // missing or non-numeric value throws. The catch then sets -1 and
                            // onPostExecute ignores the rows gathered so far, though the rows
                            // already written to the table stay there.
                            int lastdotime = jsonInq.getInt("lastdotime");

                            // Called before this row is written below, so it sees the table as it
                            // stood before this response.
                            boolean hasnewoffer = PersonalDBHelper.checkInquiryHasNewOffer(theActivity,
                                    uid, eid, lastdotime);

                            InquiryVo iv = new InquiryVo();
                            iv.setEid(eid);
                            iv.setProName(proname);
                            iv.setEndTime(endtime);
                            iv.setStatus(status);
                            iv.setUid(uid);
                            iv.setPubTime(pubtime);
                            iv.setLastDoTime(lastdotime);
                            iv.setHasNewOffer(hasnewoffer);

                            //添加到list
                            inquiries.add(iv);

                            ContentValues cvs = new ContentValues();
                            cvs.put("eid", eid);
                            cvs.put("proname", proname);
                            cvs.put("endtime", endtime);
                            cvs.put("status", status);
                            cvs.put("uid", uid);
                            cvs.put("pubtime", pubtime);
                            cvs.put("lastdotime", lastdotime);
                            cvs.put("hasnewoffer", hasnewoffer);

                            Where where = new Where();
                            where.and(new Statement("eid", "=", eid));

                            DatabaseAdapter dba = DatabaseAdapter.getInstance(theActivity);
                            dba.doInsertOrUpdate("inquiry", cvs, where);
                        }
                    } else {
                        // For any code other than 200, data.message is kept so that a failed
                        // pull-up can show it in a toast.
                        String message = "";
                        //获取data节点
                        JSONObject jsonData = jsonResponse.optJSONObject("data");
                        if (jsonData != null) {
                            //获取错误消息
                            message = jsonData.optString("message");
                        }
                        itr.setMessage(message);
                    }
                } else {
                    itr.setCode(-2);
                }
            } catch (Exception e) {
                e.printStackTrace();
                itr.setCode(-1);
            }

            itr.setInquiries(inquiries);
            return itr;
        }

        /**
         * Every branch calls doPostExecute, in the 601 case right after error601Refresh, so the
         * spinner or pull-up indicator is closed on each path. Most type 0 failures show the
         * reload view, while type 1 failures show a toast.
         */
        @Override
        protected void onPostExecute(InquiryTaskResult result) {
            int code = result.getCode();
            if (code == 200) {
                doPostExecute();
                //设置视图
                if (theActivity.isReloadVisible()) {
                    theActivity.setReloadVisibility(View.GONE);
                }
                theActivity.mPullRefreshListView.setVisibility(View.VISIBLE);
                // After a successful load only pull-up is allowed, and pull-up drives the type 1
                // loads.
                theActivity.mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                List<InquiryVo> inquiries = result.getInquiries();
                // A 200 response with an empty page changes neither the adapter nor the paging
                // state.
                if (!inquiries.isEmpty()) {
                    if (mLoadType == 0) {
                        theActivity.setAdapter(inquiries);
                    } else if (mLoadType == 1) {
                        theActivity.notifyAdapter(inquiries);
                    }

                    // For example, a first page of 20 rows moves mPage from 1 to 2, so the next
                    // pull-up asks for page 2. If that page has 7 rows, mIsNoMoreData is set and
                    // later pull-ups only show the toast.
                    int size = inquiries.size();
                    if (size < 20) {
                        theActivity.mIsNoMoreData = true;
                        // On the first load, when every returned row is already visible there is
                        // nothing to scroll to, so pull-up is turned off. The rows are counted once
                        // the list has laid them out, header and footer rows not counted.
                        if (mLoadType == 0) {
                            CommonUtil.disablePullIfAllShown(theActivity.mPullRefreshListView, size);
                        }
                    } else if (size == 20){
                        theActivity.mPage++;
                    }
                }


            } else if (code == 204) {
                // 204 is handled as no rows. On a first load the list is shown with pulling
                // disabled; on a pull-up it marks the end of the data.
                doPostExecute();
                if (mLoadType == 0) {
                    if (theActivity.isReloadVisible()) {
                        theActivity.setReloadVisibility(View.GONE);
                    }
                    //设置数据为空
                    theActivity.mPullRefreshListView.setVisibility(View.VISIBLE);
                    theActivity.mPullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
                } else if (mLoadType == 1) {
                    CommonUtil.showToast(theActivity, R.string.no_more_data);
                    theActivity.mIsNoMoreData = true;
                }
            } else if (code == 601) {
                // error601Refresh comes from the base activity and runs before the dialog is
                // dismissed.
                error601Refresh();
                doPostExecute();
                if (mLoadType == 0) {
                    theActivity.setReloadVisibility(View.VISIBLE);
                }
            } else if (code == 603) {
                // For 603, a first load calls error603Finish and a pull-up calls error603; both
                // come from the base activity.
                doPostExecute();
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
            } else if (code == -1) {//手机数据异常
                doPostExecute();
                if (mLoadType == 0) {
                    theActivity.setReloadVisibility(View.VISIBLE);
                } else if (mLoadType == 1) {
                    CommonUtil.showToast(theActivity, "暂时无法加载，请稍后再试");
                }
            } else {
                doPostExecute();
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

        /**
         * Stops the pull-up indicator for type 1 loads, and dismisses the spinner if one was
         * created.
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
     * Sends one delete request for an inquiry. mPosition is the row's adapter index and is used
     * only if the server confirms the delete.
     */
    private class DeleteTask extends AsyncTask<String, Integer, TaskResult> {
        private final String PARAMETERS[] = {"uid", "eid", "randcode", "pushno"};

        private ProgressDialog mProgressDialog;

        private InquiryActivity theActivity;
        private int mPosition;

        public DeleteTask(InquiryActivity activity, int position) {
            WeakReference<InquiryActivity> mActivity = new WeakReference<>(activity);
            theActivity = mActivity.get();
            mPosition = position;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is built and shown inside the null check; each delete creates a new task,
            // so this runs once per delete.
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
            TaskResult tr = new TaskResult();
            ServiceUrl su = new ServiceUrl("delenq");
            //设置键
            su.setServiceKey(PARAMETERS);
            su.setServiceValue(params);
            //发送请求
            ClientRequest cr = new ClientRequest(theActivity);
            // An empty response or an exception leaves tr as it was constructed, so onPostExecute
            // chooses its branch from that default code.
            try {
                String strResponse = cr.getJson(su.getServiceValue());
                if (!TextUtils.isEmpty(strResponse)) {
                    JSONObject jsonResponse = new JSONObject(strResponse);
                    // status and message default to 0 and empty when data is missing, so a 200
                    // response without data.status removes nothing.
                    int status = 0;
                    String message = "";
                    int code = jsonResponse.optInt("code");
                    //获取data节点
                    JSONObject jsonData = jsonResponse.optJSONObject("data");
                    if (jsonData != null) {
                        //获取status
                        status = jsonData.optInt("status");
                        //获取错误消息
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
            // The row is removed locally only when the code is 200 and the status is 1. The
            // server's message is shown as a toast in both cases.
            if (code == 200) {
                dismissProgressDialog();
                if (result.getStatus() == 1) {
                    theActivity.deleteInquiry(mPosition);
                }
                CommonUtil.showToast(theActivity, result.getMessage());
            } else if (code == 601) {
                error601Refresh();
                dismissProgressDialog();
                CommonUtil.showToast(theActivity, "删除失败，请稍候重试");
            } else if (code == 603) {
                dismissProgressDialog();
                error603();
            } else {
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
     * Holds its own copy of the rows, since the list passed in is copied element by element.
     * mRecyleVisibility is applied to each row's delete button whenever the row is bound.
     */
    private class InquiryAdapter extends BaseAdapter {
        private int mRecyleVisibility = View.INVISIBLE;

        private List<InquiryVo> mItems = new ArrayList<>();
        private Context mContext;

        public InquiryAdapter(Context context, List<InquiryVo> items) {
            mContext = context;
            mItems.clear();
            mItems.addAll(items);
        }

        /**
         * Items are appended to the current list, even when the adapter is empty.
         */
        public void addData(List<InquiryVo> items) {
            if (mItems != null) {
                mItems.addAll(items);
            }
        }

        public void setRecyleVisibility(int visibility) {
            mRecyleVisibility = visibility;
        }

        public void removeItem(int position) {
            mItems.remove(position);
        }

        /**
         * Replaces a row in place; it is used after the reply screen clears a row's new-offer
         * flag.
         */
        public void setItem(int position, InquiryVo iv) {
            if (mItems != null && position >= 0 && position <= getCount()) {
                mItems.set(position, iv);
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
        public long getItemId(final int position) {
            return 0;
        }

        /**
         * Reuses the recycled row view and its ViewHolder when one is given; otherwise it inflates
         * the item layout and caches the child views in the view's tag.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.personal_activity_inquiry_list_item,
                        parent, false);
                holder = new ViewHolder();
                holder.tvProName = (TextView) convertView.findViewById(R.id.item_tv_productName);
                holder.tvTime = (TextView) convertView.findViewById(R.id.item_tv_time);
                holder.tvStatus = (TextView) convertView.findViewById(R.id.item_tv_status);
                holder.ibRecyle = (ImageButton) convertView.findViewById(R.id.item_ib_recyle);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            final InquiryVo iv = (InquiryVo) getItem(position);
            if (iv != null) {
                holder.tvProName.setText(iv.getProName());
                //转化时间戳
                long endtime = iv.getEndTime() * 1000L;
                //设置时间和时分
                holder.tvTime.setText(TimeUtil.getStrTimeFromLong(endtime, "yyyy-MM-dd kk:mm"));

                // Status -1, 0, 1 and 2 each get a label. Status 1 splits into active or expired
                // by end time, and any other value sets no text here.
                int status = iv.getStatus();
                //文本颜色
                int statusColor = mContext.getResources().getColor(R.color.text_grey);
                // Drawables are cleared on each bind because a recycled view may still carry the
                // red dot from another row.
                holder.tvStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                if (status == -1) {
                    holder.tvStatus.setText("已拒审");
                } else if (status == 0) {
                    holder.tvStatus.setText("审核中");
                } else if (status == 1) {
                    long nowTime = System.currentTimeMillis();
                    if (endtime > nowTime) {
                        //未过期
                        holder.tvStatus.setText("报价中");
                        // Only active, unexpired inquiries get the green color; every other status
                        // keeps the grey set above.
                        statusColor = mContext.getResources().getColor(R.color.app_green);
                        Drawable left = null;
                        if (iv.getHasNewOffer()) {
                            //显示红点
                            left = mContext.getResources().getDrawable(R.drawable.ico_poin_on);
                        }
                        holder.tvStatus.setCompoundDrawablesWithIntrinsicBounds(left, null, null, null);
                    } else {
                        holder.tvStatus.setText("已过期");
                    }
                } else if (status == 2) {
                    holder.tvStatus.setText("已关闭");
                }

                holder.tvStatus.setTextColor(statusColor);

                //显示或隐藏回收按钮
                holder.ibRecyle.setVisibility(mRecyleVisibility);
                // The listener is rebuilt on each bind so it captures this row's position and eid,
                // which the confirmation dialog and DeleteTask then use.
                holder.ibRecyle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDelTips(position, iv.getEid());
                    }
                });
            }

            return convertView;
        }
    }

    /**
     * Child views of one list row, cached on the row view's tag so that getView can skip
     * findViewById when a view is reused.
     */
    private static class ViewHolder {
        public TextView tvProName;
        public TextView tvTime;
        public TextView tvStatus;
        public ImageButton ibRecyle;
    }
}
