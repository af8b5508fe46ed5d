/*
 * Runs the product detail screen. onCreate reads the product id, builds the views and starts
 * DetailTask. The task's onPostExecute either fills the screen through fillData or shows the
 * reload view, which loads again when tapped. mProduct is null until a load succeeds, and until
 * then every action button except back and reload is ignored. Actions that need a login store
 * mPendingAction and open LoginActivity for a result. A successful login reloads the product for
 * that user, and the task's onPostExecute then resumes the action. CollectTask toggles the
 * favourite, hadPhone links a call to onRestart, and sharing goes through ShareCodeActivity's
 * helpers with the EDIT_* request codes.
 */
package com.branolio.gain.product;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.card.CardEditActivity;
import com.branolio.gain.common.ShareCodeActivity;
import com.branolio.gain.company.CompanyDetailActivity;
import com.branolio.gain.personal.LoginActivity;
import com.branolio.gain.personal.PersonalDBHelper;
import com.branolio.gain.sell.ShareShowActivity;
import com.branolio.gain.util.CommonUtil;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.util.NumUtil;
import com.branolio.gain.util.TaskResult;
import com.branolio.gain.vo.CompanyVo;
import com.branolio.gain.vo.ProductDtlVo;
import com.branolio.gain.vo.UserVo;
import com.branolio.gain.webservice.ClientRequest;
import com.branolio.gain.webservice.ServiceUrl;
import com.branolio.gain.widget.GCListDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 产品详情: loads one product with getprodata (extra "productId") and shows its pictures (a tap
 * opens ProductPictureActivity), price and quantities, attributes and supplier (a tap opens
 * CompanyDetailActivity). Favourite (addfav/delfav type 2), enquiry (a new one in
 * ProductEnquiryActivity0 or earlier ones in ProductEnquiryList) need a login; the call bar dials
 * the supplier and offers to save the card afterwards; the description page opens in
 * ProductWebDetailActivity.
 */
public class ProductDetailActivity extends ShareCodeActivity implements OnClickListener {

	/** 登录请求编号 */
	private static final int REQUEST_CODE_LOGIN = 0;
	/**
	 * Request codes for ShareShowActivity. Its RESULT_OK carries the edited text as the extra
	 * shareCon.
	 */
	private static final int EDIT_SINA = 21;// 新浪请求编号
	private static final int EDIT_TENCENT = 22;// 腾讯请求编号
	/** 登录后要继续的操作 */
	private static final int ACTION_NONE = 0;
	/**
	 * Values for mPendingAction. DetailTask's onPostExecute runs the stored one after the reload
	 * that follows a login.
	 */
	private static final int ACTION_COLLECT = 1;
	private static final int ACTION_ENQUIRY = 2;

	/**
	 * Hidden until fillData, like the share button, so a failed load shows no empty fields.
	 */
	private View mContent;
	private View mShareView;
	private ViewPager mPicPager;
	private TextView tvPicNum;
	private TextView tvProName;
	private TextView tvCollect;
	private TextView tvPrice;
	private TextView tvMinNum;
	private TextView tvMaxNum;
	private LinearLayout mAttrLayout;
	private ImageView ivLogo;
	private TextView tvComName;
	private TextView tvLicenseVerify;
	private TextView tvMobileVerify;
	private TextView tvLocation;
	private TextView tvCallName;

	/**
	 * Stays -1 when the extra is missing, and is still sent to the server as "-1".
	 */
	private int mProductId = -1;
	private ProductDtlVo mProduct;
	private DisplayImageOptions mOptions;
	/** 标识-已拨打电话 */
	private boolean hadPhone = false;
	/**
	 * Read and reset at the start of every DetailTask onPostExecute, so it lasts for only one
	 * reload, even a failed one.
	 */
	private int mPendingAction = ACTION_NONE;
	/**
	 * Set by doCollect and cleared in CollectTask.onPostExecute, so a double tap does not send two
	 * toggles.
	 */
	private boolean isCollectTaskRunning = false;
	/**
	 * The last text edited in ShareShowActivity, kept so the TO_AUTHORIZE result can share it
	 * again.
	 */
	private String shareCon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_activity_detail);
		bindActivity(this);
		mProductId = getIntent().getIntExtra("productId", -1);
		mOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.nopic_300_loading)
				.showImageForEmptyUri(R.drawable.nopic_300)
				.showImageOnFail(R.drawable.nopic_300)
				.cacheOnDisc(true).cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();
		initView();
		// loadData starts DetailTask, whose result needs the views that initView has just looked
		// up.
		loadData();
		initialize(null);
	}

	/**
	 * Coming back from the dialer: a logged-in user gets the card editor prefilled with the
	 * supplier, otherwise a login prompt (as on the company screen).
	 */
	@Override
	protected void onRestart() {
		// hadPhone is set only by call(). It is cleared before the card editor opens, so coming
		// back from the editor does not open it again.
		if (hadPhone && GCApp.getUerVo() != null) {
			hadPhone = false;
			Intent intent = new Intent(this, CardEditActivity.class);
			intent.putExtra("proDetail", mProduct);
			intent.putExtra("isPhone", true);
			startActivity(intent);
		} else if (hadPhone) {
			hadPhone = false;
			new AlertDialog.Builder(this).setTitle("提醒").setMessage("您必须先登录才能继续操作")
					.setNegativeButton("暂不登录", null)
					.setPositiveButton("直接登录", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Setting the flag again makes the return from LoginActivity pass
							// through onRestart once more, which opens the card editor if the
							// login succeeded.
							hadPhone = true;
							startActivity(new Intent(ProductDetailActivity.this, LoginActivity.class));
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
		if (requestCode == REQUEST_CODE_LOGIN) {
			// The product is loaded again for the new user (its favourite state), then the
			// pending action goes on.
			if (resultCode == RESULT_OK) {
				loadData();
			} else {
				mPendingAction = ACTION_NONE;
			}
		} else if (requestCode == TO_AUTHORIZE && resultCode == RESULT_OK) {
			// TO_AUTHORIZE is defined in ShareCodeActivity. After authorizing, the last edited
			// text is shared again with the same false flag the EDIT_TENCENT path passes.
			shareWithPicture(shareImageUrl(), false, shareCon);
		} else if (requestCode == EDIT_SINA && resultCode == RESULT_OK) {
			// Only the EDIT_SINA path passes true to shareWithPicture.
			shareCon = data.getStringExtra("shareCon");
			shareWithPicture(shareImageUrl(), true, shareCon);
		} else if (requestCode == EDIT_TENCENT && resultCode == RESULT_OK) {
			shareCon = data.getStringExtra("shareCon");
			shareWithPicture(shareImageUrl(), false, shareCon);
		}
	}

	@Override
	public void onClick(View v) {
		// Back and reload work before the product is loaded. The two switches use different ids,
		// so each click is handled once.
		switch (v.getId()) {
		case R.id.product_activity_detail_backbtn:
			finish();
			break;
		case R.id.reload_root_view:
			setReloadVisibility(View.GONE);
			loadData();
			break;
		}
		// Everything below needs the loaded product.
		if (mProduct == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.product_activity_detail_share:
			showShareTips();
			break;
		case R.id.product_activity_detail_content_collect:
			if (checkLogin(ACTION_COLLECT)) {
				doCollect();
			}
			break;
		case R.id.product_activity_detail_content_enquiry:
			if (checkLogin(ACTION_ENQUIRY)) {
				showEnquiryChooser();
			}
			break;
		case R.id.product_activity_detail_content_webpage:
			if (!TextUtils.isEmpty(mProduct.getWebDetailUrl())) {
				Intent intent = new Intent();
				intent.putExtra("webUrl", mProduct.getWebDetailUrl());
				startNextActivity(ProductWebDetailActivity.class, intent);
			} else {
				CommonUtil.showToast(this, "该产品暂无图文详情");
			}
			break;
		case R.id.product_activity_detail_content_company: {
			Intent intent = new Intent();
			// The company id is companyinfo.cid, parsed in DetailTask.
			intent.putExtra("extra.company.id", mProduct.getCompany().getComId());
			startNextActivity(CompanyDetailActivity.class, intent);
			break;
		}
		case R.id.product_activity_detail_bottom_call_btn:
			doCall();
			break;
		// This is the picture ImageView on each PicAdapter page, which gets this listener only
		// when the product has pictures. The current page index tells the zoom screen where to
		// start.
		case R.id.product_activity_image_con: {
			Intent intent = new Intent();
			intent.putExtra("proDetail", mProduct);
			intent.putExtra("position", mPicPager.getCurrentItem());
			startNextActivity(ProductPictureActivity.class, intent);
			break;
		}
		}
	}

	private void initView() {
		findViewById(R.id.product_activity_detail_backbtn).setOnClickListener(this);
		mShareView = findViewById(R.id.product_activity_detail_share);
		mShareView.setOnClickListener(this);
		// Taps on the base class's reload view arrive in onClick as reload_root_view.
		setReloadClickListener(this);

		mContent = findViewById(R.id.product_activity_detail_content_bottom);
		mPicPager = (ViewPager) findViewById(R.id.product_activity_detail_content_picture);
		tvPicNum = (TextView) findViewById(R.id.product_activity_detail_content_pic_num);
		tvProName = (TextView) findViewById(R.id.product_activity_detail_content_proname);
		tvCollect = (TextView) findViewById(R.id.product_activity_detail_content_collect);
		tvCollect.setOnClickListener(this);
		tvPrice = (TextView) findViewById(R.id.product_activity_detail_content_price);
		tvMinNum = (TextView) findViewById(R.id.product_activity_detail_content_min_num);
		tvMaxNum = (TextView) findViewById(R.id.product_activity_detail_content_max_num);
		findViewById(R.id.product_activity_detail_content_webpage).setOnClickListener(this);
		findViewById(R.id.product_activity_detail_content_enquiry).setOnClickListener(this);
		mAttrLayout = (LinearLayout) findViewById(R.id.product_activity_detail_content_attribute);
		findViewById(R.id.product_activity_detail_content_company).setOnClickListener(this);
		ivLogo = (ImageView) findViewById(R.id.product_activity_detail_content_logo);
		tvComName = (TextView) findViewById(R.id.product_activity_detail_content_comname);
		tvLicenseVerify = (TextView) findViewById(R.id.product_activity_detail_content_license_verify);
		tvMobileVerify = (TextView) findViewById(R.id.product_activity_detail_content_mobile_verify);
		tvLocation = (TextView) findViewById(R.id.product_activity_detail_content_location_verify);
		findViewById(R.id.product_activity_detail_bottom_call_btn).setOnClickListener(this);
		tvCallName = (TextView) findViewById(R.id.product_activity_detail_bottom_call_name);

		mPicPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setPicNum(position);
			}
		});
	}

	private void loadData() {
		// The uid is empty when no one is logged in. After a login, the reload sends the user's
		// id.
		String uid = "";
		if (GCApp.isLogin && GCApp.getUerVo() != null) {
			uid = String.valueOf(GCApp.getUerVo().getUid());
		}
		// The arguments match DetailTask.PARAMETERS: uid, then pid.
		new DetailTask().execute(uid, String.valueOf(mProductId));
	}

	private void fillData(DetailTaskResult result) {
		ProductDtlVo pdv = result.product;
		mProduct = pdv;
		// A new adapter for each load starts the pager at page 0, which is why setPicNum(0)
		// follows.
		mPicPager.setAdapter(new PicAdapter(pdv.getPicUrls()));
		setPicNum(0);
		tvProName.setText(pdv.getProName());
		setCollectImage(pdv.getIsCollect() == 1);
		// optDouble gives 0 when price is absent, and 0 shows the negotiable text. A price such as
		// 12.5 goes through NumUtil.formatDecimal into product_picture_price.
		String price = pdv.getPrice() == 0d ? "价格：" + getString(R.string.negotiable)
				: getString(R.string.product_picture_price, NumUtil.formatDecimal(pdv.getPrice()));
		tvPrice.setText(price);
		tvMinNum.setText(getString(R.string.product_picture_minbuy, countText(pdv.getMinBuy(), pdv.getUnitStr())));
		tvMaxNum.setText(getString(R.string.product_picture_maxbuy, countText(pdv.getMaxBuy(), pdv.getUnitStr())));

		// Cleared first because the reload after a login fills the screen again and would
		// otherwise repeat every attribute row.
		mAttrLayout.removeAllViews();
		for (String[] attr : result.attrs) {
			View row = LayoutInflater.from(this).inflate(R.layout.product_activity_detail_item, mAttrLayout, false);
			((TextView) row.findViewById(R.id.product_activity_detail_item_key)).setText(attr[0]);
			((TextView) row.findViewById(R.id.product_activity_detail_item_value)).setText(attr[1]);
			mAttrLayout.addView(row);
		}
		mAttrLayout.setVisibility(result.attrs.isEmpty() ? View.GONE : View.VISIBLE);

		CompanyVo cv = pdv.getCompany();
		if (!TextUtils.isEmpty(cv.getLogo())) {
			mImageLoader.displayImage(cv.getLogo() + "-100x100.jpg", ivLogo, mOptions);
		} else {
			ivLogo.setImageResource(R.drawable.nopic_100);
		}
		tvComName.setText(cv.getComName());
		tvLicenseVerify.setVisibility(cv.getVerifyLicense() == 1 ? View.VISIBLE : View.GONE);
		tvMobileVerify.setVisibility(cv.getVerifyMobile() == 1 ? View.VISIBLE : View.GONE);
		tvLocation.setText(cv.getLocation());
		// The suffix comes from sex: 1 and 2 add the two forms of address, and any other value
		// adds nothing. An empty contact name leaves the layout's default text.
		if (!TextUtils.isEmpty(cv.getContactsName())) {
			String sex = "";
			if (pdv.getSex() == 1) {
				sex = getString(R.string.sir);
			} else if (pdv.getSex() == 2) {
				sex = getString(R.string.ms);
			}
			tvCallName.setText(getString(R.string.product_detail_contacts, cv.getContactsName() + sex));
		}
		// Shown last, after every field has been set.
		mShareView.setVisibility(View.VISIBLE);
		mContent.setVisibility(View.VISIBLE);
	}

	/** 0 is shown as unlimited, otherwise the count with its unit label. */
	private String countText(int count, String unit) {
		// Example: 0 gives the unlimited text for any unit, 50 with the unit string U gives "50U",
		// and 50 with a null unit gives "50".
		return count == 0 ? getString(R.string.unlimited) : count + (unit == null ? "" : unit);
	}

	private void setPicNum(int position) {
		// Example: position 0 with four pictures shows "1/4". With no pictures the counter is
		// hidden.
		int size = mProduct == null || mProduct.getPicUrls() == null ? 0 : mProduct.getPicUrls().size();
		if (size > 0) {
			tvPicNum.setText((position + 1) + "/" + size);
			tvPicNum.setVisibility(View.VISIBLE);
		} else {
			tvPicNum.setVisibility(View.GONE);
		}
	}

	private void setCollectImage(boolean isCollect) {
		// The icon sits above the text as the top compound drawable, and the pressed icon marks a
		// collected product.
		Drawable top = getResources().getDrawable(isCollect ? R.drawable.icon_collection_pressed : R.drawable.icon_collection);
		tvCollect.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
	}

	/**
	 * Without a login it asks to log in and remembers the action for after the reload.
	 */
	private boolean checkLogin(final int action) {
		// Both the login flag and the user object must be present.
		if (GCApp.isLogin && GCApp.getUerVo() != null) {
			return true;
		}
		new AlertDialog.Builder(this).setTitle("提醒").setMessage("您必须先登录才能继续操作")
				.setNegativeButton("暂不登录", null)
				.setPositiveButton("直接登录", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Stored before leaving, so the reload after a successful login can resume
						// the action.
						mPendingAction = action;
						startNextActivityForResult(LoginActivity.class, new Intent(), REQUEST_CODE_LOGIN);
					}
				}).show();
		return false;
	}

	private void doCollect() {
		if (isCollectTaskRunning) {
			return;
		}
		isCollectTaskRunning = true;
		UserVo uv = GCApp.getUerVo();
		String uid = String.valueOf(uv.getUid());
		// Removing a favourite sends the record id from the last load. Adding one sends the
		// product id with type "2".
		if (mProduct.getIsCollect() == 1) {
			new CollectTask(false).execute(uid, String.valueOf(mProduct.getCollectId()), uv.getRandCode(), GCApp.getPushId());
		} else {
			new CollectTask(true).execute(uid, String.valueOf(mProduct.getProId()), "2", uv.getRandCode(), GCApp.getPushId());
		}
	}

	/**
	 * A new enquiry form for this product, or earlier enquiries re-sent to its supplier.
	 */
	private void showEnquiryChooser() {
		GCListDialog.Builder builder = new GCListDialog.Builder(this);
		builder.setTitleVisible(true);
		builder.setTitle(R.string.product_detail_enquity_text);
		builder.setItems(new CharSequence[] { "填写新询价单", "选择已发询价单" }, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				// Index 0 is the new-form item and index 1 the earlier enquiries, in the same
				// order as the items array.
				if (which == 0) {
					intent.putExtra("proDetail", mProduct);
					startNextActivity(ProductEnquiryActivity0.class, intent);
				} else {
					intent.putExtra("securityCode", mProduct.getSecurityCode());
					intent.putExtra("contactsName", mProduct.getCompany().getContactsName());
					intent.putExtra("companyName", mProduct.getCompany().getComName());
					startNextActivity(ProductEnquiryList.class, intent);
				}
			}
		});
		builder.create().show();
	}

	/**
	 * Numbers in the order tel, fax, mobile (normalised by the getters), kept with at least 7
	 * characters: several open a chooser, one asks for confirmation.
	 */
	private void doCall() {
		final List<String> nums = new ArrayList<String>();
		for (String num : new String[] { mProduct.getTelephone(), mProduct.getFax(), mProduct.getMobile() }) {
			// Example: a 7-character number is kept, a 6-character one is dropped, and null or
			// empty values are skipped.
			if (!TextUtils.isEmpty(num) && num.length() >= 7) {
				nums.add(num);
			}
		}
		if (nums.size() > 1) {
			GCListDialog.Builder builder = new GCListDialog.Builder(this);
			builder.setTitleVisible(true);
			builder.setTitle("选择拨打电话");
			// which indexes nums, whose order matches the list shown.
			builder.setItems(nums, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					call(nums.get(which));
				}
			});
			builder.create().show();
		} else if (nums.size() == 1) {
			new AlertDialog.Builder(this).setTitle("提醒").setMessage("确定呼出?").setNegativeButton("取消", null)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							call(nums.get(0));
						}
					}).show();
		} else {
			CommonUtil.showToast(this, "该供应商暂无联系电话");
		}
	}

	private void call(String num) {
		// Set before dialling so that onRestart can act when the user comes back from the call.
		// ACTION_CALL dials without showing the dialer first and requires the CALL_PHONE
		// permission.
		hadPhone = true;
		startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + num)));
	}

	private void showShareTips() {
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		// The dialog is shown before its window content is replaced, because AlertDialog sets up
		// its own content when it is first shown and would overwrite an earlier setContentView.
		dlg.show();
		Window window = dlg.getWindow();
		// Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard work with views in the custom
		// layout.
		window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		window.setContentView(R.layout.product_share_dialog);
		window.findViewById(R.id.product_share_dialog_close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		OnClickListener shareLis = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each share button closes the dialog first, then share chooses the channel from
				// the clicked id.
				dlg.dismiss();
				share(v.getId());
			}
		};
		window.findViewById(R.id.product_share_dialog_sina).setOnClickListener(shareLis);
		window.findViewById(R.id.product_share_dialog_tencent).setOnClickListener(shareLis);
		window.findViewById(R.id.product_share_dialog_weixin).setOnClickListener(shareLis);
		window.findViewById(R.id.product_share_dialog_moment).setOnClickListener(shareLis);
	}

	/**
	 * Weibo shares go through ShareShowActivity so the text can be edited; WeChat shares link the
	 * product's mobile page.
	 */
	private void share(int id) {
		String url = "http://m.shop.example/p/d" + mProduct.getProId() + ".html";
		// The text combines the product name and the product's page address. It is the starting
		// text that ShareShowActivity lets the user edit.
		String text = "我发现了一个不错的产品：" + mProduct.getProName() + "--" + url + " 『你也快来下载手机客户端吧http://short.example/app』";
		if (id == R.id.product_share_dialog_sina || id == R.id.product_share_dialog_tencent) {
			Intent intent = new Intent(this, ShareShowActivity.class);
			intent.putExtra("shareCon", text);
			// The request code tells onActivityResult which weibo to share to once the edited text
			// comes back.
			startActivityForResult(intent, id == R.id.product_share_dialog_sina ? EDIT_SINA : EDIT_TENCENT);
		} else if (id == R.id.product_share_dialog_weixin) {
			// The bitmap is loaded synchronously before this call, and it is null when the product
			// has no picture.
			WeixinAction(loadShareImage(), mProduct.getProName(), text, url);
		} else if (id == R.id.product_share_dialog_moment) {
			WMomentsAction(loadShareImage(), mProduct.getProName(), text, url);
		}
	}

	private Bitmap loadShareImage() {
		String url = shareImageUrl();
		// loadImageSync returns only once the image has loaded or failed.
		return url == null ? null : mImageLoader.loadImageSync(url);
	}

	/** The first picture's small version, or null for a product without pictures. */
	private String shareImageUrl() {
		String pic = mProduct.getFirstPicUrl();
		// Example: a first picture URL P gives P followed by -100x100.jpg. An empty one gives
		// null, and loadShareImage then passes no image.
		return TextUtils.isEmpty(pic) ? null : pic + "-100x100.jpg";
	}

	/**
	 * Pages from product_activity_image: each picture (tap opens the zoom screen), or one page
	 * with the "no picture" tip.
	 */
	private class PicAdapter extends PagerAdapter {
		/**
		 * A copy, so later changes to the product's list do not affect pages that were already
		 * counted.
		 */
		private List<String> mUrls = new ArrayList<String>();

		public PicAdapter(List<String> urls) {
			if (urls != null) {
				mUrls.addAll(urls);
			}
		}

		@Override
		public int getCount() {
			// There is always at least one page, so a product without pictures still shows the
			// placeholder page.
			return Math.max(mUrls.size(), 1);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = LayoutInflater.from(ProductDetailActivity.this).inflate(R.layout.product_activity_image, container, false);
			ImageView iv = (ImageView) page.findViewById(R.id.product_activity_image_con);
			if (mUrls.isEmpty()) {
				iv.setImageResource(R.drawable.nopic_300);
				page.findViewById(R.id.product_activity_image_tips).setVisibility(View.VISIBLE);
			} else {
				mImageLoader.displayImage(mUrls.get(position), iv, mOptions);
				// The listener is set only on real pictures, so the placeholder page opens
				// nothing.
				iv.setOnClickListener(ProductDetailActivity.this);
			}
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	private static class DetailTaskResult extends TaskResult {
		/**
		 * Filled in place by doInBackground and handed to fillData.
		 */
		private ProductDtlVo product = new ProductDtlVo();
		/** 产品属性: {名称, 值} */
		private List<String[]> attrs = new ArrayList<String[]>();
	}

	/**
	 * getprodata?uid&pid. Code 200 parses data.productinfo, isfav/collectid, proformat,
	 * companyinfo and userinfo; -2 empty response; -1 any exception (a missing required object).
	 */
	private class DetailTask extends AsyncTask<String, Integer, DetailTaskResult> {
		private final String[] PARAMETERS = new String[] { "uid", "pid" };
		private ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(ProductDetailActivity.this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage("正在加载...");
			// Neither back nor outside taps cancel it. onPostExecute dismisses it on every result.
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.show();
		}

		@Override
		protected DetailTaskResult doInBackground(String... params) {
			DetailTaskResult dtr = new DetailTaskResult();
			ServiceUrl su = new ServiceUrl("getprodata");
			su.setServiceKey(PARAMETERS);
			su.setServiceValue((Object[]) params);
			ClientRequest cr = new ClientRequest(ProductDetailActivity.this);
			try {
				String strResponse = cr.getJson(su.getServiceValue());
				if (TextUtils.isEmpty(strResponse)) {
					dtr.setCode(-2);
					return dtr;
				}
				JSONObject jsonResponse = new JSONObject(strResponse);
				int code = jsonResponse.optInt("code");
				dtr.setCode(code);
				if (code != 200) {
					// For a failure, the data object's message is kept for the toast, or an empty
					// string if data is missing.
					JSONObject jsonData = jsonResponse.optJSONObject("data");
					dtr.setMessage(jsonData != null ? jsonData.optString("message") : "");
					return dtr;
				}
				// getJSONObject throws when data, productinfo, companyinfo or userinfo is missing,
				// which turns the whole load into -1.
				JSONObject jsonData = jsonResponse.getJSONObject("data");
				JSONObject jsonPro = jsonData.getJSONObject("productinfo");
				ProductDtlVo pdv = dtr.product;
				pdv.setProId(jsonPro.optInt("pid"));
				pdv.setProName(jsonPro.optString("proname"));
				pdv.setPrice(jsonPro.optDouble("price", 0));
				pdv.setMinBuy(jsonPro.optInt("mincount"));
				pdv.setMaxBuy(jsonPro.optInt("maxcount"));
				int unit = jsonPro.optInt("unit");
				pdv.setUnitt(unit);
				CharSequence[] unitArray = getResources().getTextArray(R.array.amount_unit);
				// unit indexes the amount_unit array. An index outside the array gives an empty
				// unit string.
				pdv.setUnitStr(unit >= 0 && unit < unitArray.length ? unitArray[unit].toString() : "");
				pdv.setFirstPicUrl(jsonPro.optString("first_img_url"));
				ArrayList<String> picUrls = new ArrayList<String>();
				JSONArray jsonPics = jsonPro.optJSONArray("imgurls");
				if (jsonPics != null) {
					for (int i = 0; i < jsonPics.length(); i++) {
						if (!TextUtils.isEmpty(jsonPics.optString(i))) {
							picUrls.add(jsonPics.optString(i));
						}
					}
				}
				// The picture fallbacks work both ways: no imgurls with a first_img_url gives a
				// one-picture list, and a missing first_img_url takes the first entry of imgurls.
				if (picUrls.isEmpty() && !TextUtils.isEmpty(pdv.getFirstPicUrl())) {
					picUrls.add(pdv.getFirstPicUrl());
				}
				if (TextUtils.isEmpty(pdv.getFirstPicUrl()) && !picUrls.isEmpty()) {
					pdv.setFirstPicUrl(picUrls.get(0));
				}
				pdv.setPicUrls(picUrls);
				pdv.setWebDetailUrl(jsonPro.optString("weburl"));
				pdv.setSecurityCode(jsonPro.optString("securitycode"));
				// collectid is the favourite record id (delfav's id), read only when isfav is 1.
				int isfav = jsonData.optInt("isfav");
				pdv.setIsCollect(isfav);
				pdv.setCollectId(isfav == 1 ? jsonData.optInt("collectid") : 0);

				// Each proformat element is an object whose key/value pairs each become one row.
				JSONArray jsonAttrs = jsonData.optJSONArray("proformat");
				if (jsonAttrs != null) {
					for (int i = 0; i < jsonAttrs.length(); i++) {
						JSONObject jsonAttr = jsonAttrs.getJSONObject(i);
						Iterator<?> keys = jsonAttr.keys();
						while (keys.hasNext()) {
							String key = keys.next().toString();
							dtr.attrs.add(new String[] { key, jsonAttr.getString(key) });
						}
					}
				}

				JSONObject jsonCom = jsonData.getJSONObject("companyinfo");
				CompanyVo cv = new CompanyVo();
				cv.setComId(jsonCom.optInt("cid"));
				cv.setComName(jsonCom.optString("companyname"));
				cv.setLogo(jsonCom.optString("logo"));
				cv.setVerifyLicense(jsonCom.optInt("licensestatus"));
				cv.setVerifyMobile(jsonCom.optInt("is_mobile"));
				// The province and city names are joined with no separator.
				cv.setLocation(jsonCom.optString("province_c") + jsonCom.optString("city_c"));

				JSONObject jsonUser = jsonData.getJSONObject("userinfo");
				cv.setContactsName(jsonUser.optString("name"));
				pdv.setSex(jsonUser.optInt("sex"));
				pdv.setTelephone(jsonUser.optString("tel"));
				pdv.setFax(jsonUser.optString("fax"));
				pdv.setMobile(jsonUser.optString("mobile"));
				// The company is attached last, so fillData's getCompany is reached only after a
				// full parse.
				pdv.setCompany(cv);
			} catch (Exception e) {
				e.printStackTrace();
				dtr.setCode(-1);
			}
			return dtr;
		}

		@Override
		protected void onPostExecute(DetailTaskResult result) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			int code = result.getCode();
			// Read and cleared before the branches, so a failed reload also drops the pending
			// action.
			int action = mPendingAction;
			mPendingAction = ACTION_NONE;
			if (code == 200) {
				setReloadVisibility(View.GONE);
				fillData(result);
				// A pending favourite runs only if the fresh data says the product is not yet
				// collected, so logging in to collect a product that is already a favourite does
				// not remove it.
				if (action == ACTION_COLLECT && mProduct.getIsCollect() != 1) {
					doCollect();
				} else if (action == ACTION_ENQUIRY) {
					showEnquiryChooser();
				}
			} else if (code == 603) {
				// 603 is handled by the base class's error603Finish and skips the reload view.
				error603Finish();
			} else {
				if (code == 601) {
					error601Refresh();
				} else if (code == 204) {
					CommonUtil.showToast(ProductDetailActivity.this, "该产品不存在或已下架");
				} else if (!TextUtils.isEmpty(result.getMessage())) {
					CommonUtil.showToast(ProductDetailActivity.this, result.getMessage());
				}
				// Every other failure, including -1 and -2, shows the reload view for another try.
				setReloadVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * addfav?uid&collectid&type=2&randcode&pushno (status 1 added with favid, 2 already
	 * collected) or delfav?uid&id&randcode&pushno (status 1 removed, and the local collection row
	 * too).
	 */
	private class CollectTask extends AsyncTask<String, Integer, TaskResult> {
		private final boolean isAdd;
		/**
		 * The record id from addfav's data, or 0 when it is absent.
		 */
		private int favid;

		public CollectTask(boolean isAdd) {
			this.isAdd = isAdd;
		}

		@Override
		protected TaskResult doInBackground(String... params) {
			TaskResult tr = new TaskResult();
			ServiceUrl su = new ServiceUrl(isAdd ? "addfav" : "delfav");
			if (isAdd) {
				// The keys pair by position with doCollect's values. Add sends uid, product id,
				// "2", randcode and push id. Delete sends uid, collect id, randcode and push id.
				su.setServiceKey("uid", "collectid", "type", "randcode", "pushno");
			} else {
				su.setServiceKey("uid", "id", "randcode", "pushno");
			}
			su.setServiceValue((Object[]) params);
			ClientRequest cr = new ClientRequest(ProductDetailActivity.this);
			try {
				String strResponse = cr.getJson(su.getServiceValue());
				if (!TextUtils.isEmpty(strResponse)) {
					JSONObject jsonResponse = new JSONObject(strResponse);
					int code = jsonResponse.optInt("code");
					tr.setCode(code);
					JSONObject jsonData = jsonResponse.optJSONObject("data");
					if (jsonData != null) {
						tr.setStatus(jsonData.optInt("status"));
						tr.setMessage(jsonData.optString("message"));
						favid = jsonData.optInt("favid");
						if (!isAdd && code == 200 && tr.getStatus() == 1) {
							// On a confirmed removal the local collection row is deleted too,
							// using params[1] as the collect id and params[0] as the uid. A parse
							// failure falls into the catch as -1.
							PersonalDBHelper.deleteFromCollection(ProductDetailActivity.this, Integer.parseInt(params[1]),
									Integer.parseInt(params[0]));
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
			// Cleared first, so the favourite button works again whatever the outcome.
			isCollectTaskRunning = false;
			int code = result.getCode();
			int status = result.getStatus();
			if (code == 200 && isAdd && (status == 1 || status == 2)) {
				mProduct.setIsCollect(1);
				// Status 2 (already collected) carries no favid; the reload gives the real one.
				if (status == 1) {
					mProduct.setCollectId(favid);
				} else {
					loadData();
				}
				setCollectImage(true);
				CommonUtil.showToast(ProductDetailActivity.this, TextUtils.isEmpty(result.getMessage()) ? "收藏成功" : result.getMessage());
			} else if (code == 200 && !isAdd && status == 1) {
				mProduct.setIsCollect(0);
				mProduct.setCollectId(0);
				setCollectImage(false);
				CommonUtil.showToast(ProductDetailActivity.this, "已取消收藏");
			} else if (code == 401) {
				CommonUtil.showToast(ProductDetailActivity.this, "收藏超过200条了");
			} else if (code == 601) {
				error601Refresh();
			} else if (code == 603) {
				// Unlike DetailTask, a 603 here calls error603, not error603Finish.
				error603();
			} else if (code == -2) {
				CommonUtil.showToast(ProductDetailActivity.this, R.string.request_timeout_tip);
			} else if (!TextUtils.isEmpty(result.getMessage())) {
				// Any other code shows the server's message when one was parsed, and the generic
				// failure text otherwise.
				CommonUtil.showToast(ProductDetailActivity.this, result.getMessage());
			} else {
				CommonUtil.showToast(ProductDetailActivity.this, "操作失败");
			}
		}
	}
}
