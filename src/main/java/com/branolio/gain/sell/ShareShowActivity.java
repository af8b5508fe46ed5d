/*
 * Lets the user review and edit a piece of share text handed in by the caller, then returns it as
 * an activity result. onCreate reads the "shareCon" extra before building the UI so initView can
 * prefill the edit box, and initListener sends the back arrow, the title-bar text and the share
 * button to one onClick. Confirming sends the edited text back under the same "shareCon" key with
 * RESULT_OK. The back arrow ends with RESULT_CANCELED and no data.
 */
package com.branolio.gain.sell;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.GCActivity;

public class ShareShowActivity extends GCActivity implements View.OnClickListener {
	
	private String shareCon;
	
	//UI
	private EditText shareConView;
	private TextView shareBtnView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before setContentView and initView so the edit box can be filled with it as soon as
		// it is found.
		this.shareCon = this.getIntent().getStringExtra("shareCon");
		this.setContentView(R.layout.sell_share_activity);
		this.bindActivity(this);
		this.initView();
		this.initListener();
	}

	@Override
	public void onResume() {
		super.onResume();
		//百度统计
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		//百度统计
		StatService.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/****************************************************** custom method *******************************************************************************/
	/**
	 * 初始化UI
	 */
	private void initView(){
		this.showArrowLeft();
		this.showTextRight("分享");
		this.setTitleText("产品分享");
		
		this.shareConView		= (EditText)this.findViewById(R.id.sell_share_act_content);
		this.shareConView.setText(this.shareCon);
		this.shareBtnView		= (TextView)this.findViewById(R.id.sell_share_act_share_btn);
	}
	
	/**
	 * 初始化事件
	 */
	private void initListener(){
		this.setArrowLeftClickListener(this);
		this.setTextRightClickListener(this);
		this.shareBtnView.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.common_title_bar_ib_left){ //返回键
			// 0 is RESULT_CANCELED, so the caller gets no text back on this path.
			this.setResult(0);
			this.finish();
		}else if(v.getId() == R.id.common_title_bar_tv_right || v.getId() == R.id.sell_share_act_share_btn){ //分享
			// Re-read from the field so the result carries the user's edits rather than the
			// original extra; an empty field is rejected with a toast and the screen stays open.
			this.shareCon = this.shareConView.getText().toString();
			if(TextUtils.isEmpty(this.shareCon)){
				Toast.makeText(this, "请输入内容", Toast.LENGTH_SHORT).show();
			}else{
				Intent data = new Intent();
				data.putExtra("shareCon", this.shareCon);
				this.setResult(-1, data);
				this.finish();
			}
		}
	}


}
