/*
 * Shows the images of one album in a pull-to-refresh grid, loads them page by page from the album
 * web service, and lets the user add, move, delete or set a cover image. Background AsyncTasks
 * parse JSON into ImageVo lists and hand them to AlbumAdapter. The adapter's item list and the
 * shared mSelectedImages together drive the grid and the bottom action bar. Edit mode inserts the
 * add-new placeholder at adapter index 0, so positions, insertion points and emptiness checks all
 * shift by one while it is on. Changes to album counts or covers are copied into mAlbums and
 * flagged, and doBack returns that list to the caller as the activity result.
 */
package com.branolio.gain.supply;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.CodeGCActivity;
import com.branolio.gain.util.CommonUtil;
import com.branolio.gain.util.FileUtil;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.util.NetworkUtil;
import com.branolio.gain.util.TaskResult;
import com.branolio.gain.vo.AlbumVo;
import com.branolio.gain.vo.ImageVo;
import com.branolio.gain.vo.UserVo;
import com.branolio.gain.webservice.ClientRequest;
import com.branolio.gain.webservice.ServiceUrl;
import com.branolio.gain.widget.GCListDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumActivity extends CodeGCActivity implements OnClickListener{
	/**
	 * Request codes that onActivityResult tells apart: the picker, the camera capture, and the
	 * preview that follows a capture (REQUEST_CODE_PREVIEW, declared further down).
	 */
	private static final int REQUEST_CODE_CHOOSE = 1;
	private static final int REQUEST_CODE_CAMERA = 2;
	/**
	 * Page size sent as the num parameter. The post-execute handlers compare result sizes against
	 * the literal 20, so the two values must change together.
	 */
	private static final String NUM_PER_PAGE = "20";
	
	private View bottomBar;
	private TextView tvMove;
	private TextView tvSet;
	private TextView tvDelete;
	/**
	 * Album being shown. It is replaced by the copies returned from the picker, the preview and a
	 * move, and resetAlbumVo writes it back into mAlbums by id.
	 */
	private AlbumVo mAlbumVo;
	private ImageView ivAddNew;
	private View emptyView;
	/**
	 * Placeholder tile of type 1 that the adapter draws as the add-new button. It sits at adapter
	 * index 0 only while edit mode is on.
	 */
	private ImageVo mAddNewImageVo = new ImageVo();
	private AlbumAdapter mAdapter;
	/**
	 * All albums, received from the caller and returned to it from doBack when mNeedNotifyGallery
	 * is set. It is also the source of the move targets.
	 */
	private ArrayList<AlbumVo> mAlbums = new ArrayList<AlbumVo>();
	/**
	 * Images ticked in edit mode. The adapter's check icons read and change this list, and move,
	 * delete and cover all act on it; it is cleared after a successful move or delete.
	 */
	private ArrayList<ImageVo> mSelectedImages = new ArrayList<ImageVo>();
	/**
	 * Carries the adapter's items through a saved state into the restored adapter.
	 */
	private ArrayList<ImageVo> mAllImages = new ArrayList<ImageVo>();
	private PullToRefreshGridView mPullRefreshGridView;
	private GridView actualGridView;
	private boolean mIsEditModel = false;
	/**
	 * Empty file created before the camera starts. It is kept in the saved state so the capture
	 * result can still find it after the activity is recreated.
	 */
	private File mCurPhotoFile;
	/**
	 * Set whenever an entry of mAlbums changes, so that doBack knows to return the list.
	 */
	private boolean mNeedNotifyGallery = false;
	/**
	 * mPage is the next page to request, mIsRefreshing blocks a second pull-up task while one is
	 * running, and mIsNoMoreData stops further pull-ups once a page comes back short or empty.
	 */
	private int mPage = 1;
	private boolean mIsRefreshing = false;
	private boolean mIsNoMoreData = false;
	/**
	 * bindActivity and initView must run before initData, because initData sets the title and
	 * reads the empty view and grid that initView looks up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.supply_activity_album);
		bindActivity(this);
		initView();
		initData(savedInstanceState);
	}
	/**
	 * Reports resume to the statistics service; onPause below reports the matching pause, so the
	 * time spent on this screen is counted.
	 */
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
	/**
	 * One listener serves the title bar, the reload view, the add-new button and the three bottom
	 * buttons, and dispatches on the view id.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.common_title_bar_ib_left:
			doBack();
			break;
		case R.id.common_title_bar_tv_right:
			doEditModel();
			break;
		case R.id.reload_root_view:
			// Retry after a failed first load: hide the reload view and request the current page
			// again with the same mPage.
			setReloadVisibility(View.GONE);
			loadFirstTask();
			break;
		case R.id.supply_activity_album_iv_addNew:
			doAddNew();
			break;
		case R.id.supply_activity_album_tv_moveImage:
			doMoveImage();
			break;
		case R.id.supply_activity_album_tv_setCover:
			doSetCover();
			break;
		case R.id.supply_activity_album_tv_deleteSelected:
			doDeleteSelected();
			break;
		default:
			break;
		}
	}
	/**
	 * Back goes through doBack so that a changed album list is returned before the activity
	 * finishes.
	 */
	@Override
	public void onBackPressed() {
		doBack();
	}
	/**
	 * The menu key toggles edit mode just like the title's right text. The event is still passed
	 * to the superclass afterwards.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_MENU) {
			doEditModel();
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each request code and result pair is checked by its own if, so a single result can match
		// only the branch written for it.
		if(requestCode == REQUEST_CODE_CHOOSE && resultCode == Activity.RESULT_OK && data != null) {
			doChooseResult(data);
		}
		if(requestCode == REQUEST_CODE_CAMERA && resultCode == Activity.RESULT_OK) {
			doCamearaResult();
		}
		// startCameraActivity creates the photo file before launching the camera, so a cancelled
		// capture leaves a zero-length file, which is removed here. A file that already holds data
		// is kept.
		if(requestCode == REQUEST_CODE_CAMERA && resultCode != Activity.RESULT_OK && mCurPhotoFile != null && mCurPhotoFile.length() == 0) {
			mCurPhotoFile.delete();
		}
		if(requestCode == REQUEST_CODE_PREVIEW && resultCode == Activity.RESULT_OK && data != null) {
			doPreviewResult(data);
		}
	}
	/**
	 * Saves the whole screen state under the keys that initData reads back. The item list comes
	 * from the adapter, so in edit mode it includes the add-new placeholder at index 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("add.new.image.vo", mAddNewImageVo);
		outState.putParcelable("extra.album", mAlbumVo);
		outState.putParcelableArrayList("extra.album.list", mAlbums);
		outState.putParcelableArrayList("selected.images", mSelectedImages);
		if(mAdapter != null) {
			outState.putParcelableArrayList("all.images", mAdapter.getItems());
		}
		outState.putSerializable("cur.photo.file", mCurPhotoFile);
		outState.putBoolean("is.edit.model", mIsEditModel);
		outState.putBoolean("need.notify.gallery", mNeedNotifyGallery);
		outState.putInt("page", mPage);
		outState.putBoolean("is.no.more.data", mIsNoMoreData);
	}
	/**
	 * Wires the listeners and starts the three bottom buttons as unclickable, matching the
	 * zero-selection state that doBottomButton paints.
	 */
	private void initView() {
		showArrowLeft();
		setArrowLeftClickListener(this);
		showTextRight(R.string.edit);
		setTextRightClickListener(this);
		setReloadClickListener(this);
		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.supply_activity_album_gridview);
		// actualGridView is the GridView inside the pull-to-refresh wrapper; adapters and
		// visibility are set on it directly.
		actualGridView = (GridView)mPullRefreshGridView.getRefreshableView();
		mPullRefreshGridView.setOnItemClickListener(onItemClickListener);
		mPullRefreshGridView.setOnRefreshListener(onRefreshListener2);
		emptyView = findViewById(R.id.supply_activity_album_emptyView);
		ivAddNew = (ImageView) findViewById(R.id.supply_activity_album_iv_addNew);
		ivAddNew.setOnClickListener(this);
		bottomBar = findViewById(R.id.supply_activity_album_bottomBar);
		tvMove = (TextView) findViewById(R.id.supply_activity_album_tv_moveImage);
		tvMove.setOnClickListener(this);
		tvMove.setClickable(false);
		tvSet = (TextView) findViewById(R.id.supply_activity_album_tv_setCover);
		tvSet.setOnClickListener(this);
		tvSet.setClickable(false);
		tvDelete = (TextView) findViewById(R.id.supply_activity_album_tv_deleteSelected);
		tvDelete.setOnClickListener(this);
		tvDelete.setClickable(false);
	}
	/**
	 * A fresh start reads the album and album list from the intent and loads the first page. A
	 * restart rebuilds everything from the bundle and makes no network call.
	 */
	private void initData(Bundle savedInstanceState) {
		if(savedInstanceState == null) {
			Intent intent = getIntent();
			if(intent != null) {
				mAlbumVo = intent.getParcelableExtra("extra.album");
				// The album extra must be present, since its title is read immediately.
				setTitleText(mAlbumVo.getTitle());
				mAlbums = intent.getParcelableArrayListExtra("extra.album.list");
				loadFirstTask();
			}
			// Type 1 marks the placeholder; the adapter's getView and the item click handler both
			// test for this value.
			mAddNewImageVo.setType(1);
		}else {
			mAddNewImageVo = savedInstanceState.getParcelable("add.new.image.vo");
			mAlbumVo = savedInstanceState.getParcelable("extra.album");
			setTitleText(mAlbumVo.getTitle());
			mAlbums = savedInstanceState.getParcelableArrayList("extra.album.list");
			mSelectedImages = savedInstanceState.getParcelableArrayList("selected.images");
			mAllImages = savedInstanceState.getParcelableArrayList("all.images");
			if(mAllImages == null) {
				mAllImages = new ArrayList<ImageVo>();
			}
			mCurPhotoFile = (File) savedInstanceState.getSerializable("cur.photo.file");
			mIsEditModel = savedInstanceState.getBoolean("is.edit.model");
			mNeedNotifyGallery = savedInstanceState.getBoolean("need.notify.gallery");
			mPage = savedInstanceState.getInt("page");
			mIsNoMoreData = savedInstanceState.getBoolean("is.no.more.data");
			// With no saved items the grid gets an empty adapter and the empty view shows.
			mAdapter = new AlbumAdapter(this, mAllImages);
			if(mAllImages.isEmpty()) {
				emptyView.setVisibility(View.VISIBLE);
				actualGridView.setAdapter(mAdapter);
			}else {
				// Restores the edit-mode UI the state was saved in. The check icons follow
				// mCheckVisibility when the grid draws its rows from the new adapter.
				if(!mIsEditModel) {
					setTextRight(R.string.edit);
					bottomBar.setVisibility(View.GONE);
					mAdapter.setCheckVisibility(View.INVISIBLE);
				}else {
					setTextRight(R.string.complete);
					bottomBar.setVisibility(View.VISIBLE);
					mAdapter.setCheckVisibility(View.VISIBLE);
				}
				actualGridView.setAdapter(mAdapter);
			}
			
		}
	}
	/**
	 * The values are passed in the order of AlbumLoadFirstTask.PARAMETERS: uid, usergroup,
	 * albumid, num, page, randcode, pushno. With no logged-in user, the three user fields are sent
	 * as empty strings.
	 */
	private void loadFirstTask() {
		String uid = "";
		String usergroup = "";
		String randcode = "";
		UserVo uv = GCApp.getUerVo();
		if(uv != null) {
			uid = String.valueOf(uv.getUid());
			usergroup = String.valueOf(uv.getUserGroup());
			randcode = uv.getRandCode();
		}
		AlbumLoadFirstTask task = new AlbumLoadFirstTask(this);
		task.execute(uid,usergroup,String.valueOf(mAlbumVo.getAlbumId()),NUM_PER_PAGE,String.valueOf(mPage),randcode,GCApp.getPushId());
	}
	/**
	 * Reuses the adapter when one exists and replaces its whole list, then sets it on the grid
	 * again so the grid redraws from the new data.
	 */
	private void setAlbumAdapter(List<ImageVo> images) {
		if(mAdapter == null) {
			mAdapter = new AlbumAdapter(this, images);
		}else {
			mAdapter.setData(images);
		}
		actualGridView.setAdapter(mAdapter);
	}
	/**
	 * Only pulling up does anything here: it loads the next page, or reports that no more data is
	 * left.
	 */
	private OnRefreshListener2<GridView> onRefreshListener2 = new OnRefreshListener2<GridView>(){
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
			
		}
		@Override
		public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
			if(mIsNoMoreData) {
				CommonUtil.showToast(AlbumActivity.this, R.string.no_more_data);
				// Completion is posted to the view's queue, so it runs after the current refresh
				// callback has returned.
				mPullRefreshGridView.post(new Runnable() {
					@Override
					public void run() {
						mPullRefreshGridView.onRefreshComplete();
					}
				});
			}else {
				// mIsRefreshing is set once the task starts and cleared in stopGridViewRefresh, so
				// pulls made while a load is running are ignored.
				if(!mIsRefreshing) {
					String uid = "";
					String usergroup = "";
					String randcode = "";
					UserVo uv = GCApp.getUerVo();
					if(uv != null) {
						uid = String.valueOf(uv.getUid());
						usergroup = String.valueOf(uv.getUserGroup());
						randcode = uv.getRandCode();
					}
					AlbumPullUpTask task = new AlbumPullUpTask(AlbumActivity.this);
					// Same parameter order as loadFirstTask; mPage already points at the next
					// page, because each full page advanced it.
					task.execute(uid,usergroup,String.valueOf(mAlbumVo.getAlbumId()),NUM_PER_PAGE,String.valueOf(mPage),randcode,GCApp.getPushId());
					mIsRefreshing = true;
				}
			}
		}
	};
	/**
	 * Adds new images to the front of the grid. In edit mode they go in at index 1 so the
	 * placeholder stays first; for example, with placeholder, A, B, adding X gives placeholder, X,
	 * A, B.
	 */
	private void notifyAlbumAdapter(List<ImageVo> images) {
		if(emptyView.getVisibility() == View.VISIBLE) {
			emptyView.setVisibility(View.GONE);
			mPullRefreshGridView.setVisibility(View.VISIBLE);
		}
		if(mAdapter != null) {
			if(!mIsEditModel) {
				mAdapter.addData(0, images);
			}else {
				mAdapter.addData(1, images);
			}
			mAdapter.notifyDataSetChanged();
		}else {
			mAdapter = new AlbumAdapter(this, images);
			actualGridView.setAdapter(mAdapter);
		}
	}
	/**
	 * Returns mAlbums as the result only when a count or cover changed; otherwise no result is set
	 * before finishing.
	 */
	private void doBack() {
		if(mNeedNotifyGallery) {
			Intent data = new Intent(this, GalleryActivity.class);
			data.putParcelableArrayListExtra("extra.album.list", mAlbums);
			setResult(Activity.RESULT_OK, data);
		}
		finish();
	}
	/**
	 * The picker receives the current album and returns the chosen images under
	 * REQUEST_CODE_CHOOSE.
	 */
	private void startAlbumPickActivity() {
		Intent intent  = new Intent();
		intent.putExtra("extra.album", mAlbumVo);
		startNextActivityForResult(ChoosePhotoActivity.class,intent,REQUEST_CODE_CHOOSE);
	}
	/**
	 * Handles images added through the picker. The returned album replaces mAlbumVo, the empty and
	 * reload views are hidden, the images are prepended, and resetAlbumVo copies the album into
	 * mAlbums. An empty or missing list changes nothing.
	 */
	private void doChooseResult(Intent data) {
		ArrayList<ImageVo> images = data.getParcelableArrayListExtra("extra.image.list");
		if(images != null && !images.isEmpty()) {
			mAlbumVo = data.getParcelableExtra("extra.album");
			if(emptyView.getVisibility() == View.VISIBLE) {
				emptyView.setVisibility(View.GONE);
			}
			if(isReloadVisible()) {
				setReloadVisibility(View.GONE);
			}
			mPullRefreshGridView.setVisibility(View.VISIBLE);
			actualGridView.setVisibility(View.VISIBLE);
			notifyAlbumAdapter(images);
			resetAlbumVo();
		}
	}
	/**
	 * Works only when external storage is mounted; otherwise the tap does nothing. The file is
	 * named from a timestamp pattern and created empty, and its URI is given to the camera as the
	 * output target.
	 */
	private void startCameraActivity() {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) { 
			File sdDir = Environment.getExternalStorageDirectory();
			File saveDir = new File(sdDir.toString() + "/DCIM/Camera");
			if (!saveDir.exists()) {
				saveDir.mkdir();
			}
			String strFileName = FileUtil.getFileNameByTimeStamp("yyyyMMdd_kkmmss");
			strFileName = strFileName + ".jpg";
			mCurPhotoFile = new File(saveDir, strFileName);
			// If a file with the same timestamp name already exists, the camera is not started.
			if (!mCurPhotoFile.exists()) {
				try {
					if(mCurPhotoFile.createNewFile()){
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(mCurPhotoFile));
						startActivityForResult(intent, REQUEST_CODE_CAMERA);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	private static final int REQUEST_CODE_PREVIEW = 3;
	/**
	 * After a capture the file is broadcast to the media scanner so it shows in the device
	 * gallery. It is then passed to PreviewActivity, and the images that come back are handled by
	 * doPreviewResult.
	 */
	private void doCamearaResult() {
		if (mCurPhotoFile != null && mCurPhotoFile.exists()){
			//加载到相册数据库
			try{
				Uri uri = Uri.fromFile(mCurPhotoFile);
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				intent.setData(uri);
				sendBroadcast(intent);
			}catch(Exception e){
				e.printStackTrace();
			}
			
			ImageVo iv = new ImageVo();
			iv.setImagePath(mCurPhotoFile.toString());
			Intent intent = new Intent();
			intent.putExtra("extra.image.vo", iv);
			intent.putExtra("extra.album", mAlbumVo);
			intent.putExtra("extra.from.album.camera", true);
			startNextActivityForResult(PreviewActivity.class, intent, REQUEST_CODE_PREVIEW);
		}
	}
	/**
	 * Same handling as doChooseResult, for the images returned from the preview that follows a
	 * camera capture.
	 */
	private void doPreviewResult(Intent data) {
		ArrayList<ImageVo> images = data.getParcelableArrayListExtra("extra.image.list");
		if (images != null && !images.isEmpty()){
			mAlbumVo = data.getParcelableExtra("extra.album");
			if(emptyView.getVisibility() == View.VISIBLE) {
				emptyView.setVisibility(View.GONE);
			}
			if(isReloadVisible()) {
				setReloadVisibility(View.GONE);
			}
			mPullRefreshGridView.setVisibility(View.VISIBLE);
			actualGridView.setVisibility(View.VISIBLE);
			notifyAlbumAdapter(images);
			resetAlbumVo();
		}
	}
	/**
	 * Tapping the placeholder opens the source dialog, and tapping an image opens the preview on a
	 * copy of the list. In edit mode the placeholder is removed from the copy and the position
	 * shifted down; tapping grid position 3 opens image index 2.
	 */
	private OnItemClickListener onItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if(mAdapter != null) {
				ImageVo iv = (ImageVo) mAdapter.getItem(position);
				if(iv.getType() == 1) {
					doAddNew();
				}else {
					Intent intent = new Intent();
					int curPos = position;
					ArrayList<ImageVo> items = mAdapter.getItems();
					if(mIsEditModel) {
						curPos = position - 1;
						items.remove(mAddNewImageVo);
					}
					intent.putExtra("extra.Image.position", curPos);
					intent.putExtra("extra.from.album.item", true);
					intent.putParcelableArrayListExtra("extra.image.list", items);
	    			startNextActivity(PreviewActivity.class,intent);
				}
			}
		}
	};
	/**
	 * Dialog item 0 starts the camera and item 1 the picker, so the order of the
	 * choose_photo_resource array must match.
	 */
	private void doAddNew() {
		GCListDialog.Builder builder = new GCListDialog.Builder(this);
		builder.setTitleVisible(true);
		builder.setTitle("选择图片来源");
		String[] items = getResources().getStringArray(R.array.choose_photo_resource);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case 0:
					startCameraActivity();
					break;
				case 1:
					startAlbumPickActivity();
					break;
				}
			}
		});
		builder.create().show();
	}
	/**
	 * Toggles edit mode only when the adapter has items. Entering inserts the placeholder at index
	 * 0 and shows the checks and the bottom bar; leaving removes the placeholder and hides both.
	 * The selection list is not touched.
	 */
	private void doEditModel() {
		if(mAdapter != null && !mAdapter.isEmpty()) {
			if(!mIsEditModel) {
				setTextRight(R.string.complete);
				bottomBar.setVisibility(View.VISIBLE);
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom);
				bottomBar.startAnimation(animation);
				mAdapter.addItem(0,mAddNewImageVo);
				mAdapter.setCheckVisibility(View.VISIBLE);
				mIsEditModel = true;
			}else {
				setTextRight(R.string.edit);
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom);
				bottomBar.startAnimation(animation);
				bottomBar.setVisibility(View.GONE);
				mAdapter.removeItem(mAddNewImageVo);
				mAdapter.setCheckVisibility(View.INVISIBLE);
				mIsEditModel = false;
			}
			mAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Paints and enables the bottom buttons by selection count. With none, nothing is enabled;
	 * with exactly one, all three are; with two or more, move and delete are enabled but set cover
	 * is not, since a cover is a single image.
	 */
	private void doBottomButton(int selectedSize) {
		Resources res = getResources();
		if(selectedSize == 0) {
			tvMove.setBackgroundResource(R.drawable.btn_green_with_white_solid_disabled);
			tvMove.setTextColor(res.getColor(R.color.app_green_disabled));
			tvMove.setClickable(false);
			tvSet.setBackgroundResource(R.drawable.btn_green_disabled);
			tvSet.setTextColor(res.getColor(R.color.white_disabled));
			tvSet.setClickable(false);
			tvDelete.setBackgroundResource(R.drawable.btn_green_with_white_solid_disabled);
			tvDelete.setTextColor(res.getColor(R.color.app_green_disabled));
			tvDelete.setClickable(false);
		}else if(selectedSize == 1){
			tvMove.setBackgroundResource(R.drawable.btn_green_with_white_solid);
			tvMove.setTextColor(res.getColorStateList(R.color.btn_txt_green_selector));
			tvMove.setClickable(true);
			tvSet.setBackgroundResource(R.drawable.btn_green_normal);
			tvSet.setTextColor(res.getColorStateList(R.color.btn_txt_white_selector));
			tvSet.setClickable(true);
			tvDelete.setBackgroundResource(R.drawable.btn_green_with_white_solid);
			tvDelete.setTextColor(res.getColorStateList(R.color.btn_txt_green_selector));
			tvDelete.setClickable(true);
		}else if(selectedSize > 1){
			tvMove.setBackgroundResource(R.drawable.btn_green_with_white_solid);
			tvMove.setTextColor(res.getColorStateList(R.color.btn_txt_green_selector));
			tvMove.setClickable(true);
			tvSet.setBackgroundResource(R.drawable.btn_green_disabled);
			tvSet.setTextColor(res.getColor(R.color.white_disabled));
			tvSet.setClickable(false);
			tvDelete.setBackgroundResource(R.drawable.btn_green_with_white_solid);
			tvDelete.setTextColor(res.getColorStateList(R.color.btn_txt_green_selector));
			tvDelete.setClickable(true);
		}
	}
	/**
	 * Offers as move targets every album except type 1 albums and the current one. targetAlbums is
	 * filled in the same order as the titles, so the dialog index picks the matching album.
	 */
	private void doMoveImage() {
		if(mSelectedImages.isEmpty()) {
			CommonUtil.showToast(this, "请选择要移动的图片");
		}else {
			if(!mAlbums.isEmpty()) {
				GCListDialog.Builder builder = new GCListDialog.Builder(this);
				builder.setTitleVisible(true);
				builder.setTitle("请选择");
				List<String> alubmTitles = new ArrayList<String>();
				final ArrayList<AlbumVo> targetAlbums = new ArrayList<AlbumVo>();
				for(AlbumVo albumVo : mAlbums) {
					if(albumVo.getType() != 1 && albumVo.getAlbumId() != mAlbumVo.getAlbumId()) {
						alubmTitles.add(albumVo.getTitle());
						targetAlbums.add(albumVo);
					}
				}
				builder.setItems(alubmTitles, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AlbumVo av = targetAlbums.get(which);
						int size = mSelectedImages.size();
						// Joins the selected image ids with commas; ids 5, 8 and 12 become
						// "5,8,12".
						StringBuilder sbIds = new StringBuilder();
						for(int i = 0; i < size; i++) {
							ImageVo iv = mSelectedImages.get(i);
							sbIds.append(iv.getImageId());
							if(i < size - 1) {
								sbIds.append(",");
							}
						}
						String uid = "";
						String usergroup = "";
						String randcode = "";
						UserVo uv = GCApp.getUerVo();
						if(uv != null) {
							uid = String.valueOf(uv.getUid());
							usergroup = String.valueOf(uv.getUserGroup());
							randcode = uv.getRandCode();
						}
						MoveTask task = new MoveTask(AlbumActivity.this, mSelectedImages);
						// Values follow MoveTask.PARAMETERS; the task reads fromid and toid back
						// from positions 2 and 3.
						task.execute(uid,usergroup,String.valueOf(mAlbumVo.getAlbumId()),String.valueOf(av.getAlbumId()),sbIds.toString(),randcode,GCApp.getPushId());
					}
				});
				
				builder.create().show();
			}else {
				CommonUtil.showToast(this, "相册列表为空，暂时无法移动图片");
			}
		}
	}
	/**
	 * Sends the request only when exactly one image is selected and its isCover value is not 1.
	 */
	private void doSetCover() {
		if(mSelectedImages.isEmpty()) {
			CommonUtil.showToast(this, "请选择要设为相册封面的图片");
		}else if(mSelectedImages.size() > 1) {
			CommonUtil.showToast(this, "只能选择一张图片设为相册封面");
		}else {
			ImageVo iv = mSelectedImages.get(0);
			if(iv.getIsCover() == 1) {
				CommonUtil.showToast(this, "所选图片已经是相册封面");
			}else {
				String uid = "";
				String usergroup = "";
				String randcode = "";
				UserVo uv = GCApp.getUerVo();
				if(uv != null) {
					uid = String.valueOf(uv.getUid());
					usergroup = String.valueOf(uv.getUserGroup());
					randcode = uv.getRandCode();
				}
				CoverTask task = new CoverTask(this, iv);
				task.execute(uid,usergroup,String.valueOf(mAlbumVo.getAlbumId()),String.valueOf(iv.getImageId()),randcode,GCApp.getPushId());
			}
		}
	}
	/**
	 * Asks for confirmation, then sends the comma-joined ids of all selected images in one delete
	 * request.
	 */
	private void doDeleteSelected() {
		if(mSelectedImages.isEmpty()) {
			CommonUtil.showToast(this, "请选择要删除的图片");
		}else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle("提醒");
			builder.setMessage(R.string.supply_delete_image_tip);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Same id joining as in doMoveImage; the list is read when the user confirms,
					// not when the dialog opens.
					int size = mSelectedImages.size();
					StringBuilder sbIds = new StringBuilder();
					for(int i = 0; i < size; i++) {
						ImageVo iv = mSelectedImages.get(i);
						sbIds.append(iv.getImageId());
						if(i < size - 1) {
							sbIds.append(",");
						}
					}
					String uid = "";
					String usergroup = "";
					String randcode = "";
					UserVo uv = GCApp.getUerVo();
					if(uv != null) {
						uid = String.valueOf(uv.getUid());
						usergroup = String.valueOf(uv.getUserGroup());
						randcode = uv.getRandCode();
					}
					DeleteTask task = new DeleteTask(AlbumActivity.this, mSelectedImages);
					task.execute(uid,usergroup,String.valueOf(mAlbumVo.getAlbumId()),sbIds.toString(),randcode,GCApp.getPushId());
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
	}
	/**
	 * Removes each image from the adapter by object, then refreshes the grid once at the end.
	 */
	private void removeImages(List<ImageVo> images) {
		if(images != null && !images.isEmpty()) {
			for(ImageVo iv : images) {
				mAdapter.removeItem(iv);
			}
			mAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Adjusts the cached album counts after a move: the source loses newcount and the target gains
	 * it, so a source of 10 and a target of 5 with 3 moved become 7 and 8. The source entry also
	 * becomes mAlbumVo. The change is flagged and the loop stops only once both albums have been
	 * found.
	 */
	private void doMoveResult(int fromid, int toid, int newcount) {
		if(mAlbums != null && !mAlbums.isEmpty()) {
			int size = mAlbums.size();
			boolean isDoFrom = false;
			boolean isDoTo = false;
			for(int i = 0; i < size; i ++ ) {
				AlbumVo av = mAlbums.get(i);
				if(av != null) {
					int albumid = av.getAlbumId();
					int count = av.getCount();
					if(albumid == fromid) {
						av.setCount(count - newcount);
						mAlbums.set(i, av);
						mAlbumVo = av;
						isDoFrom = true;
					}
					if(albumid == toid) {
						av.setCount(count + newcount);
						mAlbums.set(i, av);
						isDoTo = true;
					}
					if(isDoFrom && isDoTo) {
						mNeedNotifyGallery = true;
						break;
					}
				}
			}
		}
		// Runs even when mAlbums is empty, because the move may have left the grid with no images.
		doEmpty();
	}
	/**
	 * Copies the image's URL into mAlbumVo as its cover URL, then syncs mAlbums and flags the
	 * change.
	 */
	private void doCoverResult(ImageVo targetImage) {
		mAlbumVo.setCoverUrl(targetImage.getImageUrl());
		resetAlbumVo();
	}
	/**
	 * Lowers the album count by the number deleted, so 12 minus 3 gives 9. It then copies the
	 * album into mAlbums and checks whether the grid is now empty.
	 */
	private void doDeleteResult(int delCount) {
		int count = mAlbumVo.getCount();
		mAlbumVo.setCount(count - delCount);
		resetAlbumVo();
		doEmpty();
	}
	/**
	 * Replaces the entry in mAlbums whose id matches mAlbumVo and flags the change for doBack; if
	 * no entry matches, nothing changes.
	 */
	private void resetAlbumVo() {
		int albumid = mAlbumVo.getAlbumId();
		if(mAlbums != null && !mAlbums.isEmpty()) {
			int size = mAlbums.size();
			for(int i = 0; i < size; i ++ ) {
				AlbumVo av = mAlbums.get(i);
				if(av != null) {
					if(albumid == av.getAlbumId()) {
						mAlbums.set(i, mAlbumVo);
						mNeedNotifyGallery = true;
						break;
					}
				}
			}
		}
	}
	/**
	 * getItems returns a copy, so removing the placeholder from it only tests whether any real
	 * image is left. If none is, the grid is hidden behind the empty view, edit mode is switched
	 * off and the placeholder is removed from the adapter itself.
	 */
	private void doEmpty() {
		ArrayList<ImageVo> items = mAdapter.getItems();
		items.remove(mAddNewImageVo);
		if(items.isEmpty()) {
			emptyView.setVisibility(View.VISIBLE);
			mPullRefreshGridView.setVisibility(View.GONE);
			setTextRight(R.string.edit);
			bottomBar.setVisibility(View.GONE);
			mAdapter.removeItem(mAddNewImageVo);
			mAdapter.setCheckVisibility(View.INVISIBLE);
			mIsEditModel = false;
			actualGridView.setAdapter(mAdapter);
		}
	}
	/**
	 * Grid adapter over its own copy of the given list. Rows of type 1 draw the add-new tile;
	 * other rows draw a thumbnail plus a check icon tied to mSelectedImages.
	 */
	private class AlbumAdapter extends BaseAdapter {
		private List<ImageVo> mItems = new ArrayList<ImageVo>();
		private int mCheckVisibility = View.INVISIBLE;
		private AlbumActivity mActivity;
		public AlbumAdapter(AlbumActivity activity, List<ImageVo> images) {
			mActivity = activity;
			mItems.addAll(images);
		}
		/**
		 * Inserts only into a non-empty list, so the placeholder never appears on an empty grid.
		 */
		public void addItem(int postion, ImageVo iv) {
			if(mItems != null && !mItems.isEmpty() && iv != null) {
				mItems.add(postion, iv);
			}
		}
		public void removeItem(ImageVo iv) {
			if(iv != null) {
				mItems.remove(iv);
			}
		}
		/**
		 * Replaces the contents in place, so the list object the adapter holds stays the same.
		 */
		public void setData(List<ImageVo> images) {
			if(mItems != null) {
				mItems.clear();
				mItems.addAll(images);
			}
		}
		public void addData(List<ImageVo> images) {
			if(mItems != null) {
				mItems.addAll(images);
			}
		}
		/**
		 * Used by notifyAlbumAdapter to insert at 0, or at 1 after the placeholder.
		 */
		public void addData(int position, List<ImageVo> images) {
			if(mItems != null) {
				mItems.addAll(position, images);
			}
		}
		/**
		 * Returns a new list, so callers can edit it without changing what the grid shows.
		 */
		public ArrayList<ImageVo> getItems() {
			ArrayList<ImageVo> items = new ArrayList<ImageVo>();
			items.addAll(mItems);
			return items;
		}
		/**
		 * Takes effect for rows drawn afterwards; callers redraw the grid after setting it.
		 */
		public void setCheckVisibility(int visibility) {
			mCheckVisibility = visibility;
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

		/**
		 * Reuses row views through ViewHolder. Because rows are recycled, each call sets every
		 * bound field again and replaces the check listener, so a recycled row toggles the image
		 * it now shows.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mActivity).inflate(R.layout.supply_activity_album_grid_item, parent, false);
				holder.ivThumb = (ImageView) convertView.findViewById(R.id.item_iv_thumb);
				holder.ivCheck = (ImageView) convertView.findViewById(R.id.item_iv_check);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			final ImageVo iv = (ImageVo) getItem(position);
			if(iv.getType() == 1) {
				// The placeholder has no check icon, and it shows the add-new drawable instead of
				// a thumbnail.
				holder.ivCheck.setVisibility(View.GONE);
				holder.ivThumb.setImageResource(R.drawable.supply_album_item_add_new_pic);
			}else {
				String imageUrl = iv.getImageUrl();
				if(!TextUtils.isEmpty(imageUrl)) {
					// Thumbnails are requested by appending -300x300.jpg to the image URL. Picasso
					// shows the loading drawable while fetching and falls back to nopic_300 on
					// error.
					Picasso.with(mActivity).load(imageUrl + "-300x300.jpg").error(R.drawable.nopic_300).placeholder(R.drawable.nopic_300_loading).into(holder.ivThumb);
				}else {
					holder.ivThumb.setImageResource(R.drawable.nopic_300);
				}
				holder.ivCheck.setVisibility(mCheckVisibility);
				// The icon reflects membership in the shared selection, so the ticks survive
				// scrolling and redraws.
				if(mCheckVisibility == View.VISIBLE) {
					int i = R.drawable.check_grey_unselected_icon;
					if(mSelectedImages.contains(iv)) {
						i = R.drawable.check_grey_selected_icon;
					}
					holder.ivCheck.setImageResource(i);
				}
				final ViewHolder holderRef = holder;
				holder.ivCheck.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Toggling updates the shared selection, this row's icon and the bottom
						// buttons without redrawing the whole grid.
						if(mSelectedImages.contains(iv)) {
							mSelectedImages.remove(iv);
							holderRef.ivCheck.setImageResource(R.drawable.check_grey_unselected_icon);
						}else {
							mSelectedImages.add(iv);
							holderRef.ivCheck.setImageResource(R.drawable.check_grey_selected_icon);
						}
						doBottomButton(mSelectedImages.size());
					}
				});
			}
			return convertView;
		}
		
	}
	private static class ViewHolder {
		ImageView ivCheck;
		ImageView ivThumb;
	}
	/**
	 * Loads the first page behind a non-cancellable spinner. Codes -2 (empty response) and -1
	 * (exception) are set here; all other codes come from the response.
	 */
	private class AlbumLoadFirstTask extends AsyncTask<String, Integer, AlbumTaskResult>{
		private final String[] PARAMETERS = {"uid","usergroup","albumid","num","page","randcode","pushno"};
		private ProgressDialog mProgressDialog;
		private AlbumActivity theActivity;
		
		public AlbumLoadFirstTask(AlbumActivity activity) {
			WeakReference<AlbumActivity> wrActivity = new WeakReference<AlbumActivity>(activity);
			theActivity = wrActivity.get();
		}
		@Override
		protected void onPreExecute() {
			if(mProgressDialog == null) {
				mProgressDialog  = new ProgressDialog(theActivity);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setMessage("正在加载...");
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);
			}
			mProgressDialog.show();
		}
		@Override
		protected AlbumTaskResult doInBackground(String... params) {
			AlbumTaskResult atr = new AlbumTaskResult();
			List<ImageVo> images = new ArrayList<ImageVo>();
			ServiceUrl su = new ServiceUrl("album");
			su.setServiceKey(PARAMETERS);
			su.setServiceValue(params);
			ClientRequest cr = new ClientRequest(theActivity);
			try {
				String strResponse = cr.getJson(su.getServiceValue());
				if(!TextUtils.isEmpty(strResponse)) {
					JSONObject jsonResponse = new JSONObject(strResponse);
					int code = jsonResponse.optInt("code");
					atr.setCode(code);
					if(code == 200) {
						JSONArray jsonAlbumArray = jsonResponse.getJSONArray("data");
						int iLength = jsonAlbumArray.length();
						for (int i = 0; i < iLength; i++) {
							JSONObject jsonAlbum = jsonAlbumArray.optJSONObject(i);
							int imageid = jsonAlbum.optInt("picid");
							int albumid = jsonAlbum.optInt("albumid");
							String imageurl = jsonAlbum.optString("picurl");
							String title = jsonAlbum.optString("title");
							ImageVo iv = new ImageVo();
							iv.setImageId(imageid);
							iv.setAlbumId(albumid);
							iv.setImageUrl(imageurl);
							iv.setTitle(title);
							images.add(iv);
						}
					}else {
						String message = "";
						JSONObject jsonData = jsonResponse.optJSONObject("data");
						if(jsonData != null) {
							message = jsonData.optString("message");
						}
						atr.setMessage(message);
					}
				}else {
					atr.setCode(-2);
				}
			} catch (Exception e) {
				e.printStackTrace();
				atr.setCode(-1);
			}
			// The image list is set on every path, so onPostExecute can read getImages without a
			// null check.
			atr.setImages(images);
			return atr;
		}
		/**
		 * Skips all UI work if the activity is closing. Code 200 shows the images; 204 shows the
		 * empty view; 603 calls error603Finish; every other code shows the reload view, calling
		 * error601Refresh first for 601.
		 */
		@Override
		protected void onPostExecute(final AlbumTaskResult result) {
			if(theActivity.isClosing()) {
				return;
			}
			int code = result.getCode();
			if(code == 200) {
				dismissProgressDialog();
				List<ImageVo> images = result.getImages();
				if(!images.isEmpty()) {
					if(theActivity.emptyView.getVisibility() == View.VISIBLE) {
						theActivity.emptyView.setVisibility(View.GONE);
					}
					if(theActivity.isReloadVisible()) {
						theActivity.setReloadVisibility(View.GONE);
					}
					mPullRefreshGridView.setVisibility(View.VISIBLE);
					actualGridView.setVisibility(View.VISIBLE);
					setAlbumAdapter(images);
					int size = images.size();
					// A full page of 20 means more may follow, so mPage advances. A shorter page
					// marks the end, and CommonUtil is given the size so it can turn off pulling.
					if(size == 20) {
						mPage++;
					}else if(size < 20) {
						mIsNoMoreData = true;
						CommonUtil.disablePullIfAllShown(mPullRefreshGridView, size);
					}
				}
			}else if(code == 204) {
				dismissProgressDialog();
				theActivity.emptyView.setVisibility(View.VISIBLE);
			}else if(code == 601) {
				error601Refresh();
				dismissProgressDialog();
				theActivity.setReloadVisibility(View.VISIBLE);
			}else if(code == 603) {
				dismissProgressDialog();
				error603Finish();
			}else if(code == -2) {
				dismissProgressDialog();
				theActivity.setReloadVisibility(View.VISIBLE);
			}else if(code == -1) {
				dismissProgressDialog();
				theActivity.setReloadVisibility(View.VISIBLE);
			}else {
				dismissProgressDialog();
				theActivity.setReloadVisibility(View.VISIBLE);
			}
		}
		private void dismissProgressDialog() {
			if(mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		}
	}
	/**
	 * Loads the next page in the background with no dialog; the grid's pull indicator shows the
	 * progress instead.
	 */
	private class AlbumPullUpTask extends AsyncTask<String, Integer, AlbumTaskResult>{
		private final String[] PARAMETERS = {"uid","usergroup","albumid","num","page","randcode","pushno"};
		private AlbumActivity theActivity;
		
		public AlbumPullUpTask(AlbumActivity activity) {
			WeakReference<AlbumActivity> wrActivity = new WeakReference<AlbumActivity>(activity);
			theActivity = wrActivity.get();
		}
		@Override
		protected void onPreExecute() {
			
		}
		@Override
		protected AlbumTaskResult doInBackground(String... params) {
			AlbumTaskResult atr = new AlbumTaskResult();
			List<ImageVo> images = new ArrayList<ImageVo>();
			ServiceUrl su = new ServiceUrl("album");
			su.setServiceKey(PARAMETERS);
			su.setServiceValue(params);
			ClientRequest cr = new ClientRequest(theActivity);
			try {
				String strResponse = cr.getJson(su.getServiceValue());
				if(!TextUtils.isEmpty(strResponse)) {
					JSONObject jsonResponse = new JSONObject(strResponse);
					int code = jsonResponse.optInt("code");
					atr.setCode(code);
					if(code == 200) {
						JSONArray jsonAlbumArray = jsonResponse.getJSONArray("data");
						int iLength = jsonAlbumArray.length();
						for (int i = 0; i < iLength; i++) {
							JSONObject jsonAlbum = jsonAlbumArray.optJSONObject(i);
							int imageid = jsonAlbum.optInt("picid");
							int albumid = jsonAlbum.optInt("albumid");
							String imageurl = jsonAlbum.optString("picurl");
							String title = jsonAlbum.optString("title");
							ImageVo iv = new ImageVo();
							iv.setImageId(imageid);
							iv.setAlbumId(albumid);
							iv.setImageUrl(imageurl);
							iv.setTitle(title);
							images.add(iv);
						}
					}else {
						String message = "";
						JSONObject jsonData = jsonResponse.optJSONObject("data");
						if(jsonData != null) {
							message = jsonData.optString("message");
						}
						atr.setMessage(message);
					}
				}else {
					atr.setCode(-2);
				}
			} catch (Exception e) {
				e.printStackTrace();
				atr.setCode(-1);
			}
			atr.setImages(images);
			return atr;
		}
		@Override
		protected void onPostExecute(final AlbumTaskResult result) {
			if(theActivity.isClosing()) {
				return;
			}
			int code = result.getCode();
			if(code == 200) {
				stopGridViewRefresh();
				List<ImageVo> images = result.getImages();
				if(!images.isEmpty()) {
					if(theActivity.emptyView.getVisibility() == View.VISIBLE) {
						theActivity.emptyView.setVisibility(View.GONE);
					}
					// Pages are appended to the end, after any placeholder and after images
					// prepended by uploads.
					mAdapter.addData(images);
					mAdapter.notifyDataSetChanged();
					int size = images.size();
					// A short page, or code 204 below, marks that no data is left, so later pulls
					// only show the no-more-data toast.
					if(size == 20) {
						mPage++;
					}else if(size < 20) {
						mIsNoMoreData = true;
					}
				}
			}else if(code == 204) {
				stopGridViewRefresh();
				mIsNoMoreData = true;
				CommonUtil.showToast(theActivity, R.string.no_more_data);
			}else if(code == 601) {
				error601Refresh();
				stopGridViewRefresh();
				CommonUtil.showToast(theActivity, "获取失败，请稍后再试");
			}else if(code == 603) {
				stopGridViewRefresh();
				error603();
			}else if(code == -2) {
				stopGridViewRefresh();
				CommonUtil.showToast(theActivity, R.string.request_timeout_tip);
			}else if(code == -1) {
				stopGridViewRefresh();
				CommonUtil.showToast(theActivity, "暂时无法加载，请稍后再试");
			}else {
				stopGridViewRefresh();
				String message = result.getMessage();
				if(!TextUtils.isEmpty(message)) {
					CommonUtil.showToast(theActivity, message);
				}else {
					CommonUtil.showToast(theActivity, "获取失败");
				}
			}
		}
	}
	
	/**
	 * Ends the pull indicator and allows the next pull-up load.
	 */
	private void stopGridViewRefresh() {
		mPullRefreshGridView.onRefreshComplete();
		mIsRefreshing = false;
	}
	
	/**
	 * Adds the parsed image list to the shared TaskResult; setImages copies the given images into
	 * its own list.
	 */
	private class AlbumTaskResult extends TaskResult {
		private List<ImageVo> mImages = new ArrayList<ImageVo>();
		public List<ImageVo> getImages() {
			return mImages;
		}
		public void setImages(List<ImageVo> images) {
			mImages.clear();
			mImages.addAll(images);
		}
		
	}
	/**
	 * Deletes images on the server with a DELETE request. Code, status and message come from the
	 * response. When the response is empty or parsing fails none of them are set, leaving
	 * TaskResult's initial values.
	 */
	private class DeleteTask extends AsyncTask<String, Integer, TaskResult>{
		private final String[] PARAMETERS = {"uid","usergroup","albumid","picid","randcode","pushno"};
		private ProgressDialog mProgressDialog;
		private AlbumActivity theActivity;
		/**
		 * Copy of the selection taken at construction, so the removal and count update use the
		 * images that were sent.
		 */
		private List<ImageVo> mTargerImages = new ArrayList<ImageVo>();
		public DeleteTask(AlbumActivity activity, List<ImageVo> images) {
			WeakReference<AlbumActivity> wrActivity = new WeakReference<AlbumActivity>(activity);
			theActivity = wrActivity.get();
			mTargerImages.clear();
			mTargerImages.addAll(images);
		}
		@Override
		protected void onPreExecute() {
			if(mProgressDialog == null) {
				mProgressDialog  = new ProgressDialog(theActivity);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setMessage("正在删除...");
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);
			}
			mProgressDialog.show();
		}
		@Override
		protected TaskResult doInBackground(String... params) {
			TaskResult tr = new TaskResult();
			ServiceUrl su = new ServiceUrl("album");
			su.setServiceKey(PARAMETERS);
			su.setServiceValue(params);
			try {
				String strResponse = NetworkUtil.doDelete(su.getServiceValue());
				if(!TextUtils.isEmpty(strResponse)) {
					JSONObject jsonResponse = new JSONObject(strResponse);
					int code = jsonResponse.optInt("code");
					int status = 0;
					String message = "";
					JSONObject jsonData = jsonResponse.optJSONObject("data");
					if(jsonData != null) {
						status = jsonData.optInt("status");
						message = jsonData.optString("message");
					}
					tr.setCode(code);
					tr.setMessage(message);
					tr.setStatus(status);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return tr;
		}
		/**
		 * Local state changes only for code 200 with status 1: the images leave the grid, the
		 * album count drops, the selection is cleared and the buttons are greyed. Any 200 shows
		 * the server message.
		 */
		@Override
		protected void onPostExecute(final TaskResult result) {
			if(theActivity.isClosing()) {
				return;
			}
			int code = result.getCode();
			if(code == 200) {
				dismissProgressDialog();
				if(result.getStatus() == 1) {
					theActivity.removeImages(mTargerImages);
					theActivity.doDeleteResult(mTargerImages.size());
					theActivity.mSelectedImages.clear();
					theActivity.doBottomButton(mSelectedImages.size());
				}
				CommonUtil.showToast(theActivity, result.getMessage());
			}else if(code == 601) {
				error601Refresh();
				dismissProgressDialog();
				CommonUtil.showToast(theActivity, "删除失败，请稍后再试");
			}else if(code == 603) {
				dismissProgressDialog();
				error603();
			}else {
				dismissProgressDialog();
				String message = result.getMessage();
				if(!TextUtils.isEmpty(message)) {
					CommonUtil.showToast(theActivity, message);
				}else {
					CommonUtil.showToast(theActivity, "删除失败");
				}
			}
		}
		private void dismissProgressDialog() {
			if(mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		}
	}
	/**
	 * Moves images to another album with a PUT request. fromid and toid are parsed from params so
	 * that onPostExecute can update both album counts.
	 */
	private class MoveTask extends AsyncTask<String, Integer, TaskResult>{
		private final String[] PARAMETERS = {"uid","usergroup","fromid","toid","picid","randcode","pushno"};
		private ProgressDialog mProgressDialog;
		private AlbumActivity theActivity;
		private List<ImageVo> mTargerImages = new ArrayList<ImageVo>();
		private int mFromId;
		private int mToId;
		public MoveTask(AlbumActivity activity, List<ImageVo> images) {
			WeakReference<AlbumActivity> wrActivity = new WeakReference<AlbumActivity>(activity);
			theActivity = wrActivity.get();
			mTargerImages.clear();
			mTargerImages.addAll(images);
		}
		@Override
		protected void onPreExecute() {
			if(mProgressDialog == null) {
				mProgressDialog  = new ProgressDialog(theActivity);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setMessage("正在移动...");
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);
			}
			mProgressDialog.show();
		}
		@Override
		protected TaskResult doInBackground(String... params) {
			TaskResult tr = new TaskResult();
			// These parses sit outside the try block, so params[2] and params[3] must be numeric
			// strings.
			mFromId = Integer.parseInt(params[2]);
			mToId = Integer.parseInt(params[3]);
			ServiceUrl su = new ServiceUrl("album");
			su.setServiceKey(PARAMETERS);
			su.setServiceValue(params);
			try {
				String strResponse = NetworkUtil.doPut(su.getServiceValue());
				if(!TextUtils.isEmpty(strResponse)) {
					JSONObject jsonResponse = new JSONObject(strResponse);
					int code = jsonResponse.optInt("code");
					int status = 0;
					String message = "";
					JSONObject jsonData = jsonResponse.optJSONObject("data");
					if(jsonData != null) {
						status = jsonData.optInt("status");
						message = jsonData.optString("message");
					}
					tr.setCode(code);
					tr.setMessage(message);
					tr.setStatus(status);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return tr;
		}
		/**
		 * As in DeleteTask, only code 200 with status 1 changes local state; doMoveResult then
		 * updates the counts of both albums.
		 */
		@Override
		protected void onPostExecute(final TaskResult result) {
			if(theActivity.isClosing()) {
				return;
			}
			int code = result.getCode();
			if(code == 200) {
				dismissProgressDialog();
				if(result.getStatus() == 1) {
					theActivity.removeImages(mTargerImages);
					theActivity.doMoveResult(mFromId,mToId,mTargerImages.size());
					theActivity.mSelectedImages.clear();
					theActivity.doBottomButton(mSelectedImages.size());
				}
				CommonUtil.showToast(theActivity, result.getMessage());
			}else if(code == 601) {
				error601Refresh();
				dismissProgressDialog();
				CommonUtil.showToast(theActivity, "移动失败，请稍后再试");
			}else if(code == 603) {
				dismissProgressDialog();
				error603();
			}else {
				dismissProgressDialog();
				String message = result.getMessage();
				if(!TextUtils.isEmpty(message)) {
					CommonUtil.showToast(theActivity, message);
				}else {
					CommonUtil.showToast(theActivity, "移动失败");
				}
			}
		}
		private void dismissProgressDialog() {
			if(mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		}
	}
	/**
	 * Sets the chosen image as the album cover with a PUT request. On success the activity copies
	 * that image's URL into mAlbumVo as the cover URL.
	 */
	private class CoverTask extends AsyncTask<String, Integer, TaskResult>{
		private final String[] PARAMETERS = {"uid","usergroup","albumid","picid","randcode","pushno"};
		private ProgressDialog mProgressDialog;
		private AlbumActivity theActivity;
		private ImageVo mTargetImage;
		
		public CoverTask(AlbumActivity activity, ImageVo iv) {
			WeakReference<AlbumActivity> wrActivity = new WeakReference<AlbumActivity>(activity);
			theActivity = wrActivity.get();
			mTargetImage = iv;
		}
		@Override
		protected void onPreExecute() {
			if(mProgressDialog == null) {
				mProgressDialog  = new ProgressDialog(theActivity);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setMessage("正在设置...");
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);
			}
			mProgressDialog.show();
		}
		@Override
		protected TaskResult doInBackground(String... params) {
			TaskResult tr = new TaskResult();
			AlbumVo av = new AlbumVo();
			ServiceUrl su = new ServiceUrl("album");
			su.setServiceKey(PARAMETERS);
			su.setServiceValue(params);
			try {
				String strResponse = NetworkUtil.doPut(su.getServiceValue());
				if(!TextUtils.isEmpty(strResponse)) {
					JSONObject jsonResponse = new JSONObject(strResponse);
					int code = jsonResponse.optInt("code");
					int status = 0;
					String message = "";
					JSONObject jsonData = jsonResponse.optJSONObject("data");
					if(jsonData != null) {
						status = jsonData.optInt("status");
						message = jsonData.optString("message");
						if(code == 200) {
							if(status == 1) {
								int id = jsonData.optInt("albumid");
								String strCoverUrl = jsonData.optString("url");
								av.setAlbumId(id);
								av.setTitle(params[0]);
								av.setCoverUrl(strCoverUrl);
							}
						}
					}
					tr.setCode(code);
					tr.setMessage(message);
					tr.setStatus(status);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return tr;
		}
		/**
		 * Only code 200 with status 1 calls doCoverResult. For 601, error601Refresh runs before
		 * the failure toast; for 603, error603 runs after the dialog closes.
		 */
		@Override
		protected void onPostExecute(final TaskResult result) {
			if(theActivity.isClosing()) {
				return;
			}
			int code = result.getCode();
			if(code == 200) {
				dismissProgressDialog();
				if(result.getStatus() == 1) {
					theActivity.doCoverResult(mTargetImage);
				}
				CommonUtil.showToast(theActivity, result.getMessage());
			}else if(code == 601) {
				error601Refresh();
				dismissProgressDialog();
				CommonUtil.showToast(theActivity, "设置失败，请稍后再试");
			}else if(code == 603) {
				dismissProgressDialog();
				error603();
			}else {
				dismissProgressDialog();
				String message = result.getMessage();
				if(!TextUtils.isEmpty(message)) {
					CommonUtil.showToast(theActivity, message);
				}else {
					CommonUtil.showToast(theActivity, "设置失败");
				}
			}
		}
		private void dismissProgressDialog() {
			if(mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		}
	}
}
