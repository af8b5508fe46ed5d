/*
 * Runs the first step of password recovery, in which the user enters a mobile number, asks the
 * server to send a verification code, types that code in and moves on to SetNewPasswordActivity.
 * getCaptcha checks the number and starts GetCaptchaTask, which calls the "sendcode" service. On
 * success its onPostExecute sets isGetCaptcha and starts the one-minute CaptchaCountDownTimer,
 * which keeps the code button locked. The captcha text watcher enables the next button only after
 * a code has been requested and six characters are typed. isRunning stops a second request while
 * one is in flight, and both the title-bar arrow and the back key open a confirmation dialog.
 */
package com.branolio.gain.personal;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.CodeGCActivity;
import com.branolio.gain.util.CommonUtil;
import com.branolio.gain.util.RegexUtil;
import com.branolio.gain.util.TaskResult;
import com.branolio.gain.webservice.ClientRequest;
import com.branolio.gain.webservice.ServiceUrl;
import com.branolio.gain.widget.ClearableEditText;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class ForgetPasswordActivity extends CodeGCActivity implements View.OnClickListener{

    /**
     * Request code for SetNewPasswordActivity; onActivityResult matches on it to pick that
     * screen's result out from any other.
     */
    private static final int REQUEST_CODE_SET_NEW_PASSWORD = 1;
    
    private ClearableEditText edtMobile;
    private ClearableEditText edtCaptcha;
    private TextView tvGetCaptcha;
    private TextView tvNext;
    
    /**
     * Created once in initDatas, started only after a successful code request, and cancelled in
     * onDestroy.
     */
    private CaptchaCountDownTimer mTimer;
    /**
     * Set when a code request succeeds and never cleared afterwards; the text watcher checks it
     * before enabling the next button.
     */
    private boolean isGetCaptcha = false;
    /**
     * True from the moment a request task is started until its onPostExecute runs.
     */
    private boolean isRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_activity_forget_password);
        bindActivity(this);
        initViews();
        initDatas();
    }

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

    @Override
    public void onDestroy() {
        // Cancelling stops pending ticks and onFinish, which would otherwise keep writing to the
        // code button after the screen is destroyed.
        if (mTimer != null) {
            mTimer.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK closes this screen (and hands RESULT_OK on, so the login screen clears
        // the old password); any other result leaves the user here with the entered number and
        // code still in place.
        if (requestCode == REQUEST_CODE_SET_NEW_PASSWORD && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_bar_ib_left:
                hideSoftKeyboard();
                showAlertDialogForBack();
                break;
                
            case R.id.forget_passowrd_activity_tv_getCaptcha:
                getCaptcha();
                break;
                
            case R.id.forget_passowrd_activity_tv_next:
                // Number and code are checked again here because the next button only gates on
                // code length; the number is passed as typed while the code is trimmed.
                String mobile = edtMobile.getText().toString();
                if (TextUtils.isEmpty(mobile)) {
                    CommonUtil.showToast(this, "请输入手机号");
                    break;
                }
                if (!RegexUtil.isMobile(mobile)) {
                    CommonUtil.showToast(this, "请输入正确的手机号");
                    break;
                }
                String captcha = edtCaptcha.getEditableText().toString().trim();
                if (TextUtils.isEmpty(captcha)) {
                    CommonUtil.showToast(this, "请输入验证码");
                    break;
                }
                
                // Number and code travel as extras under these keys, and the outcome returns to
                // onActivityResult under REQUEST_CODE_SET_NEW_PASSWORD.
                Intent intent = new Intent();
                intent.putExtra("extra.mobile", mobile);
                intent.putExtra("extra.captcha", captcha);
                startNextActivityForResult(SetNewPasswordActivity.class, intent, REQUEST_CODE_SET_NEW_PASSWORD);
                break;
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Reacts only to the back key's down action; false is returned in every case, so the event
        // is reported as not handled here.
        if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == keyCode) {
            showAlertDialogForBack();
        }
        return false;
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        showArrowLeft();
        setArrowLeftClickListener(this);
        setTitleText(R.string.forget_password);

        edtMobile = (ClearableEditText) findViewById(R.id.forget_passowrd_activity_edit_mobile);

        tvGetCaptcha = (TextView) findViewById(R.id.forget_passowrd_activity_tv_getCaptcha);
        tvGetCaptcha.setOnClickListener(this);
        
        edtCaptcha = (ClearableEditText) findViewById(R.id.forget_passowrd_activity_edit_captcha);
        edtCaptcha.setOnTextWatcher(mOnTextWatcher);
        
        tvNext = (TextView) findViewById(R.id.forget_passowrd_activity_tv_next);
        tvNext.setOnClickListener(this);
        // Must come after setOnClickListener, which makes the view clickable again; the button
        // then stays inert until the text watcher enables it.
        tvNext.setClickable(false);
    }

    /**
     * 初始化数据
     */
    private void initDatas() {
        // 60 000 ms in 1 000 ms steps, so the button label counts down about once a second for one
        // minute.
        mTimer = new CaptchaCountDownTimer(60 * 1000, 1000);
    }
    
    /**
     * 验证码改变回调接口
     */
    private ClearableEditText.OnTextWatcher mOnTextWatcher = new ClearableEditText.OnTextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Enables next only at exactly six characters and only after a successful request; for
            // example, five characters, or six typed before any code was sent, leave it
            // unclickable. Nothing in this watcher turns it off again.
            if (!TextUtils.isEmpty(s) && s.length() == 6) {
                if (isGetCaptcha) {
                    tvNext.setClickable(true);
                    tvNext.setBackgroundResource(R.drawable.btn_green_normal);
                    tvNext.setTextColor(getResources().getColorStateList(R.color.btn_txt_white_selector));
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
    
    /**
     * 获取验证码
     */
    private void getCaptcha() {
        // An empty number or one rejected by RegexUtil.isMobile shows a toast and sends no
        // request.
        String strMobile = edtMobile.getText().toString();
        if (TextUtils.isEmpty(strMobile)) {
            CommonUtil.showToast(this, "请输入手机号");
            return;
        }
        if (!RegexUtil.isMobile(strMobile)) {
            CommonUtil.showToast(this, "请输入正确的手机号");
            return;
        }

        // A tap while a request is running is ignored; onPostExecute clears isRunning on every
        // outcome, re-allowing the next request.
        if (!isRunning) {
            GetCaptchaTask getTask = new GetCaptchaTask(this);
            // 2 是忘记密码验证码
            getTask.execute("2", strMobile);
            isRunning = true;
        }
    }

    /*
     * 计时器完成后
     */
    private void resetGetCaptchaTextView() {
        // Restores the idle label and colours and re-enables the button that onTick disabled.
        tvGetCaptcha.setText("获取验证码");
        tvGetCaptcha.setClickable(true);
        tvGetCaptcha.setTextColor(getResources().getColor(R.color.white));
        tvGetCaptcha.setBackgroundResource(R.drawable.btn_green_normal);
    }
    
    /**
     * 倒计时处理
     * 
     */
    private class CaptchaCountDownTimer extends CountDownTimer {

        public CaptchaCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Disables the button again on every tick. The label shows whole seconds left by
            // integer division, so 45 300 ms remaining gives 重新获取(45).
            tvGetCaptcha.setClickable(false);
            StringBuilder text = new StringBuilder();
            text.append("重新获取(");
            text.append(millisUntilFinished / 1000);
            text.append(")");
            tvGetCaptcha.setText(text);
        }

        @Override
        public void onFinish() {
            resetGetCaptchaTextView();
        }

    }
    
    
    /**
     * 获取验证码
     */
    private class GetCaptchaTask extends AsyncTask<String, Integer, TaskResult> {

        /**
         * Spinner shown for the duration of the request; dismissed in every branch of
         * onPostExecute.
         */
        private ProgressDialog                      mProgressDialog;
        private ForgetPasswordActivity              theActivity;

        // 传递到服务器端的参数
        private final String[]                      PARAMETERS = new String[] { "type", "mobile" };

        public GetCaptchaTask(ForgetPasswordActivity activity) {
            WeakReference<ForgetPasswordActivity> mActivity = new WeakReference<ForgetPasswordActivity>(activity);
            theActivity = mActivity.get();
        }

        @Override
        protected void onPreExecute() {
            // A new task is built for each request, so the dialog is created here each time; it
            // cannot be cancelled, which blocks the screen until the result arrives.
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
            // Result codes are the server's own code when a body arrives, -2 for an empty body and
            // -1 when the request or JSON parsing throws; onPostExecute branches on these.
            TaskResult tr = new TaskResult();
            int code = 0;
            String message = "";
            int status = 0;

            ServiceUrl su = new ServiceUrl("sendcode");
            // Keys pair with the execute arguments by position, so "type" takes the first value
            // and "mobile" the second; getCaptcha must pass them in that order.
            su.setServiceKey(PARAMETERS);
            su.setServiceValue(params);
            ClientRequest cr = new ClientRequest(theActivity);
            try {
                String strResponse = cr.getJson(su.getServiceValue());
                if (!TextUtils.isEmpty(strResponse)) {
                    JSONObject jsonResponse = new JSONObject(strResponse);
                    code = jsonResponse.optInt("code");

                    // Status and message come only from the nested data object. When it is missing
                    // they stay 0 and empty, which onPostExecute treats as a failed send.
                    JSONObject jsonData = jsonResponse.optJSONObject("data");
                    if (jsonData != null) {
                        status = jsonData.optInt("status");
                        message = jsonData.optString("message");
                    }
                    tr.setCode(code);
                    tr.setMessage(message);
                    tr.setStatus(status);
                } else {
                    code = -2;
                    tr.setCode(code);
                }
            } catch (Exception e) {
                e.printStackTrace();
                code = -1;
                tr.setCode(code);
            }
            return tr;
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            int code = result.getCode();
            String message = null;
            if (code == 200) {
                dismissProgressDialog();
                int status = result.getStatus();
                // Any status other than 1 closes the dialog with the server's message and does not
                // start the countdown.
                if (status == 1) {
                    // Marks the code as requested so six typed characters can enable next, then
                    // starts the countdown with the countdown colours that resetGetCaptchaTextView
                    // later restores.
                    theActivity.isGetCaptcha = true;
                    message = result.getMessage();
                    if (!TextUtils.isEmpty(message)) {
                        CommonUtil.showToast(theActivity, message);
                    }
                    theActivity.mTimer.start();
                    theActivity.tvGetCaptcha.setTextColor(getResources().getColor(R.color.countdown_text));
                    theActivity.tvGetCaptcha.setBackgroundResource(R.drawable.btn_countdown);
                } else {
                    message = result.getMessage();
                    CommonUtil.showToast(theActivity, TextUtils.isEmpty(message) ? "获取失败" : message);
                }
            } else if (code == 601) {
                error601Refresh();
                dismissProgressDialog();
                CommonUtil.showToast(theActivity, "暂时无法获取验证码，请稍后再试");
            } else if (code == 603) {
                dismissProgressDialog();
                error603();
            } else if (code == -2) {
                // -2 is the empty-body case from doInBackground.
                dismissProgressDialog();
                CommonUtil.showToast(theActivity, R.string.request_timeout_tip);
            } else if (code == -1) {
                // -1 is the case where the request or the parsing threw.
                dismissProgressDialog();
                CommonUtil.showToast(theActivity, "暂时无法获取验证码，请稍后再试");
            } else {
                // Any other code shows the server's message if there is one, otherwise a generic
                // failure toast.
                dismissProgressDialog();
                message = result.getMessage();
                if (!TextUtils.isEmpty(message)) {
                    CommonUtil.showToast(theActivity, message);
                } else {
                    CommonUtil.showToast(theActivity, "获取失败");
                }
            }
            theActivity.isRunning = false;
        }

        private void dismissProgressDialog() {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            
        }
    }
    
    /**
     * 显示返回时的提示框
     */
    private void showAlertDialogForBack() {
        // Confirming only finishes, so no result is set and the caller receives the default
        // cancelled result. Cancelling closes the dialog and leaves the entered data in place, and
        // touches outside the dialog are ignored.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle("提醒");
        builder.setMessage("您还没有完成找回密码操作，确定要返回吗?");

        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
