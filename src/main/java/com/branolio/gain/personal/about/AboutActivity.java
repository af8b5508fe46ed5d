/*
 * Shows the about screen with a version label and three entries that open the terms, about-us and
 * contact-us screens; the title bar's left arrow closes it. onClick dispatches on the view id to
 * startNextActivity, and analytics page tracking starts in onResume and stops in onPause.
 */
package com.branolio.gain.personal.about;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.GCActivity;

public class AboutActivity extends GCActivity implements View.OnClickListener{	
	private TextView tvVersion;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity);
		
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
		case R.id.about_activity_tv_terms:
			// Each entry opens its own screen and leaves this one on the back stack.
			startNextActivity(UseTermsActivity.class);
			break;

		case R.id.about_activity_tv_aboutUS:
			startNextActivity(AboutUsActivity.class);
			break;
			
		case R.id.about_activity_tv_contactUS:
			startNextActivity(ContactUsActivity.class);
			break;
			
		case R.id.common_title_bar_ib_left:
			finish();
			break;

		default:
			break;
		}
	}

	private void initViews() {
	    showArrowLeft();
		setArrowLeftClickListener(this);
		setTitleText(R.string.about);
		//显示程序版本号
		tvVersion = (TextView) findViewById(R.id.about_activity_tv_version);
		// The version text is a fixed literal rather than a value read from the package, so it
		// changes only when edited here.
		tvVersion.setText("1.7.1");

		TextView tvTerms = (TextView) findViewById(R.id.about_activity_tv_terms);
		tvTerms.setOnClickListener(this);
		TextView tvAboutUs = (TextView) findViewById(R.id.about_activity_tv_aboutUS);
		tvAboutUs.setOnClickListener(this);
		TextView tvContactUs = (TextView) findViewById(R.id.about_activity_tv_contactUS);
		tvContactUs.setOnClickListener(this);
	}
}
