/*
 * Drives the mobile-number step of registration: the user requests an SMS code, types it and
 * submits, after which the account is stored locally and the completion screen opens. getCaptcha
 * starts GetCaptchaTask, and its success starts a 60-second CaptchaCountDownTimer and sets
 * isGetCaptcha, which lets the code watcher enable the next button. The next button runs
 * SubmitTask, which posts the code, mobile and device data. On a 200 reply parseUserInfo writes
 * encrypted credentials to preferences and the user table and marks the app logged in, then
 * onPostExecute opens CompleteActivity. Both tasks map outcomes to codes: 200 success, 601 and 603
 * to inherited error handlers, -2 for no response and -1 for an exception.
 */
package com.branolio.gain.personal.register;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.CodeGCActivity;
import com.branolio.gain.util.CommonUtil;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.util.NetworkUtil;
import com.branolio.gain.util.PreferenceTool;
import com.branolio.gain.util.RegexUtil;
import com.branolio.gain.util.TaskResult;
import com.branolio.gain.vo.UserVo;
import com.branolio.gain.webservice.ClientRequest;
import com.branolio.gain.webservice.ServiceUrl;
import com.branolio.gain.widget.ClearableEditText;
import com.orm.androrm.DatabaseAdapter;
import com.orm.androrm.Where;
import com.orm.androrm.statement.Statement;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class VerifyMobileActivity extends CodeGCActivity implements View.OnClickListener {

    /**
     * CountDownTimer子类
     */
    private CaptchaCountDownTimer mTimer;

    private ClearableEditText edtMobile;
    private TextView tvGetCaptcha;
    private ClearableEditText edtCaptcha;
    private TextView tvNext;

    /**
     * Set once a code request succeeds and never cleared here. The watcher below enables the next
     * button only after this is set.
     */
    private boolean isGetCaptcha = false;
    /**
     * True while a GetCaptchaTask is in flight, so repeated taps on the get-code button start no
     * second request. The task clears it when it finishes, whatever the outcome.
     */
    private boolean isRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_activity_verify_mobile);

        bindActivity(this);

        initViews();
        initDatas();
    }

    /**
     * 百度统计
     */
    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    /**
     * 百度统计
     */
    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public void onDestroy() {
        // The timer keeps posting ticks that touch views, so it is stopped before the activity
        // goes away.
        if (mTimer != null) {
            mTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_bar_ib_left:
                finish();
                break;

            case R.id.verify_mobile_activity_tv_getCaptcha:
                getCaptcha();
                break;

            case R.id.verify_mobile_activity_tv_next:
                // These checks repeat those in getCaptcha because this button can be tapped
                // without a code ever being requested. The mobile is trimmed here, while
                // getCaptcha uses the raw text.
                String mobile = edtMobile.getEditableText().toString().trim();

                if(TextUtils.isEmpty(mobile)){
                    CommonUtil.showToast(this, "请输入手机号");
                    break;
                }

                if(!RegexUtil.isMobile(mobile)){
                    CommonUtil.showToast(this, "请输入正确的手机号");
                    break;
                }

                String strCaptcha = edtCaptcha.getEditableText().toString().trim();
                if(TextUtils.isEmpty(strCaptcha)){
                    CommonUtil.showToast(this, "请输入验证码");
                    break;
                }

                SubmitTask task = new SubmitTask(this);
                // Argument order matters: SubmitTask reads params[0] as the code and params[1] as
                // the mobile.
                task.execute(strCaptcha, mobile);
                break;
        }
    }

    /**
     * 监听输入手机验证码的输入改变事件
     */
    private ClearableEditText.OnTextWatcher mOnTextWatcher = new ClearableEditText.OnTextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int count, int after) {
            // Enables the next button only when the field holds exactly six characters and a code
            // has been sent. Changing to another length afterwards does not disable it again.
            if(!TextUtils.isEmpty(s)){
                if(s.length() == 6){
                    if(isGetCaptcha) {
                        tvNext.setClickable(true);
                        tvNext.setBackgroundResource(R.drawable.btn_green_normal);
                        tvNext.setTextColor(getResources().
                                getColorStateList(R.color.btn_txt_white_selector));
                    }
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private void initViews() {
        showArrowLeft();
        setArrowLeftClickListener(this);
        setTitleText(R.string.register);

        edtMobile = (ClearableEditText) findViewById(R.id.verify_mobile_activity_edit_mobile);

        tvGetCaptcha = (TextView) findViewById(R.id.verify_mobile_activity_tv_getCaptcha);
        tvGetCaptcha.setOnClickListener(this);

        edtCaptcha = (ClearableEditText) findViewById(R.id.verify_mobile_activity_edit_captcha);
        edtCaptcha.setOnTextWatcher(mOnTextWatcher);

        tvNext = (TextView) findViewById(R.id.verify_mobile_activity_tv_next);
        tvNext.setOnClickListener(this);

    }

    private void initDatas() {
        // 60秒倒计时，每秒更新一次
        mTimer = new CaptchaCountDownTimer(60 * 1000, 1000);
    }

    private void getCaptcha() {
        String strMobile = edtMobile.getText().toString();

        // Empty and malformed numbers are rejected with a toast before the isRunning check, so
        // they never start a request.
        if (TextUtils.isEmpty(strMobile)) {
            CommonUtil.showToast(this, "请输入手机号");

        } else if (!RegexUtil.isMobile(strMobile)) {
            CommonUtil.showToast(this, "请输入正确的手机号");

        } else if(!isRunning) {
            // 获取验证码,1表示注册
            GetCaptchaTask getTask = new GetCaptchaTask(this);
            // The order "1", mobile matches PARAMETERS in GetCaptchaTask, pairing type with 1 and
            // mobile with the number.
            getTask.execute("1", strMobile);

            isRunning = true;
        }
    }

    /**
     * 注册成功，跳转到注册完成页
     */
    private void startCompleteActivty(){
        // Reads the field again rather than reusing the submitted value. CompleteActivity derives
        // the displayed password from this extra.
        String mobile = edtMobile.getEditableText().toString().trim();

        Intent intent = new Intent();
        intent.putExtra("extra.mobile", mobile);
        startNextActivity(CompleteActivity.class, intent);

        // RESULT_OK tells the caller that registration finished before this screen closes.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Called from SubmitTask.doInBackground with the mobile the user typed as username and the
     * server's userinfo object. A null userinfo throws, and the task reports that as -1.
     */
    private void parseUserInfo(String username, JSONObject jsonUserInfo){
        int uid = jsonUserInfo.optInt("uid");
        String randcode = jsonUserInfo.optString("randcode");
        String mobile = jsonUserInfo.optString("mobile");

        // Preferences are wiped first so no values from an earlier account survive next to the new
        // ones. The commit below writes them together.
        PreferenceTool.clear();

        String encryptedUser = CommonUtil.AESEncrypt(this, username);
        PreferenceTool.putString("key.username", encryptedUser);

        // 取手机号最后6位数字作为密码
        String passwd = mobile.substring(mobile.length() - 6, mobile.length());
        // The password uses the mobile from the server response, following the same six-character
        // rule that CompleteActivity applies to the typed number.
        String encryptedPass = CommonUtil.AESEncrypt(this, passwd);
        PreferenceTool.putString("key.password", encryptedPass);

        // 注册成功
        PreferenceTool.putBoolean("key.is.login", true);

        PreferenceTool.commit();

        UserVo uv = new UserVo();
        uv.setUid(uid);
        uv.setRandCode(randcode);
        uv.setMobile(mobile);
        // 服务器生成的帐号（gc+手机号），"我的"页据此提示完善帐号
        uv.setUsername(jsonUserInfo.optString("username"));

        GCApp.setUserVo(uv);

        // 注册成功
        GCApp.isLogin = true;

        // The row is written as an insert or update keyed on uid, so registering again with the
        // same uid replaces the row instead of adding one.
        DatabaseAdapter dba = DatabaseAdapter.getInstance(this);
        ContentValues cv = new ContentValues();
        cv.put("uid", uid);
        cv.put("randcode", randcode);
        // 与登录保存的帐号一样加密，下次启动才能按帐号找回登录状态
        cv.put("mobile", CommonUtil.AESEncrypt(this, mobile));
        cv.put("username", CommonUtil.AESEncrypt(this, uv.getUsername()));

        Where where = new Where();
        Statement statement = new Statement("uid", "=", uid);
        where.and(statement);

        dba.doInsertOrUpdate("user", cv, where);
    }

    private class CaptchaCountDownTimer extends CountDownTimer {

        public CaptchaCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Each tick keeps the button unclickable and shows the whole seconds left. Integer
         * division truncates, so 59400 ms shows 重新获取(59).
         */
        @Override
        public void onTick(long millisUntilFinished) {

            tvGetCaptcha.setClickable(false);

            StringBuilder sb = new StringBuilder();
            sb.append("重新获取(");
            sb.append(millisUntilFinished / 1000);
            sb.append(")");

            tvGetCaptcha.setText(sb);
        }

        @Override
        public void onFinish() {

            // When the countdown ends, the text, click state and colors return to their ready
            // look, undoing what GetCaptchaTask set when the countdown began.
            tvGetCaptcha.setText("获取验证码");
            tvGetCaptcha.setClickable(true);
            tvGetCaptcha.setTextColor(getResources().
                    getColor(R.color.white));
            tvGetCaptcha.setBackgroundResource(R.drawable.btn_green_normal);
        }
    }

    private class GetCaptchaTask extends AsyncTask<String, Integer, TaskResult> {

        /**
         * Keys are paired by position with the execute arguments: type first, then mobile.
         */
        private final String[] PARAMETERS = new String[] {"type", "mobile"};

        private ProgressDialog mProgressDialog;

        private VerifyMobileActivity theActivity;

        public GetCaptchaTask(VerifyMobileActivity activity){
            WeakReference<VerifyMobileActivity> mActivity = new WeakReference<VerifyMobileActivity>(activity);
            theActivity = mActivity.get();
        }

        @Override
        protected void onPreExecute() {
            // The dialog is created once per task instance. It cannot be cancelled, so the user
            // waits for the request to end.
            if(mProgressDialog == null){
                mProgressDialog = new ProgressDialog(theActivity);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage("正在获取...");

                // 不取消
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
            }

            mProgressDialog.show();
        }

        @Override
        protected TaskResult doInBackground(String... params) {
            TaskResult tr = new TaskResult();

            ServiceUrl su = new ServiceUrl("sendcode");
            su.setServiceKey(PARAMETERS);
            su.setServiceValue(params);

            ClientRequest cr = new ClientRequest(theActivity);
            try {
                // A null or empty reply is reported as -2, which the UI shows as a timeout. Any
                // exception, including a JSON parse failure, becomes -1.
                String strResponse = cr.getJson(su.getServiceValue());

                if(!TextUtils.isEmpty(strResponse)){
                    JSONObject jsonResponse = new JSONObject(strResponse);

                    int status = 0;
                    String message = "";

                    int code = jsonResponse.optInt("code");
                    JSONObject jsonData = jsonResponse.optJSONObject("data");

                    // status and message come from the nested data object. Without it status stays
                    // 0, which onPostExecute treats as a failure.
                    if(jsonData != null){
                        status = jsonData.optInt("status");
                        message = jsonData.optString("message");

                    }

                    tr.setCode(code);
                    tr.setMessage(message);
                    tr.setStatus(status);

                }else{
                    tr.setCode(-2);
                }

            } catch (Exception e) {
                e.printStackTrace();
                tr.setCode(-1);
            }

            return tr;
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            int code = result.getCode();

            // Only code 200 with status 1 counts as success. Code 200 with any other status shows
            // the server message or a fallback.
            if(code == 200){
                int status = result.getStatus();

                if(status == 1){
                    isGetCaptcha = true;

                    String message = result.getMessage();
                    if(!TextUtils.isEmpty(message)){
                        CommonUtil.showToast(theActivity, message);
                    }

                    // The countdown starts only after a confirmed send, and its first tick makes
                    // the button unclickable.
                    mTimer.start();

                    tvGetCaptcha.setTextColor(getResources().
                            getColor(R.color.countdown_text));
                    tvGetCaptcha.setBackgroundResource(R.drawable.btn_countdown);
                }else{
                    String message = result.getMessage();
                    CommonUtil.showToast(theActivity, TextUtils.isEmpty(message) ? "获取失败" : message);
                }

            }else if(code == 601){
                error601();

            }else if(code == 603){
                error603();

            }else if(code == -2){
                CommonUtil.showToast(theActivity, R.string.request_timeout_tip);

            }else if(code == -1){
                CommonUtil.showToast(theActivity, "暂时无法获取验证码，请稍后再试");

            }else{
                String message = result.getMessage();
                if(!TextUtils.isEmpty(message)){
                    CommonUtil.showToast(theActivity, message);
                }else{
                    CommonUtil.showToast(theActivity, "获取失败");
                }
            }

            if(mProgressDialog != null){
                mProgressDialog.dismiss();
            }

            // Cleared on every path so a failed request lets the user retry at once. During a
            // countdown the button stays unclickable anyway.
            theActivity.isRunning = false;
        }
    }

    private class SubmitTask extends AsyncTask<String, Integer, TaskResult> {

        private ProgressDialog mProgressDialog;

        private VerifyMobileActivity theActivity;

        public SubmitTask(VerifyMobileActivity activity){
            WeakReference<VerifyMobileActivity> mActivity = new WeakReference<VerifyMobileActivity>(activity);
            theActivity = mActivity.get();
        }

        @Override
        protected void onPreExecute() {
            if(mProgressDialog == null){
                mProgressDialog = new ProgressDialog(theActivity);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage("正在提交...");
                // Unlike the code request, this dialog can be dismissed, but the request keeps
                // running and onPostExecute still acts on its result.
                mProgressDialog.setCancelable(true);
                mProgressDialog.setCanceledOnTouchOutside(true);
            }

            mProgressDialog.show();
        }

        @Override
        protected TaskResult doInBackground(String... params) {
            TaskResult tr = new TaskResult();

            try {
                Map<String, String> forms = new HashMap<String, String>();

                // 验证码
                forms.put("code", params[0]);
                // 1:注册
                forms.put("type", "1");
                // 手机号
                forms.put("mobile", params[1]);
                forms.put("device", "2");
                forms.put("token", GCApp.secretToken);
                forms.put("pushno", GCApp.getPushId());
                forms.put("version", "1.7.1");

                // A null response is treated as no connection and reported as -2.
                HttpResponse httpResponse = NetworkUtil.doPost("http://restapi.example/reg", forms);
                if(httpResponse == null){
                    tr.setCode(-2);

                }else{
                    int statusCode = httpResponse.getStatusLine().getStatusCode();

                    // A non-200 HTTP status or an empty body sets no code here, so onPostExecute
                    // falls through to its final branch, which shows the message or the default
                    // text.
                    if(statusCode == 200){
                        String strResponse = EntityUtils.toString(httpResponse.getEntity());

                        if(!TextUtils.isEmpty(strResponse)){
                            JSONObject jsonResponse = new JSONObject(strResponse);

                            String message = "";

                            int code = jsonResponse.optInt("code");
                            JSONObject jsonData = jsonResponse.optJSONObject("data");

                            // On success the user data is saved here on the background thread
                            // before onPostExecute runs, so the completion screen opens with
                            // preferences and the user row already written.
                            if(code == 200){
                                // 注册成功
                                JSONObject jsonUserInfo = jsonData.optJSONObject("userinfo");

                                parseUserInfo(params[1], jsonUserInfo);

                            }else{
                                // On failure the message comes from data.message when present. A
                                // 200 reply leaves the message empty.
                                message = jsonData != null ? jsonData.optString("message") : "";
                            }


                            tr.setCode(code);
                            tr.setMessage(message);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                tr.setCode(-1);
            }

            return tr;
        }

        @Override
        protected void onPostExecute(TaskResult result) {

            // The dialog is dismissed before branching, so it is gone even when
            // startCompleteActivty closes this activity.
            if(mProgressDialog != null){
                mProgressDialog.dismiss();
            }

            int code = result.getCode();

            if(code == 200){
                // 注册成功
                CommonUtil.showToast(theActivity, "注册成功");

                // 跳转到注册完成页
                startCompleteActivty();

            }else if(code == 601){
                error601();

            }else if(code == 603){
                error603();

            }else if(code == -2){
                CommonUtil.showToast(theActivity, R.string.request_timeout_tip);

            }else if(code == -1){
                CommonUtil.showToast(theActivity, "暂时无法注册，请稍后再试");

            }else{
                String message = result.getMessage();

                if(!TextUtils.isEmpty(message)){
                    CommonUtil.showToast(theActivity, message);
                }else{
                    CommonUtil.showToast(theActivity, "注册失败");
                }
            }

        }
    }
}
