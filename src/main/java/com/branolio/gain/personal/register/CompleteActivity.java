/*
 * Shows the registration-complete screen. It reads the mobile number passed in the "extra.mobile"
 * extra and shows it as the account, with its last six characters as the password. The user can
 * then go on to profile editing or close the screen. onCreate binds the base activity first, then
 * wires the title bar and the two text buttons, and only then fills in the data.
 */
package com.branolio.gain.personal.register;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.GCActivity;
import com.branolio.gain.personal.EditInfoActivity;

public class CompleteActivity extends GCActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_activity_complete);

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

    /**
     * The back arrow and the enter button both just close this screen. Only the info button opens
     * the profile editor.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_bar_ib_left:
                finish();
                break;
            case R.id.complete_activity_tv_info:
                // 跳转到完善信息
                startNextActivity(EditInfoActivity.class);
                break;
            case R.id.complete_activity_tv_enter:
                finish();
                break;
        }
    }

    private void initViews(){
        showArrowLeft();
        setArrowLeftClickListener(this);
        setTitleText(R.string.register);

        TextView tvInfo = (TextView) findViewById(R.id.complete_activity_tv_info);
        tvInfo.setOnClickListener(this);

        TextView tvEnter = (TextView) findViewById(R.id.complete_activity_tv_enter);
        tvEnter.setOnClickListener(this);

    }

    private void initDatas(){
        Intent intent = getIntent();

        // Nothing is filled in unless a non-empty mobile was passed, so opening this screen
        // without the extra leaves both fields as laid out.
        if(intent != null){
            String mobile = intent.getStringExtra("extra.mobile");
            if(!TextUtils.isEmpty(mobile)){
                TextView tvMobile = (TextView) findViewById(R.id.complete_activity_tv_account);
                tvMobile.setText(mobile);

                // Takes the last six characters, the same rule registration uses to store the
                // password; e.g. 13800138000 yields 138000. A value shorter than six characters
                // makes substring throw.
                String password = mobile.substring(mobile.length() - 6, mobile.length());
                TextView tvPassword = (TextView) findViewById(R.id.complete_activity_tv_password);
                tvPassword.setText(password);
            }
        }
    }

}
