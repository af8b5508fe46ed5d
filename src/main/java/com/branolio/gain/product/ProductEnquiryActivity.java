/*
 * Shows an enquiry-sheet screen with a back arrow, a title and a right-hand send label, and
 * reports page visits to Baidu Mobile Statistics on resume and pause.
 */
package com.branolio.gain.product;

import android.os.Bundle;
import android.view.View;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.GCActivity;

public class ProductEnquiryActivity extends GCActivity implements View.OnClickListener{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.product_activity_enquiry);
		bindActivity(this);
		
		initView();
		initListener();
		
		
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

	private void initView() {
		showArrowLeft();
		setTitleText("询价单");
		showTextRight("发送");
	}
	
	private void initListener() {
		// Only the back arrow gets this listener; the right-hand send label has no click handler
		// here, so tapping it does nothing.
		setArrowLeftClickListener(this);
	}
	
	@SuppressWarnings("unused")
	private void setValueForAttr() {
	}
	
	

	@Override
	public void onClick(View v) {
		// The only case handled is the back arrow, which closes the screen; clicks from any other
		// view fall through the switch unchanged.
		switch (v.getId()) {
		case R.id.common_title_bar_ib_left: // 返回
			finish();
			break;
		}
		
	}

}
