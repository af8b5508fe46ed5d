/*
 * Lists the recently browsed rows kept by SearchDBHelper, one category at a time, and lets the
 * user open, delete or clear them. onResume and every radio change call setBrowseData, which
 * queries the store and refills the inner adapter. Deleting and clearing go through a confirmation
 * dialog that writes to the store and then calls setBrowseData again. mCategory is the shared
 * state: it picks the query, the detail screen a tap opens and the rows a deletion touches, so it
 * has to match what the adapter currently holds.
 */
package com.branolio.gain.search;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.GCActivity;
import com.branolio.gain.company.CompanyDetailActivity;
import com.branolio.gain.product.ProductDetailActivity;
import com.branolio.gain.vo.RecentBrowseVo;

import java.util.ArrayList;
import java.util.List;

/**
 * 最近浏览: the products (category 0) or companies (category 1) saved by the result lists, newest
 * first. A tap opens the detail screen, a long press deletes one row, "清空" clears the category.
 */
public class RecentBrowseActivity extends GCActivity implements OnClickListener, OnCheckedChangeListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private ListView listView;
	private TextView textView;
	private BrowseAdapter browseAdapter;
	/**
	 * Starts at 0, so the first load from onResume shows products until the radio group reports a
	 * change.
	 */
	private int mCategory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recent_browse_activity);
		bindActivity(this);
		showArrowLeft();
		setArrowLeftClickListener(this);
		setTitleText(R.string.recent_browse);
		showTextRight("清空");
		setTextRightClickListener(this);

		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.recent_browse_acitivity_radioGroup);
		radioGroup.setOnCheckedChangeListener(this);
		textView = (TextView) findViewById(R.id.recent_browse_activity_textView);
		listView = (ListView) findViewById(R.id.recent_browse_activity_listView);
		browseAdapter = new BrowseAdapter(this);
		listView.setAdapter(browseAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
		// Reloaded on every return: a detail screen opened from here may have saved new rows.
		setBrowseData();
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
		case R.id.common_title_bar_tv_right:
			// The clear dialog is offered only while rows are shown; -1 is the value
			// showDeleteTips reads as "clear the whole category".
			if (browseAdapter.getCount() > 0) {
				showDeleteTips(-1);
			}
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any checked id other than the company button maps to products, including -1 when the
		// group is cleared.
		mCategory = checkedId == R.id.recent_browse_acitivity_rb_company ? 1 : 0;
		// Reloading here keeps the adapter in step with mCategory, which onItemClick and
		// showDeleteTips both read.
		setBrowseData();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		RecentBrowseVo rbv = (RecentBrowseVo) browseAdapter.getItem(position);
		Intent intent = new Intent();
		// Companies and products open different screens under different extra keys; the stored id
		// is passed unchanged.
		if (mCategory == 1) {
			intent.putExtra("extra.company.id", rbv.getId());
			startNextActivity(CompanyDetailActivity.class, intent);
		} else {
			intent.putExtra("productId", rbv.getId());
			startNextActivity(ProductDetailActivity.class, intent);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning true consumes the long press, so no item click follows it.
		showDeleteTips(((RecentBrowseVo) browseAdapter.getItem(position)).getId());
		return true;
	}

	/**
	 * At most 20 rows, newest first; an empty category shows its "no record" text.
	 */
	private void setBrowseData() {
		List<RecentBrowseVo> items = SearchDBHelper.queryRecentBrowsesByCategory(this, mCategory, 20);
		// The adapter clears its own list before adding, so an empty result also removes the old
		// rows.
		browseAdapter.setData(items);
		if (items.isEmpty()) {
			textView.setText(mCategory == 1 ? R.string.no_company_browse_record : R.string.no_product_browse_record);
			textView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			textView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * @param id the row to delete, or -1 to clear the shown category
	 */
	private void showDeleteTips(final int id) {
		// Captured when the dialog opens, so the confirm button acts on the category named in the
		// message, not on whatever mCategory holds when it is pressed.
		final int category = mCategory;
		String what = category == 1 ? "企业" : "产品";
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("提醒")
				.setMessage(id == -1 ? "确定要清空" + what + "浏览记录吗？" : "确定要删除这条浏览记录吗？")
				.setNegativeButton("取消", null)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// For example, id -1 removes every stored row of the category, while id 57
						// removes only that record within the category.
						if (id == -1) {
							SearchDBHelper.clearRecentBrowseByCategory(RecentBrowseActivity.this, category);
						} else {
							SearchDBHelper.deleteRecentBrowseRecord(RecentBrowseActivity.this, category, id);
						}
						// Reloading afterwards updates the list, and shows the empty text once the
						// last row is gone.
						setBrowseData();
					}
				}).show();
	}

	private class BrowseAdapter extends BaseAdapter {

		/**
		 * Starts empty, so getCount is 0 before the first load and the clear action does nothing.
		 */
		private List<RecentBrowseVo> mItems = new ArrayList<RecentBrowseVo>();
		private Context mContext;

		public BrowseAdapter(Context context) {
			mContext = context;
		}

		public void setData(List<RecentBrowseVo> items) {
			mItems.clear();
			mItems.addAll(items);
			notifyDataSetChanged();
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
			// The stored record id also serves as the adapter's row id.
			return mItems.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflated rows are reused for other positions, so both branches below set the price
			// view's visibility; otherwise a recycled company row could keep a product price.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.recent_browse_list_item, parent, false);
			}
			RecentBrowseVo rbv = mItems.get(position);
			((TextView) convertView.findViewById(R.id.item_txt)).setText(rbv.getName());
			TextView tvPrice = (TextView) convertView.findViewById(R.id.item_tv_price);
			// Only product rows carry a price; 0 is shown as negotiable.
			Integer category = rbv.getCategory();
			if (category != null && category == 0) {
				Double price = rbv.getPrice();
				// Example: a missing price or 0.0 shows the negotiable text, while 12.5 shows
				// "12.5元".
				if (price == null || price == 0d) {
					tvPrice.setText(R.string.negotiable);
				} else {
					tvPrice.setText(price + "元");
				}
				tvPrice.setVisibility(View.VISIBLE);
			} else {
				tvPrice.setVisibility(View.GONE);
			}
			return convertView;
		}
	}
}
