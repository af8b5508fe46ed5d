/*
 * Shows one company's details from the "getcomdata" service: logo, name, verification badges,
 * location, contact person and a list of key/value attributes. It also lets the user mark the
 * company as a favourite, dial the contact, open product and certificate lists, and share.
 * onCreate binds the views and reads the company id from saved state or the launch intent.
 * DetailTask then fetches the JSON in the background, and onPostExecute either calls fillData or
 * shows the reload view. The favourite button's tag and mFavourId are shared state: the detail
 * load writes them, the add and remove tasks update them, and the next tap reads them. hadPhone
 * carries a dial across the trip to the phone app, so onRestart can go on to card editing or to a
 * login prompt.
 */
package com.branolio.gain.company;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.WelcomeActivity;
import com.branolio.gain.card.CardEditActivity;
import com.branolio.gain.common.ShareCodeActivity;
import com.branolio.gain.personal.LoginActivity;
import com.branolio.gain.personal.PersonalDBHelper;
import com.branolio.gain.sell.ShareShowActivity;
import com.branolio.gain.util.CommonUtil;
import com.branolio.gain.util.FileUtil;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.util.NumUtil;
import com.branolio.gain.util.PreferenceTool;
import com.branolio.gain.util.TaskResult;
import com.branolio.gain.vo.CompanyVo;
import com.branolio.gain.vo.ProductDtlVo;
import com.branolio.gain.vo.UserVo;
import com.branolio.gain.webservice.ClientRequest;
import com.branolio.gain.webservice.ServiceUrl;
import com.branolio.gain.widget.GCListDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 企业详情
 */
public class CompanyDetailActivity extends ShareCodeActivity implements OnClickListener {
	/**相对布局-内容 */
	private View mContent;
	/**图片-LOGO  */
	private ImageView ivLogo;
	/**文本-名称 */
	private TextView tvCompanyName;
	/**文本-营业执照认证 */
	private TextView tvLicenceVerify;
	/**文本-手机认证 */
	private TextView tvMobileVerify;
	/**文本-地址  */
	private TextView tvLocation;
	/**文本-收藏  */
	private TextView tvCollection;
	/**列表-其他信息  */
	private ListView lvInfo;
	/**文本-联系人姓名 */
	private TextView tvContactName;
	/**入驻企业ID  */
	private int mCompanyId = -1;
	/**标识-未收藏 */
	private static final int TAG_UNCOLLECT = 1;
	/**标识-已收藏   */
	private static final int TAG_COLLECTED = 2;
	/**收藏ID  */
	private int mFavourId = -1;
	/**图片加载配置  */
	protected DisplayImageOptions mOptions;
	/**
	 * Target file for the downloaded logo; the image loading listener assigns it each time a logo
	 * load completes.
	 */
	private File mLogoFile;
	/**企业   */
	private CompanyVo mCompanyVo;
	/**标识-已拨打电话 */
	private boolean hadPhone = false;
	/**登录请求编号   */
	private static final int REQUEST_CODE_LOGIN = 0;
	/**标识-是否在添加收藏 */
	private boolean isAddColectTaskRunning = false;
	/**标识-是否正在取消收藏 */
	private boolean isRemoveCollectTaskRuning = false;

	/**
	 * Contact person taken from the detail response. Dialing and the post-call card editor read
	 * it, and it stays null until a load that contains user info reaches fillData.
	 */
	private UserVo mUserVo;
	/**
	 * Request codes for the share editing screen; onActivityResult uses them to tell which share
	 * flag to pass back to shareWithPicture.
	 */
	private static int EDIT_SINA = 21;// 新浪请求编号
	private static int EDIT_TENCENT = 22;// 腾讯请求编号
	/**
	 * Share text returned by the editing screen; it is kept so a later result with request code 1
	 * can share it again.
	 */
	private String shareCon;

	/**
	 * While true, both back paths clear GCApp.secretToken and open WelcomeActivity instead of just
	 * returning to the previous screen.
	 */
	private boolean tokenIsNull;// 从保存的状态恢复时置为true

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView must run before loadData, because the task's onPostExecute and fillData write
		// into the views it looks up. initData must run before loadData so mCompanyId is set
		// before the request is built.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.company_detail_activity);
		bindActivity(this);
		initView();
		initData(savedInstanceState);
		loadData();
		initialize(null);
	}
	// 拨打电话返回后，已登录则进入名片编辑，未登录则提示登录
	@Override
	protected void onRestart() {
		// hadPhone is cleared before the editor starts, so a later return to this screen does not
		// open it again. The editor gets a ProductDtlVo built from the contact's mobile, tel and
		// fax, plus a new CompanyVo with the company's id, name and logo and the contact's name,
		// together with "isPhone" set to true.
		if (hadPhone && null != GCApp.getUerVo()) {
			hadPhone = false;
			Intent intent = new Intent(this, CardEditActivity.class);
			ProductDtlVo proDetail = new ProductDtlVo();
			proDetail.setMobile(mUserVo.getMobile());
			proDetail.setTelephone(mUserVo.getTel());
			proDetail.setFax(mUserVo.getFax());
			CompanyVo cv = new CompanyVo();
			cv.setComId(mCompanyVo.getComId());
			cv.setComName(mCompanyVo.getComName());
			cv.setLogo(mCompanyVo.getLogo());
			cv.setContactsName(mUserVo.getName());
			proDetail.setCompany(cv);
			intent.putExtra("proDetail", proDetail);
			intent.putExtra("isPhone",true);
			startActivity(intent);
		}else if (hadPhone) {
			hadPhone=false;
			new AlertDialog.Builder(this).setTitle("提醒").setMessage("您必须先登录才能继续操作")
			.setNegativeButton("暂不登录", null).setPositiveButton("直接登录", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Setting the flag again means that when the user comes back from
					// LoginActivity, onRestart runs once more and, if a user now exists, opens the
					// card editor.
					hadPhone=true;
					Intent intent=new Intent(CompanyDetailActivity.this, LoginActivity.class);
					startActivity(intent);
				}
			}).show();
		}
		super.onRestart();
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After a successful login, the tap that asked for it goes on and adds the favourite; the
		// company is not fetched again.
		if (REQUEST_CODE_LOGIN == requestCode && resultCode == RESULT_OK) {
			onClick(tvCollection);
		}else if (requestCode == 1 && resultCode == RESULT_OK) {
			// Request code 1 reshares the last stored shareCon. Every share uses the logo URL with
			// the "-100x100.jpg" suffix, the same thumbnail the image loader shows in fillData.
			shareWithPicture(mCompanyVo.getLogo() + "-100x100.jpg", false, shareCon);
		} else if (requestCode == EDIT_SINA && resultCode == RESULT_OK) {
			shareCon = data.getStringExtra("shareCon");
			shareWithPicture(mCompanyVo.getLogo() + "-100x100.jpg", true, shareCon);
		} else if (requestCode == EDIT_TENCENT && resultCode == RESULT_OK) {
			shareCon = data.getStringExtra("shareCon");
			shareWithPicture(mCompanyVo.getLogo() + "-100x100.jpg", false, shareCon);
		}  
	}

	@Override
	public void onClick(View v) {
		// One listener serves the title bar buttons, the favourite, products, certificates, dial
		// and reload views, and it chooses the action by view id.
		switch (v.getId()) {
		case R.id.common_title_bar_ib_left:
			// Same exit path as onBackPressed: after a restore from saved state, leaving clears
			// the token and routes to the welcome screen.
			if (tokenIsNull) {
				GCApp.secretToken = "";
				startNextActivity(WelcomeActivity.class);
			}
			finish();
			break;
		case R.id.common_title_bar_ib_right:
			// Sharing does nothing until a detail load has set mCompanyVo.
			if (null != mCompanyVo) {
				showShareTips();
			}
			break;
		case R.id.company_detail_activity_tv_collection:
			if (!GCApp.isLogin) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("提醒")
						.setMessage("您必须先登录才能继续操作").setNegativeButton("暂不登录", null)
						.setPositiveButton("直接登录", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent();
								// Login is started for result with REQUEST_CODE_LOGIN, so
								// onActivityResult can replay this tap on success.
								startNextActivityForResult(LoginActivity.class, intent, REQUEST_CODE_LOGIN);
							}
						});
				builder.create().show();
			} else {
				UserVo uv = GCApp.getUerVo();
				// With no user object, uid and randcode go to the server as empty strings.
				String uid = "";
				String randcode = "";
				if (null != uv) {
					uid = String.valueOf(uv.getUid());
					randcode = uv.getRandCode();
				}
				// The tag decides the direction: collected sends a remove with mFavourId,
				// uncollected sends an add with the company id and type "1". Each running flag is
				// set right after execute and cleared only in that task's onPostExecute, so
				// repeated taps during a pending request are ignored.
				int tag = (Integer) v.getTag();
				if (tag == TAG_COLLECTED) {
					if (!isRemoveCollectTaskRuning) {
						RemoveCollectTask task = new RemoveCollectTask(this);
						task.execute(uid, String.valueOf(mFavourId),randcode, GCApp.getPushId());
						isRemoveCollectTaskRuning = true;
					}
				} else if (tag == TAG_UNCOLLECT) {
					if (!isAddColectTaskRunning) {
						AddCollectTask task  = new AddCollectTask(this);
						task.execute(uid, String.valueOf(mCompanyId), "1", randcode,GCApp.getPushId());
						isAddColectTaskRunning = true;
					}
				}
			}
			break;
		case R.id.company_detail_activity_tv_companyProduct: {
			Intent intent=new Intent();
			intent.putExtra("extra.company.id",mCompanyId);
			startNextActivity(CompanyProductActivity.class, intent);
			break;
		}
		case R.id.company_detail_activity_tv_companyCertificate: {
			Intent intent=new Intent();
			intent.putExtra("extra.company.id",mCompanyId);
			startNextActivity(CompanyCertificateActivity.class, intent);
			break;
		}
		case R.id.company_detail_activity_linear_dial:
			if (null != mUserVo){
				// With two or more numbers a list dialog lets the user pick one; with exactly one
				// a confirm dialog is shown; with none the tap does nothing. Both dial paths set
				// hadPhone before ACTION_CALL so onRestart continues the flow.
				final List<String> nums=doPhoneNums();
				if(nums.size()>1) {
					GCListDialog.Builder builder=new GCListDialog.Builder(this);
					builder.setTitleVisible(true);
					builder.setTitle("选择拨打电话");
					builder.setItems(nums, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog,int which) {
							hadPhone = true;
							CharSequence phrase=nums.get(which);
							Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phrase));  
							startActivity(intent);
						}});
					builder.create().show();						
				} else if(nums.size()==1) {
					new AlertDialog.Builder(this).setTitle("提醒").setMessage("确定呼出?").setNegativeButton("取消", null)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							hadPhone = true;
							Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + nums.get(0)));
							startActivity(intent);
						}
					}).show();
				}
			}
			break;
		case R.id.reload_root_view:
			// Hides the reload view and repeats the detail request with the same company id and
			// the current login state.
			setReloadVisibility(View.GONE);
			loadData();
			break;
		}
	}


	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys match the ones initData reads back; the token is restored into the global
		// GCApp.secretToken.
		outState.putInt("extra.company.id", mCompanyId);
		outState.putString("key.secrettoken", GCApp.secretToken);
		outState.putInt("favourid", mFavourId);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Same token-clearing exit as the title bar back arrow.
		if (tokenIsNull) {
			GCApp.secretToken = "";
			startNextActivity(WelcomeActivity.class);
		}
		finish();
	}
	
	private void initView() {
		showArrowLeft();
		setArrowLeftClickListener(this);
		setTitleText(R.string.company_info);
		setIBRightClickListener(this);
		setReloadClickListener(this);

		mContent = findViewById(R.id.company_detail_activity_layout_content);
		ivLogo = (ImageView) findViewById(R.id.company_detail_activity_iv_logo);
		tvCompanyName = (TextView) findViewById(R.id.company_detail_activity_tv_companyName);
		tvLicenceVerify = (TextView) findViewById(R.id.company_detail_activity_tv_licenseVerify);
		tvMobileVerify = (TextView) findViewById(R.id.company_detail_activity_tv_mobileVerify);
		tvLocation = (TextView) findViewById(R.id.company_detail_activity_tv_location);
		tvCollection = (TextView) findViewById(R.id.company_detail_activity_tv_collection);
		tvCollection.setOnClickListener(this);
		// The initial tag makes a tap before loading finishes count as an add. onClick casts the
		// tag to Integer, so every path that sets it must store an Integer.
		tvCollection.setTag(TAG_UNCOLLECT);

		lvInfo = (ListView) findViewById(R.id.company_detail_activity_lv_ifno);

		TextView tvCompanyProduct = (TextView) findViewById(R.id.company_detail_activity_tv_companyProduct);
		tvCompanyProduct.setOnClickListener(this);

		TextView tvCompanyCertificate = (TextView) findViewById(R.id.company_detail_activity_tv_companyCertificate);
		tvCompanyCertificate.setOnClickListener(this);

		View linearDial = (View) findViewById(R.id.company_detail_activity_linear_dial);
		linearDial.setOnClickListener(this);
		
		tvContactName = (TextView) findViewById(R.id.company_detail_activity_tv_contact_name);
	}
	
	private void initData(Bundle savedInstanceState) {
		// Placeholder while loading, fallback image for an empty or failed URI, memory and disk
		// caching, and power-of-two downsampling for the logo.
		mOptions = new DisplayImageOptions.Builder()
											.showImageOnLoading(R.drawable.nopic_100_loading)
											.showImageForEmptyUri(R.drawable.nopic_100)
											.showImageOnFail(R.drawable.nopic_100)
											.cacheOnDisc(true)
											.cacheInMemory(true)
											.bitmapConfig(Bitmap.Config.ARGB_8888)
											.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
											.build();
		// Saved state takes priority over the intent. If the intent has no company id, mCompanyId
		// stays -1 and is sent as cid "-1".
		if (null != savedInstanceState) {
			tokenIsNull = true;
			mCompanyId = savedInstanceState.getInt("extra.company.id");
			GCApp.secretToken=savedInstanceState.getString("key.secrettoken");
			mFavourId = savedInstanceState.getInt("favourid");
		} else {
			Intent intent = getIntent();
			if (null != intent) {
				if (intent.hasExtra("extra.company.id")) {
					mCompanyId = intent.getIntExtra("extra.company.id", -1);
				}
			}
		}
	}
	
	private void loadData() {
		// uid stays an empty string when logged out; together with the company id it fills the
		// uid/cid parameters in that order.
		String uid = "";
		if (GCApp.isLogin) {
			UserVo uv = GCApp.getUerVo();
			uid = String.valueOf(uv.getUid());
		}
		DetailTask task = new DetailTask(this);
		task.execute(uid, String.valueOf(mCompanyId));
	}
	
	private void fillData(DetailTaskResult taskResult) {
		// Also stores the company in mCompanyVo, which sharing, onRestart and the logo listener
		// rely on.
		CompanyVo cv = taskResult.getCompany();
		mCompanyVo = cv;
		if (!TextUtils.isEmpty(cv.getLogo())) {
			mImageLoader.displayImage(cv.getLogo() + "-100x100.jpg", ivLogo, mOptions, mImageLoadingListener);
		} else {
			ivLogo.setImageResource(R.drawable.nopic_100);
		}
		tvCompanyName.setText(cv.getComName());
		// Badges and location are only ever made visible here; a later reload that returns 0 or an
		// empty value leaves them as they were.
		if (cv.getVerifyLicense() == 1) {
			tvLicenceVerify.setVisibility(View.VISIBLE);
		}
		if (cv.getVerifyMobile() == 1) {
			tvMobileVerify.setVisibility(View.VISIBLE);
		}
		if (!TextUtils.isEmpty(cv.getLocation())) {
			tvLocation.setText(cv.getLocation());
			tvLocation.setVisibility(View.VISIBLE);
		}
		UserVo uv = cv.getUser();
		if (null != uv) {
			mUserVo = uv;
			String name = uv.getName();
			if (!TextUtils.isEmpty(name)) {
				String sex = "";
				// Sex 1 picks the "sir" string, 2 picks the "ms" string, and any other value
				// leaves the suffix empty. The contact line is set only when a name is present.
				if (uv.getSex() == 1) {//先生
					sex = getString(R.string.sir);
				} else if (uv.getSex() == 2) {//小姐
					sex = getString(R.string.ms);
				}
				String nameText = getString(R.string.company_contact, name, sex);
				tvContactName.setText(nameText);
			}
		}
		doCollect(cv);
		List<ComAttr> comAttrs = taskResult.getComAttrs();
		// The adapter is set only for a non-empty list, so an empty reply keeps any adapter set by
		// an earlier load.
		if (null != comAttrs && !comAttrs.isEmpty()) {
			InfoAdapter adapter = new InfoAdapter(this, comAttrs);
			lvInfo.setAdapter(adapter);
		}
		// The content view is revealed only after every field has been filled.
		mContent.setVisibility(View.VISIBLE);
	}
	
	private List<String> doPhoneNums() {
		// Builds the list in the order tel, fax, mobile. Each number is normalised by
		// NumUtil.getNumEdtity and kept only if the result has at least 7 characters, so a
		// 6-character result is dropped. Duplicates are not removed: the same number in tel and
		// mobile appears twice, and that makes onClick show the list dialog.
		List<String> nums=new ArrayList<String>();
		
		String tel=mUserVo.getTel();
		if(!TextUtils.isEmpty(tel)) {
			tel=NumUtil.getNumEdtity(tel);
			if(!TextUtils.isEmpty(tel)&&tel.length()>=7) {
				nums.add(tel);
			}
		}
		String fax=mUserVo.getFax();
		if(!TextUtils.isEmpty(fax)) {
			fax=NumUtil.getNumEdtity(fax);
			if(!TextUtils.isEmpty(fax)&&fax.length()>=7) {
				nums.add(fax);
			}
		}
		String mobile=mUserVo.getMobile();
		if(!TextUtils.isEmpty(mobile)) {
			mobile=NumUtil.getNumEdtity(mobile);
			if(!TextUtils.isEmpty(mobile)&&mobile.length()>=7) {
				nums.add(mobile);
			}
		}
		return nums;
	}
	
	private void initHelpTip() {
		// Shown after every successful load while the preference is true, which is the default.
		// Tapping the image writes false and commits, so the tip does not appear again.
		final Dialog dialog = new Dialog(this, R.style.HelpTipDialogTheme);
		dialog.setContentView(R.layout.company_detail_activity_help_tip);
		ImageView ivKnown = (ImageView) dialog.findViewById(R.id.company_detail_activity_help_iv_known);
		ivKnown.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PreferenceTool.putBoolean("key.show.company.dateail.dial.tip", false);
				PreferenceTool.commit();
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * Used by the add and remove tasks after the server confirms. Together with setCollectTag it
	 * must stay in step, because the tag drives the next tap.
	 */
	private void setCollectImage(boolean isCollect) {
		Drawable top;
		if (isCollect) {
			top = getResources().getDrawable(R.drawable.icon_collection_pressed);
		} else {
			top = getResources().getDrawable(R.drawable.icon_collection);
		}
		tvCollection.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
	}

	private void setCollectTag(boolean isCollect) {
		tvCollection.setTag(isCollect ? TAG_COLLECTED : TAG_UNCOLLECT);
	}

	private void doCollect(CompanyVo cv) {
		// Mirrors the server's isfav flag. A value of 1 sets the pressed icon, the collected tag
		// and mFavourId from collectid. Any other value resets the icon and tag but leaves
		// mFavourId as it was, for example a value restored from saved state.
		Drawable top;
		int isfav = cv.getIsFav();
		if (isfav == 1) {
			top = getResources().getDrawable(R.drawable.icon_collection_pressed);
			tvCollection.setTag(TAG_COLLECTED);
			mFavourId = cv.getCollectId();
		}else{
			top = getResources().getDrawable(R.drawable.icon_collection);
			tvCollection.setTag(TAG_UNCOLLECT);
		}
		tvCollection.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
	}
	
	/**
	 * 显示分享提示
	 */
	private void showShareTips() {
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		// The dialog is shown before its window gets the custom layout, which then replaces the
		// default dialog content.
		dlg.show();
		Window window = dlg.getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		window.setContentView(R.layout.product_share_dialog);
		TextView closeView = (TextView) window.findViewById(R.id.product_share_dialog_close);
		closeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		ImageView sinaView = (ImageView) window.findViewById(R.id.product_share_dialog_sina);
		ImageView tencentView = (ImageView) window.findViewById(R.id.product_share_dialog_tencent);
		ImageView weixinView = (ImageView) window.findViewById(R.id.product_share_dialog_weixin);
		ImageView momentView = (ImageView) window.findViewById(R.id.product_share_dialog_moment);
		// All four share buttons use one ShareListener, which dispatches by view id.
		ShareListener shareLis = new ShareListener();
		sinaView.setOnClickListener(shareLis);
		tencentView.setOnClickListener(shareLis);
		weixinView.setOnClickListener(shareLis);
		momentView.setOnClickListener(shareLis);
	}
	
	/**
	 * 信息适配器
	 */
	private class InfoAdapter extends BaseAdapter {

		/**
		 * The adapter copies the rows into its own list, so later changes to the caller's list do
		 * not reach the ListView.
		 */
		private List<ComAttr> mInfos = new ArrayList<ComAttr>();
		private Context mContext;
		
		public InfoAdapter(Context context,List<ComAttr> infos) {
			this.mContext = context;
			mInfos.clear();
			mInfos.addAll(infos);
		}
		
		@Override
		public int getCount() {
			return mInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return mInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so ids cannot tell rows apart.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			InfoHolder holder = null;
			// A new row view is inflated only when none is recycled. Its two TextViews are cached
			// in an InfoHolder stored as the view's tag, so a reused view skips findViewById.
			if (null == convertView) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.simple_list_item_key_value, parent,false);
				holder = new InfoHolder();
				holder.tvKey = (TextView) convertView.findViewById(R.id.item_tv_key);
				holder.tvValue = (TextView) convertView.findViewById(R.id.item_tv_value);
				convertView.setTag(holder);
			} else {
				holder = (InfoHolder) convertView.getTag();
			}
			ComAttr ca = (ComAttr) getItem(position);
			if (null != ca) {
				holder.tvKey.setText(ca.getKey());
				holder.tvValue.setText(ca.getValue());
			}
			return convertView;
		}
	}

	private static class InfoHolder {
		public TextView tvKey;
		public TextView tvValue;
	}
	
	/**
	 * 企业信息
	 */
	private class ComAttr {
		private String key;
		private String value;
		public String getKey() {
			return key;
		}
		public void setKey(String key) {
			this.key = key;
		}
		public String getValue() {
			return value;
		}
		public void setValue(String value) {
			this.value = value;
		}
		
	}
	/**
	 * Defaults to an empty CompanyVo and list, so a failed request still returns non-null parts.
	 * setComAttrs copies the given list rather than keeping it.
	 */
	private class DetailTaskResult extends TaskResult {
		private CompanyVo mCV = new CompanyVo();
		private List<ComAttr> mComAttrs = new ArrayList<ComAttr>();
		public CompanyVo getCompany() {
			return mCV;
		}
		public void setCompany(CompanyVo company) {
			this.mCV = company;
		}
		public List<ComAttr> getComAttrs() {
			return mComAttrs;
		}
		public void setComAttrs(List<ComAttr> attrs) {
			this.mComAttrs.clear();
			this.mComAttrs.addAll(attrs);
		}
		
	}
	private class DetailTask extends AsyncTask<String, Integer, DetailTaskResult> {
		private WeakReference<CompanyDetailActivity> mActivity;
		private CompanyDetailActivity theActivity;
		private ProgressDialog mProgressDialog;
		/**
		 * The key order must match the execute arguments: uid, then company id.
		 */
		private final String[] PARAMETERS = new String[] {"uid", "cid"};
		
		public DetailTask(CompanyDetailActivity activity) {
			this.mActivity=new WeakReference<CompanyDetailActivity>(activity);
			theActivity = mActivity.get();
		}

		@Override
		protected void onPreExecute() {
			// The spinner cannot be dismissed by back or an outside touch; only onPostExecute
			// closes it.
			if (null == mProgressDialog) {
				mProgressDialog = new ProgressDialog(theActivity);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setMessage("正在加载...");
				//点击外部不可关闭
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);
			}
			mProgressDialog.show();
		}

		@Override
		protected DetailTaskResult doInBackground(String... params) {
			// The result code is -2 for an empty response and -1 for any exception, including a
			// missing required key read with getX (data, companyinfo, comformat, userinfo, sex,
			// name, mobile). Otherwise it is the server's code. The company and attribute list are
			// attached even on failure.
			CompanyVo cv = new CompanyVo();
			DetailTaskResult dtr = new DetailTaskResult();
			List<ComAttr> comAttrList = new ArrayList<ComAttr>(); 
			ServiceUrl su = new ServiceUrl("getcomdata");
			su.setServiceKey(PARAMETERS);
			su.setServiceValue(params);
			ClientRequest cr = new ClientRequest(theActivity);
			try {
				String strResponse = cr.getJson(su.getServiceValue());
				if (!TextUtils.isEmpty(strResponse)) {
					JSONObject jsonResponse = new JSONObject(strResponse);
					int code = jsonResponse.optInt("code");
					dtr.setCode(code);
					JSONObject jsonCompInfo,jsonData;
					JSONArray jsonCompAttrArray;
					String key, value;
					if (code == 200) {
						jsonData = jsonResponse.getJSONObject("data");
						jsonCompInfo = jsonData.getJSONObject("companyinfo");
						cv.setComId(jsonCompInfo.optInt("cid"));
						cv.setLogo(jsonCompInfo.optString("logo"));
						cv.setComName(jsonCompInfo.optString("companyname"));
						cv.setUsername(jsonCompInfo.optString("username"));
						cv.setVerifyLicense(jsonCompInfo.optInt("licensestatus"));
						cv.setVerifyMobile(jsonCompInfo.optInt("is_mobile"));
						// Province and city are joined with no separator, so "A" and "B" give
						// "AB".
						cv.setLocation(jsonCompInfo.optString("province_c") + jsonCompInfo.optString("city_c"));
						int isfav = jsonData.optInt("isfav");
						if (isfav == 1) {
							// collectid is read only when isfav is 1; otherwise the company keeps
							// its default collect id.
							cv.setCollectId(jsonData.optInt("collectid"));
						}
						cv.setIsFav(isfav);
						
						jsonCompAttrArray = jsonData.getJSONArray("comformat");
						int attrLength = jsonCompAttrArray.length();
						JSONObject jsonAttr;
						Iterator<?> keys;
						// One object may hold several keys, and each key becomes its own row in
						// the iterator's order. For example, [{"a":"1","b":"2"},{"c":"3"}] yields
						// three rows.
						for (int i = 0; i < attrLength; i++) {
							jsonAttr = jsonCompAttrArray.getJSONObject(i);
							keys = jsonAttr.keys();
							while (keys.hasNext()) {
								key = keys.next().toString();
								value = jsonAttr.getString(key);
								ComAttr ca = new ComAttr();
								ca.setKey(key);
								ca.setValue(value);
								comAttrList.add(ca);
							}
						}
						JSONObject jsonUserInfo = jsonData.getJSONObject("userinfo");
						UserVo uv = new UserVo();
						uv.setSex(jsonUserInfo.getInt("sex"));
						uv.setName(jsonUserInfo.getString("name"));
						uv.setTel(jsonUserInfo.optString("tel"));
						uv.setFax(jsonUserInfo.optString("fax"));
						uv.setMobile(jsonUserInfo.getString("mobile"));
						cv.setUser(uv);
					} else {
						String message = "";
						jsonData = jsonResponse.optJSONObject("data");
						if (null != jsonData) {
							message = jsonData.optString("message");
						}
						// For non-200 codes only an optional data.message is kept, and it defaults
						// to an empty string.
						dtr.setMessage(message);
					}
				} else {
					dtr.setCode(-2);
				}
			} catch (Exception e) {
				e.printStackTrace();
				dtr.setCode(-1);
			}
			dtr.setCompany(cv);
			dtr.setComAttrs(comAttrList);
			return dtr;
		}

		@Override
		protected void onPostExecute(DetailTaskResult result) {
			// On 200 the task hides the reload view, fills the screen, shows the share button and
			// may show the help tip. 601 calls error601Refresh and then shows reload, and 603
			// calls error603Finish. Every other code, including -1 and -2, only dismisses the
			// spinner and shows the reload view.
			int code = result.getCode();
			if (code == 200) {
				//处理一下ProgessDialog
				dismissProgressDialog();
				if (theActivity.isReloadVisible()) {
					theActivity.setReloadVisibility(View.GONE);
				}
				theActivity.fillData(result);
				showIBRight(R.drawable.icon_action_share_selector);
				if (PreferenceTool.getBoolean("key.show.company.dateail.dial.tip", true)) {
					initHelpTip();
				}
			} else if (code == 601) {
				error601Refresh();
				dismissProgressDialog();
				theActivity.setReloadVisibility(View.VISIBLE);
			} else if (code == 603) {
				dismissProgressDialog();
				error603Finish();
			} else if (code == -2) {
				dismissProgressDialog();
				theActivity.setReloadVisibility(View.VISIBLE);
			} else if (code == -1) {
				dismissProgressDialog();
				theActivity.setReloadVisibility(View.VISIBLE);
			} else {
				dismissProgressDialog();
				theActivity.setReloadVisibility(View.VISIBLE);
			}
		}
		
		private void dismissProgressDialog() {
			if (null != mProgressDialog) {
				mProgressDialog.dismiss();
			}
		}
	}
	
	/**
	 * Parameters in order: uid, collectid (the company id here), type, randcode, pushno.
	 */
	private class AddCollectTask extends AsyncTask<String, Integer, TaskResult> {

		private CompanyDetailActivity theActivity;
		private final String[] PARAMETERS=new String[]{"uid", "collectid", "type","randcode","pushno"};
		public AddCollectTask(CompanyDetailActivity activity) {
			WeakReference<CompanyDetailActivity> mActivity=new WeakReference<CompanyDetailActivity>(activity);
			theActivity = mActivity.get();
		}
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected TaskResult doInBackground(String... params) {
			TaskResult tr = new TaskResult();
			ServiceUrl su = new ServiceUrl("addfav");
			su.setServiceKey(PARAMETERS);
			su.setServiceValue(params);
			ClientRequest cr=new ClientRequest(theActivity);
			try {
				String strResponse = cr.getJson(su.getServiceValue());
				if (!TextUtils.isEmpty(strResponse)) {
					JSONObject jsonResponse=new JSONObject(strResponse);
					String message = "";
					int code = jsonResponse.optInt("code");
					int status = 0;
					JSONObject jsonData = jsonResponse.optJSONObject("data");
					if (null != jsonData) {
						status = jsonData.optInt("status");
						message = jsonData.optString("message");
						// The new favourite id is stored only when both the code is 200 and the
						// status is 1. A later remove then sends this id.
						if (code == 200 && status == 1) {// 操作成功
							theActivity.mFavourId = jsonData.optInt("favid");
						}
					}
					tr.setCode(code);
					tr.setMessage(message);
					tr.setStatus(status);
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
			int code = result.getCode();
			if (code == 200) {
				// Status 1 and status 2 both mark the company as collected. Any other status under
				// code 200 leaves the button unchanged, but the server message is still shown.
				int status = result.getStatus();
				if (status == 1) {
					theActivity.setCollectImage(true);
					theActivity.setCollectTag(true);
				} else if (status == 2) {
					theActivity.setCollectImage(true);
					theActivity.setCollectTag(true);
				}
				CommonUtil.showToast(theActivity, result.getMessage());
			} else if (code == 401) {
				CommonUtil.showToast(theActivity, "收藏超过200条了");
			} else if (code == 601) {
				error601Refresh();
			} else if (code == 603) {
				error603();
			} else if (code == -2) {
				CommonUtil.showToast(theActivity, R.string.request_timeout_tip);
			} else if (code == -1) {
				CommonUtil.showToast(theActivity, "暂时无法添加收藏，请稍后再试");
			} else {
				String message = result.getMessage();
				if (!TextUtils.isEmpty(message)) {
					CommonUtil.showToast(theActivity, message);
				} else {
					CommonUtil.showToast(theActivity, "添加失败");
				}
			}
			// The flag is cleared in every branch, so a failed add does not block later taps.
			theActivity.isAddColectTaskRunning = false;
		}
	}
	private class RemoveCollectTask extends AsyncTask<String, Integer, TaskResult> {

		private CompanyDetailActivity theActivity;
		/**
		 * Parameters in order: uid, id (the favourite id), randcode, pushno; doInBackground parses
		 * the first two back as integers.
		 */
		private final String[] PARAMETERS=new String[]{"uid", "id","randcode","pushno"};
		
		public RemoveCollectTask(CompanyDetailActivity activity) {
			WeakReference<CompanyDetailActivity> mActivity=new WeakReference<CompanyDetailActivity>(activity);
			theActivity = mActivity.get();
		}
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected TaskResult doInBackground(String... params) {
			TaskResult tr = new TaskResult();
			ServiceUrl su = new ServiceUrl("delfav");
			su.setServiceKey(PARAMETERS);
			su.setServiceValue(params);
			ClientRequest cr = new ClientRequest(theActivity);
			try {
				String strResponse = cr.getJson(su.getServiceValue());
				if (!TextUtils.isEmpty(strResponse)) {
					JSONObject jsonResponse=new JSONObject(strResponse);
					int code = jsonResponse.optInt("code");
					int status = 0;
					String message = "";
					JSONObject jsonData = jsonResponse.optJSONObject("data");
					if (null != jsonData) {
						status = jsonData.optInt("status");
						message = jsonData.optString("message");
						if (code == 200 && status == 1) {
							// On success the matching local collection row is also deleted, keyed
							// by the favourite id and uid from the request parameters.
							PersonalDBHelper.deleteFromCollection(theActivity, Integer.parseInt(params[1]), Integer.parseInt(params[0]));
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

		@Override
		protected void onPostExecute(TaskResult result) {
			int code = result.getCode();
			if (code == 200) {
				int status = result.getStatus();
				if (status == 1) {// 操作成功
					theActivity.setCollectImage(false);
					theActivity.setCollectTag(false);
					// -1 is the "no favourite" value that mFavourId starts with.
					theActivity.mFavourId = -1;
					CommonUtil.showToast(theActivity, "已取消收藏");
				} else {
					CommonUtil.showToast(theActivity, "操作失败");
				}
			} else if (code == 601) {
				error601Refresh();
			} else if (code == 603) {
				error603();
			} else {
				String message = result.getMessage();
				if (!TextUtils.isEmpty(message)) {
					CommonUtil.showToast(theActivity, message);
				} else {
					CommonUtil.showToast(theActivity, "操作失败");
				}
			}
			// The flag is cleared on every outcome, so the next tap can send a new request.
			theActivity.isRemoveCollectTaskRuning = false;
		}
	}
	
	/**
	 * Only completion is handled; start, failure and cancel do nothing.
	 */
	private ImageLoadingListener mImageLoadingListener = new ImageLoadingListener() {
		
		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}
		
		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		}
		
		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// Makes sure the "gcgain/temp" external cache directory exists; the logo file itself
			// is resolved through FileUtil.getDiskDir.
			File diskCacheDir=FileUtil.getExternalCacheDir(CompanyDetailActivity.this, "gcgain/temp");
			if(!diskCacheDir.exists()){
				diskCacheDir.mkdirs();
			}
			// getName keeps only the last path segment of the company name, so "A/B" becomes
			// "B.jpg".
			String logoFileName = new File(mCompanyVo.getComName() + ".jpg").getName();
			mLogoFile = FileUtil.getDiskDir(CompanyDetailActivity.this, logoFileName);
			try {
				if (null != loadedImage) {
					if (mLogoFile.exists()) {
						mLogoFile.delete();
					} else {
						mLogoFile.createNewFile();
					}
					mLogoFile.createNewFile();
					FileOutputStream fos=new FileOutputStream(mLogoFile);
					try {
						CompressFormat compressFf=CompressFormat.PNG;
						// The format is PNG below API 14 and WEBP from API 14 on, at quality 100.
						// The stream is closed in finally, and IOExceptions are printed and
						// swallowed.
						if(android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH<=android.os.Build.VERSION.SDK_INT){
							compressFf=CompressFormat.WEBP;
						}
						loadedImage.compress(compressFf, 100, fos);
						fos.flush();
					} finally {
						fos.close();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}
	};
	private class ShareListener implements OnClickListener {
        //分享内容
		@Override
		public void onClick(View v) {
			// The text joins the title (formatted with the company name), the link (formatted with
			// the username) and a fixed suffix. The first two buttons open ShareShowActivity for
			// editing with their request codes. The other two load the logo thumbnail
			// synchronously and pass it to the base-class share actions.
			String comname = mCompanyVo.getComName();
			String title = getResources().getString(R.string.company_share_title, comname);
			String uri = getResources().getString(R.string.company_share_uri, mCompanyVo.getUsername());
			String text = title + uri + " 『我在用环球商贸手机客户端，你也快来下载吧http://short.example/app』";
			if (v.getId() == R.id.product_share_dialog_sina) {
				Intent intent = new Intent(CompanyDetailActivity.this, ShareShowActivity.class);
				intent.putExtra("shareCon", text);
				startActivityForResult(intent, EDIT_SINA);
			} else if (v.getId() == R.id.product_share_dialog_tencent) {
				Intent intent = new Intent(CompanyDetailActivity.this, ShareShowActivity.class);
				intent.putExtra("shareCon", text);
				startActivityForResult(intent, EDIT_TENCENT);
			} else if (v.getId() == R.id.product_share_dialog_weixin) {
				WeixinAction(mImageLoader.loadImageSync(mCompanyVo.getLogo()+ "-100x100.jpg"), comname, text, uri);
			} else if (v.getId() == R.id.product_share_dialog_moment) {
				WMomentsAction(mImageLoader.loadImageSync(mCompanyVo.getLogo()+ "-100x100.jpg"), comname, text, uri);
			}
		}
	}
	
}
