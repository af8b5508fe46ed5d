/*
 * Shows a three-page swipeable introduction with a row of three dot indicators and a back button.
 * initViews inflates the pages into pageViews, which GuideAdapter serves to the ViewPager by
 * index. It also binds the dots in imageViews, which the page-change listener recolours so the
 * selected page's dot is white and the rest translucent. Pressing back closes the screen; unless
 * it was opened with the extra.from.me.fragment extra, it first records that the first run is done
 * and hands MainActivity to startNextActivity.
 */
package com.branolio.gain;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branolio.gain.common.GCActivity;
import com.branolio.gain.util.Constants;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends GCActivity implements View.OnClickListener {

	private ViewPager viewPager;
	/**
	 * Dot indicators indexed like the pages; the size 3 must match the number of views in
	 * pageViews, because onPageSelected indexes this array by page position.
	 */
	private ImageView[] imageViews = new ImageView[3];
	private List<View> pageViews = new ArrayList<View>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_activity);
		this.bindActivity(this);
		initViews();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.guide_activity_btn_back) {
			Intent intent = getIntent();
			// Without the extra this is the first-run path: key.firstrun is stored as false and
			// fromSplash is set true, which MainActivity.onCreate reads so it does not exit the
			// process when no token exists yet.
			if (!intent.hasExtra("extra.from.me.fragment")) {
				SharedPreferences sp = this.getSharedPreferences(Constants.getSharedPreferencesName(), Context.MODE_PRIVATE);
				if (sp != null) {
					SharedPreferences.Editor editor = sp.edit();
					editor.putBoolean("key.firstrun", false);
					editor.commit();
				}
				Intent data = new Intent();
				data.putExtra("fromSplash", true);
				this.startNextActivity(MainActivity.class, data);
			}
			finish();
		}
	}

	private void initViews() {
		LayoutInflater inflater = this.getLayoutInflater();
		View pagerViewFirst = inflater.inflate(R.layout.guide_pager_first, null);
		View pagerViewSecond = inflater.inflate(R.layout.guide_pager_second, null);
		View pagerViewThird = inflater.inflate(R.layout.guide_pager_third, null);

		pageViews = new ArrayList<View>();
		pageViews.add(pagerViewFirst);
		pageViews.add(pagerViewSecond);
		pageViews.add(pagerViewThird);

		ImageView ivFirst = (ImageView) this.findViewById(R.id.guide_point_first);
		ivFirst.setBackgroundResource(R.drawable.point_white);
		imageViews[0] = ivFirst;
		ImageView ivSecond = (ImageView) this.findViewById(R.id.guide_point_second);
		ivSecond.setBackgroundResource(R.drawable.point_translucent);
		imageViews[1] = ivSecond;
		ImageView ivThird = (ImageView) this.findViewById(R.id.guide_point_third);
		ivThird.setBackgroundResource(R.drawable.point_translucent);
		imageViews[2] = ivThird;

		viewPager = (ViewPager) this.findViewById(R.id.guide_viewPager);
		viewPager.setAdapter(new GuideAdapter());
		viewPager.setOnPageChangeListener(this.onPageChangeListener);

		TextView tvBack = (TextView) this.findViewById(R.id.guide_activity_btn_back);
		tvBack.setOnClickListener(this);
	}

	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
		public void onPageSelected(int position) {
			for (int i = 0; i < imageViews.length; i++) {
				// Each pass whitens the selected dot and dims the others; e.g. position 1 ends
				// with dot 1 white and dots 0 and 2 translucent.
				imageViews[position].setBackgroundResource(R.drawable.point_white);
				if (position != i) {
					imageViews[i].setBackgroundResource(R.drawable.point_translucent);
				}
			}
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
		public void onPageScrollStateChanged(int state) {}
	};

	private class GuideAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageViews.size();
		}

		/**
		 * The pages are built once, so instantiating only attaches the stored view and returns it
		 * as its own key, which isViewFromObject matches by identity; destroyItem detaches the
		 * same view and keeps it for reuse.
		 */
		@Override
		public Object instantiateItem(View v, int position) {
			((ViewPager) v).addView(pageViews.get(position));
			return pageViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewGroup) container).removeView((View) object);
		}
	}
}
