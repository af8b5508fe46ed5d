/*
 * Shows the images of one media-store album in a grid, lets the user tick photos up to a cap
 * shared with photos already queued, and returns the ticked list. initData reads the queued count
 * and list, the album title and the album id from the extras, then starts PhotoTask, which queries
 * MediaStore off the main thread, looks up a thumbnail path for each image, and hands the list to
 * setPhotoAdapter. Each grid cell's check click updates mSelectedArrayList and nSelected, which
 * are shared with the activity. It refuses images already queued through ListContainsValue and
 * refreshes the confirm label through setCompleteText. The confirm button returns the selection
 * under "PickArrayList" and its count under "NewSelectedPhoto".
 */
package com.branolio.gain.supply;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.branolio.gain.R;
import com.branolio.gain.common.GCActivity;
import com.branolio.gain.util.CommonUtil;
import com.branolio.gain.vo.ImageVo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PhotoPickActivity extends GCActivity implements View.OnClickListener {
	private GridView mGridView;
	private ProgressBar mProgressDialog;
	private PhotoAdapter mAdapter;
	private DisplayImageOptions options;
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	/**
	 * Images queued before this screen opened; they are compared by image id so the same photo
	 * cannot be ticked again.
	 */
	private List<ImageVo> mToUploadArrayList = new ArrayList<ImageVo>();
	/**
	 * Current selection; the check click keeps nSelected equal to its size.
	 */
	private List<ImageVo> mSelectedArrayList = new ArrayList<ImageVo>();
	private int nSelected;
	/**
	 * Count of already queued images from the extras (default 0); it uses up part of PHOTO_LIMIT.
	 */
	private int nToUpload;
	private static int PHOTO_LIMIT = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_pick);
		bindActivity(this);
		initView();
		initData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_title_bar_ib_left:
			finish();
			break;
		case R.id.common_title_bar_tv_right: {
			// With nothing ticked, a toast is shown and the screen stays open.
			if (nSelected == 0) {
				Toast.makeText(this, "请选择要上传的图片！", Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// Bundle.putSerializable needs a Serializable; the field always holds an
				// ArrayList.
				bundle.putSerializable("PickArrayList",
						(Serializable) mSelectedArrayList);
				intent.putExtras(bundle);
				intent.putExtra("NewSelectedPhoto", nSelected);
				setResult(RESULT_OK, intent);
				finish();
			}
			break;
		}
		}
	}

	private void initView() {
		setTextRightClickListener(this);
		mGridView = (GridView) findViewById(R.id.photo_pick_gridview);
		mProgressDialog = (ProgressBar) findViewById(R.id.photo_pick_progressBar);
	}

	private void initData() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			nToUpload = bundle.getInt("PhotoToUpload", 0);
			// Without this extra, the field keeps its empty initial list.
			if (bundle.containsKey("PhotoToUploadArrayList")) {
				mToUploadArrayList = (ArrayList<ImageVo>) bundle
						.getSerializable("PhotoToUploadArrayList");
			}
			String album_title = bundle.getString("album_title");
			setTitleText(album_title);
			// The album id defaults to 0 and becomes the bucket_id filter in PhotoTask's query.
			int album_id = bundle.getInt("album_id", 0);
			PhotoTask task = new PhotoTask(this);
			task.execute(String.valueOf(album_id));
		}
		// Built after the task starts but still before any cell is drawn, because the adapter is
		// only set in onPostExecute, which runs on the main thread after onCreate returns.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.nopic_100_loading)
				.showImageForEmptyUri(R.drawable.nopic_100)
				.showImageOnFail(R.drawable.nopic_100).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();
	}

	private void setPhotoAdapter(List<ImageVo> images) {
		mAdapter = new PhotoAdapter(this, images);
		mGridView.setAdapter(mAdapter);
	}

	private class PhotoAdapter extends BaseAdapter {

		/**
		 * The adapter copies the loaded images into its own list.
		 */
		private List<ImageVo> mItems = new ArrayList<ImageVo>();
		private PhotoPickActivity mActivity;

		public PhotoAdapter(PhotoPickActivity activity, List<ImageVo> images) {
			mActivity = activity;
			mItems.addAll(images);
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mActivity).inflate(
						R.layout.grid_item_photo_pick, parent, false);
				holder.ivThumb = (ImageView) convertView
						.findViewById(R.id.grid_item_photo_pick_thumbImage);
				holder.ivCheck = (ImageView) convertView
						.findViewById(R.id.grid_item_photo_pick_ivCheck);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final ImageVo imageVo = (ImageVo) getItem(position);
			File file = imageVo.getThumbPath() == null ? null : new File(imageVo.getThumbPath());
			String path = null;
			if (file == null || !file.exists()) {
				path = "file://" + imageVo.getImagePath();
			} else {
				path = "file://" + imageVo.getThumbPath();
			}
			mImageLoader.displayImage(path, holder.ivThumb, options);
			// The mark is set on every bind because convertView is recycled and may still show
			// another image's state; contains relies on ImageVo's equals.
			if (mSelectedArrayList.contains(imageVo)) {
				holder.ivCheck.setImageResource(R.drawable.check_grey_selected_icon);
			} else {
				holder.ivCheck
						.setImageResource(R.drawable.check_grey_unselected_icon);
			}

			final ViewHolder finalHolder = holder;
			holder.ivCheck.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mActivity.ListContainsValue(imageVo.getImageId())) {
						CommonUtil.showToast(mActivity, "该图片已选择过");
					} else {
						// Example: with PHOTO_LIMIT 4 and nToUpload 1 the threshold is 2; at
						// nSelected 3 the cap is reached and only unticking works, while at
						// nSelected 2 one more tick raises the total to 4.
						if ((nSelected > PHOTO_LIMIT - nToUpload - 1)) {
							if (mSelectedArrayList.contains(imageVo)) {
								mSelectedArrayList.remove(imageVo);
								nSelected = nSelected - 1;
								finalHolder.ivCheck
										.setImageResource(R.drawable.check_grey_unselected_icon);
							} else {
								CommonUtil.showToast(mActivity, "一次上传照片最多为4张");
							}
						} else {
							if (mSelectedArrayList.contains(imageVo)) {
								mSelectedArrayList.remove(imageVo);
								nSelected = nSelected - 1;
								finalHolder.ivCheck
										.setImageResource(R.drawable.check_grey_unselected_icon);
							} else {
								mSelectedArrayList.add(imageVo);
								nSelected = nSelected + 1;
								finalHolder.ivCheck
										.setImageResource(R.drawable.check_grey_selected_icon);
							}
						}
						// The label shows queued plus selected, for example 1 + 3 shows 4.
						setCompleteText(nToUpload + nSelected);
					}
				}
			});
			return convertView;
		}

	}

	private static class ViewHolder {
		ImageView ivThumb;
		ImageView ivCheck;
	}

	private class PhotoTask extends AsyncTask<String, Integer, List<ImageVo>> {

		private PhotoPickActivity theActivity;

		public PhotoTask(PhotoPickActivity activity) {
			WeakReference<PhotoPickActivity> wrActivity = new WeakReference<PhotoPickActivity>(
					activity);
			theActivity = wrActivity.get();
		}

		@Override
		protected List<ImageVo> doInBackground(String... params) {
			List<ImageVo> images = new ArrayList<ImageVo>();

			String[] projection = { MediaStore.Images.Media.DATA };
			Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;// 目标图片
			String[] projections = { MediaStore.Images.Media._ID,
					MediaStore.Images.Media.DATA };
			// The album id is placed directly into the bucket_id filter, and results are ordered
			// newest-modified first.
			String selection = "bucket_id=" + params[0];
			String sortOrder = MediaStore.Images.Media.DATE_MODIFIED + " DESC";
			Cursor cursor = null;

			ContentResolver cr = theActivity.getContentResolver();
			try {
				cursor = cr.query(uri, projections, selection, null, sortOrder);
				while (cursor != null && cursor.moveToNext()) {

					// 获得缩略图路径
					ImageVo div = new ImageVo();
					int image_id = cursor.getInt(cursor
							.getColumnIndex(MediaStore.Images.Media._ID));
					div.setImageId(image_id);
					String strPath = cursor.getString(cursor
							.getColumnIndex(MediaStore.Images.Media.DATA));
					div.setImagePath(strPath);

					// One extra query per image; when no thumbnail row exists, thumbPath stays
					// unset and the adapter falls back to the image path.
					Cursor cursorTb = cr
							.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
									projection, "image_id=" + image_id, null,
									null);
					if (cursorTb != null && cursorTb.moveToFirst()) {
						String strTbPath = cursorTb.getString(cursorTb
								.getColumnIndex(MediaStore.Images.Media.DATA));
						div.setThumbPath(strTbPath);
					}
					if (cursorTb != null) {
						cursorTb.close();
					}
					images.add(div);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return images;
		}

		@Override
		protected void onPostExecute(List<ImageVo> result) {
			// An empty album sets no adapter, but the progress bar is still hidden.
			if (result != null && !result.isEmpty()) {
				theActivity.setPhotoAdapter(result);
			}
			// This is the activity's ProgressBar field, reached from the inner class, and it is
			// hidden whether or not any images were found.
			mProgressDialog.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true only when nToUpload is above 0 and some queued image has this id, found by a
	 * linear scan that stops at the first match.
	 */
	private boolean ListContainsValue(int _id) {
		boolean isContain = false;
		if (nToUpload > 0) {
			int nToUploadSize = mToUploadArrayList.size();
			ImageVo divToUpload = new ImageVo();
			for (int i = 0; i < nToUploadSize; i++) {
				divToUpload = mToUploadArrayList.get(i);
				if (divToUpload.getImageId() == _id) {
					isContain = true;
					return isContain;
				}
			}
		}
		return isContain;
	}

	private void setCompleteText(int count) {
		// Zero hides the confirm label; any positive count shows it with the number, and a
		// negative count changes nothing.
		if (count == 0) {
			setTextRightVisibility(View.INVISIBLE);
		} else if (count >= 1) {
			setTextRight("确定（" + count + "）");
			setTextRightVisibility(View.VISIBLE);
		}

	}
}
