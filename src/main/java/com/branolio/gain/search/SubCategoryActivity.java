/*
 * Screen that lists the child categories of the category whose id and name arrive in the launching
 * Intent, and serves two callers. When the Intent carries "extra.from.post.inquiry", children come
 * from DBHelper.queryBackwardCategory, rows show no arrow, and tapping one returns the chosen
 * ProductCategoryVo as this activity's result. Otherwise children come from
 * DBHelper.queryProductCategory, rows show a right arrow, and tapping one opens
 * ProductResultActivity with the category's name and id. If the id extra is missing or no children
 * are found, no adapter is set and the list stays empty.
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
 * 二级类目
 * 
 */
public class SubCategoryActivity extends GCActivity implements OnClickListener, OnItemClickListener {

	private ListView listView;
	/**
	 * Stays null when no child categories were loaded; onItemClick checks for this.
	 */
	private SubCategoryAdapter subCategoryAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subcategory_activity);
		bindActivity(this);
		initViews();
		// Runs after initViews because it needs listView to exist.
		setSubCategoryAdapter();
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
		if (subCategoryAdapter != null) {
			ProductCategoryVo pcv = (ProductCategoryVo) subCategoryAdapter.getItem(position);
			if (pcv != null) {
				Intent intent = new Intent();
				Intent thisIntent = getIntent();
				if (thisIntent != null) {
					// Inquiry mode hands the selected category back to the caller and closes this
					// screen instead of opening results.
					if (thisIntent.hasExtra("extra.from.post.inquiry")) {
						intent.putExtra("extra.product.category.vo", pcv);
						setResult(RESULT_OK, intent);
						finish();
					} else {
						// Browsing mode flags the results screen that it was reached through
						// category selection, passing the category name and id.
						intent.putExtra("extra.from.check.category", true);
						intent.putExtra("extra.catalog.name", pcv.getCateName());
						intent.putExtra("extra.catalog.id", pcv.getCateId());
						startNextActivity(ProductResultActivity.class, intent);
					}
				}
			}
		}
	}

	private void initViews() {
		showArrowLeft();
		setArrowLeftClickListener(this);
		Intent intent = getIntent();
		if (intent != null) {
			// The title is set only when a name extra is present; otherwise the default title
			// stays.
			if (intent.hasExtra("extra.catalog.name")) {
				String catalog = intent.getStringExtra("extra.catalog.name");
				setTitleText(catalog);
			}
		}
		listView = (ListView) findViewById(R.id.subcategory_activity_listView);
		listView.setOnItemClickListener(this);
	}

	private void setSubCategoryAdapter() {
		List<ProductCategoryVo> items;
		Intent intent = getIntent();
		if (intent != null) {
			if (intent.hasExtra("extra.catalog.id")) {
				// The -1 default applies only if the extra exists but is not an int, since
				// hasExtra was checked first.
				int parentid = intent.getIntExtra("extra.catalog.id", -1);
				if (intent.hasExtra("extra.from.post.inquiry")) {// 发起询盘
					items = DBHelper.queryBackwardCategory(this, parentid);
				} else {
					items = DBHelper.queryProductCategory(this, parentid);
				}
				// An empty result leaves the list without an adapter, so no rows are shown or
				// clickable.
				if (!items.isEmpty()) {
					// Arrows hint at another screen to open; inquiry mode only returns a choice,
					// so they are hidden there.
					boolean arrowVisibly = true;
					if (intent.hasExtra("extra.from.post.inquiry")) {// 发起询盘
						arrowVisibly = false;
					}
					subCategoryAdapter = new SubCategoryAdapter(this, items, arrowVisibly);
					listView.setAdapter(subCategoryAdapter);
				}
			}
		}
	}

	private static class ViewHolder {
		public TextView tvContent;
	}

	private class SubCategoryAdapter extends BaseAdapter {

		/**
		 * Fixed per adapter; getView applies it to every row it binds.
		 */
		private boolean mArrowVisibly = true;
		private List<ProductCategoryVo> mItems = new ArrayList<ProductCategoryVo>();
		private Context mContext;

		public SubCategoryAdapter(Context context, List<ProductCategoryVo> items, boolean arrowVisibly) {
			mContext = context;
			mItems.clear();
			mItems.addAll(items);
			mArrowVisibly = arrowVisibly;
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
			ProductCategoryVo pcv = (ProductCategoryVo) getItem(position);
			// Row ids are the category ids, although onItemClick looks items up by position.
			return pcv.getCateId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.subcategory_list_item, parent, false);
				holder = new ViewHolder();
				holder.tvContent = (TextView) convertView.findViewById(R.id.item_txt);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ProductCategoryVo pcv = (ProductCategoryVo) getItem(position);
			if (pcv != null) {
				holder.tvContent.setText(pcv.getCateName());
			}
			// Set on each bind, with null when arrows are off, so the right drawable always
			// follows the flag on recycled rows.
			Drawable right = null;
			if (mArrowVisibly) {
				right = mContext.getResources().getDrawable(R.drawable.arrow_right_grey_normal);
			}
			holder.tvContent.setCompoundDrawablesWithIntrinsicBounds(null, null, right, null);
			return convertView;
		}
	}
}
