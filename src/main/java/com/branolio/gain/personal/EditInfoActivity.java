/*
 * Shows the cached user's profile fields, validates the ones still editable and posts them on a
 * background task. initDatas decides for each field whether the EditText or a read-only TextView
 * is shown, and records that choice in the four can-edit flags. executeSubmit reads only the
 * flagged fields and sends empty strings for locked ones. SubmitTask maps its positional arguments
 * onto PARAMETERS by index. On a successful reply it writes the sent values to the local "user"
 * table and the cached UserVo. mIsRefreshing is set when a task starts and cleared in
 * onPostExecute, so a second tap while a task is pending sends nothing.
 */
package com.branolio.gain.personal;

import android.app.ProgressDialog;
import android.content.ContentValues;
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
import com.branolio.gain.util.RegexUtil;
import com.branolio.gain.util.TaskResult;
import com.branolio.gain.vo.UserVo;
import com.orm.androrm.DatabaseAdapter;
import com.orm.androrm.Where;
import com.orm.androrm.statement.Statement;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 修改个人信息页面
 */
public class EditInfoActivity extends CodeGCActivity implements View.OnClickListener {

    private EditText edtAccount;
    private EditText edtName;
    private EditText edtEmail;
    private EditText edtMobile;
    /**
     * True from the moment a SubmitTask is started until its onPostExecute runs; executeSubmit
     * starts no new task while it is set.
     */
    private boolean mIsRefreshing = false;
    /**
     * All four flags start true, and initDatas clears the ones whose values are locked.
     * executeSubmit validates and sends only fields whose flag is still true. onPostExecute also
     * reads the account flag to decide whether to call doLogin.
     */
    private boolean isAccountCanEdit = true;
    private boolean isNameCanEdit = true;
    private boolean isEmailCanEdit = true;
    private boolean isMobileCanEdit = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_activity_edit_info);
        bindActivity(this);
        initViews();
        // initDatas must run after initViews because it reads and hides the EditText fields
        // assigned there.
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
    public void onClick(View v) {
        switch (v.getId()) {
            // The title-bar back arrow, whose listener is registered in initViews.
            case R.id.common_title_bar_ib_left:
                finish();
                break;
            case R.id.edit_info_activity_tv_save:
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
        setTitleText(R.string.personal_info);

        edtAccount = (EditText) findViewById(R.id.edit_info_activity_edit_account);
        edtName = (EditText) findViewById(R.id.edit_info_activity_edit_name);
        edtEmail = (EditText) findViewById(R.id.edit_info_activity_edit_email);
        edtMobile = (EditText) findViewById(R.id.edit_info_activity_edit_mobile);
        TextView tvSave = (TextView) findViewById(R.id.edit_info_activity_tv_save);
        tvSave.setOnClickListener(this);
    }

    /**
     * 初始化数据
     */
    private void initDatas() {
        // With no cached user, no branch runs: all four flags stay true and every edit box stays
        // empty, so the user must fill in all four before saving.
        UserVo uv = GCApp.getUerVo();
        if (uv != null) {
            // 判断帐号是否允许编辑：不是gc开头、或去掉前两位后不是手机号的帐号只显示不允许编辑
            String username = uv.getUsername();
            if (!TextUtils.isEmpty(username)) {
                // Drops "gc" so the rest can be tested as a mobile number, e.g. "gc12345"
                // becomes "12345".
                String mobile = username.startsWith("gc", 0) ? username.substring(2) : "";
                // The account stays editable only if it starts with "gc" and the rest after two
                // characters passes RegexUtil.isMobile; otherwise it is shown as plain text.
                if (!(username.startsWith("gc", 0) && RegexUtil.isMobile(mobile))) {// 把帐号写上去，不允许编辑
                    edtAccount.setVisibility(View.GONE);
                    TextView tvAccount = (TextView) findViewById(R.id.edit_info_activity_tv_account);
                    tvAccount.setText(uv.getUsername());
                    tvAccount.setVisibility(View.VISIBLE);
                    isAccountCanEdit = false;
                }
            }
            // 判断姓名是否有值，如果有值就只显示不允许编辑，如果没有值就显示允许编辑
            if (!TextUtils.isEmpty(uv.getName())) {
                edtName.setVisibility(View.GONE);
                TextView tvName = (TextView) findViewById(R.id.edit_info_activity_tv_name);
                tvName.setText(uv.getName());
                tvName.setVisibility(View.VISIBLE);
                isNameCanEdit = false;
            }
            // isEmail为1时邮箱只显示不允许编辑，否则允许编辑；空邮箱或139邮箱不回填到编辑框
            String email = uv.getEmail();
            // Only the value 1 locks the email; any other value keeps the edit box.
            if (uv.getIsEmail() == 1) {
                edtEmail.setVisibility(View.GONE);
                TextView tvEmail = (TextView) findViewById(R.id.edit_info_activity_tv_email);
                tvEmail.setText(email);
                tvEmail.setVisibility(View.VISIBLE);
                isEmailCanEdit = false;
            } else {
                // An empty or RegexUtil.is139Email address is not copied into the box, and the
                // box's visibility is left as the layout set it, so the user has to type a new
                // address before saving.
                if (TextUtils.isEmpty(email) || RegexUtil.is139Email(email)) {
                    isEmailCanEdit = true;
                } else {
                    edtEmail.setVisibility(View.VISIBLE);
                    // This check always passes here, since the empty case was handled by the
                    // branch above.
                    if (!TextUtils.isEmpty(email)) {
                        edtEmail.setText(email);
                        edtEmail.setSelection(email.length());
                    }
                }
            }
            // isMobile为1时手机号只显示不允许编辑，否则显示允许编辑
            String mobile = uv.getMobile();
            // As with email, only 1 locks the field; otherwise the stored number, if any, is
            // prefilled with the cursor at its end.
            if (uv.getIsMobile() == 1) {
                edtMobile.setVisibility(View.GONE);
                TextView tvMobile = (TextView) findViewById(R.id.edit_info_activity_tv_mobile);
                tvMobile.setText(mobile);
                tvMobile.setVisibility(View.VISIBLE);
                isMobileCanEdit = false;
            } else {
                edtMobile.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(mobile)) {
                    edtMobile.setText(mobile);
                    edtMobile.setSelection(mobile.length());
                }
            }
        }
    }

    /**
     * 执行提交
     */
    private void executeSubmit() {

        // Read before validation but used only after it, to supply uid and randcode for the
        // request.
        UserVo uv = GCApp.getUerVo();
        // Locked fields keep these empty strings. SubmitTask treats an empty value as not sent and
        // leaves the stored value unchanged.
        String account = "";
        String name = "";
        String email = "";
        String mobile = "";
        // 验证帐号是否输入，不能为空
        if (isAccountCanEdit) {
            // Fields are checked in the order account, name, email, mobile. The first failure
            // shows a toast and returns, so nothing is sent and mIsRefreshing stays false.
            account = edtAccount.getEditableText().toString().trim();
            if (TextUtils.isEmpty(account)) {
                CommonUtil.showToast(this, "请输入帐号");
                return;
                // 如果输入了帐号就验证输入的格式是否正确
            } else if (!RegexUtil.isUsername(account, 3, 15)) {
                CommonUtil.showToast(this, R.string.account_hint_entire);
                return;
            }
        }
        // 验证联系人是否输入，不能为空
        if (isNameCanEdit) {
            name = edtName.getEditableText().toString().trim();
            if (TextUtils.isEmpty(name)) {
                CommonUtil.showToast(this, "请输入联系人名字");
                return;
                // 如果输入了联系人就验证输入的格式是否正确
            } else if (name.length() > 7) {
                CommonUtil.showToast(this, R.string.contact_hint_entire);
                return;
            }
        }
        // 验证邮箱是否输入，不能为空
        if (isEmailCanEdit) {
            email = edtEmail.getEditableText().toString().trim();
            if (TextUtils.isEmpty(email)) {
                CommonUtil.showToast(this, "请输入邮箱");
                return;
                // 如果输入了邮箱就验证输入的格式是否正确
            } else if (!RegexUtil.isEmail(email)) {
                CommonUtil.showToast(this, "请输入正确的邮箱");
                return;
            }
        }
        // 验证手机号是否输入，不能为空
        if (isMobileCanEdit) {
            mobile = edtMobile.getEditableText().toString().trim();
            if (TextUtils.isEmpty(mobile)) {
                CommonUtil.showToast(this, "请输入手机号");
                return;
                // 如果输入了手机号就验证输入的格式是否正确
            } else if (!RegexUtil.isMobile(mobile)) {
                CommonUtil.showToast(this, "请输入正确的手机号");
                return;
            }
        }

        // 提交数据
        if (!mIsRefreshing) {
            hideSoftKeyboard();

            String uid = "";
            String randcode = "";
            // Without a cached user, uid and randcode are sent as empty strings.
            if (uv != null) {
                uid = String.valueOf(uv.getUid());
                randcode = uv.getRandCode();
            }
            SubmitTask task = new SubmitTask(this);
            // Argument order must match PARAMETERS: uid, username, name, email, mobile, token,
            // randcode, pushno, version, device. SubmitTask reads username, name, email and mobile
            // back by index 1 to 4.
            task.execute(uid, account, name, email, mobile, GCApp.secretToken, randcode, GCApp.getPushId(),
                    "1.7.1", "2");
            mIsRefreshing = true;
        }
    }

    /**
     * 提交信息任务
     */
    private class SubmitTask extends AsyncTask<String, Integer, TaskResult> {

        private ProgressDialog mProgressDialog;
        /**
         * Key i names params[i]. doInBackground loops over params.length, so a call passing more
         * than ten arguments throws inside the try and ends with code -1.
         */
        private final String[] PARAMETERS = {
                "uid",
                "username",
                "name",
                "email",
                "mobile",
                "token",
                "randcode",
                "pushno",
                "version",
                "device"
        };
        /**
         * Holds the activity for the task's whole life; onPostExecute uses it for the toast, the
         * result and finish.
         */
        private EditInfoActivity theActivity;

        /**
         * Creates a new instance of this task.
         */
        public SubmitTask(EditInfoActivity activity) {
            WeakReference<EditInfoActivity> mActivity = new WeakReference<EditInfoActivity>(activity);
            theActivity = mActivity.get();
        }

        @Override
        protected void onPreExecute() {
            // A task instance runs once, so the dialog is built on every submit. Because it is not
            // cancelable, the user cannot dismiss it while the request is pending.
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
            // If the HTTP status is not 200 or the body is empty, this result is returned without
            // any code set here. onPostExecute then falls into its final branch and shows "修改失败"
            // unless a message was set.
            TaskResult tr = new TaskResult();
            try {
                Map<String, String> forms = new HashMap<String, String>();
                for (int i = 0; i < params.length; i++) {
                    forms.put(PARAMETERS[i], params[i]);
                }
                HttpResponse httpResponse = NetworkUtil.doPost("https://api.example/edituserinfo", forms);
                // A null response becomes -2, which onPostExecute shows as the request-timeout
                // tip.
                if (null == httpResponse) {
                    tr.setCode(-2);
                    return tr;
                }
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                if (statusCode == 200) {
                    String strResponse = EntityUtils.toString(httpResponse.getEntity());
                    if (!TextUtils.isEmpty(strResponse)) {
                        JSONObject jsonResponse = new JSONObject(strResponse);
                        int status = 0;
                        String message = "";
                        // optInt yields 0 when "code" is missing, which is not among the handled
                        // codes, so the generic failure branch handles it.
                        int code = jsonResponse.optInt("code");
                        // Local data is updated only when code is 200 and data.status is 1.
                        JSONObject data = jsonResponse.optJSONObject("data");
                        if (code == 200 && data != null && data.optInt("status") == 1) {
                            UserVo uv = GCApp.getUerVo();
                            ContentValues cvs = new ContentValues();
                            // Indexes follow PARAMETERS: 1 username, 2 name, 3 email, 4 mobile.
                            // Empty values come from locked fields and leave the stored values
                            // unchanged.
                            // Username and mobile are stored encrypted, as LoginActivity saves them.
                            String username = params[1];
                            if (!TextUtils.isEmpty(username)) {
                                cvs.put("username", CommonUtil.AESEncrypt(theActivity, username));
                                uv.setUsername(username);
                            }
                            String name = params[2];
                            if (!TextUtils.isEmpty(name)) {
                                cvs.put("name", name);
                                uv.setName(name);
                            }
                            String email = params[3];
                            if (!TextUtils.isEmpty(email)) {
                                cvs.put("email", email);
                                uv.setEmail(email);
                            }
                            String mobile = params[4];
                            if (!TextUtils.isEmpty(mobile)) {
                                cvs.put("mobile", CommonUtil.AESEncrypt(theActivity, mobile));
                                uv.setMobile(mobile);
                            }
                            // Both the local "user" row matched by uid (either sign: a mobile login is
                            // saved under -uid) and the cached UserVo are written only when at least
                            // one field was sent.
                            if (cvs.size() > 0) {
                                Where where = new Where();
                                where.and(new Statement("abs(uid)", "=", Integer.parseInt(params[0])));
                                DatabaseAdapter dba = DatabaseAdapter.getInstance(theActivity);
                                dba.doInsertOrUpdate("user", cvs, where);
                                GCApp.setUserVo(uv);
                            }
                        }
                        // Status and message are copied even when the reply is a failure, so
                        // onPostExecute can show the server's message for any code.
                        JSONObject jsonData = jsonResponse.optJSONObject("data");
                        if (null != jsonData) {
                            status = jsonData.optInt("status");
                            message = jsonData.optString("message");
                        }
                        tr.setCode(code);
                        tr.setMessage(message);
                        tr.setStatus(status);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, whether network, JSON parsing or the local database update, is
                // reported as -1. It is caught after any local update that already succeeded.
                tr.setCode(-1);
            }
            return tr;
        }

        @Override
        protected void onPostExecute(TaskResult result) {

            int code = result.getCode();
            // Code 200 with a status other than 1 keeps the screen open and only shows the
            // server's message, if there is one.
            if (code == 200) {
                dismissProgressDialog();
                if (result.getStatus() == 1) {
                    // Only when the account field was editable, and so a username was sent, is
                    // MeFragment.instance.doLogin called before closing.
                    if (theActivity.isAccountCanEdit) {
                        MeFragment.instance.doLogin();
                    }
                    // Tells the caller that the profile changed, after the local copy has already
                    // been updated in doInBackground.
                    theActivity.setResult(RESULT_OK);
                    theActivity.finish();
                }
                String message = result.getMessage();
                if (!TextUtils.isEmpty(message)) {
                    CommonUtil.showToast(theActivity, result.getMessage());
                }
            } else if (code == 601) {
                // For 601, error601Refresh runs before the dialog is dismissed and a retry-later
                // toast is shown. For 603, error603 handles it after dismissal, with no toast from
                // here.
                error601Refresh();
                dismissProgressDialog();
                CommonUtil.showToast(theActivity, "暂时无法修改，请稍后再试");
            } else if (code == 603) {
                dismissProgressDialog();
                error603();
            } else if (code == -2) {
                dismissProgressDialog();
                CommonUtil.showToast(theActivity, R.string.request_timeout_tip);
            } else if (code == -1) {
                dismissProgressDialog();
                CommonUtil.showToast(theActivity, "暂时无法修改，请稍后再试");
            } else {
                dismissProgressDialog();
                String message = result.getMessage();
                if (!TextUtils.isEmpty(message)) {
                    CommonUtil.showToast(theActivity, message);
                } else {
                    CommonUtil.showToast(theActivity, "修改失败");
                }
            }

            // Cleared on every path, so the save button can start a new submission after any
            // outcome.
            theActivity.mIsRefreshing = false;
        }

        /**
         * Tolerates a dialog that was never built.
         */
        private void dismissProgressDialog() {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }
    }
}
