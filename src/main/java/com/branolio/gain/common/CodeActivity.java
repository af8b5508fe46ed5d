/*
 * Base Activity that handles server error codes through ErrorCodeIntfc. An empty response shows a
 * toast, code 601 starts a token fetch, and code 603 asks the user to log in again. Each 601 and
 * 603 handler first starts a VerifyLogThread carrying its code. The preferences in sp are opened
 * in onCreate and passed to the token handler, so the 601 paths need onCreate (or initVariable) to
 * have run.
 */
package com.branolio.gain.common;

import android.app.Activity;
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
 * 错误码监听父类。
 */
public class CodeActivity extends Activity implements ErrorCodeIntfc {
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
        // Opens the same preferences as onCreate, so callers can set sp without relying on
        // onCreate.
        sp = getSharedPreferences(Constants.getSharedPreferencesName(), MODE_PRIVATE);
    }

    @Override
    public void errorNull() {
        Toast.makeText(this, "网络访问出错", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void error601Finish() {
        new VerifyLogThread(601, this).start();

        // finish only asks for the activity to close, so the token fetch below still starts with
        // this activity as its context.
        this.finish();

        startGetToken(1);
    }

    @Override
    public void error603Finish() {
        new VerifyLogThread(603, this).start();

        // This activity closes only if the user taps the login button; cancel leaves it open.
        new AlertDialog.Builder(this).setTitle("登录失效").setMessage("请重新登录").setNegativeButton("取消", null).setPositiveButton("登录", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(CodeActivity.this, LoginActivity.class);
                CodeActivity.this.startActivity(intent);
                CodeActivity.this.finish();
            }
        }).show();
    }

    @Override
    public void error601() {
        new VerifyLogThread(601, this).start();

        startGetToken(1);
    }

    @Override
    public void error603() {
        new VerifyLogThread(603, this).start();

        // Unlike error603Finish, starting the login screen leaves this activity open beneath it.
        new AlertDialog.Builder(this).setTitle("登录失效").setMessage("请重新登录").setNegativeButton("取消", null).setPositiveButton("登录", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(CodeActivity.this, LoginActivity.class);
                CodeActivity.this.startActivity(intent);
            }
        }).show();
    }

    @Override
    public void error601Refresh() {
        new VerifyLogThread(601, this).start();

        startGetToken(2);
    }

    /**
     * 私有。获取Token。
     *
     * @param model 代表操作来源。1为直接执行，2为刷新操作
     */
    private void startGetToken(int model) {
        Looper looper = Looper.myLooper();
        // Looper.myLooper returns the calling thread's looper, so the handler runs its work on the
        // thread that reported the error, which therefore needs a looper.
        HomeTokenHandler mHandler = new HomeTokenHandler(this, sp, looper);
        new GetTokenThread(this, mHandler, model).start();
    }
}
