/*
 * Shows a search entry and a pager of recommended products, three cells per page, filled from the
 * server's recommend service. onCreateView builds the views and starts the first RecommendTask.
 * The task fetches one batch of up to RECOMMEND_NUM products off the UI thread. Its onPostExecute
 * copies the batch into mProducts, rebuilds the pager through RecommendAdapter and redraws the
 * page dots. loadRecommend and the task share mPage and isLoading: the flag lets only one request
 * run at a time, and mPage moves on or wraps back after each result. Tapping a cell records the
 * product in recent browsing and opens its detail screen.
 */
package com.branolio.gain;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.branolio.gain.common.CodeGCActivity;
import com.branolio.gain.common.GetTokenThread;
import com.branolio.gain.common.HomeTokenHandler;
import com.branolio.gain.product.ProductDetailActivity;
import com.branolio.gain.search.SearchActivity;
import com.branolio.gain.search.SearchDBHelper;
import com.branolio.gain.util.CommonUtil;
import com.branolio.gain.util.Constants;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.util.TaskResult;
import com.branolio.gain.vo.ProductDtlVo;
import com.branolio.gain.webservice.ClientRequest;
import com.branolio.gain.webservice.ServiceUrl;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页--Fragment: the search entry and the recommended products, three pages of three. The
 * refresh button asks the server for the next batch; after the last one it starts again at page 1.
 */
public class HomeFragment extends Fragment implements View.OnClickListener {

	/** 每批推荐产品数：3页，每页3个 */
	private static final int PAGE_SIZE = 3;
	/**
	 * Nine products per request. A batch shorter than this counts as the last one when the next
	 * mPage is chosen.
	 */
	private static final int RECOMMEND_NUM = PAGE_SIZE * 3;

	private ViewPager mPager;
	/**
	 * One indicator per page, so at most three pages can be marked, which matches RECOMMEND_NUM /
	 * PAGE_SIZE.
	 */
	private ImageView[] mDots;
	private TextView tvRefresh;
	private DisplayImageOptions mOptions;
	/**
	 * The batch on screen. RecommendAdapter and setDots read it directly. It is replaced whole
	 * only when a non-empty batch arrives, so a failed refresh keeps the old products.
	 */
	private List<ProductDtlVo> mProducts = new ArrayList<ProductDtlVo>();
	/** 下一次请求的批次，从1开始 */
	private int mPage = 1;
	/**
	 * True from loadRecommend until the task's onPostExecute, so refresh taps and page revisits
	 * during a request do not start a second one.
	 */
	private boolean isLoading;

	public static HomeFragment newInstance() {
		return new HomeFragment();
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.home_fragment, container, false);
		// Placeholders for loading, an empty URL and a failure. Images are cached in memory and on
		// disc and decoded with power-of-two downsampling.
		mOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.nopic_100_loading)
				.showImageForEmptyUri(R.drawable.nopic_100)
				.showImageOnFail(R.drawable.nopic_100)
				.cacheOnDisc(true).cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();
		layout.findViewById(R.id.home_fragment_search).setOnClickListener(this);
		tvRefresh = (TextView) layout.findViewById(R.id.home_fragment_refresh_btn);
		tvRefresh.setOnClickListener(this);
		mDots = new ImageView[] { (ImageView) layout.findViewById(R.id.home_fragment_count_a),
				(ImageView) layout.findViewById(R.id.home_fragment_count_b),
				(ImageView) layout.findViewById(R.id.home_fragment_count_c) };
		mPager = (ViewPager) layout.findViewById(R.id.home_fragment_pager);
		// The adapter starts with zero pages. The pager fills once the first batch arrives and
		// notifyDataSetChanged runs.
		mPager.setAdapter(new RecommendAdapter());
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setDots(position);
			}
		});
		// With no products yet, setDots shows only the first dot, because max(size, 1) is 1.
		setDots(0);
		// The first request runs once per view creation. setMenuVisibility tries again later if
		// this leaves mProducts empty.
		loadRecommend();
		return layout;
	}

	/**
	 * MainActivity's pager sets the primary page before this view exists, so the view starts
	 * with the state the adapter gave.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Visibility follows isMenuVisible, the value setMenuVisibility last received, because
		// that call can arrive before the view exists.
		if (getView() != null) {
			getView().setVisibility(isMenuVisible() ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		// setMenuVisibility can be called before onCreateView, when there is no view yet.
		// onActivityCreated covers that case.
		if (getView() != null) {
			getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
			// An empty page (first load failed, e.g. no token yet) is tried again on return.
			if (menuVisible && mProducts.isEmpty()) {
				loadRecommend();
			}
		}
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
		case R.id.home_fragment_search:
			// SearchActivity ends the process without a token, so the tab's retry dialog comes
			// first (as MainActivity shows for the other tabs).
			if (TextUtils.isEmpty(GCApp.secretToken)) {
				showTokenDialog();
			} else {
				startActivity(new Intent(getActivity(), SearchActivity.class));
			}
			break;
		case R.id.home_fragment_refresh_btn:
			loadRecommend();
			break;
		case R.id.home_fragment_con_a:
		case R.id.home_fragment_con_b:
		case R.id.home_fragment_con_c:
			// The tag is set in RecommendAdapter.instantiateItem together with this listener.
			ProductDtlVo pdv = (ProductDtlVo) v.getTag();
			if (pdv != null) {
				// 保存到最近浏览历史记录
				SearchDBHelper.saveProductToRecntBrowse(getActivity(), pdv);
				Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
				intent.putExtra("productId", pdv.getProId());
				startActivity(intent);
			}
			break;
		}
	}

	private void showTokenDialog() {
		// Retry builds a HomeTokenHandler on Looper.myLooper(), here the UI thread's looper
		// because dialog clicks run there, and starts GetTokenThread with it. The search screen is
		// not opened afterwards, so the user taps search again.
		new AlertDialog.Builder(getActivity()).setTitle("验证失败").setMessage(GCApp.tipsStr).setNegativeButton("取消", null)
				.setPositiveButton("重试", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences sp = getActivity().getSharedPreferences(Constants.getSharedPreferencesName(),
								Context.MODE_PRIVATE);
						HomeTokenHandler handler = new HomeTokenHandler(getActivity(), sp, Looper.myLooper());
						new GetTokenThread(getActivity(), handler).start();
					}
				}).show();
	}

	private void loadRecommend() {
		// Only one RecommendTask runs at a time. A call made while one is running is dropped, not
		// queued.
		if (!isLoading) {
			isLoading = true;
			// The arguments follow RecommendTask.PARAMETERS order, num then page, for example
			// num=9 and page=2.
			new RecommendTask().execute(String.valueOf(RECOMMEND_NUM), String.valueOf(mPage));
		}
	}

	private void setDots(int selected) {
		// Example with 5 products: dot 0 shows (0 < 5), dot 1 shows (3 < 5) and dot 2 is hidden (6
		// < 5 is false). The selected dot is coloured app_green and the others text_grey.
		for (int i = 0; i < mDots.length; i++) {
			mDots[i].setBackgroundResource(i == selected ? R.color.app_green : R.color.text_grey);
			// Only pages that hold products get a dot.
			mDots[i].setVisibility(i * PAGE_SIZE < Math.max(mProducts.size(), 1) ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Pages built from home_fragment_image; each of its three cells shows one product and
	 * carries it as the tag that onClick opens.
	 */
	private class RecommendAdapter extends PagerAdapter {
		/**
		 * The cell, image and text ids at the same index belong to the same slot of a page.
		 */
		private final int[] CELLS = { R.id.home_fragment_con_a, R.id.home_fragment_con_b, R.id.home_fragment_con_c };
		private final int[] IMAGES = { R.id.home_fragment_image_con_a, R.id.home_fragment_image_con_b,
				R.id.home_fragment_image_con_c };
		private final int[] TEXTS = { R.id.home_fragment_text_con_a, R.id.home_fragment_text_con_b,
				R.id.home_fragment_text_con_c };

		@Override
		public int getCount() {
			// Pages round up: 7 products give (7 + 2) / 3 = 3 pages, and 0 products give 0.
			return (mProducts.size() + PAGE_SIZE - 1) / PAGE_SIZE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page, so a new
			// batch replaces the old cells instead of leaving their views in place.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = LayoutInflater.from(getActivity()).inflate(R.layout.home_fragment_image, container, false);
			for (int i = 0; i < PAGE_SIZE; i++) {
				View cell = page.findViewById(CELLS[i]);
				// Slot i of page p shows product p * 3 + i. On the last page of 7 products, index
				// 6 shows and indexes 7 and 8 are past the end.
				int index = position * PAGE_SIZE + i;
				if (index >= mProducts.size()) {
					// INVISIBLE keeps the empty slot's space, so the filled cells stay in their
					// columns.
					cell.setVisibility(View.INVISIBLE);
					continue;
				}
				ProductDtlVo pdv = mProducts.get(index);
				ImageView iv = (ImageView) page.findViewById(IMAGES[i]);
				if (!TextUtils.isEmpty(pdv.getFirstPicUrl())) {
					ImageLoader.getInstance().displayImage(pdv.getFirstPicUrl() + "-100x100.jpg", iv, mOptions);
				} else {
					iv.setImageResource(R.drawable.nopic_100);
				}
				((TextView) page.findViewById(TEXTS[i])).setText(pdv.getProName());
				cell.setTag(pdv);
				cell.setOnClickListener(HomeFragment.this);
			}
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/**
	 * Result code: 200 products parsed, 204 no more batches, -2 empty response, -1 exception, any
	 * other server code as sent.
	 */
	private class RecommendTask extends AsyncTask<String, Integer, TaskResult> {
		/**
		 * The keys are paired by position with the values given to execute.
		 */
		private final String[] PARAMETERS = new String[] { "num", "page" };
		/**
		 * Parsed products stay in this task instance until onPostExecute copies them, so nothing
		 * touches mProducts off the UI thread.
		 */
		private List<ProductDtlVo> products = new ArrayList<ProductDtlVo>();

		@Override
		protected TaskResult doInBackground(String... params) {
			TaskResult tr = new TaskResult();
			// A detached fragment has no context for the request. onPostExecute also returns early
			// in that case.
			if (getActivity() == null) {
				tr.setCode(-1);
				return tr;
			}
			ServiceUrl su = new ServiceUrl("recommend");
			su.setServiceKey(PARAMETERS);
			// The cast passes params as the whole value array instead of as a single varargs
			// element.
			su.setServiceValue((Object[]) params);
			ClientRequest cr = new ClientRequest(getActivity().getApplicationContext());
			try {
				String strResponse = cr.getJson(su.getServiceValue());
				if (!TextUtils.isEmpty(strResponse)) {
					JSONObject jsonResponse = new JSONObject(strResponse);
					// optInt gives 0 when code is missing, and 0 matches no branch in
					// onPostExecute.
					int code = jsonResponse.optInt("code");
					tr.setCode(code);
					if (code == 200) {
						// getJSONArray throws when data is absent or not an array, and the catch
						// turns that into -1.
						JSONArray jsonProdArray = jsonResponse.getJSONArray("data");
						for (int i = 0; i < jsonProdArray.length(); i++) {
							JSONObject jsonProd = jsonProdArray.getJSONObject(i);
							ProductDtlVo pdv = new ProductDtlVo();
							pdv.setProId(jsonProd.optInt("pid"));
							pdv.setProName(jsonProd.optString("proname"));
							pdv.setFirstPicUrl(jsonProd.optString("first_img_url"));
							pdv.setPrice(jsonProd.optDouble("price", 0));
							products.add(pdv);
						}
					}
				} else {
					tr.setCode(-2);
				}
			} catch (Exception e) {
				e.printStackTrace();
				tr.setCode(-1);
			}
			return tr;
		}

		@Override
		protected void onPostExecute(TaskResult result) {
			// Cleared before any check so that a later loadRecommend, including the one in the 204
			// branch, can start.
			isLoading = false;
			// The fragment may have been detached, or its view destroyed, while the request ran.
			if (getActivity() == null || getView() == null) {
				return;
			}
			int code = result.getCode();
			if (code == 200 && !products.isEmpty()) {
				// A short batch is the last one; the next refresh starts again.
				mPage = products.size() < RECOMMEND_NUM ? 1 : mPage + 1;
				// Example: mPage 1 with 9 products moves the next request to page 2, and mPage 2
				// with 4 products goes back to 1. The new batch then replaces the old one.
				mProducts.clear();
				mProducts.addAll(products);
				// All pages are rebuilt and the pager jumps to page 0 with its dot, because the
				// new batch may have fewer pages than the one on screen.
				mPager.getAdapter().notifyDataSetChanged();
				mPager.setCurrentItem(0);
				setDots(0);
			} else if (code == 200 || code == 204) {
				// Past the last batch: start again, unless this already was the first.
				if (mPage > 1) {
					// Example: mPage 3 and a 204 reply give mPage 1 and an immediate new request.
					// If mPage is already 1, the screen keeps its current products.
					mPage = 1;
					loadRecommend();
				}
			} else if (code == 601) {
				((CodeGCActivity) getActivity()).error601Refresh();
			} else if (code == -1 || code == -2) {
				// Only -1 and -2 show a toast. Any other server code is dropped without a message.
				CommonUtil.showToast(getActivity(), R.string.request_timeout_tip);
			}
		}
	}
}
