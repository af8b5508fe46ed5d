/*
 * Shows the latitude and longitude passed in by the caller, or a notice when none is known; the
 * back button is its only action.
 */
package com.branolio.gain.shop;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.GCActivity;

import java.util.Locale;

/**
 * 商铺位置：显示 ShopMainActivity 传来的经纬度（extra "lat"/"lng"，double）。未取到位置时（NaN，或两者都为0）
 * 提示尚未设置。
 */
public class ShopLocationActivity extends GCActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.shop_location_activity);
		this.bindActivity(this);
		this.initView();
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
	public void onClick(View v) {
		if (v.getId() == R.id.common_title_bar_ib_left) { //返回
			this.finish();
		}
	}

	/**
	 * 初始化UI
	 */
	private void initView() {
		this.showArrowLeft();
		this.setArrowLeftClickListener(this);
		this.setTitleText("商铺位置");

		// NaN as the default marks a missing extra, so an absent extra and a known-unknown
		// position take the same branch.
		double lat = this.getIntent().getDoubleExtra("lat", Double.NaN);
		double lng = this.getIntent().getDoubleExtra("lng", Double.NaN);
		TextView contentView = (TextView) this.findViewById(R.id.shop_location_content);
		// Example: lat 0 with lng 0 counts as unset, but lat 0 with lng 113.5 is shown.
		if (Double.isNaN(lat) || Double.isNaN(lng) || (lat == 0 && lng == 0)) {
			contentView.setText("暂未获取到商铺位置");
		} else {
			// Locale.CHINA fixes the decimal point; six places means 22.5 is shown as 22.500000.
			contentView.setText(String.format(Locale.CHINA, "纬度：%.6f\n经度：%.6f", lat, lng));
		}
	}
}
