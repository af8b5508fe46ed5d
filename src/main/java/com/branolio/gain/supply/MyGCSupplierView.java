/*
 * A vertical LinearLayout for supplier accounts on the personal page: it inflates its own layout,
 * wires the four counters, the sign entry and a seven-cell grid, and routes every click through
 * the bound MeFragment. The counts pass through the preferences. showCachedData draws whatever is
 * stored there, and SupplyTask writes fresh values there and then calls showCachedData, so the
 * shown and cached numbers come from one source. The sign label combines the server flag held in
 * isSigned with the sign page's cached data. bindFragment has to be called before any click
 * reaches the handlers, and the relogin dialog also needs bindActivity. clearView resets the view
 * for the next account.
 */
package com.branolio.gain.supply;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.branolio.gain.MainActivity;
import com.branolio.gain.R;
import com.branolio.gain.common.VerifyLogThread;
import com.branolio.gain.message.MessageListActivity;
import com.branolio.gain.personal.LoginActivity;
import com.branolio.gain.personal.MeFragment;
import com.branolio.gain.sell.SellMainActivity;
import com.branolio.gain.shop.ShopMainActivity;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.util.PreferenceTool;
import com.branolio.gain.util.TaskResult;
import com.branolio.gain.util.TimeUtil;
import com.branolio.gain.vo.ComInfoVo;
import com.branolio.gain.vo.TemplateVo;
import com.branolio.gain.vo.UserVo;
import com.branolio.gain.webservice.ClientRequest;
import com.branolio.gain.webservice.ServiceUrl;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * "我的"页的供应商视图（MyGCPurchaserView 的对应者）：公司 Logo 与名称，未回复询价单、未读消息、审核中与在售
 * 产品四个计数，签到入口，以及通往各供应商功能的宫格。计数由 supplier 接口获取，并缓存在偏好设置里
 * （inquiry.unreply.num、message.unread.num、product.in.review.num、product.in.sale.num），先显示缓存再刷新。
 */
public class MyGCSupplierView extends LinearLayout implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * 退出登录或清除缓存后置为 true：下一次 setComInfo() 重新加载公司 Logo。
     */
    public static boolean needInitLogo = true;

    /**
     * 宫格的图标与文字，顺序即 onItemClick 的 position。
     */
    private static final int[] GRID_ICONS = {R.drawable.supply_ic_sell, R.drawable.supply_ic_shop,
            R.drawable.supply_ic_inquiry, R.drawable.supply_ic_message, R.drawable.supply_ic_gallery,
            R.drawable.supply_ic_statistics, R.drawable.supply_ic_settings};
    /**
     * Indexed with the same i as GRID_ICONS in initView, so it needs at least as many entries;
     * onItemClick's cases 0 to 6 follow this order.
     */
    private static final int[] GRID_TEXTS = {R.string.supply_to_sell, R.string.supply_enterprise_shop,
            R.string.supply_inquiry_sheet, R.string.supply_short_message, R.string.supply_my_gallery,
            R.string.supply_data_statistics, R.string.supply_settings};

    private MeFragment meFragment;
    private MainActivity mainActivity;

    private ImageView ivLogo;
    private TextView tvCompanyName;
    private TextView tvInquiryUnreply;
    private TextView tvMessageUnread;
    private TextView tvProductInReview;
    private TextView tvProductInSale;
    private TextView tvSign;

    /**
     * 商铺模板列表，由 supplier 接口带回，进入企业商铺时作为 extra "tmplts" 传给 ShopMainActivity。
     */
    private ArrayList<TemplateVo> tmplts;
    /**
     * 服务器告知今天已签到
     */
    private boolean isSigned = false;
    /**
     * Prevents overlapping SupplyTasks: strartSupplyTask sets it and SupplyTask's onPostExecute
     * clears it.
     */
    private boolean isTaskRunning = false;

    public MyGCSupplierView(Context context) {
        this(context, null);
    }

    public MyGCSupplierView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout is inflated with this view as its parent, so its content becomes a child of
        // this vertical LinearLayout.
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.me_fragment_layout_supplier, this);
        // initView ends with showCachedData, so the counters show the stored numbers from
        // construction on, before any request.
        initView(this);
    }

    /**
     * 对话框与跳转都用到这个 Activity，点击之前必须绑定。
     */
    public void bindActivity(MainActivity activity) {
        mainActivity = activity;
    }

    /**
     * 所有跳转都经由这个 Fragment，结果由它的 onActivityResult 按请求码处理。
     */
    public void bindFragment(MeFragment fragment) {
        meFragment = fragment;
    }

    private void initView(View view) {
        ivLogo = (ImageView) view.findViewById(R.id.me_fragment_layout_supplier_iv_companyLogo);
        tvCompanyName = (TextView) view.findViewById(R.id.me_fragment_layout_supplier_tv_companyName);

        tvInquiryUnreply = (TextView) view.findViewById(R.id.me_fragment_layout_supplier_tv_inquiryUnreply);
        tvMessageUnread = (TextView) view.findViewById(R.id.me_fragment_layout_supplier_tv_messageUnread);
        tvProductInReview = (TextView) view.findViewById(R.id.me_fragment_layout_supplier_tv_productInReview);
        tvProductInSale = (TextView) view.findViewById(R.id.me_fragment_layout_supplier_tv_productInSale);
        view.findViewById(R.id.me_fragment_layout_supplier_view_inquiryUnreply).setOnClickListener(this);
        view.findViewById(R.id.me_fragment_layout_supplier_view_messageUnread).setOnClickListener(this);
        view.findViewById(R.id.me_fragment_layout_supplier_view_productInReview).setOnClickListener(this);
        view.findViewById(R.id.me_fragment_layout_supplier_view_productInSale).setOnClickListener(this);

        tvSign = (TextView) view.findViewById(R.id.me_fragment_layout_supplier_tv_sign);
        view.findViewById(R.id.me_fragment_layout_supplier_sign_linear).setOnClickListener(this);

        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        // Builds one map per cell with the keys "icon" and "text", matching the from-array given
        // to SimpleAdapter below.
        for (int i = 0; i < GRID_ICONS.length; i++) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("icon", GRID_ICONS[i]);
            item.put("text", getContext().getString(GRID_TEXTS[i]));
            items.add(item);
        }
        GridView gridView = (GridView) view.findViewById(R.id.me_fragment_layout_supplier_gridview);
        // SimpleAdapter treats an Integer bound to an ImageView as a drawable resource id, and
        // sets the string as the TextView's text.
        gridView.setAdapter(new SimpleAdapter(getContext(), items, R.layout.me_fragment_layout_purchaser_grid_item,
                new String[]{"icon", "text"}, new int[]{R.id.supply_item_icon, R.id.supply_item_text}));
        gridView.setOnItemClickListener(this);

        showCachedData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.me_fragment_layout_supplier_view_inquiryUnreply:
                // The unreplied counter passes the third entry of INQUIRY_TYPE, while the grid's
                // inquiry cell passes the first.
                startInquiry(InquiryActivity.INQUIRY_TYPE[2]);
                break;
            case R.id.me_fragment_layout_supplier_view_messageUnread:
                meFragment.startNextActivityForResult(MessageListActivity.class, MeFragment.REQUEST_CODE_MESSAGE);
                break;
            case R.id.me_fragment_layout_supplier_view_productInReview:
                // The in-review counter passes 0 and the in-sale counter passes 1; the grid's sell
                // cell also passes 1.
                startSell(0);
                break;
            case R.id.me_fragment_layout_supplier_view_productInSale:
                startSell(1);
                break;
            case R.id.me_fragment_layout_supplier_sign_linear:
                // Not started for a result; on return, onWindowVisibilityChanged redraws the sign
                // label from the cache.
                meFragment.startNextActivity(SignActivity.class);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
            case 0: // 我要卖
                startSell(1);
                break;
            case 1: // 企业商铺
                Intent intent = new Intent();
                // tmplts is null before the first successful SupplyTask and after clearView, and
                // is passed on as it is.
                intent.putExtra("tmplts", tmplts);
                meFragment.startNextActivity(ShopMainActivity.class, intent);
                break;
            case 2: // 询价单
                startInquiry(InquiryActivity.INQUIRY_TYPE[0]);
                break;
            case 3: // 短消息
                meFragment.startNextActivityForResult(MessageListActivity.class, MeFragment.REQUEST_CODE_MESSAGE);
                break;
            case 4: // 我的相册
                meFragment.startNextActivity(GalleryActivity.class);
                break;
            case 5: // 数据统计
                meFragment.startNextActivity(DataStatisticsActivity.class);
                break;
            case 6: // 设置
                meFragment.startNextActivityForResult(SettingsActivity.class, MeFragment.REQUEST_CODE_SUPPLIER_SETTINGS);
                break;
        }
    }

    /**
     * 收到的询价单；type 为 InquiryActivity.INQUIRY_TYPE 之一。返回时 MeFragment 刷新计数。
     */
    private void startInquiry(String type) {
        Intent intent = new Intent();
        intent.putExtra("extra.inquiry.type", type);
        meFragment.startNextActivityForResult(InquiryActivity.class, intent, MeFragment.REQUEST_CODE_INQUIRY);
    }

    /**
     * 我的产品；productType 1 打开在售页，其它值打开审核中页。
     */
    private void startSell(int productType) {
        Intent intent = new Intent();
        intent.putExtra("ProductType", productType);
        meFragment.startNextActivity(SellMainActivity.class, intent);
    }

    /**
     * 显示当前公司的名称；needInitLogo 为 true 时重新加载 Logo。
     */
    public void setComInfo() {
        ComInfoVo civ = GCApp.getComInfoVo();
        // Without a company record nothing changes, so the previous name and logo stay on screen.
        if (civ == null) {
            return;
        }
        tvCompanyName.setText(civ.getCompanyName());
        // needInitLogo is static and shared by every instance, so once a logo has loaded, no
        // instance reloads it until clearView or other code sets the flag back to true.
        if (needInitLogo) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.nopic_100_loading)
                    .showImageForEmptyUri(R.drawable.nopic_100)
                    .showImageOnFail(R.drawable.nopic_100).cacheOnDisc(true)
                    .cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            ImageLoader.getInstance().displayImage(civ.getLogo(), ivLogo, options);
            needInitLogo = false;
        }
    }

    /**
     * 退出登录时清空上一个供应商的数据。
     */
    public void clearView() {
        tvCompanyName.setText("");
        ivLogo.setImageResource(R.drawable.nopic_100);
        needInitLogo = true;
        tmplts = null;
        isSigned = false;
        // Only the labels are zeroed; the stored counts are left alone, so a later showCachedData
        // shows them again.
        showCounts(0, 0, 0, 0);
        // With isSigned now false, showSign relies only on today's cached sign data.
        showSign();
    }

    /**
     * 从 supplier 接口加载计数、签到状态和商铺模板（拼写照调用方）。未登录或没有公司信息时不请求；
     * 上一次请求未结束时也不重复请求。
     */
    public void strartSupplyTask() {
        UserVo uv = GCApp.getUerVo();
        ComInfoVo civ = GCApp.getComInfoVo();
        if (uv == null || civ == null || isTaskRunning) {
            return;
        }
        // Set before execute, on the calling thread, so a second call made before the task
        // finishes is turned away.
        isTaskRunning = true;
        // The argument order must match PARAMETERS in SupplyTask; uid and cid are sent as strings.
        new SupplyTask().execute(GCApp.getPushId(), uv.getRandCode(), String.valueOf(uv.getUid()),
                String.valueOf(civ.getCid()));
    }

    /**
     * 从别的页面回来时（如签到页）重新显示缓存的计数和签到状态。
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Runs on every return to visible, including before the first task result, and shows
        // cached values without starting a request.
        if (visibility == View.VISIBLE) {
            showCachedData();
        }
    }

    private void showCachedData() {
        showCounts(PreferenceTool.getInt("inquiry.unreply.num", 0),
                PreferenceTool.getInt("message.unread.num", 0),
                PreferenceTool.getInt("product.in.review.num", 0),
                PreferenceTool.getInt("product.in.sale.num", 0));
        showSign();
    }

    private void showCounts(int inquiryUnreply, int messageUnread, int productInReview, int productInSale) {
        tvInquiryUnreply.setText(String.valueOf(inquiryUnreply));
        tvMessageUnread.setText(String.valueOf(messageUnread));
        tvProductInReview.setText(String.valueOf(productInReview));
        tvProductInSale.setText(String.valueOf(productInSale));
    }

    /**
     * 今天已签到：服务器这样说，或签到页今天缓存的 sign.data 第3项（is_sign）为 1。
     */
    private void showSign() {
        boolean signed = isSigned;
        long signTime = PreferenceTool.getLong("sign.time", 0);
        String signData = PreferenceTool.getString("sign.data", "");
        // Cached sign data counts only when it is stamped today. Example: "a,b,1" gives values[2]
        // "1" and shows signed, while "a,b" has two items and stays unsigned.
        if (!signed && signTime > 0 && TimeUtil.isToday(signTime) && !TextUtils.isEmpty(signData)) {
            String[] values = signData.split(",");
            signed = values.length > 2 && "1".equals(values[2]);
        }
        tvSign.setText(signed ? R.string.supply_signed : R.string.supply_sign);
    }

    private void showAlertDialogForRelogin() {
        // The thread is started with code 603 as the dialog opens; Cancel only closes the dialog,
        // and the login result returns to MeFragment under REQUEST_CODE_RELOGIN_603.
        new VerifyLogThread(603, mainActivity).start();
        new AlertDialog.Builder(mainActivity).setTitle("登录失效").setMessage("请重新登录")
                .setNegativeButton("取消", null)
                .setPositiveButton("登录", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        meFragment.startNextActivityForResult(LoginActivity.class, MeFragment.REQUEST_CODE_RELOGIN_603);
                    }
                }).show();
    }

    /**
     * supplier 接口的结果
     */
    public static class SupplyTaskResult extends TaskResult {
        public int inquiryUnreply;
        public int messageUnread;
        public int productInReview;
        public int productInSale;
        public int isSign;
        /**
         * Starts empty, so a successful reply without "tmplts" gives an empty list, never null.
         */
        public ArrayList<TemplateVo> tmplts = new ArrayList<TemplateVo>();
    }

    public class SupplyTask extends AsyncTask<String, Integer, SupplyTaskResult> {

        /**
         * 顺序须与 execute() 的参数一致。
         */
        private final String[] PARAMETERS = new String[]{"pushno", "randcode", "uid", "cid"};

        @Override
        protected SupplyTaskResult doInBackground(String... strings) {
            // 请求失败或无法解析时 code 为 -1
            SupplyTaskResult result = new SupplyTaskResult();
            // Stays -1 when the body is empty or parsing throws, and onPostExecute then keeps the
            // cached data.
            result.setCode(-1);
            ServiceUrl su = new ServiceUrl("supplier");
            su.setServiceKey(PARAMETERS);
            su.setServiceValue(strings);
            ClientRequest cr = new ClientRequest(getContext());
            try {
                String strResponse = cr.getJson(su.getServiceValue());
                if (!TextUtils.isEmpty(strResponse)) {
                    JSONObject jsonResponse = new JSONObject(strResponse);
                    int code = jsonResponse.optInt("code");
                    JSONObject jsonData = jsonResponse.optJSONObject("data");
                    // A 200 reply without a data object still ends with code 200, so onPostExecute
                    // stores zero counts, an empty template list and unsigned.
                    if (code == 200 && jsonData != null) {
                        result.inquiryUnreply = jsonData.optInt("inquiry_unreply");
                        result.messageUnread = jsonData.optInt("message_unread");
                        result.productInReview = jsonData.optInt("product_in_review");
                        result.productInSale = jsonData.optInt("product_in_sale");
                        result.isSign = jsonData.optInt("is_sign");
                        JSONArray jsonTmplts = jsonData.optJSONArray("tmplts");
                        // A missing array gives no templates; an element that is not an object
                        // throws here, the catch leaves the code at -1, and the counts already
                        // parsed are discarded.
                        for (int i = 0; jsonTmplts != null && i < jsonTmplts.length(); i++) {
                            JSONObject jsonTmplt = jsonTmplts.getJSONObject(i);
                            TemplateVo tv = new TemplateVo();
                            tv.setTemplateName(jsonTmplt.optString("templateName"));
                            tv.setTemplatePic(jsonTmplt.optString("templatePic"));
                            tv.setTemplateFlag(jsonTmplt.optString("templateFlag"));
                            result.tmplts.add(tv);
                        }
                    } else if (jsonData != null) {
                        // The server's message is recorded for other codes, though onPostExecute
                        // below does not show it.
                        result.setMessage(jsonData.optString("message"));
                    }
                    // Set only after all parsing succeeds, so any exception above leaves -1.
                    result.setCode(code);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(SupplyTaskResult result) {
            super.onPostExecute(result);
            // Cleared first, whatever the result, so the next strartSupplyTask is allowed to run.
            isTaskRunning = false;
            if (result.getCode() == 200) {
                PreferenceTool.putInt("inquiry.unreply.num", result.inquiryUnreply);
                PreferenceTool.putInt("message.unread.num", result.messageUnread);
                PreferenceTool.putInt("product.in.review.num", result.productInReview);
                PreferenceTool.putInt("product.in.sale.num", result.productInSale);
                // The counts are stored first, and showCachedData then reads them back from the
                // preferences, so the display matches the cache.
                PreferenceTool.commit();
                tmplts = result.tmplts;
                // Set before showCachedData, because showSign inside it reads isSigned.
                isSigned = result.isSign == 1;
                showCachedData();
            } else if (result.getCode() == 601) {
                if (mainActivity != null) {
                    mainActivity.error601Refresh();
                }
            } else if (result.getCode() == 603) {
                if (mainActivity != null && meFragment != null) {
                    // The relogin dialog uses both references: the activity builds it, and the
                    // fragment starts the login screen.
                    showAlertDialogForRelogin();
                }
            }
            // 其它情况（网络错误等）保留缓存的数据，不打扰用户
        }
    }
}
