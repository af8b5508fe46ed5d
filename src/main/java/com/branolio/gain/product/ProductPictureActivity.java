/*
 * Each URL from the detail becomes one PictureVo, and a copy of that list backs a
 * FragmentStatePagerAdapter on a FixedViewPager. The title counter follows the selected page
 * through onPageSelected. mSize is fixed once in onCreate and is shared by the start-position
 * check and setTitleCount. onClick serves both the back button and the page image's id, and the
 * image id toggles the head and bottom bar together.
 */
package com.branolio.gain.product;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.GCActivity;
import com.branolio.gain.gallery.GalleryFragmentImageDetail;
import com.branolio.gain.util.NumUtil;
import com.branolio.gain.vo.PictureVo;
import com.branolio.gain.vo.ProductDtlVo;
import com.branolio.gain.widget.FixedViewPager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 产品大图: the pictures of "proDetail" (ProductDtlVo) as zoomable GalleryFragmentImageDetail pages,
 * starting at "position". The title shows the counter, the bottom bar the name, price and
 * quantities; a tap on a picture hides or shows both bars.
 */
public class ProductPictureActivity extends GCActivity implements View.OnClickListener {

	private View mHead;
	private View mBottomBar;
	private TextView tvTitle;
	private int mSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_activity_picture);
		// pdv is null when the extra is absent; every use below is guarded, which leaves an empty
		// pager and a blank title.
		ProductDtlVo pdv = (ProductDtlVo) getIntent().getSerializableExtra("proDetail");
		int position = getIntent().getIntExtra("position", 0);

		mHead = findViewById(R.id.product_activity_picture_head);
		mBottomBar = findViewById(R.id.product_activity_picture_bottom_bar);
		tvTitle = (TextView) findViewById(R.id.product_activity_picture_title);
		findViewById(R.id.product_activity_picture_back).setOnClickListener(this);

		List<PictureVo> pictures = new ArrayList<PictureVo>();
		if (pdv != null && pdv.getPicUrls() != null) {
			for (String url : pdv.getPicUrls()) {
				PictureVo pv = new PictureVo();
				pv.picUrl = url;
				pictures.add(pv);
			}
		}
		// mSize must be set before any setTitleCount call, since the counter text is built from
		// it.
		mSize = pictures.size();
		if (pdv != null) {
			((TextView) mBottomBar).setText(buildInfo(pdv));
		}

		FixedViewPager pager = (FixedViewPager) findViewById(R.id.product_activity_picture_pager);
		pager.setAdapter(new PicturePagerAdapter(getSupportFragmentManager(), pictures));
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setTitleCount(position);
			}
		});
		// Page 0 is already the pager's default, and an out-of-range value is ignored: position 5
		// with 3 pictures stays on page 0.
		if (position > 0 && position < mSize) {
			pager.setCurrentItem(position);
		}
		// The counter is set directly here so the start page also shows it when setCurrentItem was
		// skipped; with position 5 and 3 pictures, the format gets (1, 3).
		setTitleCount(position < mSize ? position : 0);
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
	 * The page fragments load their pictures through this loader.
	 */
	public ImageLoader getImageLoader() {
		return mImageLoader;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.product_activity_picture_back:
			finish();
			break;
		case R.id.product_fragment_image_detail_image:
			// The head's current state decides the new value for both bars, so they always show or
			// hide together.
			int visibility = mHead.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
			mHead.setVisibility(visibility);
			mBottomBar.setVisibility(visibility);
			break;
		}
	}

	private void setTitleCount(int position) {
		// The counter is 1-based: page index 2 of 5 passes (3, 5) to the format string, and with
		// no pictures the title is empty.
		tvTitle.setText(mSize > 0 ? getString(R.string.product_picture_title, position + 1, mSize) : "");
	}

	/** Name, then price (0 is negotiable), minimum order and supply (0 is unlimited). */
	private String buildInfo(ProductDtlVo pdv) {
		String unit = pdv.getUnitStr() == null ? "" : pdv.getUnitStr();
		String price = pdv.getPrice() == 0d ? "价格：" + getString(R.string.negotiable)
				: getString(R.string.product_picture_price, NumUtil.formatDecimal(pdv.getPrice()));
		// The unit is appended only to a non-zero count: minBuy 10 with unit "pcs" gives "10pcs",
		// and a null unit gives "10".
		String min = pdv.getMinBuy() == 0 ? getString(R.string.unlimited) : pdv.getMinBuy() + unit;
		String max = pdv.getMaxBuy() == 0 ? getString(R.string.unlimited) : pdv.getMaxBuy() + unit;
		return pdv.getProName() + "\n" + price + "\n" + getString(R.string.product_picture_minbuy, min) + "  "
				+ getString(R.string.product_picture_maxbuy, max);
	}

	private static class PicturePagerAdapter extends FragmentStatePagerAdapter {
		private List<PictureVo> mPictures = new ArrayList<PictureVo>();

		public PicturePagerAdapter(FragmentManager fm, List<PictureVo> pictures) {
			super(fm);
			// The pictures are copied, so later changes to the caller's list do not alter
			// getCount.
			mPictures.addAll(pictures);
		}

		@Override
		public int getCount() {
			return mPictures.size();
		}

		@Override
		public Fragment getItem(int position) {
			// A fresh fragment is built per page from its PictureVo alone, since the state adapter
			// may destroy and recreate pages as they scroll.
			return GalleryFragmentImageDetail.newInstance(mPictures.get(position));
		}
	}
}
