/*
 * Lets the user pick up to four images from the device's media store, then preview them or start
 * an upload to the album passed in the launching intent. On creation an AlbumTask queries image
 * buckets in the background. It fills the album list, per-bucket image lists keyed by bucket id
 * and one combined list, then sets a PhotoAdapter over all images. Tapping the title opens a
 * dropdown: its first entry is the combined list, and each later entry maps to mAlbums by position
 * minus one. Check marks in the grid update mSelectedImages and nSelected, which drive the bottom
 * buttons, and a successful preview result is passed back to the caller.
 */
package com.branolio.gain.supply;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.GCActivity;
import com.branolio.gain.util.CommonUtil;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.vo.AlbumVo;
import com.branolio.gain.vo.ImageVo;
import com.branolio.gain.vo.UserVo;
import com.branolio.gain.widget.ListPopWindow;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片选择器
 */
public class ChoosePhotoActivity extends GCActivity implements View.OnClickListener {

	/**
	 * Request code for PreviewActivity; onActivityResult forwards its OK result and closes this
	 * screen.
	 */
	private static final int REQUEST_CODE_PREVIEW = 1;

	/**
	 * Static and non-final, so one value is shared by every instance; the check handler compares
	 * nSelected with PHOTO_LIMIT - 1, so with 4 a fifth selection is refused.
	 */
	private static int PHOTO_LIMIT = 4; // 一次上传照片最多为4张，多于4张弹出提示

	private GridView mGridView;
	private ProgressBar mProgressDialog;

	private ImageLoader mImageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;

	private ListPopWindow listPop;
	private PhotoAdapter mAdapter;

	private AlbumVo mAlbumVo;
	/**
	 * Albums in query order; index i here is dropdown position i + 1, because position 0 is the
	 * all-images entry.
	 */
	private List<AlbumVo> mAlbums = new ArrayList<AlbumVo>();
	/**
	 * Dropdown labels, each a bucket name followed by its image count in parentheses, with the
	 * all-images label inserted at index 0 after loading.
	 */
	private List<String> mAlbumTitles = new ArrayList<String>();
	/**
	 * Every bucket's images appended album by album, each bucket in date-modified descending
	 * order.
	 */
	private List<ImageVo> mAllImages = new ArrayList<ImageVo>();

	/**
	 * Selection in tap order; membership tests use contains, so they rely on ImageVo's equals to
	 * find the same image again.
	 */
	private ArrayList<ImageVo> mSelectedImages = new ArrayList<ImageVo>();

	/**
	 * Images per bucket keyed by bucket id; a bucket is stored only if at least one image was read
	 * for it.
	 */
	private SparseArray<ArrayList<ImageVo>> mImagesArray = new SparseArray<ArrayList<ImageVo>>();

	private TextView tvPreview;
	private TextView tvSend;

	/**
	 * Count kept alongside mSelectedImages, raised and lowered with each add and remove; it drives
	 * the limit check and the send label.
	 */
	private int nSelected;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.supply_activity_choose_photo);
		bindActivity(this);
		// initView must run first, because the task started in initData ends by hiding
		// mProgressDialog and setting the adapter on mGridView, both found in initView.
		initView();
		initData();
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
	protected void onDestroy() {
		super.onDestroy();

		// The popup is created lazily in showListPop, so it may still be null here.
		if (listPop != null)
			listPop.destroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_title_bar_ib_left:
			finish();
			break;
		case R.id.common_title_bar_tv_title:
			showListPop();
			break;
		case R.id.supply_activity_choose_photo_tv_preview:
			doPreview();
			break;
		case R.id.supply_activity_choose_photo_tv_send:
			doSend();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes, a non-OK result, or missing data leave this screen open.
		if (requestCode == REQUEST_CODE_PREVIEW) {
			if (resultCode == RESULT_OK && data != null) {
				// Passes the preview's data intent back unchanged to whoever started this picker.
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}

	private void initView() {
		showArrowLeft();
		setArrowLeftClickListener(this);
		setTitleText("全部图片");
		setTitleDrawableRight(R.drawable.arrow_white_down);
		setTitleClickListener(this);

		mGridView = (GridView) findViewById(R.id.supply_activity_choose_photo_gridview);
		mProgressDialog = (ProgressBar) findViewById(R.id.supply_activity_choose_photo_progressBar);
		tvPreview = (TextView) findViewById(R.id.supply_activity_choose_photo_tv_preview);
		tvPreview.setOnClickListener(this);
		// Both buttons stay inert until doBottomButton enables them on the first selection.
		tvPreview.setClickable(false); // default
		tvSend = (TextView) findViewById(R.id.supply_activity_choose_photo_tv_send);
		tvSend.setOnClickListener(this);
		tvSend.setClickable(false); // default
	}

	private void initData() {
		Intent intent = this.getIntent();
		if (intent != null) {
			// mAlbumVo is the upload target handed to the preview and to the upload task; it stays
			// null when the extra is absent.
			mAlbumVo = intent.getParcelableExtra("extra.album");
		}
		// Options shared by every grid cell: placeholders while loading and on failure, disk
		// caching, and power-of-two subsampling to keep thumbnails small in memory.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.nopic_100_loading) // 设置图片下载期间显示的图片
				.showImageForEmptyUri(R.drawable.nopic_100) // 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.nopic_100) // 设置图片加载或解码过程中发生错误显示的图片
				.cacheOnDisc(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.build();

		// Loading runs off the main thread; the grid stays empty and the progress bar visible
		// until onPostExecute.
		AlbumTask task = new AlbumTask(this);
		task.execute();
	}

	private void setPhotoAdapter(List<ImageVo> images) {
		// The adapter copies the list, so switching albums keeps the selection, which lives in
		// mSelectedImages.
		mAdapter = new PhotoAdapter(this, images);
		mGridView.setAdapter(mAdapter);
	}

	// pop menu, only called album title was clicked
	private void showListPop() {
		// The first call builds and configures the popup; later calls only show it again.
		if (listPop == null) {
			listPop = new ListPopWindow(this);

			Resources res = this.getResources();
			Drawable d = res.getDrawable(R.drawable.pop_down_bg);
			listPop.setBackgroundDrawable(d);
			listPop.setFocusable(true);
			listPop.setAnchorView(getTitleView());
			listPop.setListPadding(0, 18, 0, 0);
			listPop.setListSelector(R.drawable.list_item_selector);
			listPop.setListFocusable(true);
			listPop.setListFocusableInTouchMode(true);

			listPop.setAdapter(mAlbumTitles, R.layout.pop_down_list_item);
			// Shifts the dropdown left by a quarter of the title width and down by 18; a title 200
			// wide gives an x offset of -50.
			listPop.showAsDropDown(-getTitleViewWidth() / 4, 18);
			setTitleDrawableRight(R.drawable.arrow_white_up);
		} else {
			listPop.showAsDropDown(-getTitleViewWidth() / 4, 18);
			setTitleDrawableRight(R.drawable.arrow_white_up);
		}

		// Both listeners are set on every call, after the popup is shown.
		listPop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String title;
				// Position 0 is the all-images entry added in onPostExecute; any other position p
				// maps to mAlbums.get(p - 1), so position 3 is the third album.
				if (position == 0) {
					title = (String) parent.getItemAtPosition(position);
					setTitleText(title);
					setPhotoAdapter(mAllImages); // 设置adapter
				} else {
					AlbumVo av = mAlbums.get(position - 1);
					if (av != null) {
						title = av.getTitle();
						setTitleText(title);
						int album_id = av.getAlbumId();
						List<ImageVo> images = mImagesArray.get(album_id);
						// An album with no stored images leaves the current grid in place while
						// the title shows the chosen album.
						if (images != null && !images.isEmpty()) {
							setPhotoAdapter(images); // 设置adapter
						}
					}
				}
				listPop.dismiss();
			}
		});

		// Restores the down arrow however the popup closes, including a tap outside it.
		listPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				setTitleDrawableRight(R.drawable.arrow_white_down);
			}
		});
	}

	// open the preview of the selected images
	private void doPreview() {
		if (mSelectedImages.isEmpty()) {
			CommonUtil.showToast(this, "请先选择图片");
		} else {
			Intent intent = new Intent();
			// These extras tell PreviewActivity that it came from the picker and which album and
			// images to show; its OK result comes back under REQUEST_CODE_PREVIEW.
			intent.putExtra("extra.from.choose", true);
			intent.putExtra("extra.album", mAlbumVo);
			intent.putParcelableArrayListExtra("extra.image.list",
					mSelectedImages);
			startNextActivityForResult(PreviewActivity.class, intent,
					REQUEST_CODE_PREVIEW);
		}
	}
	
	private void doSend(){
		if (mSelectedImages.isEmpty()) {
			CommonUtil.showToast(this, "请先选择图片");
		} else {
			// With no user, uid, group and random code are sent as empty strings.
			UserVo uv = GCApp.getUerVo();
			String uid = "";
			String usergroup = "";
			String randcode = "";
			if (uv != null) {
				uid = String.valueOf(uv.getUid());
				usergroup = String.valueOf(uv.getUserGroup());
				randcode = uv.getRandCode();
			}
			
			ImageUploadTask task = new ImageUploadTask(this, mAlbumVo, mSelectedImages);
			// Parameters go in the order uid, user group, album id, image count, random code, push
			// id.
			task.execute(uid, usergroup, String.valueOf(mAlbumVo.getAlbumId()),
					String.valueOf(mSelectedImages.size()), randcode, GCApp.getPushId());
		}
	}

	// enable or disable the bottom buttons, called when an image was checked or unchecked
	private void doBottomButton(int selectedSize) {
		Resources res = this.getResources();
		// Zero disables and greys both buttons; any positive count enables them with selector
		// colors.
		if (selectedSize == 0) {
			tvPreview.setBackgroundResource(R.drawable.btn_green_with_white_solid_disabled);
			tvPreview.setTextColor(res.getColor(R.color.app_green_disabled));
			tvPreview.setClickable(false);
			tvSend.setBackgroundResource(R.drawable.btn_green_disabled);
			tvSend.setTextColor(res.getColor(R.color.white_disabled));
			tvSend.setClickable(false);
		} else if (selectedSize >= 1) {
			tvPreview.setBackgroundResource(R.drawable.btn_green_with_white_solid);
			tvPreview.setTextColor(res.getColorStateList(R.color.btn_txt_green_selector));
			tvPreview.setClickable(true);
			tvSend.setBackgroundResource(R.drawable.btn_green_normal);
			tvSend.setTextColor(res.getColorStateList(R.color.btn_txt_white_selector));
			tvSend.setClickable(true);
		}
	}
	
	/**
	 * Shows the count in the send label, so 3 selected gives 发送(3); zero restores the plain string
	 * resource.
	 */
	private void setSendText(int nSelected) {
		if (nSelected == 0) {
			tvSend.setText(R.string.supply_send);
			tvSend.setClickable(false);
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append("发送(").append(nSelected).append(")");
			tvSend.setText(sb);
			tvSend.setClickable(true);
		}
	}

	// get all images(obj) for single album
	private ArrayList<ImageVo> getImgesByAlbumId(int album_id) {
		// Queries one bucket's images newest first, then looks up one thumbnail per image; an
		// image with no thumbnail row keeps a null thumb path, and getView then falls back to the
		// full image.
		ArrayList<ImageVo> images = new ArrayList<ImageVo>();

		Uri uri = Media.EXTERNAL_CONTENT_URI;
		// The thumbnail query reads through projection, which holds Media.DATA; it and
		// Thumbnails.DATA name the same _data column.
		String[] projections = { Media._ID, Media.DATA };

		String[] projection = { Media.DATA };
		// Bucket ids come from the grouped album query, so each call returns the images of one
		// bucket.
		String selection = Media.BUCKET_ID + "=" + album_id;
		String sortOrder = Media.DATE_MODIFIED + " DESC";
		Cursor cursor = null;
		ContentResolver cr;

		cr = getContentResolver();
		try {
			cursor = cr.query(uri, projections, selection, null, sortOrder);

			while (cursor != null && cursor.moveToNext()) {
				ImageVo image = new ImageVo();

				int image_id = cursor.getInt(cursor.getColumnIndex(Media._ID));
				image.setImageId(image_id);
				String strPath = cursor.getString(cursor.getColumnIndex(Media.DATA));
				image.setImagePath(strPath);

				// One query runs per image, and its cursor is closed inside the loop so cursors do
				// not pile up.
				Cursor cursorTb = cr.query(Thumbnails.EXTERNAL_CONTENT_URI, projection,
						Thumbnails.IMAGE_ID + "=" + image_id, null, null);
				if (cursorTb != null) {
					if (cursorTb.moveToFirst()) {
						String strTbPath = cursorTb.getString(cursorTb
								.getColumnIndex(Thumbnails.DATA));
						image.setThumbPath(strTbPath);
					}
					cursorTb.close();
				}
				images.add(image);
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

	// load all images by album, this may cost more time
	private class AlbumTask extends AsyncTask<String, Integer, List<AlbumVo>> {

		private ChoosePhotoActivity theActivity;
		private List<String> mTitles = new ArrayList<String>();

		public AlbumTask(ChoosePhotoActivity activity) {
			WeakReference<ChoosePhotoActivity> wrActivity = new WeakReference<ChoosePhotoActivity>(activity);
			theActivity = wrActivity.get();
		}

		@Override
		protected List<AlbumVo> doInBackground(String... params) {
			List<AlbumVo> albums = new ArrayList<AlbumVo>();

			Uri uri = Media.EXTERNAL_CONTENT_URI;
			String[] projections = { Media.DATA, Media.BUCKET_DISPLAY_NAME,
					Media._ID, Media.BUCKET_ID };
			// The resolver wraps the selection in parentheses, so the ) here closes the MIME test
			// and GROUP BY( is closed by the wrapper's ), which gives one row per bucket.
			String selection = Media.MIME_TYPE + "=?"
					+ " OR " + Media.MIME_TYPE + "=?) GROUP BY(" + Media.BUCKET_ID; // 多个组合条件
			// Only JPEG and PNG rows decide which buckets appear; getImgesByAlbumId applies no
			// MIME filter to a bucket's images.
			String[] selectionArgs = { "image/jpeg", "image/png", };
			String sortOrder = Media.DATE_MODIFIED + " DESC";
			Cursor cursor = null;
			ContentResolver cr;

			cr = theActivity.getContentResolver();
			try {
				cursor = cr.query(uri, projections, selection, selectionArgs,
						sortOrder);

				while (cursor != null && cursor.moveToNext()) {
					AlbumVo albumVo = new AlbumVo();

					int album_id = cursor.getInt(cursor.getColumnIndex(Media.BUCKET_ID));
					albumVo.setAlbumId(album_id);
					String display_name = cursor.getString(cursor.getColumnIndex(Media.BUCKET_DISPLAY_NAME));
					albumVo.setTitle(display_name);

					// Besides building albums, this loop fills mAllImages, mImagesArray and
					// the album titles. Titles are added in album order, which onItemClick depends on.
					ArrayList<ImageVo> images = theActivity.getImgesByAlbumId(album_id);
					int size = 0;
					if (images != null && !images.isEmpty()) {
						size = images.size();
						theActivity.mAllImages.addAll(images);
						theActivity.mImagesArray.put(album_id, images);
					}
					// The count is 0 for a bucket whose image query failed or returned nothing,
					// and its title then ends in (0).
					albumVo.setCount(size);
					albums.add(albumVo);
					// A bucket named Camera with 12 images is labelled Camera(12).
					mTitles.add(display_name + "(" + size + ")");
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			return albums;
		}

		@Override
		protected void onPostExecute(List<AlbumVo> result) {
			// With no albums, no adapter is set, but the progress bar is still hidden.
			if (result != null && !result.isEmpty()) {
				// Clearing first keeps mAlbums in step with the titles added next.
				theActivity.mAlbums.clear();
				theActivity.mAlbums.addAll(result);
				theActivity.mAlbumTitles.addAll(mTitles);
				// Inserting at index 0 puts each album title at its mAlbums index plus one, which
				// onItemClick relies on.
				theActivity.mAlbumTitles.add(0, "全部图片");
				// A popup opened during loading gets an adapter over the filled list.
				if (theActivity.listPop != null)
					theActivity.listPop.setAdapter(theActivity.mAlbumTitles, R.layout.pop_down_list_item);
				theActivity.setPhotoAdapter(mAllImages); // show all images first
			}
			mProgressDialog.setVisibility(View.GONE);
		}
	}

	// views of one grid item
	private static class ViewHolder {
		/**
		 * Cached on each cell through its tag, so a reused cell skips findViewById.
		 */
		ImageView ivThumb;
		ImageView ivCheck;
	}

	// img's adapter class
	private class PhotoAdapter extends BaseAdapter {

		/**
		 * The adapter's own copy of the list passed in, so later additions to mAllImages or an
		 * album list do not reach a live adapter.
		 */
		private List<ImageVo> mItems = new ArrayList<ImageVo>();
		private ChoosePhotoActivity mActivity;

		public PhotoAdapter(ChoosePhotoActivity activity, List<ImageVo> images) {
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
			// A reused cell gets its holder back from the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mActivity).inflate(R.layout.grid_item_photo_pick, parent, false);
				holder.ivThumb = (ImageView) convertView.findViewById(R.id.grid_item_photo_pick_thumbImage);
				holder.ivCheck = (ImageView) convertView.findViewById(R.id.grid_item_photo_pick_ivCheck);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final ImageVo imageVo = (ImageVo) getItem(position);
			String path;
			File file = imageVo.getThumbPath() != null ? new File(imageVo.getThumbPath()) : null;
			if (file != null && file.exists()) {
				path = "file://" + imageVo.getThumbPath();
			} else {
				path = "file://" + imageVo.getImagePath();
			}
			mImageLoader.displayImage(path, holder.ivThumb, options);
			// The check icon is set from mSelectedImages on every bind, so a reused cell shows the
			// state of its current image.
			holder.ivCheck.setImageResource(mSelectedImages.contains(imageVo) ? R.drawable.check_grey_selected_icon
					: R.drawable.check_grey_unselected_icon);
			final ViewHolder holder1 = holder;
			// A new listener on each bind captures this position's image, so a reused cell toggles
			// the right item.
			holder.ivCheck.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// once the limit is reached, only unchecking is allowed
					if (nSelected > PHOTO_LIMIT - 1) {
						// With PHOTO_LIMIT 4 this branch runs when nSelected is 4, so tapping a
						// fifth unselected image only shows the toast.
						if(!mSelectedImages.contains(imageVo)) {
							CommonUtil.showToast(mActivity, "一次上传照片最多为4张");
						}else {
							mSelectedImages.remove(imageVo);
							nSelected--;
							holder1.ivCheck.setImageResource(R.drawable.check_grey_unselected_icon);
						}
					} else if (!mSelectedImages.contains(imageVo)) {
						mSelectedImages.add(imageVo);
						nSelected++;
						holder1.ivCheck.setImageResource(R.drawable.check_grey_selected_icon);
					} else {
						mSelectedImages.remove(imageVo);
						nSelected--;
						holder1.ivCheck.setImageResource(R.drawable.check_grey_unselected_icon);
					}
					// refresh bottombutton and update selectedcount
					doBottomButton(mSelectedImages.size());
					// The buttons use the list size and the label uses nSelected; every branch
					// changes both together.
					setSendText(nSelected);
				}
			});
			return convertView;
		}
	}
}
