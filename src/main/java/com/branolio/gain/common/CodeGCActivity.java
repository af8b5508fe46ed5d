/*
 * Gives GCActivity screens the same error-code handling as CodeActivity, with public methods of
 * the same names; it does not declare ErrorCodeIntfc. A toast marks an empty response, 601 starts
 * a VerifyLogThread and then a token fetch, and 603 starts a VerifyLogThread and then offers a
 * login dialog. sp must be opened by onCreate or initVariable before a 601 path passes it to
 * HomeTokenHandler.
 */
package com.branolio.gain.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Toast;

import com.branolio.gain.personal.LoginActivity;
import com.branolio.gain.util.Constants;

/**
 * 代表各个接口时间监听父类。
 */
public class CodeGCActivity extends GCActivity {
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sp = getSharedPreferences(Constants.getSharedPreferencesName(), MODE_PRIVATE);
    }

    /**
     * 初始化变量。
     */
    public void initVariable() {
        sp = getSharedPreferences(Constants.getSharedPreferencesName(), MODE_PRIVATE);
    }

    public void errorNull() {
        Toast.makeText(this, "网络访问出错", Toast.LENGTH_SHORT).show();
    }

    public void error601Finish() {
        new VerifyLogThread(601, this).start();

        // The token fetch below still runs after finish, because finish only schedules the close.
        this.finish();

        startGetToken(1);
    }

    public void error603Finish() {
        new VerifyLogThread(603, this).start();

        new AlertDialog.Builder(this).setTitle("登录失效").setMessage("请重新登录").setNegativeButton("取消", null).setPositiveButton("登录", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(CodeGCActivity.this, LoginActivity.class);
                CodeGCActivity.this.startActivity(intent);
                // Only the login button closes this screen; cancel keeps it.
                CodeGCActivity.this.finish();
            }
        }).show();
    }

    public void error601() {
        new VerifyLogThread(601, this).start();

        startGetToken(1);
    }

    public void error603() {
        new VerifyLogThread(603, this).start();

        new AlertDialog.Builder(this).setTitle("登录失效").setMessage("请重新登录").setNegativeButton("取消", null).setPositiveButton("登录", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(CodeGCActivity.this, LoginActivity.class);
                // No finish here, so the user returns to this screen after logging in.
                CodeGCActivity.this.startActivity(intent);
            }
        }).show();
    }

    public void error601Refresh() {
        new VerifyLogThread(601, this).start();

        // Mode 2 marks this fetch as a refresh, unlike the mode 1 used by error601 and
        // error601Finish.
        startGetToken(2);
    }

    /**
     * 私有。获取Token。
     *
     * @param model 代表操作来源。1为直接执行，2为刷新操作
     */
    private void startGetToken(int model) {
        Looper looper = Looper.myLooper();
        // The handler is tied to the looper of the thread that called, so these methods must run
        // on a thread that has one.
        HomeTokenHandler mHandler = new HomeTokenHandler(this, sp, looper);
        new GetTokenThread(this, mHandler, model).start();
    }
}
