/*
 * Runs the personal centre page, which holds a purchaser view and a supplier view and shows one of
 * them at a time. GCApp.userRole records which one is shown, 0 for purchaser and 1 for supplier.
 * The role is saved to preferences in onPause and read back in initView when the user is logged
 * in. Switch taps, activity results and setMenuVisibility move between the two views, and the
 * supplier view's task is started once that view is showing. Other screens reach this page through
 * the static instance. The startNext helpers start activities from the fragment so that their
 * results come back to onActivityResult here.
 */
package com.branolio.gain.personal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.branolio.gain.MainActivity;
import com.branolio.gain.R;
import com.branolio.gain.supply.MyGCPurchaserView;
import com.branolio.gain.supply.MyGCSupplierView;
import com.branolio.gain.util.CommonUtil;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.util.PreferenceTool;
import com.branolio.gain.vo.ComInfoVo;

/**
 * 个人中心--Fragment
 */
public class MeFragment extends Fragment implements View.OnClickListener {
    /**
     * Assigned in onCreate, so it holds the last MeFragment created and stays null until one
     * exists.
     */
    public static MeFragment instance;
    /**
     * 登录请求码
     */
    public static final int REQUEST_CODE_PURCHASER_LOGIN = 0;
    /**
     * 修改信息请求码
     */
    public static final int REQUEST_CODE_PURCHASER_MODIFY = 1;
    /**
     * Used by the login prompt behind the supplier switch. After RESULT_OK the supplier view opens
     * only if company info exists.
     */
    public static final int REQUEST_CODE_SUPPLIER_LOGIN = 2;
    /**
     * 采购需求请求码
     */
    public static final int REQUEST_CODE_INQUIRY = 3;
    /**
     * 消息列表请求码
     */
    public static final int REQUEST_CODE_MESSAGE = 4;
    /**
     * 供应商设置请求码
     */
    public static final int REQUEST_CODE_SUPPLIER_SETTINGS = 5;
    /**
     * 检测供应角色请求码
     */
    public static final int REQUEST_CODE_RELOGIN_603 = 6;
    /**
     * Set in onCreate. onCreate runs before onCreateView, so initView already has it when it binds
     * the two views.
     */
    private MainActivity mainActivity;
    /**
     * Every switch path sets one of these two views VISIBLE and the other GONE.
     */
    private MyGCPurchaserView purchaserView;
    private MyGCSupplierView supplierView;

    /**
     * 创建MeFragment实例
     */
    public static MeFragment newInstance() {
        MeFragment mf = new MeFragment();
        return mf;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // The cast throws ClassCastException if the host is not a MainActivity.
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.me_fragment, container, false);
        initView(layout);
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 初始化时将View隐藏
        if (getView() != null) {
            // The page stays hidden until setMenuVisibility(true) shows it.
            getView().setVisibility(View.GONE);
        }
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
        // Saves the current role so that initView can restore it when the page is next created.
        PreferenceTool.putInt("user.role", GCApp.userRole);
        PreferenceTool.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both login and profile edits refresh through doLogin, which also brings the purchaser
        // view to the front.
        if (requestCode == REQUEST_CODE_PURCHASER_LOGIN || requestCode == REQUEST_CODE_PURCHASER_MODIFY) {
            if (resultCode == Activity.RESULT_OK) {
                doLogin();
            }
        }
        if (requestCode == REQUEST_CODE_SUPPLIER_LOGIN) {
            if (resultCode == Activity.RESULT_OK) {
                // If the new login has no company info, the role and view stay as they were.
                ComInfoVo civ = GCApp.getComInfoVo();
                if (civ != null) {
                    GCApp.userRole = 1;
                    initSuppierView();
                }
            }
        }
        // The inquiry and message screens restart the supplier task whatever the result code,
        // cancel included.
        if (requestCode == REQUEST_CODE_INQUIRY) {
            supplierView.strartSupplyTask();
        }
        if (requestCode == REQUEST_CODE_MESSAGE) {
            supplierView.strartSupplyTask();
        }
        if (requestCode == REQUEST_CODE_SUPPLIER_SETTINGS) {
            if (resultCode == Activity.RESULT_OK) {
                doLogin();
            }
        }
        if (requestCode == REQUEST_CODE_RELOGIN_603) {
            if (resultCode == Activity.RESULT_OK) {// 切换成供应角色
                // The views are swapped only if the supplier view is hidden, but the task restarts
                // either way.
                if (supplierView.getVisibility() != View.VISIBLE) {
                    supplierView.setVisibility(View.VISIBLE);
                    purchaserView.setVisibility(View.GONE);
                }
                supplierView.strartSupplyTask();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // One animation is loaded for every click and played on whichever view becomes visible.
        Animation anim = AnimationUtils.loadAnimation(mainActivity, R.anim.mygc_slide_in_from_top);
        switch (v.getId()) {
            case R.id.me_fragment_layout_purchaser_tv_switch:
                MainActivity mainAct = (MainActivity) getActivity();
                // When isSupportOffer is 0, a web page opens with supplierUrl and no role switch
                // happens. Any other value goes through the login and company checks.
                if (mainAct.isSupportOffer == 0) {
                    Intent intent = new Intent(mainAct, IndependentOfferActivity.class);
                    intent.putExtra("webUrl", mainAct.supplierUrl);
                    startActivity(intent);
                } else {
                    // 用户没有登录
                    if (!GCApp.isLogin) {
                        showAlertDialogForLogin();
                    } else {// 用户已经登录
                        ComInfoVo civ = GCApp.getComInfoVo();
                        // A logged-in user without company info gets a toast, and the role stays
                        // unchanged.
                        if (civ == null) {
                            CommonUtil.showToast(mainActivity, "亲爱的用户，您还未开通企业商铺。请开通企业商铺后，再进行下一步操作");
                            return;
                        }
                        GCApp.userRole = 1;
                        purchaserView.setVisibility(View.GONE);
                        supplierView.setVisibility(View.VISIBLE);
                        supplierView.setComInfo();
                        supplierView.startAnimation(anim);
                        // The supply task starts only when the slide-in ends, so loading begins
                        // after the view is in place.
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                supplierView.strartSupplyTask();
                            }
                        });
                    }
                }
                break;
            case R.id.me_fragment_layout_supplier_tv_switch:
                // Switching back to purchaser needs no login check and starts no task.
                GCApp.userRole = 0;
                purchaserView.setVisibility(View.VISIBLE);
                supplierView.setVisibility(View.GONE);
                purchaserView.startAnimation(anim);
                break;
        }
    }

    // 设置客户端为可见状态
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (getView() != null) {
            // The root view is shown only while the menu is visible.
            getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
            if (menuVisible) {
                // The tips dialog appears each time the page becomes visible on the purchaser
                // view, until the "know" image stores false.
                boolean firstTime = PreferenceTool.getBoolean("key.show.supply.tips", true);
                if (firstTime && purchaserView.getVisibility() == View.VISIBLE) {
                    initHelpTips();
                }
            }
        }
        // This runs even when getView() is null. supplierView is set in initView right after
        // purchaserView, so a non-null supplierView means both exist.
        if (GCApp.isLogin && GCApp.userRole == 1 && menuVisible) {
            if (supplierView != null) {
                purchaserView.setVisibility(View.GONE);
                supplierView.setVisibility(View.VISIBLE);
                supplierView.strartSupplyTask();
            }
        }
    }

    private void initView(View layout) {
        // 供需关系角色切换控件
        purchaserView = (MyGCPurchaserView) layout.findViewById(R.id.me_fragment_purchaser_view);
        // The switch TextViews sit inside each custom view, so they are found through that view
        // rather than the whole layout.
        purchaserView.bindActivity(mainActivity);
        purchaserView.bindFragment(this);
        purchaserView.setVisibility(View.VISIBLE);
        TextView tvPurchaserSwitch = (TextView) purchaserView.findViewById(R.id.me_fragment_layout_purchaser_tv_switch);
        tvPurchaserSwitch.setOnClickListener(this);

        supplierView = (MyGCSupplierView) layout.findViewById(R.id.me_fragment_supplier_view);
        supplierView.bindActivity(mainActivity);
        supplierView.bindFragment(this);

        TextView tvSupplierSwitch = (TextView) supplierView.findViewById(R.id.me_fragment_layout_supplier_tv_switch);
        tvSupplierSwitch.setOnClickListener(this);

        // 用户已经登录，默认显示上一次的角色
        if (GCApp.isLogin) {
            // The role saved in onPause is restored here, with 0 (purchaser) when nothing is
            // saved. For role 0 the purchaser view set visible above stays.
            GCApp.userRole = PreferenceTool.getInt("user.role", 0);
            if (GCApp.userRole == 1) {
                if (supplierView.getVisibility() != View.VISIBLE) {
                    purchaserView.setVisibility(View.GONE);
                    supplierView.setVisibility(View.VISIBLE);
                }
                // No task starts here; setMenuVisibility starts it when the page is shown.
                supplierView.setComInfo();
            }
        }
    }

    /**
     * Called only after a supplier login returns RESULT_OK with company info present.
     */
    private void initSuppierView() {
        if (supplierView.getVisibility() != View.VISIBLE) {
            purchaserView.setVisibility(View.GONE);
            supplierView.setVisibility(View.VISIBLE);
        }
        supplierView.setComInfo();
        supplierView.strartSupplyTask();
    }

    private void initHelpTips() {
        // A Dialog can be cancelled with the back key by default, and doing that skips saving the
        // flag, so the tips return next time.
        final Dialog dialog = new Dialog(getActivity(), R.style.HelpTipDialogTheme);
        dialog.setContentView(R.layout.me_fragment_purchaser_tips);
        ImageView ivKnown = (ImageView) dialog.findViewById(R.id.me_fragment_tips_purchaser_know);
        ivKnown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceTool.putBoolean("key.show.supply.tips", false);
                PreferenceTool.commit();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Public so that other screens can force the purchaser view, through instance, and refresh its
     * login state.
     */
    public void doLogin() {
        if (purchaserView.getVisibility() != View.VISIBLE) {
            purchaserView.setVisibility(View.VISIBLE);
            supplierView.setVisibility(View.GONE);
        }
        purchaserView.doLogin();
    }

    public void clearSupplierView() {
        supplierView.clearView();
    }

    /**
     * Builds an explicit intent from the class name within mainActivity's package.
     */
    public void startNextActivity(Class<?> cls) {
        Intent intent = new Intent();
        intent.setClassName(mainActivity, cls.getName());
        startActivity(intent);
    }

    public void startNextActivity(Class<?> cls, Intent intent) {
        intent.setClassName(mainActivity, cls.getName());
        startActivity(intent);
    }

    /**
     * Starting from the fragment rather than the activity sends the result to this fragment's
     * onActivityResult, where the REQUEST_CODE values are handled.
     */
    public void startNextActivityForResult(Class<?> cls, int requestCode) {
        Intent intent = new Intent();
        intent.setClassName(mainActivity, cls.getName());
        startActivityForResult(intent, requestCode);
    }

    /**
     * Only the component is set, so extras already on the caller's intent are kept.
     */
    public void startNextActivityForResult(Class<?> cls, Intent intent, int requestCode) {
        intent.setClassName(mainActivity, cls.getName());
        startActivityForResult(intent, requestCode);
    }

    private void showAlertDialogForLogin() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle("提醒");
        builder.setMessage("您必须先登录才能继续操作");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A successful login then continues to the supplier view through the
                // REQUEST_CODE_SUPPLIER_LOGIN branch of onActivityResult.
                startNextActivityForResult(LoginActivity.class, REQUEST_CODE_SUPPLIER_LOGIN);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        // Touching outside the dialog closes it just as Cancel does.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
}
