/*
 * Shows the about text from its layout under the shared title bar. The left arrow is the only
 * click target and finishes the screen, and onResume and onPause report the screen to StatService.
 */
package com.branolio.gain.personal.about;

import android.os.Bundle;
import android.view.View;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.GCActivity;

/**
 * 关于我们：一段介绍文字（布局里的 about_us_activity_tv_content）。
 */
public class AboutUsActivity extends GCActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity_about_us);

		bindActivity(this);
		initViews();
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

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.common_title_bar_ib_left) {
			finish();
		}
	}

	private void initViews() {
		showArrowLeft();
		setArrowLeftClickListener(this);
		setTitleText(R.string.about_us);
	}
}
