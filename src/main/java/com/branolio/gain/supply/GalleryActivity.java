/*
 * Shows the signed-in user's photo albums in a grid, loaded from the album web service, and lets
 * the user create, delete and open albums. onCreate builds the views and starts GalleryTask, whose
 * result fills both GalleryAdapter and the activity's own mAlbums list; later adds and deletes
 * update both lists. Edit mode is toggled from the title bar or the menu key. It puts a type-1
 * placeholder at the front of the grid, which opens the new-album dialog and AddTask, and it shows
 * delete buttons that lead through a confirm dialog to DeleteTask. Tapping an album sends the
 * album list to AlbumActivity, and the list it returns replaces both copies.
 */
package com.branolio.gain.supply;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.CodeGCActivity;
import com.branolio.gain.util.CommonUtil;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.util.NetworkUtil;
import com.branolio.gain.util.TaskResult;
import com.branolio.gain.vo.AlbumVo;
import com.branolio.gain.vo.UserVo;
import com.branolio.gain.webservice.ClientRequest;
import com.branolio.gain.webservice.ServiceUrl;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class GalleryActivity extends CodeGCActivity implements View.OnClickListener {
	
	/**
	 * Used as a prefix when AddTask prints the raw server response to the console.
	 */
	private static final String TAG = GalleryActivity.class.getSimpleName();
	
	/**
	 * Passed when AlbumActivity is started; onActivityResult only accepts results that carry this
	 * code.
	 */
	private static final int REQUEST_CODE_ALBUM = 1;
	
	/**
	 * True while the placeholder sits at index 0 of the adapter and delete buttons are shown.
	 * doEditModel flips it, and onActivityResult and onItemClick read it.
	 */
	private boolean mIsEditModel = false;
	
	private GalleryAdapter mAdapter;
	
	private PullToRefreshGridView mPullRefreshGridView;
	/**
	 * The inner GridView that the pull-to-refresh wrapper holds; adapters are attached to this
	 * view, not to the wrapper.
	 */
	private GridView actualGridView;
	
	/**
	 * One shared placeholder item. initData gives it type 1, which getView and onItemClick check
	 * to draw the add tile and to open the new-album dialog. The same instance is inserted and
	 * later removed by object.
	 */
	private AlbumVo mAddNewAlbumVo = new AlbumVo();
	
	/**
	 * Holds the real albums without the placeholder. It is sent to AlbumActivity and kept in step
	 * with the adapter's separate list by addNewAlbumToAdapter and deleteAlbum.
	 */
	private ArrayList<AlbumVo> mAlbums = new ArrayList<AlbumVo>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.supply_activity_gallery);
		bindActivity(this);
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_title_bar_ib_left:
			finish();
			break;
		case R.id.common_title_bar_tv_right:
			doEditModel();
			break;
		// GalleryTask shows the reload view after a failed load; tapping it hides the view and
		// retries.
		case R.id.reload_root_view:
			setReloadVisibility(View.GONE);
			loadData();
			break;
			
		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key toggles edit mode just like the right title text; the event is still handed
		// to the superclass.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			doEditModel();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// AlbumActivity returns the full album list, which replaces both lists. setData clears the
		// placeholder, so edit mode puts it back at index 0 and shows the delete buttons again
		// before the adapter is reattached. mAdapter must already exist, which holds because an
		// album can only be opened from the grid.
		if (requestCode == REQUEST_CODE_ALBUM && resultCode == Activity.RESULT_OK && data != null) {
			if (data.hasExtra("extra.album.list")) {
				ArrayList<AlbumVo> albums = data.getParcelableArrayListExtra("extra.album.list");
				mAlbums.clear();
				mAlbums.addAll(albums);
				mAdapter.setData(albums);
				if (mIsEditModel) {
					setTextRight(R.string.complete);
					mAdapter.addItem(0, mAddNewAlbumVo);
					mAdapter.setDeleteVisibility(View.VISIBLE);
				}
				actualGridView.setAdapter(mAdapter);
			}
		}
	}
	
	private void initView() {
		showArrowLeft();
		setArrowLeftClickListener(this);
		setTitleText(R.string.supply_my_gallery);
		showTextRight(R.string.edit);
		setTextRightClickListener(this);
		setReloadClickListener(this);
		
		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.supply_activity_gallery_gridView);
		actualGridView = mPullRefreshGridView.getRefreshableView();
		mPullRefreshGridView.setOnItemClickListener(onItemClickListener);
		// Both pull callbacks are empty, so a pull gesture does not reload anything; data is
		// loaded only through loadData.
		mPullRefreshGridView.setOnRefreshListener(onRefreshListener2);
	}
	
	private void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			// Loading starts only when the activity has a launch intent. The placeholder's type is
			// set right after, before any tap can reach it.
			loadData();
		}
		// type 1 marks the "add new album" placeholder item
		mAddNewAlbumVo.setType(1);
	}
	
	private void loadData() {
		// With no signed-in user, empty strings are sent for id, group and code. The four values
		// follow the order of GalleryTask.PARAMETERS.
		UserVo uv = GCApp.getUerVo();
		String uid = "";
		String usergroup = "";
		String randcode = "";
		if (uv != null) {
			uid = String.valueOf(uv.getUid());
			usergroup = String.valueOf(uv.getUserGroup());
			randcode = uv.getRandCode();
		}
		GalleryTask task = new GalleryTask(this);
		task.execute(uid, usergroup, randcode,GCApp.getPushId());
	}
	
	/**
	 * The first successful load creates the adapter and attaches it to the grid; later loads
	 * replace its contents and refresh the view.
	 */
	private void setGalleryAdapter(List<AlbumVo> albums) {
		if (mAdapter == null) {
			mAdapter = new GalleryAdapter(this, albums);
			actualGridView.setAdapter(mAdapter);
		} else {
			mAdapter.setData(albums);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * The new album goes at the end of both lists. The adapter's addItem ignores an empty list,
	 * but this path starts from the placeholder tile, so the list holds at least that item.
	 */
	private void addNewAlbumToAdapter(AlbumVo av) {
		if (mAdapter != null) {
			mAlbums.add(av);
			mAdapter.addItem(av);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * position is an adapter position, so in edit mode the first album is 1 because the
	 * placeholder is 0. The item is read from the adapter first so that mAlbums can be trimmed by
	 * object rather than by index.
	 */
	private void deleteAlbum(int position) {
		if (mAdapter != null) {
			AlbumVo av = (AlbumVo) mAdapter.getItem(position);
			if (av != null) {
				mAlbums.remove(av);
				mAdapter.removeItem(position);
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	private void doEditModel() {
		// Edit mode cannot start before albums are loaded: with no adapter or an empty list it
		// returns at once, and addItem would ignore an empty list anyway.
		if (mAdapter == null || mAdapter.isEmpty()) {
			return;
		}
		if (!mIsEditModel) {
			setTextRight(R.string.complete);
			// Putting the placeholder at index 0 shifts every album's adapter position up by one
			// while edit mode lasts.
			mAdapter.addItem(0, mAddNewAlbumVo);
			mAdapter.setDeleteVisibility(View.VISIBLE);
			mIsEditModel = true;
		} else {
			setTextRight(R.string.edit);
			mAdapter.removeItem(mAddNewAlbumVo);
			mAdapter.setDeleteVisibility(View.GONE);
			mIsEditModel = false;
		}
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Asks for confirmation and, on OK, runs DeleteTask with the adapter position and the album
	 * id. The lists change only if the server then reports status 1.
	 */
	private void showAlertDialogForDelete(final int position, final AlbumVo av) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle("提醒");
		String message = getString(R.string.supply_delete_album_tip, av.getTitle());
		builder.setMessage(message);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				UserVo uv = GCApp.getUerVo();
				String uid = "";
				String usergroup = "";
				String randcode = "";
				if (uv != null) {
					uid = String.valueOf(uv.getUid());
					usergroup = String.valueOf(uv.getUserGroup());
					randcode = uv.getRandCode();
				}
				DeleteTask task = new DeleteTask(GalleryActivity.this, position);
				// Five values in the order of DeleteTask.PARAMETERS: uid, usergroup, albumid,
				// randcode, pushno.
				task.execute(uid, usergroup, String.valueOf(av.getAlbumId()), randcode,GCApp.getPushId());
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
	
	@SuppressLint("InflateParams")
	private void showAlertDialogForAddnew() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("新建相册");
		LayoutInflater inflater = LayoutInflater.from(this);
		View editLayout = inflater.inflate(R.layout.gc_edit_dialog, null);
		TextView tvTip = (TextView) editLayout.findViewById(R.id.input_tip);
		tvTip.setText("相册名称：");
		final EditText edtTitle = (EditText) editLayout.findViewById(R.id.input_edit);
		// setMaxEms limits the field's width in ems, not the text length; the 30-character limit
		// is checked when the user confirms.
		edtTitle.setMaxEms(30);
		TextView tvRemark = (TextView) editLayout.findViewById(R.id.input_remark);
		tvRemark.setText(R.string.supply_add_new_album_remark);
		builder.setView(editLayout);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String albumname = edtTitle.getEditableText().toString().trim();
				// The name is trimmed first, so input that is only spaces counts as empty. A name
				// of 31 characters after trimming is rejected with a toast, and the dialog still
				// closes, as AlertDialog buttons do.
				if (TextUtils.isEmpty(albumname)) {
					CommonUtil.showToast(GalleryActivity.this, "请输入相册名");
				} else if (albumname.length() > 30) {
					CommonUtil.showToast(GalleryActivity.this, "相册名不能超过30个字符");
				} else {
					try {
						URLEncoder.encode(albumname, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					UserVo uv = GCApp.getUerVo();
					String uid = "";
					String usergroup = "";
					String randcode = "";
					if (uv != null) {
						uid = String.valueOf(uv.getUid());
						usergroup = String.valueOf(uv.getUserGroup());
						randcode = uv.getRandCode();
					}
					hideSoftKeyboard();
					AddTask task = new AddTask(GalleryActivity.this);
					// Eight values in the order of AddTask.PARAMETERS; the album name is sent as
					// trimmed.
					task.execute(uid, usergroup, albumname, randcode,GCApp.getPushId(),GCApp.secretToken,"1.7.1","2");
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		// Makes the soft keyboard appear as soon as the dialog opens, so the name can be typed at
		// once.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dialog.show();
	}
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// A type-1 item opens the new-album dialog. Any other item opens AlbumActivity with
			// that album and the album list, and the result comes back through onActivityResult.
			if (mAdapter != null) {
				AlbumVo av = (AlbumVo) mAdapter.getItem(position);
				if (av.getType() == 1) {
					showAlertDialogForAddnew();
				} else {
					Intent intent = new Intent();
					intent.putExtra("extra.album", av);
					if(mIsEditModel){
						mAlbums.remove(mAddNewAlbumVo);
					}
					intent.putParcelableArrayListExtra("extra.album.list", mAlbums);
					startNextActivityForResult(AlbumActivity.class, intent, REQUEST_CODE_ALBUM);
				}
			}
		}
	};
	
	private PullToRefreshBase.OnRefreshListener2<GridView> onRefreshListener2 = new PullToRefreshBase.OnRefreshListener2<GridView>() {
		
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
			
		}
		
		@Override
		public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
			
		}
	};
	
	/**
	 * Keeps a grid cell's child views; it is stored as the cell's tag so a recycled cell skips the
	 * findViewById lookups.
	 */
	private static class ViewHolder {
		public View bottomView;
		public ImageView ivCover;
		public ImageButton ibDelete;
		public TextView tvTitle;
		public TextView tvCount;
	}
	
	/**
	 * Keeps its own list, copied from the list given to the constructor or setData, so changes to
	 * the caller's list do not show until setData is called again.
	 */
	private class GalleryAdapter extends BaseAdapter {
		
		private Context mContext;
		
		/**
		 * Applied to the delete button of each real album cell in getView; the placeholder cell
		 * always hides its button.
		 */
		private int mDeleteVisibility = View.GONE;
		
		private ArrayList<AlbumVo> mItems = new ArrayList<AlbumVo>();
		
		
		public GalleryAdapter(Context context, List<AlbumVo> items) {
			mContext = context;
			mItems.clear();
			mItems.addAll(items);
		}
		
		/**
		 * Inserts only when the list already holds items; on an empty list the call does nothing.
		 */
		public void addItem(int position, AlbumVo av) {
			if (mItems != null && !mItems.isEmpty()) {
				mItems.add(position, av);
			}
		}
		
		public void addItem(AlbumVo av) {
			if (mItems != null && !mItems.isEmpty()) {
				mItems.add(av);
			}
		}
		
		public void setData(List<AlbumVo> albums) {
			mItems.clear();
			mItems.addAll(albums);
		}
		
		public void setDeleteVisibility(int visibility) {
			mDeleteVisibility = visibility;
		}
		
		/**
		 * Removes by index, so an index outside the list throws, as ArrayList.remove does.
		 */
		public void removeItem(int position) {
			mItems.remove(position);
		}
		
		public void removeItem(AlbumVo av) {
			if (av != null) {
				mItems.remove(av);
			}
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
			// Every item reports id 0; callers look items up by position.
			return 0;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.supply_activity_gallery_grid_item, parent, false);
				holder = new ViewHolder();
				holder.ivCover = (ImageView) convertView.findViewById(R.id.item_iv_cover);
				holder.ibDelete = (ImageButton) convertView.findViewById(R.id.item_ib_delete);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.item_tv_title);
				holder.tvCount = (TextView) convertView.findViewById(R.id.item_tv_count);
				holder.bottomView = convertView.findViewById(R.id.item_bottomView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// A recycled cell may last have shown the other kind of item, so each branch sets the
			// bottom bar's and the delete button's visibility itself.
			final AlbumVo av = (AlbumVo) getItem(position);
			if (av.getType() == 1) {
				holder.ibDelete.setVisibility(View.GONE);
				holder.bottomView.setVisibility(View.GONE);
				holder.ivCover.setImageResource(R.drawable.supply_gallery_item_add_new_album);
			} else {
				StringBuilder sb = new StringBuilder();
				int count = av.getCount();
				// A count of 7 is shown as "(7)".
				sb.append("(").append(count).append(")");
				holder.tvCount.setText(sb);
				holder.tvTitle.setText(av.getTitle());
				holder.bottomView.setVisibility(View.VISIBLE);
				// An empty album shows a fixed image. Otherwise the cover URL gets "-300x300.jpg"
				// appended, so a cover ending "/p/42" loads "/p/42-300x300.jpg", with a loading
				// image and an error image around it.
				if (count == 0) {
					holder.ivCover.setImageResource(R.drawable.empty_album);
				} else {
					String coverUrl = av.getCoverUrl();
					if (!TextUtils.isEmpty(coverUrl)) {
						Picasso.with(mContext)
							.load(coverUrl + "-300x300.jpg")
							.error(R.drawable.nopic_300)
							.placeholder(R.drawable.nopic_300_loading)
							.into(holder.ivCover);
					} else {
						holder.ivCover.setImageResource(R.drawable.nopic_300);
					}
				}
				holder.ibDelete.setVisibility(mDeleteVisibility);
				// The listener is replaced on every bind, so a recycled button acts on the album
				// it now shows. Only albums with no pictures can be deleted; the rest get a toast
				// instead.
				holder.ibDelete.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (av.getCount() > 0) {
							CommonUtil.showToast(mContext, R.string.supply_delete_not_empty_album);
						} else {
							showAlertDialogForDelete(position, av);
						}
					}
				});
			}
			return convertView;
		}
		
	}
	
	/**
	 * Carries the parsed album list together with the code and message that TaskResult holds.
	 */
	private class GalleryTaskResult extends TaskResult {
		
		private List<AlbumVo> mAlbums = new ArrayList<AlbumVo>();
		
		public List<AlbumVo> getAlbums() {
			return mAlbums;
		}
		
		/**
		 * Copies into its own list, so later changes to the list passed in do not reach the
		 * result.
		 */
		public void setAlbums(List<AlbumVo> albums) {
			mAlbums.clear();
			mAlbums.addAll(albums);
		}
	}
	
	private class GalleryTask extends AsyncTask<String, Integer, GalleryTaskResult> {
		
		private ProgressDialog mProgressDialog;
		
		private GalleryActivity theActivity;
		
		/**
		 * Keys are paired by index with the values given to execute, through ServiceUrl.
		 */
		private final String[] PARAMETERS = { "uid", "usergroup", "randcode" ,"pushno"};
		
		public GalleryTask(GalleryActivity activity) {
			WeakReference<GalleryActivity> wrActivity = new WeakReference<GalleryActivity>(activity);
			theActivity = wrActivity.get();
		}
		
		@Override
		protected void onPreExecute() {
			// The spinner cannot be cancelled by the user, so the grid cannot be touched until
			// onPostExecute dismisses it.
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(theActivity);
				mProgressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setMessage("正在加载...");
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);
			}
			mProgressDialog.show();
		}
		
		@Override
		protected GalleryTaskResult doInBackground(String... params) {
			GalleryTaskResult gtr = new GalleryTaskResult();
			List<AlbumVo> albums = new ArrayList<AlbumVo>();
			ServiceUrl su = new ServiceUrl("album");
			su.setServiceKey(PARAMETERS);
			su.setServiceValue(params);
			ClientRequest cr = new ClientRequest(theActivity);
			try {
				// The server's code is kept as sent. An empty response becomes -2, and any
				// exception while fetching or parsing becomes -1. If parsing fails halfway, some
				// albums may already be in the list, but onPostExecute ignores them because the
				// code is not 200.
				String strResponse = cr.getJson(su.getServiceValue());
				if (!TextUtils.isEmpty(strResponse)) {
					JSONObject jsonResponse = new JSONObject(strResponse);
					int code = jsonResponse.optInt("code");
					gtr.setCode(code);
					// On 200 the albums are in the array at data.data. Each entry becomes a type-0
					// album, and missing fields become 0 or an empty string through the opt
					// getters.
					if (code == 200) {
						JSONObject jsonData = jsonResponse.optJSONObject("data");
						JSONArray jsonAlbumArray = jsonData.getJSONArray("data");
						int iLength = jsonAlbumArray.length();
						for (int i = 0; i < iLength; i++) {
							JSONObject jsonAlbum = jsonAlbumArray.optJSONObject(i);
							int id = jsonAlbum.optInt("albumid");
							int uid = jsonAlbum.optInt("uid");
							int is_custom = jsonAlbum.optInt("is_custom");
							int is_public = jsonAlbum.optInt("is_public");
							String title = jsonAlbum.optString("albumname");
							String cover = jsonAlbum.optString("picurl");
							int count = jsonAlbum.optInt("piccount");
							int addtime = jsonAlbum.optInt("addtime");
							AlbumVo av = new AlbumVo();
							av.setAlbumId(id);
							av.setUid(uid);
							av.setIsCustom(is_custom);
							av.setIsPublic(is_public);
							av.setTitle(title);
							av.setCoverUrl(cover);
							av.setCount(count);
							av.setAddTime(addtime);
							av.setType(0);
							albums.add(av);
						}
					} else {
						// For any other server code, the message is read from data.message when
						// that object exists.
						JSONObject jsonData = jsonResponse.optJSONObject("data");
						String message = "";
						if (jsonData != null) {
							message = jsonData.optString("message");
						}
						gtr.setMessage(message);
					}
				} else {
					gtr.setCode(-2);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				gtr.setCode(-1);
			}
			gtr.setAlbums(albums);
			return gtr;
			
		}
		
		@Override
		protected void onPostExecute(GalleryTaskResult result) {
			// Every branch dismisses the spinner. 200 shows the grid and fills the adapter, or
			// gives a toast if no albums came back. 204 gives the same empty toast. 601 calls
			// error601Refresh and then shows the reload view, and 603 calls error603Finish. -1, -2
			// and any other code show the reload view.
			int code = result.getCode();
			if (code == 200) {
				dismissProgressDialog();
				if (theActivity.isReloadVisible()) {
					theActivity.setReloadVisibility(View.GONE);
				}
				theActivity.mPullRefreshGridView.setVisibility(View.VISIBLE);
				theActivity.actualGridView.setVisibility(View.VISIBLE);
				List<AlbumVo> albums = result.getAlbums();
				if (!albums.isEmpty()) {
					theActivity.setGalleryAdapter(albums);
					// Appends to mAlbums rather than replacing its contents.
					theActivity.mAlbums.addAll(albums);
				} else {
					CommonUtil.showToast(theActivity, R.string.supply_gallery_grid_empty);
				}
			} else if (code == 204) {
				dismissProgressDialog();
				if (theActivity.isReloadVisible()) {
					theActivity.setReloadVisibility(View.GONE);
				}
				CommonUtil.showToast(theActivity, R.string.supply_gallery_grid_empty);
			} else if (code == 601) {
				error601Refresh();
				dismissProgressDialog();
				theActivity.setReloadVisibility(View.VISIBLE);
			} else if (code == 603) {
				dismissProgressDialog();
				error603Finish();
			} else if (code == -1) {
				dismissProgressDialog();
				theActivity.setReloadVisibility(View.VISIBLE);
			} else if (code == -2) {
				dismissProgressDialog();
				theActivity.setReloadVisibility(View.VISIBLE);
			} else {
				dismissProgressDialog();
				theActivity.setReloadVisibility(View.VISIBLE);
			}
		}
		
		private void dismissProgressDialog() {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		}
	}
	
	
	private class DeleteTask extends AsyncTask<String, Integer, TaskResult> {
		
		private ProgressDialog mProgressDialog;
		
		private GalleryActivity theActivity;
		
		/**
		 * The adapter position of the album when its delete button was bound; deleteAlbum uses it
		 * to find the item.
		 */
		private int mPosition;
		
		private final String[] PARAMETERS = { "uid", "usergroup", "albumid", "randcode","pushno" };
		
		public DeleteTask(GalleryActivity activity, int position) {
			WeakReference<GalleryActivity> wrActivity = new WeakReference<GalleryActivity>(activity);
			theActivity = wrActivity.get();
			mPosition = position;
		}
		
		@Override
		protected void onPreExecute() {
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(theActivity);
				mProgressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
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
				// Sent through NetworkUtil.doDelete rather than ClientRequest. An empty response
				// leaves the result as newly built, and an exception is only printed.
				String strResponse = NetworkUtil.doDelete(su.getServiceValue());
				if (!TextUtils.isEmpty(strResponse)) {
					JSONObject jsonResponse = new JSONObject(strResponse);
					int code = jsonResponse.optInt("code");
					JSONObject jsonData = jsonResponse.optJSONObject("data");
					int status = 0;
					String message = "";
					if (jsonData != null) {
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
		
		@Override
		protected void onPostExecute(TaskResult result) {
			int code = result.getCode();
			// Code 200 alone does not mean the album was deleted: only status 1 removes it from
			// the lists, and the server's message is shown in both cases.
			if (code == 200) {
				dismissProgressDialog();
				if (result.getStatus() == 1) {
					theActivity.deleteAlbum(mPosition);
				}
				CommonUtil.showToast(theActivity, result.getMessage());
				
			} else if (code == 601) {
				// After a 601 code, error601Refresh is called before the spinner closes, and the
				// user gets a fixed failure toast.
				error601Refresh();
				dismissProgressDialog();
				CommonUtil.showToast(theActivity, "删除失败，请稍后再试");
			} else if (code == 603) {
				dismissProgressDialog();
				error603();
			} else {
				// Any other code shows the server's message, or a fixed failure text when there is
				// none.
				dismissProgressDialog();
				String message = result.getMessage();
				if (!TextUtils.isEmpty(message)) {
					CommonUtil.showToast(theActivity, message);
				} else {
					CommonUtil.showToast(theActivity, "删除失败");
				}
			}
		}
		
		private void dismissProgressDialog() {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		}
	}
	
	/**
	 * 新建相册成功返回的信息
	 */
	private class AddTaskResult extends TaskResult {
		
		/**
		 * Replaced through setAlbumVo on every doInBackground run, filled or blank.
		 */
		private AlbumVo mAlbumVo = new AlbumVo();
		
		private AlbumVo getAlbumVo() {
			return mAlbumVo;
		}
		
		private void setAlbumVo(AlbumVo av) {
			mAlbumVo = av;
		}
	}
	
	private class AddTask extends AsyncTask<String, Integer, AddTaskResult> {
		
		private ProgressDialog mProgressDialog;

		private GalleryActivity theActivity;
		
		/**
		 * Keys are matched by index to the values passed to execute. doInBackground walks the
		 * whole params array, so no more than eight values may be passed.
		 */
		private final String[] PARAMETERS = { "uid", "usergroup", "albumname", "randcode", "pushno", "token", "version", "device"};
		
		public AddTask(GalleryActivity activity) {
			WeakReference<GalleryActivity> wrActivity = new WeakReference<GalleryActivity>(activity);
			theActivity = wrActivity.get();
		}
		
		@Override
		protected void onPreExecute() {
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(theActivity);
				mProgressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setMessage("正在添加...");
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);
			}
			mProgressDialog.show();
		}
		
		@Override
		protected AddTaskResult doInBackground(String... params) {
			
			AddTaskResult atr = new AddTaskResult();
			AlbumVo av = new AlbumVo();
			Map<String, String> forms = new HashMap<String, String>();
			// Builds the form fields, e.g. params[2] is stored under "albumname".
			int length = params.length;
			for(int i=0; i<length; i++){
				forms.put(PARAMETERS[i], params[i]);
			}
			try {
				// A null response sets code -2. An HTTP status other than OK, or an empty body,
				// leaves the code and status untouched.
				HttpResponse httpResponse = NetworkUtil.doPost("http://api.example/album", forms);
				if (httpResponse == null) {
					atr.setCode(-2);
				} else {
				
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				
				if (statusCode == HttpStatus.SC_OK) {
					String strResponse = EntityUtils.toString(httpResponse.getEntity());
					if (!TextUtils.isEmpty(strResponse)) {
						System.out.println(TAG + "************Response = " + strResponse);
						JSONObject jsonResponse = new JSONObject(strResponse);
						int code = jsonResponse.optInt("code");
						JSONObject jsonData = jsonResponse.optJSONObject("data");
						int status = 0;
						String message = "";
						if (jsonData != null) {
							status = jsonData.optInt("status");
							message = jsonData.optString("message");
							// Only when code is 200 and status is 1 are the new album's id, title
							// and count read from the nested data object; otherwise the AlbumVo
							// stays blank.
							if (code == 200 && status == 1) {
								JSONObject jsonAlbumData = jsonData.optJSONObject("data");
								int id = jsonAlbumData.optInt("id");
								String title = jsonAlbumData.optString("title");
								int count = jsonAlbumData.optInt("count");
								av.setAlbumId(id);
								av.setTitle(title);
								av.setCount(count);
							}
						}
						atr.setCode(code);
						atr.setMessage(message);
						atr.setStatus(status);
					}
				}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			atr.setAlbumVo(av);
			return atr;
		}
		
		@Override
		protected void onPostExecute(AddTaskResult result) {
			int code = result.getCode();
			int status = result.getStatus();
			// Code 200 always shows the server's message, but the album is added to the lists only
			// when status is 1.
			if (code == 200) {
				dismissProgressDialog();
				CommonUtil.showToast(theActivity, result.getMessage());
				if (status == 1) {//AddAlbum success
					AlbumVo av = result.getAlbumVo();
					theActivity.addNewAlbumToAdapter(av);
				}
				
			} else if (code == 601) {
				// After a 601 code, error601Refresh runs before the spinner closes, and the user
				// gets a fixed failure toast; 603 goes to error603 instead.
				error601Refresh();
				dismissProgressDialog();
				CommonUtil.showToast(theActivity, "添加失败，请稍后再试");
			} else if (code == 603){
				dismissProgressDialog();
				error603();
			} else {
				dismissProgressDialog();
				// Any other code shows the server's message, or a fixed failure text when there is
				// none.
				String message = result.getMessage();
				if (!TextUtils.isEmpty(message)) {
					CommonUtil.showToast(theActivity, message);
				} else {
					CommonUtil.showToast(theActivity, "添加失败");
				}
			}
		}
		
		private void dismissProgressDialog() {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		}
	}
}
