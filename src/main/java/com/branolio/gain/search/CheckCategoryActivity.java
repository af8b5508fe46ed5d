/*
 * Shows the top-level categories under parent id 0. Each tap queries the same source for children
 * to choose between drilling down, returning the category, or opening results. fromPostInquiry is
 * read once in onCreate and selects both the database used by queryCategories and the branch taken
 * in onItemClick. In that mode the sub-category screen is started for a result, and
 * onActivityResult relays its OK result and closes this screen, so the pick travels back through
 * here to the original caller.
 */
package com.branolio.gain.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.GCActivity;
import com.branolio.gain.util.DBHelper;
import com.branolio.gain.vo.ProductCategoryVo;

import java.util.ArrayList;
import java.util.List;

/**
 * 一级类目. Browsing (from the search tab) reads cate_fore.db and opens SubCategoryActivity, or the
 * product results of a category without children. With "extra.from.post.inquiry" it reads
 * cate_back.db, and the category picked in SubCategoryActivity (or a top category without
 * children) comes back to the caller as RESULT_OK with "extra.product.category.vo".
 */
public class CheckCategoryActivity extends GCActivity implements OnClickListener, OnItemClickListener {

	/**
	 * Matched in onActivityResult to recognise the sub-category screen's reply.
	 */
	private static final int REQUEST_SUB_CATEGORY = 1;
	private boolean fromPostInquiry;
	private CategoryAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.check_category_activity);
		bindActivity(this);
		// Only the presence of the extra counts; its value is never read.
		fromPostInquiry = getIntent().hasExtra("extra.from.post.inquiry");
		showArrowLeft();
		setArrowLeftClickListener(this);
		setTitleText(R.string.check_category);
		ListView listView = (ListView) findViewById(R.id.check_category_activity_listView);
		listView.setOnItemClickListener(this);
		// Parent id 0 yields the top-level categories.
		mAdapter = new CategoryAdapter(this, queryCategories(0));
		listView.setAdapter(mAdapter);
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
		switch (v.getId()) {
		case R.id.common_title_bar_ib_left:
			finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ProductCategoryVo pcv = (ProductCategoryVo) mAdapter.getItem(position);
		Intent intent = new Intent();
		// A tap runs one more query for the tapped category's children; an empty list marks it as
		// a leaf.
		if (!queryCategories(pcv.getCateId()).isEmpty()) {
			intent.putExtra("extra.catalog.id", pcv.getCateId());
			intent.putExtra("extra.catalog.name", pcv.getCateName());
			// Only in this mode is the sub screen started for a result, and the flag is forwarded
			// to it as true.
			if (fromPostInquiry) {
				intent.putExtra("extra.from.post.inquiry", true);
				startNextActivityForResult(SubCategoryActivity.class, intent, REQUEST_SUB_CATEGORY);
			} else {
				startNextActivity(SubCategoryActivity.class, intent);
			}
		} else if (fromPostInquiry) {
			intent.putExtra("extra.product.category.vo", pcv);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			// A browsed leaf opens the product results, marked as coming from category browsing.
			intent.putExtra("extra.from.check.category", true);
			intent.putExtra("extra.catalog.name", pcv.getCateName());
			intent.putExtra("extra.catalog.id", pcv.getCateId());
			startNextActivity(ProductResultActivity.class, intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK reply with data from the sub screen is relayed; a cancel leaves this list
		// open for another pick.
		super.onActivityResult(requestCode, resultCode, data);
		// The sub-category screen's pick is handed on unchanged to whoever asked for a category.
		if (requestCode == REQUEST_SUB_CATEGORY && resultCode == RESULT_OK && data != null) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

	/**
	 * The list and the children check in onItemClick both go through here, so they always read the
	 * same database.
	 */
	private List<ProductCategoryVo> queryCategories(int parentid) {
		return fromPostInquiry ? DBHelper.queryBackwardCategory(this, parentid)
				: DBHelper.queryProductCategory(this, parentid);
	}

	private class CategoryAdapter extends BaseAdapter {

		private List<ProductCategoryVo> mItems = new ArrayList<ProductCategoryVo>();
		private Context mContext;

		public CategoryAdapter(Context context, List<ProductCategoryVo> items) {
			mContext = context;
			mItems.addAll(items);
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is the category id.
			return mItems.get(position).getCateId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, so the text and arrow are set on every call to overwrite
			// the old row's values.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.check_category_list_item, parent, false);
			}
			TextView tvContent = (TextView) convertView.findViewById(R.id.item_txt);
			tvContent.setText(mItems.get(position).getCateName());
			// Every row gets the right arrow, leaf categories included.
			Drawable right = mContext.getResources().getDrawable(R.drawable.arrow_right_grey_normal);
			tvContent.setCompoundDrawablesWithIntrinsicBounds(null, null, right, null);
			return convertView;
		}
	}
}
