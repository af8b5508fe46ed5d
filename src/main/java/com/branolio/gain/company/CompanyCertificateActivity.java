/*
 * Shows a company's certificates as a swipeable image pager with a text panel for the current
 * certificate's details. onCreate builds the views, then loadData reads the company id from the
 * intent and starts CertificateTask, which fetches and parses JSON off the main thread and reduces
 * every outcome to a result code. onPostExecute then builds the pager, shows the empty view, or
 * shows the reload view. Page changes update the "n/total" counter and the detail text from
 * mAdapter and mSize, both of which setPageAdapter assigns first. Image fragments call showView on
 * a tap to toggle the detail panel.
 */
package com.branolio.gain.company;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.CodeGCActivity;
import com.branolio.gain.util.TaskResult;
import com.branolio.gain.vo.CertificateVo;
import com.branolio.gain.webservice.ClientRequest;
import com.branolio.gain.webservice.ServiceUrl;
import com.branolio.gain.widget.FixedViewPager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 证书页面
 * 
 */
public class CompanyCertificateActivity extends CodeGCActivity implements
		View.OnClickListener {
	private TextView tvCount;

	private View mDetail;

	private FixedViewPager mPager;
	private ImagePagerAdapter mAdapter;

	/**
	 * Total number of certificates, set by setPageAdapter; the page listener uses it as the
	 * counter's denominator.
	 */
	private int mSize = 0;

	private View mContent;

	private TextView tvName;
	private TextView tvAuthor;
	private TextView tvEffectTime;
	private TextView tvEndTime;

	/**
	 * Toggle state for showView: 1 means the next tap shows mDetail, 0 means the next tap hides
	 * it.
	 */
	private int nFullImage = 1;

	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// Position is zero-based, so selecting index 2 of 5 certificates shows "3/5".
			StringBuilder sb = new StringBuilder();
			sb.append(position + 1);
			sb.append("/");
			sb.append(mSize);
			tvCount.setText(sb);

			// mAdapter is non-null here because pages exist only after setPageAdapter has
			// installed it.
			fillData(mAdapter.getCertificateVo(position));
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.company_certificate_activity);
		bindActivity(this);

		initView();

		loadData();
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
		case R.id.reload_root_view:
			// Hides the reload view before fetching again; a failed fetch shows it once more.
			setReloadVisibility(View.GONE);
			loadData();
			break;
		}
	}

	private void initView() {
		showArrowLeft();
		setArrowLeftClickListener(this);

		setTitleText(R.string.company_certificate);

		setEmptyText(R.string.company_certificate_empty);

		setReloadClickListener(this);

		mPager = (FixedViewPager) findViewById(R.id.company_certificate_activity_viewPager);
		// Keeps two pages on each side alive, so neighbouring fragments keep their loaded images
		// while the user swipes back and forth.
		mPager.setOffscreenPageLimit(2);
		mPager.setOnPageChangeListener(onPageChangeListener);

		tvCount = (TextView) findViewById(R.id.company_certificate_activity_tv_count);
		mDetail = findViewById(R.id.company_certificate_activity_linear_detail);
		mContent = findViewById(R.id.company_certificate_activity_linear_content);

		tvName = (TextView) findViewById(R.id.company_certificate_activity_tv_certificateName);
		tvAuthor = (TextView) findViewById(R.id.company_certificate_activity_tv_licenceIssuingAuthority);
		tvEffectTime = (TextView) findViewById(R.id.company_certificate_activity_tv_effectiveDate);
		tvEndTime = (TextView) findViewById(R.id.company_certificate_activity_tv_deadline);
	}

	private void loadData() {
		Intent intent = getIntent();
		// Without the extra, nothing is fetched and the screen keeps its initial state; -1 is only
		// returned if the extra is not stored as an int.
		if (intent != null && intent.hasExtra("extra.company.id")) {
			int cid = intent.getIntExtra("extra.company.id", -1);
			CertificateTask task = new CertificateTask(this);
			task.execute(String.valueOf(cid));
		}
	}

	public ImageLoader getImageLoader() {
		return mImageLoader;
	}

	public void showView() {
		// Alternates between the two states; a value other than 0 or 1 would make taps do nothing.
		if (nFullImage == 1) {
			mDetail.setVisibility(View.VISIBLE);
			nFullImage = 0;
		} else if (nFullImage == 0) {
			mDetail.setVisibility(View.GONE);
			nFullImage = 1;
		}
	}

	private void fillData(CertificateVo cv) {
		// A null certificate leaves the previous page's text in place.
		if (cv != null) {
			tvName.setText(cv.getName());
			tvAuthor.setText(cv.getAuthor());
			tvEffectTime.setText(cv.getEffectTime());
			tvEndTime.setText(cv.getEndTime());
		}
	}

	/**
	 * 设置数据
	 * 
	 * @param certs
	 */
	private void setPageAdapter(List<CertificateVo> certs) {
		// Precondition: certs must be non-empty, because certs.get(0) below fails otherwise;
		// onPostExecute checks this before calling.
		mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), certs);
		mPager.setAdapter(mAdapter);
		mPager.setCurrentItem(0);

		// The first page's counter and details are set directly here instead of through the page
		// listener.
		StringBuilder sb = new StringBuilder();
		sb.append("1/");
		mSize = certs.size();
		sb.append(mSize);
		tvCount.setText(sb);

		fillData(certs.get(0));

		// The content area becomes visible only once there is data to show.
		mContent.setVisibility(View.VISIBLE);
	}

	/**
	 * 获取数据的异步任务
	 * 
	 */
	private class CertificateTask extends
			AsyncTask<String, Integer, CertificateTaskResult> {
		private WeakReference<CompanyCertificateActivity> mActivity;
		private CompanyCertificateActivity theActivity;

		/** 进度提示框 */
		private ProgressDialog mProgressDialog;

		public CertificateTask(CompanyCertificateActivity activity) {
			mActivity = new WeakReference<CompanyCertificateActivity>(activity);
			theActivity = mActivity.get();
		}

		@Override
		protected void onPreExecute() {
			// The dialog cannot be cancelled by the user, so it stays up until onPostExecute
			// dismisses it on every code path.
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(theActivity);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setMessage("\u6b63\u5728\u52a0\u8f7d...");
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);
			}
			mProgressDialog.show();
		}

		@Override
		protected CertificateTaskResult doInBackground(String... params) {
			// Codes: the server's own code, -2 for an empty response body, -1 for any exception
			// during the request or parsing.
			CertificateTaskResult ctr = new CertificateTaskResult();

			List<CertificateVo> certificates = new ArrayList<CertificateVo>();

			ServiceUrl su = new ServiceUrl("getcomcert");
			// The request carries the company id under the key "cid".
			su.setServiceKey("cid");
			su.setServiceValue(params[0]);

			ClientRequest cr = new ClientRequest(theActivity);
			try {
				String strResponse = cr.getJson(su.getServiceValue());
				if (!TextUtils.isEmpty(strResponse)) {
					JSONObject jsonResponse = new JSONObject(strResponse);
					int code = jsonResponse.optInt("code");
					ctr.setCode(code);
					// On 200 each array element becomes one CertificateVo; a missing field makes
					// getString or getInt throw, which turns the whole result into code -1.
					if (code == 200) {
						JSONArray jsonCertArray = jsonResponse
								.getJSONArray("data");
						int length = jsonCertArray.length();
						for (int i = 0; i < length; i++) {
							JSONObject jsonCert = jsonCertArray
									.getJSONObject(i);
							CertificateVo cv = new CertificateVo();
							cv.setAuthor(jsonCert.getString("certauthor"));
							cv.setEffectTime(jsonCert.getString("effecttime"));
							cv.setEndTime(jsonCert.getString("endtime"));
							cv.setId(jsonCert.getInt("id"));
							cv.setName(jsonCert.getString("name"));
							cv.setPicUrl(jsonCert.getString("picurl"));
							certificates.add(cv);
						}
					} else {
						// For other codes the message is data.message, or "" if data is absent or
						// not an object.
						String message = "";
						JSONObject jsonData = jsonResponse
								.optJSONObject("data");
						if (null != jsonData) {
							message = jsonData
									.optString("message");
						}
						ctr.setMessage(message);
					}
				} else {
					ctr.setCode(-2);
				}
			} catch (Exception e) {
				e.printStackTrace();
				ctr.setCode(-1);
			}

			// This runs even after a failure, so getCertificates never returns null.
			ctr.setCertificates(certificates);
			return ctr;
		}

		@Override
		protected void onPostExecute(CertificateTaskResult result) {
			// 200 shows the list, and an empty list leaves the content hidden. 204 shows the empty
			// view, 601 calls error601Refresh and offers reload, 603 calls error603Finish, and
			// every other code offers reload.
			int code = result.getCode();
			if (code == 200) {
				dismissProgressDialog();

				if (theActivity.isReloadVisible()) {
					theActivity.setReloadVisibility(View.GONE);
				}

				List<CertificateVo> certificates = result.getCertificates();
				// Guards setPageAdapter's certs.get(0).
				if (!certificates.isEmpty()) {
					theActivity.setPageAdapter(certificates);
				}
			} else if (code == 204) {
				dismissProgressDialog();

				if (theActivity.isReloadVisible()) {
					theActivity.setReloadVisibility(View.GONE);
				}
				theActivity.setEmptyVisibility(View.VISIBLE);
			} else if (code == 601) {
				error601Refresh();
				dismissProgressDialog();
				theActivity.setReloadVisibility(View.VISIBLE);
			} else if (code == 603) {
				dismissProgressDialog();
				error603Finish();
			} else if (code == -2) { // 数据为空
				dismissProgressDialog();
				theActivity.setReloadVisibility(View.VISIBLE);
			} else if (code == -1) { // 请求或解析异常
				dismissProgressDialog();
				theActivity.setReloadVisibility(View.VISIBLE);
			} else {
				dismissProgressDialog();
				theActivity.setReloadVisibility(View.VISIBLE);
			}
		}

		private void dismissProgressDialog() {
			// Null-checked because the dialog is only created in onPreExecute.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		}

	}

	/**
	 * 获取公司证书结果
	 * 
	 */
	private class CertificateTaskResult extends TaskResult {
		/**
		 * Owned by the result; setCertificates replaces the contents rather than the reference.
		 */
		private List<CertificateVo> mCertificates = new ArrayList<CertificateVo>();

		public List<CertificateVo> getCertificates() {
			return mCertificates;
		}

		public void setCertificates(List<CertificateVo> certificates) {
			mCertificates.clear();
			mCertificates.addAll(certificates);
		}

	}

	private class ImagePagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * The adapter keeps its own copy, so clearing or changing the caller's list does not
		 * change the pages.
		 */
		private List<CertificateVo> mCerts = new ArrayList<CertificateVo>();

		public ImagePagerAdapter(FragmentManager fm, List<CertificateVo> certs) {
			super(fm);

			mCerts.clear();
			mCerts.addAll(certs);
		}

		public CertificateVo getCertificateVo(int position) {
			CertificateVo cv = mCerts.get(position);
			return cv;
		}

		@Override
		public int getCount() {
			return mCerts.size();
		}

		@Override
		public Fragment getItem(int position) {
			CertificateVo cv = mCerts.get(position);
			// Each page is a new fragment that receives only the certificate's picture URL.
			return CompanyCertificateImageFragment.newInstance(cv.getPicUrl());
		}

		@Override
		public int getItemPosition(Object object) {
			// 重写getItemPosition后可以动态更新数据内容，不需要的时候移除重写方法，否则会造成卡顿
			return POSITION_NONE;
		}
	}
}
