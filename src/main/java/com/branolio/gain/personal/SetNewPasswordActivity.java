/*
 * Lets a user set a new password using a captcha and mobile number passed in the intent as
 * "extra.captcha" and "extra.mobile". executeSubmit checks that both entries are filled and equal,
 * then starts a SubmitTask that sends the captcha, type "2", the mobile number and the password to
 * the "resetpwd" service. On a 200 reply with status 1, the background step signs the user out and
 * deletes the saved account. The UI step then calls for a new login, returns RESULT_OK and closes.
 * mIsRefreshing blocks a second submission until the task's onPostExecute clears it.
 */
package com.branolio.gain.personal;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.CodeGCActivity;
import com.branolio.gain.util.CommonUtil;
import com.branolio.gain.util.DBHelper;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.util.PreferenceTool;
import com.branolio.gain.util.TaskResult;
import com.branolio.gain.vo.UserVo;
import com.branolio.gain.webservice.ClientRequest;
import com.branolio.gain.webservice.ServiceUrl;
import com.branolio.gain.widget.ClearableEditText;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * 设置新密码界面
 */
public class SetNewPasswordActivity extends CodeGCActivity implements View.OnClickListener
{
    /**
     * @Fields edtInput : 密码输入框
     */
    private ClearableEditText edtInput;

    /**
     * @Fields edtConfirm : 密码确认框
     */
    private ClearableEditText edtConfirm;

    /**
     * True from the start of a SubmitTask until its onPostExecute ends; executeSubmit checks it
     * only after validating the entries, so validation toasts still show while a task runs.
     */
    private boolean           mIsRefreshing       = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_activity_set_new_password);
        bindActivity(this);
        initViews();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        StatService.onResume(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.common_title_bar_ib_left:

                finish();
                break;
            case R.id.set_new_password_activity_tv_submit:

                executeSubmit();
                break;
            default:
                break;
        }
    }

    /**
     * @Title: initViews
     * @Description: 初始化界面及相关变量
     * @return void
     */
    private void initViews() {
        // 设置titlebar
        showArrowLeft();
        setArrowLeftClickListener(this);
        setTitleText(R.string.set_new_password);

        edtInput = (ClearableEditText)findViewById(R.id.set_new_password_activity_edit_input);
        edtConfirm = (ClearableEditText)findViewById(R.id.set_new_password_activity_edit_confirm);

        TextView tvSubmit = (TextView)findViewById(R.id.set_new_password_activity_tv_submit);
        tvSubmit.setOnClickListener(this);
    }

    /**
     * @Title: executeSubmit
     * @Description: 执行提交操作
     * @return void
     */
    private void executeSubmit() {
        // Both entries are trimmed before checking, so an entry of only spaces counts as empty and
        // outer spaces are not sent.
        String input = edtInput.getEditableText().toString().trim();
        if (TextUtils.isEmpty(input))
        {
            CommonUtil.showToast(this, "请输入新密码");
            return;
        }
        String confirm = edtConfirm.getEditableText().toString().trim();
        if (TextUtils.isEmpty(confirm))
        {
            CommonUtil.showToast(this, "请确认密码");
            return;
        }

        // Only the confirmation is sent, and at this point it equals the input.
        if (!confirm.equals(input))
        {
            CommonUtil.showToast(this, "两次输入密码不一致");
            return;
        }

        // 重复点击
        if (mIsRefreshing)
        {
            return;
        }

        Intent intent = getIntent();
        String captcha = intent.getStringExtra("extra.captcha");
        String mobile = intent.getStringExtra("extra.mobile");
        SubmitTask task = new SubmitTask(this);
        // The arguments follow SubmitTask.PARAMETERS: code, type, mobile, passwd. The flag is set
        // right after the task starts, and both happen on the UI thread.
        task.execute(captcha, "2", mobile, confirm);
        mIsRefreshing = true;
    }

    /**
     * 忘记密码—重置密码提交任务处理
     */
    private class SubmitTask extends AsyncTask<String, Integer, TaskResult>
    {
        private ProgressDialog       mProgressDialog;

        /**
         * Names the request keys; setServiceValue receives the execute arguments in this same
         * order.
         */
        private final String[]       PARAMETERS = new String[] { "code", "type", "mobile", "passwd" };

        private SetNewPasswordActivity theActivity;

        public SubmitTask(SetNewPasswordActivity activity) {
            WeakReference<SetNewPasswordActivity> mActivity = new WeakReference<SetNewPasswordActivity>(
                    activity);

            // theActivity is the activity given at construction; the task uses it for the dialog,
            // the request, toasts, the result and finishing.
            theActivity = mActivity.get();
        }

        @Override
        protected void onPreExecute() {

            // 显示加载对话框
            if (mProgressDialog == null)
            {
                mProgressDialog = new ProgressDialog(theActivity);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // 设置ProgressDialog 提示信息
                mProgressDialog.setMessage("正在提交...");
                // 设置ProgressDialog 是否可以取消
                mProgressDialog.setCancelable(true);

                // Back or an outside touch only hides the dialog; the request keeps running, and
                // mIsRefreshing stays set until the reply arrives.
                mProgressDialog.setCanceledOnTouchOutside(true);
                mProgressDialog.show();
            }
        }

        @Override
        protected TaskResult doInBackground(String... params) {
            TaskResult tr = new TaskResult();
            ServiceUrl su = new ServiceUrl("resetpwd");
            su.setServiceKey(PARAMETERS);
            su.setServiceValue(params);

            ClientRequest cr = new ClientRequest(theActivity);

            try {
                String strResponse = cr.getJson(su.getServiceValue());

                // An empty or null reply is recorded as code -2, shown as a timeout; any exception
                // in the request or the parsing gives -1.
                if (!TextUtils.isEmpty(strResponse))
                {
                    JSONObject jsonResponse = new JSONObject(strResponse);

                    // 返回码
                    int code = jsonResponse.optInt("code");
                    tr.setCode(code);

                    // optJSONObject allows a reply without "data"; in that case the status is not
                    // set and the message stays empty.
                    JSONObject jsonData = jsonResponse.optJSONObject("data");
                    String message = "";

                    if (jsonData != null)
                    {
                        message = jsonData.optString("message");
                        int status = jsonData.optInt("status");
                        tr.setStatus(status);

                        // On success the saved password, the login flag and the in-memory user are
                        // cleared, so the user must log in again. The saved account of the mobile
                        // (params[2]) is deleted, under either sign of its uid.
                        if (code == 200 && status == 1)
                        {
                            PreferenceTool.putString("key.password", "");
                            PreferenceTool.putBoolean("key.is.login", false);
                            PreferenceTool.commit();
                            GCApp.setUserVo(null);
                            GCApp.isLogin = false;
                            UserVo saved = DBHelper.queryAccountByClearUin(theActivity, params[2]);
                            if (saved != null)
                            {
                                DBHelper.deleteAccount(theActivity, saved.getUid());
                                DBHelper.deleteAccount(theActivity, -saved.getUid());
                            }
                        }

                    }

                    // The message is stored for every parsed reply and is shown for status 0 or
                    // for codes the UI step has no branch of its own for.
                    tr.setMessage(message);
                }
                else
                {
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

            if (code == 200) // 返回码正确
            {
                dismissProgressDialog();
                int status = result.getStatus();
                if (status == 1) // 提交成功
                {
                    // doInBackground has already signed the user out, so the screen closes
                    // whatever the message. Statuses other than 0 and 1 only dismiss the dialog.
                    CommonUtil.showToast(theActivity, "密码设置成功，请重新登录");
                    // doLogin is called on the static MeFragment.instance before RESULT_OK is
                    // returned, so that instance must exist when a reset succeeds.
                    MeFragment.instance.doLogin();
                    theActivity.setResult(RESULT_OK);
                    theActivity.finish();
                } else if (status == 0) // 提交失败
                {
                    if (!TextUtils.isEmpty(result.getMessage()))
                    {
                        CommonUtil.showToast(theActivity, result.getMessage());
                    }

                }
            } else if (code == 601) // 出现601错误
            {
                error601Refresh();
                dismissProgressDialog();
            } else if (code == 603) // 出现603错误
            {
                dismissProgressDialog();
                error603();
            } else if (code == -2) // 请求超时
            {
                dismissProgressDialog();
                CommonUtil.showToast(theActivity, R.string.request_timeout_tip);
            } else if (code == -1) // 解析数据失败
            {
                dismissProgressDialog();
                CommonUtil.showToast(theActivity, "暂时无法提交，请稍后再试");
            } else
            {
                dismissProgressDialog();
                String message = result.getMessage();
                if (!TextUtils.isEmpty(message))
                {
                    CommonUtil.showToast(theActivity, message);
                } else
                {

                    CommonUtil.showToast(theActivity, "提交失败");
                }

            }

            // Cleared on every path, so the user can submit again after any outcome; on success
            // the activity has already been asked to finish.
            theActivity.mIsRefreshing = false;
        }

        /**
         * @Title: dismissProgressDialog
         * @Description: 取消加载对话框
         * @return void
         */
        private void dismissProgressDialog() {
            // The dialog is created only in onPreExecute, hence the null check.
            if (mProgressDialog != null)
            {
                mProgressDialog.dismiss();
            }
        }
    }
}
