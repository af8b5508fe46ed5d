/*
 * Wraps a PopupWindow that holds a single ListView from dropdown_popup, plus one footer view
 * inflated up front. Callers set an anchor and an adapter; a show method then sizes the popup and
 * displays it against the anchor. dismiss hides the popup and destroy releases the PopupWindow for
 * good. The list, footer and listener setters pass their values to the inner views.
 */
package com.branolio.gain.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.branolio.gain.R;

import java.util.List;

public class ListPopWindow {
	private PopupWindow mPopup;
	private Context mContext;
	private ListView mDropDownList;
	private View mDropDownAnchorView;
	/**
	 * Every show call overwrites this, so a value from setWidth never reaches the popup.
	 */
	private int mDropDownWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
	private ListAdapter mAdapter;
	/**
	 * A single instance is inflated, so addFooterView and removeFooterView act on the same view
	 * and its click listener survives removal.
	 */
	private View mFooterView;

	@SuppressLint("InflateParams")
	public ListPopWindow(Context context) {
		mContext = context;
		View contentView = LayoutInflater.from(context).inflate(
				R.layout.dropdown_popup, null);
		mFooterView = LayoutInflater.from(mContext).inflate(
				R.layout.dropdown_list_footer, null);
		mDropDownList = (ListView) contentView.findViewById(R.id.drop_list);
		mPopup = new PopupWindow(contentView);
		// INPUT_METHOD_NEEDED keeps the popup usable while the soft keyboard is shown, for example
		// while the anchor's text field is being edited.
		mPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
	}

	public void setBackgroundDrawable(Drawable d) {
		mPopup.setBackgroundDrawable(d);
	}

	public Drawable getBackground() {
		return mPopup.getBackground();
	}

	public void setAnchorView(View anchor) {
		mDropDownAnchorView = anchor;
	}

	public void setWidth(int width) {
		mDropDownWidth = width;
	}

	public boolean isShowing() {
		return mPopup.isShowing();
	}

	public void setFocusable(boolean focusable) {
		mPopup.setFocusable(focusable);
	}

	public void setListBackgroundResource(int resid) {
		mDropDownList.setBackgroundResource(resid);
	}

	public void setListPadding(int left, int top, int right, int bottom) {
		mDropDownList.setPadding(left, top, right, bottom);
	}

	public void setListSelector(int resID) {
		mDropDownList.setSelector(resID);
	}

	public void setListFocusable(boolean focusable) {
		mDropDownList.setFocusable(focusable);
	}

	public void setListFocusableInTouchMode(boolean focusable) {
		mDropDownList.setFocusableInTouchMode(focusable);
	}

	public void addFooterView() {
		mDropDownList.addFooterView(mFooterView);
	}

	public void removeFooterView() {
		mDropDownList.removeFooterView(mFooterView);
	}

	public void showAsDropDown() {
		// Nothing is shown without an anchor. With no popup background the width is the anchor's
		// current width, so a 600 px anchor gives a 600 px popup; with a background, its intrinsic
		// width is used instead, and the height always wraps the list.
		if (mDropDownAnchorView != null) {
			int heigth = ViewGroup.LayoutParams.WRAP_CONTENT;
			Drawable popupBackground = this.getBackground();
			if (popupBackground == null) {
				mDropDownWidth = mDropDownAnchorView.getWidth();
			} else {
				mDropDownWidth = popupBackground.getIntrinsicWidth();
			}
			mPopup.setHeight(heigth);
			mPopup.setWidth(mDropDownWidth);
			mPopup.setClippingEnabled(true);
			mPopup.setOutsideTouchable(true);
			mPopup.showAsDropDown(mDropDownAnchorView);
		}
	}

	/**
	 * Uses the same sizing as showAsDropDown(), shifted by xoff and yoff pixels from the anchor's
	 * bottom-left corner.
	 */
	public void showAsDropDown(int xoff, int yoff) {
		if (mDropDownAnchorView != null) {
			int heigth = ViewGroup.LayoutParams.WRAP_CONTENT;
			Drawable popupBackground = this.getBackground();
			if (popupBackground == null) {
				mDropDownWidth = mDropDownAnchorView.getWidth();
			} else {
				mDropDownWidth = popupBackground.getIntrinsicWidth();
			}
			mPopup.setHeight(heigth);
			mPopup.setWidth(mDropDownWidth);
			mPopup.setClippingEnabled(true);
			mPopup.setOutsideTouchable(true);
			mPopup.showAsDropDown(mDropDownAnchorView, xoff, yoff);
		}
	}

	/**
	 * Uses the same sizing again, but places the popup in the anchor's window by gravity and x, y
	 * instead of below the anchor.
	 */
	public void showAtLocation(int gravity, int x, int y) {
		if (mDropDownAnchorView != null) {
			int heigth = ViewGroup.LayoutParams.WRAP_CONTENT;
			Drawable popupBackground = this.getBackground();
			if (popupBackground == null) {
				mDropDownWidth = mDropDownAnchorView.getWidth();
			} else {
				mDropDownWidth = popupBackground.getIntrinsicWidth();
			}
			mPopup.setHeight(heigth);
			mPopup.setWidth(mDropDownWidth);
			mPopup.setClippingEnabled(true);
			mPopup.setOutsideTouchable(true);
			mPopup.showAtLocation(mDropDownAnchorView, gravity, x, y);
		}
	}

	public void dismiss() {
		// The null check makes dismissing after destroy do nothing.
		if (mPopup != null) {
			mPopup.dismiss();
		}
	}

	public void destroy() {
		if (mPopup != null) {
			mPopup.dismiss();
			// After this only dismiss and destroy tolerate the null popup, so the other methods
			// that use mPopup must not be called.
			mPopup = null;
		}
	}

	public void setAdapter(ListAdapter adapter) {
		this.mAdapter = adapter;
		// Each setAdapter overload replaces the list's current adapter and keeps it in mAdapter.
		if (mDropDownList != null) {
			mDropDownList.setAdapter(mAdapter);
		}
	}

	/**
	 * textViewResourceId is the layout each item's text is inflated into.
	 */
	public void setAdapter(CharSequence[] charArray, int textViewResourceId) {
		this.mAdapter = new ArrayAdapter<CharSequence>(mContext,
				textViewResourceId, charArray);
		if (mDropDownList != null) {
			mDropDownList.setAdapter(mAdapter);
		}
	}

	public void setAdapter(List<String> strItems, int textViewResourceId) {
		this.mAdapter = new ArrayAdapter<String>(mContext, textViewResourceId,
				strItems);
		if (mDropDownList != null) {
			mDropDownList.setAdapter(mAdapter);
		}
	}

	public void setAdapter(String[] strArray, int textViewResourceId) {
		this.mAdapter = new ArrayAdapter<String>(mContext, textViewResourceId, strArray);
		if (mDropDownList != null) {
			mDropDownList.setAdapter(mAdapter);
		}
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener clickListener) {
		// A null listener is ignored, so these setters cannot clear a listener that was set
		// earlier.
		if (clickListener != null) {
			mDropDownList.setOnItemClickListener(clickListener);
		}
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
		if (onDismissListener != null) {
			mPopup.setOnDismissListener(onDismissListener);
		}
	}

	public void setOnFooterClickListener(View.OnClickListener listener) {
		if (listener != null) {
			mFooterView.setOnClickListener(listener);
		}
	}
}
