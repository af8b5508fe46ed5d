/*
 * Shows the stored user's account, name, email and contact phone, marking email and phone as
 * verified or not. onCreate sets up the title bar and then calls initDatas to fill the rows from
 * GCApp.getUerVo(). When something is still missing or unverified, initDatas also shows the title
 * bar's right text, which opens EditInfoActivity for a result. A RESULT_OK reply runs initDatas
 * again.
 */
package com.branolio.gain.personal;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.GCActivity;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.util.RegexUtil;
import com.branolio.gain.vo.UserVo;

/**
 * 描述：个人信息页面
 */
public class PersonalInfoActivity extends GCActivity implements View.OnClickListener {
	/**
	 * Request code for EditInfoActivity; onActivityResult reloads only when this code comes back
	 * together with RESULT_OK.
	 */
	private static final int REQUEST_CODE_EIDT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_activity_info);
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
    
	/**
	 * 描述：编辑信息成功返回后，重新加载信息
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	if(requestCode == REQUEST_CODE_EIDT && resultCode == RESULT_OK) {
    		initDatas();
    	}
	}
    
    /**
     * 事件处理
     */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.common_title_bar_ib_left://返回
		{
			finish();
		}
			break;
		case R.id.common_title_bar_tv_right://编辑基本信息
		{
			startNextActivityForResult(EditInfoActivity.class, REQUEST_CODE_EIDT);
		}
			break;
		}
	}
	/**
	 * 描述：初始化标题栏
	 */
	private void initViews() {
		showArrowLeft();
		setArrowLeftClickListener(this);
		setTitleText(R.string.personal_info);
	}
	/**
	 * 描述：初始化数据，以原用户信息填充
	 */
	private void initDatas() {
		// With no stored user every row keeps its layout text and the edit button is not shown.
		UserVo uv = GCApp.getUerVo();
		if(uv == null) return;
		
		// A row is written only when its value passes its check, so a row skipped on a reload
		// keeps whatever text it had before.
		String username = uv.getUsername();
		// Stays null when the username is empty, which lets the edit-button test at the end skip
		// username.startsWith on a null username.
		String mobile = null;
		if(!TextUtils.isEmpty(username)) {
			// The username minus its first two characters, e.g. "gc13800000000" gives
			// "13800000000". The account row is filled unless the name starts with "gc" and
			// has a mobile-looking rest.
			mobile = username.startsWith("gc", 0) ? username.substring(2) : "";
			//显示用户账号
			if(!(username.startsWith("gc", 0) && RegexUtil.isMobile(mobile))) {//非gc开头，或去掉前两位后不为手机号
				TextView tvAccount = (TextView)findViewById(R.id.personal_info_activity_tv_account);
				tvAccount.setText(username);
			}
		}
		//显示用户姓名
		if(!TextUtils.isEmpty(uv.getName())) {
			TextView tvName = (TextView)findViewById(R.id.personal_info_activity_tv_name);
			tvName.setText(uv.getName());
		}
		//显示用户邮箱
		String email = uv.getEmail();
		TextView tvEmail = (TextView)findViewById(R.id.personal_info_activity_tv_email);
		// An isEmail of 0 is the unverified case; any other value takes the verified branch.
		if(uv.getIsEmail() == 0) {
			//用户邮箱非空，且不为139手机邮箱，则显示“邮箱（未认证）”
			if(!TextUtils.isEmpty(email) && !RegexUtil.is139Email(email)) {
				String emailText = getResources().getString(R.string.personal_info_not_verified, email);
				tvEmail.setText(emailText);
			}
		} else {
			if(!TextUtils.isEmpty(email)) {
				String emailText = getResources().getString(R.string.personal_info_verified, email);
				tvEmail.setText(emailText);
			}
		}
		//显示联系电话
		String concatcMobile = uv.getMobile();
		TextView tvMobile = (TextView)findViewById(R.id.personal_info_activity_tv_mobile);
		//非认证用户，若用户电话非空，则显示“联系电话（未认证）”
		if(uv.getIsMobile() == 0) {
			if(!TextUtils.isEmpty(concatcMobile)) {
				String concatcMobileText = 
					getResources().
					getString(R.string.personal_info_not_verified, concatcMobile);
				tvMobile.setText(concatcMobileText);
			}
		}//手机认证用户，则显示“联系电话（已认证）”
		else {
			String concatcMobileText = getResources().getString(R.string.personal_info_verified, concatcMobile);
			tvMobile.setText(concatcMobileText);
		}
		//自动生成的账号、姓名为空或手机、邮箱有一项未认证时显示编辑按钮
		if(mobile != null && username.startsWith("gc", 0) && RegexUtil.isMobile(mobile) || TextUtils.isEmpty(uv.getName())
				|| uv.getIsMobile() == 0 || uv.getIsEmail() == 0) {
			showTextRight(R.string.edit);
			setTextRightClickListener(this);
		}
	}
}
