/*
 * Builds a themed list dialog through the nested Builder. Its setters collect a title, the item
 * text and a click listener, and create() inflates gc_list_dialog into a GCListDialog with the
 * GCDialog style. An item click reports the position to the listener and then dismisses the
 * dialog; the window width comes from the MinDialogWidth dimension.
 */
package com.branolio.gain.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.branolio.gain.R;

import java.util.List;

public class GCListDialog extends Dialog implements DialogInterface {

	public GCListDialog(Context context) {
		super(context);
	}

	public GCListDialog(Context context, int theme) {
		super(context, theme);
	}

	public GCListDialog(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public static class Builder {
		private Context mContext;
		private String title;
		private CharSequence[] mItems;
		private List<String> mStrItems;
		/**
		 * Shared by all setItems overloads, so the last call decides which listener is used.
		 */
		DialogInterface.OnClickListener mOnClickListener;
		private ListAdapter mAdapter;
		private ListView listView;
		private boolean titleVisible = true;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setTitle(int title) {
			// Resolves the resource text and casts it to String.
			this.title = (String) mContext.getText(title);
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		/**
		 * Returns nothing, so it cannot be chained; it only takes effect if called before
		 * create().
		 */
		public void setTitleVisible(boolean titleVisible) {
			this.titleVisible = titleVisible;
		}

		public Builder setItems(int itemsId,
				DialogInterface.OnClickListener listener) {
			mItems = mContext.getResources().getTextArray(itemsId);
			mOnClickListener = listener;
			return this;
		}

		public Builder setItems(CharSequence[] items,
				DialogInterface.OnClickListener listener) {
			mItems = items;
			mOnClickListener = listener;
			return this;
		}

		public Builder setItems(List<String> strItems,
				DialogInterface.OnClickListener listener) {
			mStrItems = strItems;
			mOnClickListener = listener;
			return this;
		}

		public GCListDialog create() {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog with the custom Theme
			final GCListDialog dialog = new GCListDialog(mContext,
					R.style.GCDialog);
			View layout = inflater.inflate(R.layout.gc_list_dialog, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			TextView tvTitle = (TextView) layout.findViewById(R.id.title);
			// When hidden, the title and divider keep whatever visibility the layout gives them.
			if (titleVisible) {
				tvTitle.setVisibility(View.VISIBLE);
				// An empty title keeps the layout's own text, but the title view is still shown.
				if(!TextUtils.isEmpty(title)){
					tvTitle.setText(title);
				}
				View divider = layout.findViewById(R.id.title_divider);
				divider.setVisibility(View.VISIBLE);
			}

			// The CharSequence array takes precedence over the string list when both are set. With
			// neither set, or with an empty list, mAdapter keeps its earlier value (null on a new
			// builder) and the list shows nothing.
			if (mItems != null) {
				mAdapter = new ArrayAdapter<CharSequence>(mContext,
						R.layout.gc_list_dialog_item, mItems);
			} else if (mStrItems != null && !mStrItems.isEmpty()) {
				mAdapter = new ArrayAdapter<String>(mContext,
						R.layout.gc_list_dialog_item, mStrItems);
			}
			listView = (ListView) layout.findViewById(R.id.list);
			// Single choice mode lets the list mark the row that was tapped.
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setAdapter(mAdapter);

			// Without a listener, taps neither report anything nor close the dialog.
			if (mOnClickListener != null) {
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						// The position is passed as the which argument, so tapping the third row
						// passes 2.
						mOnClickListener.onClick(dialog, position);
						dialog.dismiss();
					}
				});
			}
			Window dialogWindow = dialog.getWindow();
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			// getDimension returns pixels as a float, and the cast truncates them.
			lp.width = (int) mContext.getResources().getDimension(R.dimen.MinDialogWidth);
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			dialogWindow.setAttributes(lp);
			return dialog;
		}

	}
}
