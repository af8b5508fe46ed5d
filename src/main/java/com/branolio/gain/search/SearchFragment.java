/*
 * A tab page whose only job is dispatch: each of its four entries starts one activity. Its root
 * view is shown or hidden in step with the pager through setMenuVisibility.
 */
package com.branolio.gain.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;

/**
 * 搜索--Fragment: entries to the keyword search, the search history, the recently browsed list
 * and the product categories.
 */
public class SearchFragment extends Fragment implements View.OnClickListener {

	/**
	 * Takes no arguments, so every instance starts out identical.
	 */
	public static SearchFragment newInstance() {
		return new SearchFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.search_fragment, container, false);
		layout.findViewById(R.id.search_fragment_tv_search).setOnClickListener(this);
		layout.findViewById(R.id.search_fragment_tv_history).setOnClickListener(this);
		layout.findViewById(R.id.search_fragment_tv_browse).setOnClickListener(this);
		layout.findViewById(R.id.search_fragment_tv_category).setOnClickListener(this);
		return layout;
	}

	/**
	 * MainActivity's pager sets the primary page before this view exists, so the view starts
	 * with the state the adapter gave.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getView() != null) {
			// isMenuVisible returns the last value passed to setMenuVisibility, even when that
			// call came while no view existed to apply it to.
			getView().setVisibility(isMenuVisible() ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		// Before onCreateView the view is null, so only the flag is stored, and onActivityCreated
		// applies it later.
		if (getView() != null) {
			getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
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
		// An id not matched below leaves cls null, and nothing is started.
		Class<?> cls = null;
		switch (v.getId()) {
		case R.id.search_fragment_tv_search:
			cls = SearchActivity.class;
			break;
		case R.id.search_fragment_tv_history:
			cls = SearchHistoryActivity.class;
			break;
		case R.id.search_fragment_tv_browse:
			cls = RecentBrowseActivity.class;
			break;
		case R.id.search_fragment_tv_category:
			cls = CheckCategoryActivity.class;
			break;
		}
		if (cls != null) {
			startActivity(new Intent(getActivity(), cls));
		}
	}
}
