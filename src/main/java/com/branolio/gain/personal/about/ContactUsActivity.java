/*
 * Shows contact details. Tapping the phone row asks for confirmation and then places a call,
 * tapping the email row opens an app chooser to compose a mail, and two text fields are made
 * selectable and copyable. The phone number and the email address both come from string resources.
 */
package com.branolio.gain.personal.about;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.GCActivity;
import com.branolio.gain.util.CommonUtil;

public class ContactUsActivity extends GCActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity_contact_us);
		
		bindActivity(this);
		initViews();
	}
	@Override
	public void onResume(){
	    super.onResume();
	    StatService.onResume(this);
	}
	
	@Override
	public void onPause(){
	    super.onPause();
	    StatService.onPause(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_title_bar_ib_left:
			finish();
			break;
			
		case R.id.contact_us_activity_rl_tel:
			showAlertDialogForCall();
			break;
			
		case R.id.contact_us_activity_rl_email:
			String email = getResources().getString(R.string.branolio_email);
			// A mailto: URI with ACTION_SENDTO limits the chooser to apps that handle that scheme,
			// with the address already filled in as the recipient.
			Uri uri = Uri.parse("mailto:" + email);
			startActivity(Intent.createChooser(new Intent(Intent.ACTION_SENDTO,uri), "发送邮件"));
			break;
			
		default:
			break;
		}
	}
	
	private void initViews() {
	    showArrowLeft();
		setArrowLeftClickListener(this);
		setTitleText(R.string.contact_us);
		
		View vFreeTel = findViewById(R.id.contact_us_activity_rl_tel);
		vFreeTel.setOnClickListener(this);
		TextView tvEmail = (TextView) findViewById(R.id.contact_us_activity_tv_email);
        CommonUtil.setTextViewSelectAndCopy(tvEmail);
        TextView tvQQ = (TextView) findViewById(R.id.contact_us_activity_tv_qq);
        CommonUtil.setTextViewSelectAndCopy(tvQQ);
	}
	
	private void showAlertDialogForCall(){
		new AlertDialog.Builder(this)
		.setTitle("提醒")
		.setMessage("确定呼出?")
		.setNegativeButton("取消", null)
		.setPositiveButton("确定", 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String freeTel = getResources().getString(R.string.branolio_free_tel);
				// ACTION_CALL places the call directly, without the dialer asking first, so this
				// dialog is the only confirmation; it needs the CALL_PHONE permission.
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + freeTel));
				startActivity(intent);
			}
		}).show();
	}
	
}
