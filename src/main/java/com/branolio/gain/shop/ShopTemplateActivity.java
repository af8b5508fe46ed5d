/*
 * Lets the shop owner page through the templates handed over by the caller, see which one the shop
 * uses, and apply another. The pager's listener keeps curPosition in step with the visible page.
 * showCurrent reads that index together with the template flag on GCApp's company record to set
 * the title and to show either the in-use status or the apply button. Applying runs
 * ApplyTemplateTask, which sends a PUT to the shop service and, on success, writes the new flag
 * onto that same company record, so later showCurrent calls agree. An empty list is handled once
 * in initView, which hides the pager and the apply button.
 */
package com.branolio.gain.shop;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.CodeGCActivity;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.vo.ComInfoVo;
import com.branolio.gain.vo.TemplateVo;
import com.branolio.gain.webservice.ClientRequest;
import com.branolio.gain.webservice.ServiceUrl;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商铺模板：左右滑动浏览模板图片（extra "tmplts"，ArrayList&lt;TemplateVo&gt;，可能为 null）。当前商铺所用模板
 * 标为"当前使用中"；可直接应用（shop 接口 PUT），也可进入 ShopPreviewActivity 预览（extra "template"），或分享商铺。
 */
public class ShopTemplateActivity extends CodeGCActivity implements View.OnClickListener {

	//数据
	private ArrayList<TemplateVo> tmplts;
	/**
	 * Index into tmplts of the page shown; initView moves it to the template in use, or leaves it
	 * at 0.
	 */
	private int curPosition = 0;
	private DisplayImageOptions mOptions;

	//UI
	private ViewPager picPager;
	private TextView statusView;
	private TextView applyView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra is replaced by an empty list, so later code only has to test isEmpty,
		// never null.
		this.tmplts = (ArrayList<TemplateVo>) this.getIntent().getSerializableExtra("tmplts");
		if (this.tmplts == null) {
			this.tmplts = new ArrayList<TemplateVo>();
		}
		// Template images are decoded as RGB_565 and cached in memory and on disc; the
		// placeholders cover loading, an empty address and a failed load.
		this.mOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.nopic_300_loading)
				.showImageForEmptyUri(R.drawable.nopic_300)
				.showImageOnFail(R.drawable.nopic_300).cacheOnDisc(true)
				.cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		this.setContentView(R.layout.shop_template_activity);
		this.bindActivity(this);
		this.initView();
	}

	@Override
	public void onResume() {
		super.onResume();
		//百度统计
		StatService.onResume(this);
		// 打开及从预览应用模板后返回时，显示当前所用模板（无模板时只有空提示）
		if (!this.tmplts.isEmpty()) {
			this.showCurrent();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		//百度统计
		StatService.onPause(this);
	}

	/**
	 * 初始化UI
	 */
	private void initView() {
		this.showArrowLeft();
		this.setArrowLeftClickListener(this);
		this.setTitleText("商铺模板");

		this.picPager = (ViewPager) this.findViewById(R.id.shop_template_picPager);
		this.statusView = (TextView) this.findViewById(R.id.shop_template_status);
		this.applyView = (TextView) this.findViewById(R.id.shop_template_apply);
		this.applyView.setOnClickListener(this);
		this.findViewById(R.id.shop_template_bottom_preview).setOnClickListener(this);
		this.findViewById(R.id.shop_template_bottom_share).setOnClickListener(this);

		if (this.tmplts.isEmpty()) {
			this.setEmptyText("暂无可用的商铺模板");
			this.setEmptyVisibility(View.VISIBLE);
			this.picPager.setVisibility(View.GONE);
			this.applyView.setVisibility(View.GONE);
			this.statusView.setVisibility(View.GONE);
			return;
		}
		this.setEmptyVisibility(View.GONE);
		this.picPager.setAdapter(new TemplateAdapter());
		// onPageSelected fires only when the index changes, so the initial state comes from
		// showCurrent in onResume, which runs after onCreate.
		this.picPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				curPosition = position;
				showCurrent();
			}
		});
		// 从当前使用的模板开始浏览
		ComInfoVo civ = GCApp.getComInfoVo();
		// Without a company record the search is skipped; with no matching flag the pager starts
		// at the first template.
		for (int i = 0; civ != null && i < this.tmplts.size(); i++) {
			// TextUtils.equals treats two nulls as equal, so a template without a flag matches a
			// company without a template.
			if (TextUtils.equals(civ.getTemplate(), this.tmplts.get(i).getTemplateFlag())) {
				this.curPosition = i;
				break;
			}
		}
		// For index 0 the pager is already there, so no page-selected event follows; onResume's
		// showCurrent covers that case.
		this.picPager.setCurrentItem(this.curPosition);
	}

	/**
	 * 标题显示当前模板名与序号；当前商铺所用模板显示状态、隐藏"应用"。
	 */
	private void showCurrent() {
		TemplateVo tv = this.tmplts.get(this.curPosition);
		// Example: the third of five templates, named X, gives the title "X(3/5)".
		this.setTitleText(tv.getTemplateName() + "(" + (this.curPosition + 1) + "/" + this.tmplts.size() + ")");
		ComInfoVo civ = GCApp.getComInfoVo();
		boolean inUse = civ != null && TextUtils.equals(civ.getTemplate(), tv.getTemplateFlag());
		this.statusView.setVisibility(inUse ? View.VISIBLE : View.GONE);
		this.applyView.setVisibility(inUse ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_title_bar_ib_left: //返回
			this.finish();
			break;
		case R.id.shop_template_apply: //应用模板
			// The list is non-empty here, because initView hides the apply button when there are
			// no templates.
			new ApplyTemplateTask().execute(this.tmplts.get(this.curPosition).getTemplateFlag());
			break;
		case R.id.shop_template_bottom_preview: //预览
			if (!this.tmplts.isEmpty()) {
				Intent intent = new Intent(this, ShopPreviewActivity.class);
				intent.putExtra("template", this.tmplts.get(this.curPosition));
				this.startActivity(intent);
			}
			break;
		case R.id.shop_template_bottom_share: //分享商铺
			ComInfoVo civ = GCApp.getComInfoVo();
			// Sharing needs both a company record and its mobile address; otherwise the tap does
			// nothing.
			if (civ != null && !TextUtils.isEmpty(civ.getMobileUrl())) {
				this.startShareIntent("欢迎光临我的企业商铺“" + civ.getCompanyName() + "”：" + civ.getMobileUrl(), null);
			}
			break;
		}
	}

	/**
	 * 模板图片页
	 */
	private class TemplateAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return tmplts.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the ImageView itself as the page key, so identity is the
			// whole test.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView iv = new ImageView(ShopTemplateActivity.this);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Each page gets a fresh ImageView, and the image loader fills it from the template's
			// picture address using the options built in onCreate.
			mImageLoader.displayImage(tmplts.get(position).getTemplatePic(), iv, mOptions);
			container.addView(iv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return iv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the same view that instantiateItem added and returned as the key.
			container.removeView((View) object);
		}
	}

	/**
	 * 应用模板（与 ShopPreviewActivity 相同的 shop 接口）；成功后记下当前模板。
	 */
	class ApplyTemplateTask extends AsyncTask<String, Integer, Integer> {

		private String templateFlag;
		/**
		 * Kept when the request fails before any server message arrives, and also for non-200
		 * replies.
		 */
		private String message = "操作失败,请检查网络链接";
		private ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Indeterminate and not cancelable, so Back cannot dismiss it while the request runs;
			// onPostExecute always dismisses it.
			pd = ProgressDialog.show(ShopTemplateActivity.this, null, getResources().getString(R.string.loading_text), true, false);
		}

		@Override
		protected Integer doInBackground(String... params) {
			this.templateFlag = params[0];
			// Local result codes: 0 applied, 2 failed, and 601 or 603 passed through for the
			// activity's own handlers.
			if (GCApp.getComInfoVo() == null) {
				return 2;
			}
			ServiceUrl su = new ServiceUrl("shop");
			su.setServiceKey("pushno", "randcode", "uid", "cid", "tid");
			su.setServiceValue(GCApp.getPushId(), GCApp.getUerVo().getRandCode(), GCApp.getUerVo().getUid(), GCApp.getComInfoVo().getCid(), this.templateFlag);
			ClientRequest client = new ClientRequest(ShopTemplateActivity.this.getApplicationContext());
			String jsonStr = client.getJsonByRest("PUT", su.getServiceValue());
			if (jsonStr == null) { //http请求错误
				return 2;
			}
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				int nCode = jsonObj.optInt("code");
				// Session codes skip parsing of data, so onPostExecute can hand them to error601
				// and error603.
				if (nCode == 601 || nCode == 603) {
					return nCode;
				}
				if (nCode != 200) {
					return 2;
				}
				JSONObject jsonData = jsonObj.getJSONObject("data");
				message = jsonData.optString("message");
				// Server status 1 becomes local 0 (success) and any other status becomes 2; in
				// both cases message holds the server's text.
				return jsonData.optInt("status") == 1 ? 0 : 2; //0失败，1成功
			} catch (JSONException e) {
				e.printStackTrace();
				return 2;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			pd.dismiss();
			// Both outcomes show message, and an empty server message shows nothing; a reply with
			// a non-200 code keeps the default network text.
			if (result == 0 || result == 2) {
				if (!TextUtils.isEmpty(message)) {
					Toast.makeText(ShopTemplateActivity.this, message, Toast.LENGTH_SHORT).show();
				}
				if (result == 0 && GCApp.getComInfoVo() != null) {
					// Writing the flag onto the shared company record makes showCurrent show the
					// in-use status now, and lets initView start at this template the next time it
					// runs.
					GCApp.getComInfoVo().setTemplate(templateFlag);
					showCurrent();
				}
			} else if (result == 601) {
				ShopTemplateActivity.this.error601();
			} else if (result == 603) {
				ShopTemplateActivity.this.error603();
			}
		}
	}
}
