/*
 * Shows the purchaser's personal page and routes each tap on it to a screen, a login prompt,
 * customer-service chat or logout. The attribute constructor inflates the layout and wires every
 * row to the single onClick switch, and bindActivity and bindFragment must be called before any
 * tap, since dialogs, chat calls and navigation all go through the bound MainActivity and
 * MeFragment. Login state is read from the static GCApp.isLogin and user object, which initView
 * and doLogin use to set the header label and the exit row. Logout runs as confirm dialog, then
 * LogoutTask on a background thread, then exit(), which clears preferences and in-memory user
 * state.
 */
package com.branolio.gain.supply;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.appkefu.lib.interfaces.KFAPIs;
import com.branolio.gain.GuideActivity;
import com.branolio.gain.MainActivity;
import com.branolio.gain.R;
import com.branolio.gain.personal.CollectActivity;
import com.branolio.gain.personal.EditInfoActivity;
import com.branolio.gain.personal.LoginActivity;
import com.branolio.gain.personal.MeFragment;
import com.branolio.gain.personal.ModifyPasswordActivity;
import com.branolio.gain.personal.PersonalInfoActivity;
import com.branolio.gain.personal.about.AboutActivity;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.util.PreferenceTool;
import com.branolio.gain.util.RegexUtil;
import com.branolio.gain.util.TaskResult;
import com.branolio.gain.vo.UserVo;
import com.branolio.gain.webservice.ClientRequest;
import com.branolio.gain.webservice.ServiceUrl;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class MyGCPurchaserView extends LinearLayout implements View.OnClickListener {

    /**
     * Both owners are null until bound from outside; onClick, the dialogs and LogoutTask
     * dereference them without checks.
     */
    private MeFragment meFragment;
    private MainActivity mainActivity;
    private ScrollView mScrollView;
    private TextView tvLogin;
    private View vEexit;
    /**
     * True means the username is the generated "gc" plus mobile form; onClick uses it to choose
     * EditInfoActivity over PersonalInfoActivity.
     */
    private boolean isCompleteUsername = true;

    public MyGCPurchaserView(Context context) {
        super(context);
    }

    public MyGCPurchaserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with this as root attaches the children to this layout, so the findViewById
        // calls in initView can find them.
        LayoutInflater.from(context).inflate(R.layout.me_fragment_layout_purchaser, this);
        initView(this);
    }

    @Override
    public void onClick(final View v) {
        // Every id handled here is registered with this listener in initView.
        switch (v.getId()) {
            case R.id.me_fragment_layout_purchaser_tv_login:
                // The chat logout is wrapped in an empty catch so any failure in it cannot stop
                // the navigation that follows.
                try {
                    KFAPIs.Logout(mainActivity);
                } catch (Exception e) {
                }

                //非登录状态去登录、登录状态去个人信息界面
                if (!GCApp.isLogin) {
                    // Request code 0 is used for login here and in the login prompt, and 1 for the
                    // password change, so the fragment's result handling can tell them apart.
                    meFragment.startNextActivityForResult(LoginActivity.class, 0);
                } else {
                    if (isCompleteUsername) {
                        meFragment.startNextActivity(EditInfoActivity.class);
                    } else {
                        meFragment.startNextActivity(PersonalInfoActivity.class);
                    }
                }
                break;
            case R.id.me_fragment_layout_purchaser_tv_inquiry:

                // Inquiry, collect and modify-password are member-only; a guest gets the login
                // prompt instead of the screen.
                if (!GCApp.isLogin) {
                    showAlertDialogForLogin();
                } else {
                    meFragment.startNextActivity(com.branolio.gain.personal.InquiryActivity.class);
                }
                break;
            case R.id.me_fragment_layout_purchaser_tv_collect:

                if (!GCApp.isLogin) {
                    showAlertDialogForLogin();
                } else {
                    meFragment.startNextActivity(CollectActivity.class);
                }
                break;
            case R.id.me_fragment_layout_purchaser_tv_modify:
                if (!GCApp.isLogin) {
                    showAlertDialogForLogin();
                } else {
                    meFragment.startNextActivityForResult(ModifyPasswordActivity.class, 1);
                }
                break;
            case R.id.me_fragment_layout_purchaser_tv_more:
                meFragment.startNextActivity(com.branolio.gain.personal.SettingsActivity.class);
                break;
            case R.id.me_fragment_layout_purchaser_tv_feedback:
                if (!GCApp.isLogin) {
                    // A guest chats under the first 10 characters of the device UUID string, so
                    // that string must be at least 10 characters long or substring throws.
                    GCApp gcApp = (GCApp) mainActivity.getApplication();
                    KFAPIs.loginWithUserID(gcApp.getDeviceUUIDString().substring(0, 10), mainActivity);
                } else {
                    KFAPIs.loginWithUserID(GCApp.getUerVo().getUsername(), mainActivity);
                }
                // The chat opens after either login call, with whichever identity was just set.
                this.startChat();
                break;
            case R.id.me_fragment_layout_purchaser_tv_about:
                meFragment.startNextActivity(AboutActivity.class);
                break;
            case R.id.me_fragment_layout_purchaser_tv_welcome:
                Intent intent = new Intent();
                // The boolean extra is set so the guide screen can tell it was opened from this
                // page.
                intent.putExtra("extra.from.me.fragment", true);
                meFragment.startNextActivity(GuideActivity.class, intent);
                break;
            case R.id.me_fragment_layout_purchaser_linear_logout_exit:
                try {
                    KFAPIs.Logout(mainActivity);
                } catch (Exception e) {
                }

                // Nothing is cleared yet; the account is only logged out if the user confirms in
                // the dialog.
                this.showAlertDialogForExit();
                break;
        }
    }

    /**
     * 跳转至客服界面
     */
    private void startChat() {
        KFAPIs.startChat(mainActivity, "appkefu1", "客服小秘书", "意见反馈", false, 5, false);
    }

    public void bindActivity(MainActivity activity) {
        mainActivity = activity;
    }

    private MainActivity getMainActivity() {
        return mainActivity;
    }

    public void bindFragment(MeFragment fragment) {
        meFragment = fragment;
    }

    /**
     * Reads login state once at inflation; when logged out, the label keeps the layout's text and
     * the exit row keeps the layout's visibility.
     */
    private void initView(View view) {
        tvLogin = (TextView) view.findViewById(R.id.me_fragment_layout_purchaser_tv_login);
        if (GCApp.isLogin) {
            UserVo uv = GCApp.getUerVo();
            String username = uv.getUsername();
            // For "gc13800000000" the remainder is "13800000000" and the label becomes the
            // completion prompt if RegexUtil.isMobile accepts it; for "bob" the remainder is ""
            // and the first test alone sends it to the else-free branch, showing "bob".
            String substr = username.startsWith("gc", 0) ? username.substring(2) : "";
            // A name of the form "gc" plus a mobile number counts as the generated form: the label
            // asks the user to complete it and a click opens EditInfoActivity. Any other name is
            // shown as is and the label is not clickable.
            if (!username.startsWith("gc", 0) || !RegexUtil.isMobile(substr)) {
                tvLogin.setText(uv.getUsername());
                isCompleteUsername = false;
                tvLogin.setClickable(false);
            } else {
                tvLogin.setText(R.string.please_coplete_username);
                isCompleteUsername = true;
                tvLogin.setClickable(true);
            }
        }
        tvLogin.setOnClickListener(this);

        mScrollView = (ScrollView) view.findViewById(R.id.me_fragment_layout_purchaser_scrollView);

        TextView tvInquiry = (TextView) view.findViewById(R.id.me_fragment_layout_purchaser_tv_inquiry);
        tvInquiry.setOnClickListener(this);
        TextView tvCollect = (TextView) view.findViewById(R.id.me_fragment_layout_purchaser_tv_collect);
        tvCollect.setOnClickListener(this);
        TextView tvModify = (TextView) view.findViewById(R.id.me_fragment_layout_purchaser_tv_modify);
        tvModify.setOnClickListener(this);
        TextView tvMore = (TextView) view.findViewById(R.id.me_fragment_layout_purchaser_tv_more);
        tvMore.setOnClickListener(this);
        TextView tvFeedback = (TextView) view.findViewById(R.id.me_fragment_layout_purchaser_tv_feedback);
        tvFeedback.setOnClickListener(this);
        TextView tvAbout = (TextView) view.findViewById(R.id.me_fragment_layout_purchaser_tv_about);
        tvAbout.setOnClickListener(this);
        TextView tvWelcome = (TextView) view.findViewById(R.id.me_fragment_layout_purchaser_tv_welcome);
        tvWelcome.setOnClickListener(this);

        vEexit = view.findViewById(R.id.me_fragment_layout_purchaser_linear_logout_exit);
        if (GCApp.isLogin) {
            vEexit.setVisibility(View.VISIBLE);
        }
        vEexit.setOnClickListener(this);
    }

    /**
     * Applies the same username test as initView to the current GCApp state; when logged out it
     * restores the login text and hides the exit row.
     */
    public void doLogin() {
        if (GCApp.isLogin) {
            UserVo uv = GCApp.getUerVo();
            String username = uv.getUsername();
            String substr = username.startsWith("gc", 0) ? username.substring(2) : "";
            // Unlike initView, this branch does not change the label's clickable state.
            if (!username.startsWith("gc", 0) || !RegexUtil.isMobile(substr)) {
                tvLogin.setText(uv.getUsername());
                isCompleteUsername = false;
            } else {
                tvLogin.setText(R.string.please_coplete_username);
                isCompleteUsername = true;
                tvLogin.setClickable(true);
            }
            vEexit.setVisibility(View.VISIBLE);
        } else {
            tvLogin.setText(R.string.login);
            vEexit.setVisibility(View.GONE);
        }
    }

    private void exit() {
        // Preferences are written and committed before the in-memory user is cleared, and the
        // current userRole is saved with the logged-out flag.
        PreferenceTool.putBoolean("key.is.login", false);
        PreferenceTool.putInt("user.role", GCApp.userRole);
        PreferenceTool.commit();
        //重置Logo
        MyGCSupplierView.needInitLogo = true;

        GCApp.setUserVo(null);
        GCApp.setComInfoVo(null);

        // Once false, taps on member-only rows show the login prompt and the header tap opens
        // LoginActivity.
        GCApp.isLogin = false;
        tvLogin.setText(R.string.login);
        vEexit.setVisibility(View.GONE);

        // The scroll to top is posted with a short delay so it runs on the UI thread after the
        // exit row's change to GONE.
        mScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mScrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        }, 10);
    }

    private void showAlertDialogForExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle("提醒");
        builder.setMessage("您确定要退出吗?");
        builder.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no user object, empty strings are sent for uid and randCode.
                        UserVo uv = GCApp.getUerVo();
                        String uid = "";
                        String randCode = "";
                        if (uv != null) {
                            uid = String.valueOf(uv.getUid());
                            randCode = uv.getRandCode();
                        }
                        LogoutTask task = new LogoutTask(MyGCPurchaserView.this);
                        // Argument order must match LogoutTask.PARAMETERS, since keys and values
                        // are paired by position: uid, uniquestr, randcode, pushno.
                        task.execute(uid, GCApp.secretToken, randCode, GCApp.getPushId());
                    }
                });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void showAlertDialogForLogin() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle("提醒");
        builder.setMessage("您必须先登录才能继续操作");
        builder.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same login request code as the header tap.
                        meFragment.startNextActivityForResult(LoginActivity.class, 0);
                    }
                });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    public class LogoutTask extends AsyncTask<String, Integer, TaskResult> {

        /**
         * Request keys paired by index with the values passed to execute.
         */
        private final String[] PARAMETERS = new String[]{"uid", "uniquestr", "randcode", "pushno"};
        private ProgressDialog mProgressDialog;
        private MyGCPurchaserView thePurchaserView;

        public LogoutTask(MyGCPurchaserView purchaserView) {
            WeakReference wrPurchaserView = new WeakReference(purchaserView);
            thePurchaserView = (MyGCPurchaserView) wrPurchaserView.get();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner is built once per task and can be dismissed by the user without
            // cancelling the task.
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(thePurchaserView.getMainActivity());
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage("正在退出...");
                mProgressDialog.setCancelable(true);
                mProgressDialog.setCanceledOnTouchOutside(true);
            }
            mProgressDialog.show();
        }

        @Override
        protected TaskResult doInBackground(String... strings) {
            TaskResult tr = new TaskResult();
            // Builds the "clearrandcode" request from the key array and the execute arguments.
            ServiceUrl su = new ServiceUrl("clearrandcode");
            su.setServiceKey(PARAMETERS);
            su.setServiceValue(strings);

            ClientRequest cr = new ClientRequest(thePurchaserView.getMainActivity(), 5000);
            try {
                String strResponse = cr.getJson(su.getServiceValue());
                int code;
                // An empty response or any exception leaves the TaskResult in its default state
                // instead of failing the task.
                if (!TextUtils.isEmpty(strResponse)) {
                    JSONObject jsonResponse = new JSONObject(strResponse);
                    int status = 0;
                    String message = "";
                    // optInt gives 0 when a field is missing, so a reply without data yields
                    // status 0 and an empty message.
                    code = jsonResponse.optInt("code");
                    JSONObject jsonData = jsonResponse.optJSONObject("data");
                    if (jsonData != null) {
                        status = jsonData.optInt("status");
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
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            super.onPostExecute(result);
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            // exit() runs whatever the server returned, so the local logout happens even when the
            // request fails or times out.
            thePurchaserView.exit();
        }
    }
}
