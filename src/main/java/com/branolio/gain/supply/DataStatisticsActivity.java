/*
 * Shows a statistics menu whose three entries each open a separate activity, plus a back arrow
 * that closes the screen. initView registers this activity as the click listener for all of them,
 * and onClick maps the clicked view id to the class to start.
 */
package com.branolio.gain.supply;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.branolio.gain.R;
import com.branolio.gain.common.GCActivity;

/**
 * 数据统计页
 */
public class DataStatisticsActivity extends GCActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.supply_activity_data_statistics);
        bindActivity(this);
        initView();
	}

	@Override
	public void onClick(View v) {
		// cls stays null for the back arrow and unknown ids, so only the three entries start an
		// activity.
		Class<?> cls = null;
		switch (v.getId()) {
		case R.id.common_title_bar_ib_left:
			finish();
			break;
		case R.id.supply_activity_data_statistics_tv_baiduRecords:
			cls = ProductRecordActivity.class;
			break;
		case R.id.supply_activity_data_statistics_tv_flowKeywords:
			cls = KeywordRankActivity.class;
			break;
		case R.id.supply_activity_data_statistics_tv_flowstatistics:
			cls = FlowStatisticsActivity.class;
			break;
		default:
			break;
		}
		if (cls != null) {
			startNextActivity(cls);
		}
	}

	private void initView() {
		showArrowLeft();
		setArrowLeftClickListener(this);
		setTitleText(R.string.supply_data_statistics);
		
		TextView tvBaiduIncluded = 
				(TextView) findViewById(R.id.supply_activity_data_statistics_tv_baiduRecords);
		tvBaiduIncluded.setOnClickListener(this);
		TextView tvFlowKeywords = 
				(TextView) findViewById(R.id.supply_activity_data_statistics_tv_flowKeywords);
		tvFlowKeywords.setOnClickListener(this);
		TextView tvFlowStatistics = 
				(TextView) findViewById(R.id.supply_activity_data_statistics_tv_flowstatistics);
		tvFlowStatistics.setOnClickListener(this);
	}
}
