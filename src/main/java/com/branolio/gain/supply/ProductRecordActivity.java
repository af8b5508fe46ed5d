/*
 * Shows product statistics: the product count, record count and failed count from the response,
 * plus a percentage given to a round progress bar. loadData gathers uid, randcode and cid from
 * GCApp and starts RecordTask. The task calls the "stat" service off the main thread and parses
 * the JSON into a RecordTaskResult. Back on the main thread it either fills the views or shows a
 * message chosen by the result code. A first load shows a blocking progress dialog, a pull-down
 * refresh uses loadType 3, and mIsRefreshing stops a second pull from starting another request
 * until stopScrollViewRefresh clears it.
 */
package com.branolio.gain.supply;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ScrollView;
import android.widget.TextView;

import com.branolio.gain.R;
import com.branolio.gain.common.CodeGCActivity;
import com.branolio.gain.util.CommonUtil;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.util.TaskResult;
import com.branolio.gain.vo.ComInfoVo;
import com.branolio.gain.vo.UserVo;
import com.branolio.gain.webservice.ClientRequest;
import com.branolio.gain.webservice.ServiceUrl;
import com.branolio.gain.widget.RoundProgressBar;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * 产品收录情况
 */
public class ProductRecordActivity extends CodeGCActivity implements View.OnClickListener {

    private RoundProgressBar mRoundProgressBar;
    private PullToRefreshScrollView mPullRefreshScrollView;
    private TextView tvTotalOfRelease;
    private TextView tvTotalOfRecord;
    private TextView tvTotalOfFailed;

    /**
     * Set when a pull-down refresh starts and cleared in stopScrollViewRefresh, which is called
     * only by a loadType 3 task. It keeps refresh requests from overlapping.
     */
    private boolean mIsRefreshing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.supply_activity_product_record);
        bindActivity(this);
        initView();
        // First load uses loadType 0, which makes the task show its progress dialog.
        loadData(0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_bar_ib_left:
                finish();
                break;
        }
    }

    private void initView() {
        showArrowLeft();
        setArrowLeftClickListener(this);
        setTitleText(R.string.supply_record_of_product);
        mRoundProgressBar = (RoundProgressBar)findViewById(R.id.supply_activity_product_record_roundProgressBar);
        mPullRefreshScrollView = (PullToRefreshScrollView)findViewById(R.id.supply_activity_product_record_pull_refresh_scrollview);
        mPullRefreshScrollView.setOnRefreshListener(mOnRefreshListener2);
        tvTotalOfRelease = (TextView)findViewById(R.id.supply_activity_product_record_tv_totalOfProduct);
        tvTotalOfRecord = (TextView)findViewById(R.id.supply_activity_product_record_tv_totalOfRecord);
        tvTotalOfFailed = (TextView)findViewById(R.id.supply_activity_product_record_tv_totalOfFailed);
    }

    /**
     *
     * @param loadType 0 首次加载（显示进度框），3 下拉刷新
     */
    private void loadData(int loadType) {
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
        RecordTask task = new RecordTask(this, loadType);
        // Arguments match PARAMETERS in RecordTask by index: type "pro", cid, uid, randcode and
        // pushno. Missing user or company data sends empty strings.
        task.execute("pro", cid, uid, randcode, GCApp.getPushId());
    }


    /**
     *
     * 用于获取数据的异步任务及结果处理
     */
    private class RecordTask extends AsyncTask<String, Integer, RecordTaskResult> {

        /**
         * Request parameter names. doInBackground pairs them by position with the execute
         * arguments, so their order must match the call in loadData.
         */
        private final String[] PARAMETERS = new String[] {"type", "cid", "uid", "randcode", "pushno"};

        /**
         * Activity used on both threads: to build the ClientRequest in the background, and for
         * dialogs, toasts and view updates afterwards.
         */
        private ProductRecordActivity theActivity;
        private ProgressDialog mProgressDialog;
        private int mLoadType;

        public RecordTask(ProductRecordActivity acitivity, int loadType) {
            WeakReference<ProductRecordActivity> wrActivity = new WeakReference<ProductRecordActivity>(acitivity);
            theActivity = wrActivity.get();
            mLoadType = loadType;
        }

        @Override
        protected void onPreExecute() {
            // Only a first load shows a dialog. It cannot be cancelled, so the user waits until
            // doPostExecute dismisses it. Refresh loads rely on the pull-to-refresh indicator
            // instead.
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
        protected RecordTaskResult doInBackground(String... params) {
            RecordTaskResult rtr = new RecordTaskResult();
            ServiceUrl su = new ServiceUrl("stat");
            su.setServiceKey(PARAMETERS);
            su.setServiceValue(params);
            ClientRequest cr = new ClientRequest(theActivity);
            try {
                // Any exception from here on, including a malformed body or a missing data or
                // bdrecords object when the code is 200, is caught below and becomes code -1.
                String strResponse = cr.getJson(su.getServiceValue());
                if (!TextUtils.isEmpty(strResponse)) {
                    JSONObject jsonResponse = new JSONObject(strResponse);
                    // optInt gives 0 when the code field is absent, and that value then falls into
                    // the generic branch of onPostExecute.
                    int code = jsonResponse.optInt("code");
                    rtr.setCode(code);
                    if (code == 200) {
                        JSONObject jsonData = jsonResponse.optJSONObject("data");
                        rtr.setProNum(jsonData.optInt("pronum"));
                        JSONObject jsonBDRecords = jsonData.optJSONObject("bdrecords");
                        rtr.setBDRecord(jsonBDRecords.optInt("record"));
                        rtr.setBdfail(jsonBDRecords.optInt("failed"));
                        rtr.setBDPercent(jsonData.optInt("bdpercent"));
                    } else {
                        JSONObject jsonData = jsonResponse.optJSONObject("data");
                        if (jsonData != null) {
                            String message = jsonData.optString("message");
                            rtr.setMessage(message);
                        }
                    }
                } else {
                    // An empty response is marked -2, which onPostExecute shows as a timeout.
                    rtr.setCode(-2);
                }
            } catch (Exception e) {
                e.printStackTrace();
                rtr.setCode(-1);
            }
            return rtr;
        }

        @Override
        protected void onPostExecute(RecordTaskResult result) {
            // All UI work is skipped once the activity reports that it is closing.
            if (theActivity.isClosing()) {
                return;
            }
            int code = result.getCode();
            // Every branch calls doPostExecute to end the refresh and close the dialog. Code 601
            // first calls error601Refresh and then asks for a pull-down retry, and 603 hands off
            // to error603 after cleanup.
            if (code == 200) {
                doPostExecute();
                theActivity.fillData(result);
            } else if (code == 204) {
                doPostExecute();
                CommonUtil.showToast(theActivity, "暂时还没有可展示的产品收录");
            } else if (code == 403) {
                doPostExecute();
                String message = result.getMessage();
                if (!TextUtils.isEmpty(message)) {
                    CommonUtil.showToast(theActivity, message);
                }
            } else if (code == 601) {
                error601Refresh();
                doPostExecute();
                CommonUtil.showToast(theActivity, "暂时无法获取产品收录统计，请下拉刷新重试");
            } else if (code == 603) {
                doPostExecute();
                error603();
            } else if (code == -2) {
                doPostExecute();
                CommonUtil.showToast(theActivity, R.string.request_timeout_tip);
            } else if (code == -1) {
                doPostExecute();
                CommonUtil.showToast(theActivity, "暂时无法获取产品收录统计，请下拉刷新重试");
            } else {
                // Any other code, including 0 from a missing code field, shows the server message
                // when there is one and a generic failure text otherwise.
                doPostExecute();
                String message = result.getMessage();
                if (!TextUtils.isEmpty(message)) {
                    CommonUtil.showToast(theActivity, message);
                } else {
                    CommonUtil.showToast(theActivity, "获取产品收录统计失败");
                }
            }
        }

        private void doPostExecute() {
            // Only refresh loads stop the pull indicator and reset mIsRefreshing, because a first
            // load has no refresh in progress.
            if (mLoadType == 3) {
                theActivity.stopScrollViewRefresh();
            }
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }
    }

    private void fillData(RecordTaskResult rtr) {
        if (rtr != null) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.alpha_in);
            // Progress starts at 0, and bdpercent becomes the maximum of the ring.
            mRoundProgressBar.setProgress(0);
            mRoundProgressBar.setMax(rtr.getBDPercent());
            mRoundProgressBar.setTrend(0);
            mRoundProgressBar.startAnimation(animation);
            // One Animation instance is shared by the ring and the three counts, and when it
            // starts it triggers the ring's startPaint.
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    mRoundProgressBar.startPaint();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }
            });

            tvTotalOfRelease.setText(String.valueOf(rtr.getProNum()));
            tvTotalOfRelease.startAnimation(animation);
            tvTotalOfRecord.setText(String.valueOf(rtr.getBDRecord()));
            tvTotalOfRecord.startAnimation(animation);
            tvTotalOfFailed.setText(String.valueOf(rtr.getBdfail()));
            tvTotalOfFailed.startAnimation(animation);
        }
    }

    /**
     * Holds the parsed counts, alongside the code and message that doInBackground and
     * onPostExecute read through the inherited setters and getters.
     */
    private class RecordTaskResult extends TaskResult {
        private int pronum;
        private int bdrecord;
        private int bdfail;
        private int bdpercent;

        public int getProNum() {
            return pronum;
        }
        public void setProNum(int num) {
            this.pronum = num;
        }
        public int getBDRecord() {
            return bdrecord;
        }
        public void setBDRecord(int record) {
            this.bdrecord = record;
        }
        public int getBdfail() {
            return bdfail;
        }
        public void setBdfail(int bdfail) {
            this.bdfail = bdfail;
        }
        public int getBDPercent() {
            return bdpercent;
        }
        public void setBDPercent(int percent) {
            this.bdpercent = percent;
        }
    }

    /**
     * PullToRefreshScrollView加载监听
     */
    private PullToRefreshBase.OnRefreshListener2<ScrollView> mOnRefreshListener2 = new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
            // A pull that arrives while a refresh request is still running is ignored.
            if (!mIsRefreshing) {
                loadData(3);
                mIsRefreshing = true;
            }
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {

        }
    };

    private void stopScrollViewRefresh() {
        // Called only from RecordTask for loadType 3. It ends the pull indicator and allows the
        // next refresh.
        mPullRefreshScrollView.onRefreshComplete();
        mIsRefreshing = false;
    }
}
