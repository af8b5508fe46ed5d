/*
 * Screen that lists up to 20 past search words for either products (category 0) or companies
 * (category 1), switched by a radio group. Each reload queries SearchDBHelper, then either shows
 * an empty-state message or fills HistoryAdapter with the words plus one extra row of type 1 that
 * acts as a "clear history" button. The adapter renders two row layouts by SearchHistoryVo type:
 * tapping a word opens the matching result screen, its pencil icon reopens SearchActivity with
 * that word, and the clear row asks for confirmation, deletes that category's history and reloads.
 * The adapter is created once and then refilled on later reloads.
 */
package com.branolio.gain.search;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.GCActivity;
import com.branolio.gain.vo.SearchHistoryVo;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索历史
 */
public class SearchHistoryActivity extends GCActivity implements OnClickListener, OnCheckedChangeListener {

	/**
	 * Holds the words; hidden when the current category has no history.
	 */
	private ListView listView;
	private HistoryAdapter historyAdapter;
	/**
	 * Empty-state message; shown in place of the list.
	 */
	private TextView textView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_history_activity);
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
		switch (v.getId()) {
		case R.id.common_title_bar_ib_left:
			finish();
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any checked button other than the company one falls back to product history (0).
		int category = 0;
		switch (checkedId) {
		case R.id.search_history_acitivity_rb_company:
			category = 1;
			break;
		}
		setHistoryAdapter(category);
	}

	private void initViews() {
		showArrowLeft();
		setArrowLeftClickListener(this);
		setTitleText(R.string.search_history);

		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.search_history_acitivity_radioGroup);
		radioGroup.setOnCheckedChangeListener(this);
		textView = (TextView) findViewById(R.id.search_history_activity_textView);
		listView = (ListView) findViewById(R.id.search_history_activity_listView);
		// Product history is loaded first, matching the radio button expected to be checked
		// initially.
		setHistoryAdapter(0);
	}

	/**
	 * 设置适配器
	 * 
	 * @param category
	 */
	private void setHistoryAdapter(int category) {
		// Reads at most 20 rows of this category, newest mId first, and never receives null from
		// the helper.
		List<SearchHistoryVo> items = SearchDBHelper.querySearchHistorisByCategory(this, category, 20);
		if (items.isEmpty()) {
			// Only 0 and 1 map to a message; any other category would pass 0 to setText.
			int resid = 0;
			if (category == 0) {
				resid = R.string.no_product_search_record;
			} else if (category == 1) {
				resid = R.string.no_company_search_record;
			}
			textView.setText(resid);
			textView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			textView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			String strClear = getString(R.string.clear_search_history);
			// Synthetic last row with type 1 and the localized "clear" text; getView turns it into
			// the clear button rather than a word row.
			SearchHistoryVo shv = new SearchHistoryVo();
			shv.setType(1);
			shv.setWord(strClear);
			items.add(shv);

			// First load creates and attaches the adapter; later loads replace its data and
			// category in place, then notify so the list redraws.
			if (historyAdapter == null) {
				historyAdapter = new HistoryAdapter(this, category, items);
				listView.setAdapter(historyAdapter);
			} else {
				historyAdapter.setData(items);
				historyAdapter.setCetegory(category);
				historyAdapter.notifyDataSetChanged();
			}
		}
	}

	private void showClearTips(final int category) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle("提醒");
		StringBuilder sb = new StringBuilder();
		sb.append("确定要清空");
		if (category == 0) {
			sb.append("产品");
		} else if (category == 1) {
			sb.append("企业");
		}
		sb.append("搜索历史吗？");
		builder.setMessage(sb);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog opens only from an adapter row, so the adapter exists; the reload
				// after clearing finds no rows and switches to the empty message.
				if (historyAdapter != null) {
					SearchDBHelper.clearSearchHistoryByCategory(SearchHistoryActivity.this, category);
					historyAdapter.clearData();
					historyAdapter.notifyDataSetChanged();
					setHistoryAdapter(category);
				}
			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create();
		builder.show();
	}

	/**
	 * Base holder with the text view; ViewHolder adds the pencil icon used by word rows.
	 */
	private static class Holder {
		public TextView textView;
	}

	private static class ViewHolder extends Holder {
		public ImageView ivPencil;
	}

	private class HistoryAdapter extends BaseAdapter {

		/**
		 * Filled by copying the caller's list, so later changes to that list do not reach the
		 * adapter.
		 */
		private List<SearchHistoryVo> mItems = new ArrayList<SearchHistoryVo>();
		private Context mContext;
		/**
		 * Category shown at the moment; the clear row passes it to the confirmation dialog.
		 */
		private int mCategory;

		public HistoryAdapter(Context context, int category, List<SearchHistoryVo> items) {
			mContext = context;
			mCategory = category;
			mItems.clear();
			mItems.addAll(items);
		}

		public void setData(List<SearchHistoryVo> items) {
			mItems.clear();
			mItems.addAll(items);
		}

		public void clearData() {
			mItems.clear();
		}

		public void setCetegory(int category) {
			mCategory = category;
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
			// Rows have no stable ids; every row reports 0.
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			SearchHistoryVo shv = (SearchHistoryVo) getItem(position);
			// The type must be 0 (word row) or 1 (clear row) to stay within the two view types
			// declared below.
			return shv.getType();
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			// Type 1 is the clear row; its layout has no holder because it shows fixed content.
			if (type == 1) {
				if (convertView == null) {
					convertView = LayoutInflater.from(mContext).inflate(R.layout.search_history_list_item_clear, parent,
							false);
				}
				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reads mCategory when tapped, so it uses the category current at that
						// moment rather than at bind time.
						showClearTips(mCategory);
					}
				});
			} else {
				ViewHolder holder = null;
				if (convertView == null) {
					convertView = LayoutInflater.from(mContext).inflate(R.layout.search_history_list_item_word, parent,
							false);
					holder = new ViewHolder();
					holder.textView = (TextView) convertView.findViewById(R.id.item_txt);
					holder.ivPencil = (ImageView) convertView.findViewById(R.id.item_edit);
					convertView.setTag(holder);
				} else {
					// Recycled views arrive only for the same view type, so a word row's
					// convertView always carries a ViewHolder tag.
					holder = (ViewHolder) convertView.getTag();
				}
				final SearchHistoryVo shv = (SearchHistoryVo) getItem(position);
				if (shv != null) {
					holder.textView.setText(shv.getWord());
					// Pencil reopens the search screen pre-filled with this word and its category,
					// so the user can edit it.
					holder.ivPencil.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!TextUtils.isEmpty(shv.getWord())) {
								Intent intent = new Intent();
								intent.putExtra("extra.search.word", shv.getWord());
								int category = shv.getCategory();
								intent.putExtra("extra.search.cate", category);
								startNextActivity(SearchActivity.class, intent);
							}
						}
					});
					convertView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!TextUtils.isEmpty(shv.getWord())) {
								Intent intent = new Intent();
								intent.putExtra("extra.search.word", shv.getWord());
								int category = shv.getCategory();
								Class<?> cls = null;
								// Product words open ProductResultActivity and flag that they came
								// from history; company words open CompanyResultActivity without
								// that flag.
								if (category == 0) {
									intent.putExtra("extra.from.search.history", true);
									cls = ProductResultActivity.class;
								} else if (1 == category) {
									cls = CompanyResultActivity.class;
								}
								startNextActivity(cls, intent);
							}
						}
					});
				}
			}
			return convertView;
		}
	}
}
