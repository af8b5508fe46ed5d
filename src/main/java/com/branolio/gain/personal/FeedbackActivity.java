/*
 * Collects feedback text and optional contact details and posts them on a background task. When
 * the user is logged in, it prefills name, phone and email from the cached user. executeSubmit
 * requires non-empty advice, and SubmitTask maps its positional arguments to PARAMETERS keys by
 * index. mIsRefreshing blocks a second submission until onPostExecute clears it. mDestroyed lets
 * onPostExecute skip all UI work once the activity has been destroyed.
 */
package com.branolio.gain.personal;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.CodeGCActivity;
import com.branolio.gain.util.CommonUtil;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.util.NetworkUtil;
import com.branolio.gain.util.TaskResult;
import com.branolio.gain.vo.UserVo;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 意见反馈
 */
public class FeedbackActivity extends CodeGCActivity implements View.OnClickListener {

    private EditText edtAdvice;
    private EditText edtName;
    private EditText edtTel;
    private EditText edtEmail;
    private EditText edtQQ;
    /**
     * True while a SubmitTask is pending; cleared in onPostExecute on every path, including the
     * destroyed one.
     */
    private boolean mIsRefreshing = false;
    /**
     * Set in onDestroy so a finishing SubmitTask does not touch this instance's windows.
     */
    private boolean mDestroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_activity_feedback);
        bindActivity(this);
        initViews();
        initDatas();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 统计：记录activity的启动，用于分析用户的行为
        StatService.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // 统计：记录activity的停止
        StatService.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy so the flag is already true for any task result delivered
        // afterwards.
        mDestroyed = true;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_bar_ib_left:
                finish();
                break;
            case R.id.feedback_activity_tv_submit:
                executeSubmit();
                break;
        }
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        showArrowLeft();
        setArrowLeftClickListener(this);
        setTitleText(R.string.feedback);

        edtAdvice = (EditText) findViewById(R.id.feedback_activity_edit_advice);
        edtName = (EditText) findViewById(R.id.feedback_activity_edit_name);
        edtTel = (EditText) findViewById(R.id.feedback_activity_edit_tel);
        edtEmail = (EditText) findViewById(R.id.feedback_activity_edit_email);
        edtQQ = (EditText) findViewById(R.id.feedback_activity_edit_qq);
        TextView tvSubmit = (TextView) findViewById(R.id.feedback_activity_tv_submit);
        tvSubmit.setOnClickListener(this);
    }

    /**
     * 初始化数据，如果用户已经登录就自动填上相应的信息
     */
    private void initDatas() {
        // Prefill happens only for a logged-in user with a cached UserVo; otherwise every box
        // starts empty.
        if (GCApp.isLogin) {
            UserVo uv = GCApp.getUerVo();
            if (uv != null) {
                edtName.setText(uv.getName());
                edtTel.setText(uv.getMobile());
                String email = uv.getEmail();
                // Name and mobile are set as they are, but email is set only when it is non-empty.
                if (!TextUtils.isEmpty(email)) {
                    edtEmail.setText(email);
                }
            }
        }
    }

    /**
     * 执行提交
     */
    private void executeSubmit() {
        // Advice is the only required field. Empty advice shows a toast and returns before the
        // pending check, so nothing is sent.
        String advice = edtAdvice.getEditableText().toString().trim();
        if (TextUtils.isEmpty(advice)) {
            CommonUtil.showToast(this, "请输入您的意见");
            return;// 没有输入反馈意见不允许反馈
        }

        if (!mIsRefreshing) {
            // Tel, email and QQ may be empty and are then sent as empty strings; none of them is
            // checked for format.
            String tel = edtTel.getEditableText().toString().trim();
            String email = edtEmail.getEditableText().toString().trim();
            String qq = edtQQ.getEditableText().toString().trim();

            SubmitTask task = new SubmitTask(this);
            // Argument order must match PARAMETERS: advice, tel, email, qq, token, version,
            // device.
            task.execute(advice, tel, email, qq, GCApp.secretToken, "1.7.1", "2");
            mIsRefreshing = true;
        }
    }

    /**
     * 提交反馈任务
     */
    private class SubmitTask extends AsyncTask<String, Integer, TaskResult> {

        private ProgressDialog mProgressDialog;
        /**
         * Key i names params[i]. Passing more arguments than there are keys throws inside
         * doInBackground and ends with code -1.
         */
        private final String[] PARAMETERS = {
                "advice",
                "tel",
                "email",
                "qq",
                "token",
                "version",
                "device"
        };
        private FeedbackActivity theActivity;

        /**
         * Creates a new instance of this task.
         */
        public SubmitTask(FeedbackActivity activity) {
            WeakReference<FeedbackActivity> mActivity = new WeakReference<FeedbackActivity>(activity);
            theActivity = mActivity.get();
        }

        @Override
        protected void onPreExecute() {
            // Built on every submit, since each execute uses a new task. Because it is not
            // cancelable, it stays up until onPostExecute dismisses it.
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(theActivity);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage("正在提交...");
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
            }
            mProgressDialog.show();
        }

        @Override
        protected TaskResult doInBackground(String... params) {
            TaskResult tr = new TaskResult();
            try {
                Map<String, String> forms = new HashMap<String, String>();
                for (int i = 0; i < params.length; i++) {
                    forms.put(PARAMETERS[i], params[i]);
                }
                HttpResponse httpResponse = NetworkUtil.doPost("https://api.example/feedback", forms);
                // A null response becomes -2, shown as the request-timeout tip.
                if (null == httpResponse) {
                    tr.setCode(-2);
                    return tr;
                }
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                // A non-200 status or an empty body returns the result without any code set here,
                // so onPostExecute takes its final branch and shows "提交失败".
                if (statusCode == 200) {
                    String strResponse = EntityUtils.toString(httpResponse.getEntity());
                    if (!TextUtils.isEmpty(strResponse)) {
                        JSONObject jsonResponse = new JSONObject(strResponse);
                        String message = "";
                        // optInt yields 0 when "code" is missing, which also lands in the final
                        // failure branch.
                        int code = jsonResponse.optInt("code");
                        JSONObject jsonData = jsonResponse.optJSONObject("data");
                        if (null != jsonData) {
                            message = jsonData.optString("message");
                        }
                        tr.setCode(code);
                        tr.setMessage(message);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any network or JSON exception is reported as -1, shown as a retry-later toast.
                tr.setCode(-1);
            }
            return tr;
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            // After onDestroy, only the pending flag is reset: the dialog is not dismissed, and no
            // toast or finish is attempted on the destroyed activity.
            if (theActivity.mDestroyed) {
                theActivity.mIsRefreshing = false;
                return;
            }
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }

            int code = result.getCode();
            // On success the server's message is shown and the activity closes without setting a
            // result.
            if (code == 200) {
                dismissProgressDialog();
                CommonUtil.showToast(theActivity, result.getMessage());
                theActivity.finish();
            } else if (code == 601) {
                // For 601, error601Refresh runs before a retry-later toast. For 603, error603
                // takes over after the dialog is dismissed.
                error601Refresh();
                dismissProgressDialog();
                CommonUtil.showToast(theActivity, "暂时无法提交，请稍后再试");
            } else if (code == 603) {
                dismissProgressDialog();
                error603();
            } else if (code == -2) {
                dismissProgressDialog();
                CommonUtil.showToast(theActivity, R.string.request_timeout_tip);
            } else if (code == -1) {
                dismissProgressDialog();
                CommonUtil.showToast(theActivity, "暂时无法提交，请稍后再试");
            } else {
                dismissProgressDialog();
                String message = result.getMessage();
                if (!TextUtils.isEmpty(message)) {
                    CommonUtil.showToast(theActivity, message);
                } else {
                    CommonUtil.showToast(theActivity, "提交失败");
                }
            }

            theActivity.mIsRefreshing = false;
        }

        private void dismissProgressDialog() {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }
    }
}
