/*
 * Base class for screens that share a title bar, an empty-state view and a reload view. A subclass
 * sets its layout and then calls bindActivity, which finds those views by id and keeps the host
 * activity for later navigation, sharing and keyboard calls. Until that call every view field is
 * null, and the setters then do nothing. Each setter checks its own view, so a layout may contain
 * only some parts of the bar. The initEmptyView and initReloadView methods inflate new detached
 * views that replace the bound ones, and nothing here adds those views to a parent.
 */
package com.branolio.gain.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.branolio.gain.R;
import com.branolio.gain.util.FileUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity间的共有属性都放在这里,包括TitleBar 和用于显示'正在加载'的View
 * 
 */
public abstract class GCActivity extends FragmentActivity {

	/**
	 * Shared instance from the image-loading library, which subclasses use to load pictures.
	 */
	protected ImageLoader mImageLoader = ImageLoader.getInstance();
	/**
	 * Host activity stored by bindActivity. It is the Context for intents, resources, package
	 * queries and the input-method service, and stays null until bindActivity runs.
	 */
	private Activity mActivity;

	// 标题栏的元素
	private View titleBar;
	private ImageButton ibLeft;
	private TextView tvLeft;
	private TextView tvTitle;
	private TextView tvRight;
	private ImageButton ibRightSub;
	private ImageButton ibRight;

	/**
	 * Protected so a subclass can attach it somewhere. It points either to the bound view or to a
	 * view made by initEmptyView.
	 */
	protected View emptyView;
	private TextView emptyText;

	/**
	 * Same as emptyView: either the bound view or a view made by initReloadView.
	 */
	protected View reloadView;
	private TextView reloadText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * 每一个Activity拥有一个TitleBar，他们是共通的。
	 * 
	 * @param activity
	 */
	public void bindActivity(Activity activity) {
		// Call this after the content view is set, or every lookup returns null and the setters
		// below do nothing. An id that is missing from the layout leaves its own field null in the
		// same way.
		mActivity = activity;
		// 标题栏的元素
		titleBar = activity.findViewById(R.id.common_title_bar_layout);
		ibLeft = (ImageButton) activity.findViewById(R.id.common_title_bar_ib_left);
		tvLeft = (TextView) activity.findViewById(R.id.common_title_bar_tv_left);
		
		tvTitle = (TextView) activity.findViewById(R.id.common_title_bar_tv_title);
		tvRight = (TextView) activity.findViewById(R.id.common_title_bar_tv_right);
		ibRightSub = (ImageButton) activity.findViewById(R.id.common_title_bar_ib_right_sub);
		ibRight = (ImageButton) activity.findViewById(R.id.common_title_bar_ib_right);
		
		// The empty and reload views are looked up in the same layout as the title bar. The init
		// methods later overwrite the root references but not the text fields.
		emptyView = activity.findViewById(R.id.empty_root_view);
		emptyText = (TextView) activity.findViewById(R.id.empty_text);
		
		reloadView = activity.findViewById(R.id.reload_root_view);
		reloadText = (TextView) activity.findViewById(R.id.reload_text);
	}

	public View getTitleBar() {
		return titleBar;
	}

	public int getTitleBarWidth() {
		// Returns 0 both when nothing is bound and before the bar has been measured.
		return titleBar != null ? titleBar.getWidth() : 0;
	}

	/**
	 * Changes visibility only. The click handler is set on its own through
	 * setArrowLeftClickListener.
	 */
	public void showArrowLeft() {
		if (ibLeft != null) {
			ibLeft.setVisibility(View.VISIBLE);
		}	
	}

	public void setArrowLeftClickListener(View.OnClickListener listener) {
		if (ibLeft != null) {
			ibLeft.setOnClickListener(listener);
		}
	}

	/**
	 * Unlike setTextLeft, this also makes the view visible. setTextLeft keeps whatever visibility
	 * the view already has.
	 */
	public void showTextLeft(String text) {
		if (tvLeft != null) {
			tvLeft.setText(text);
			tvLeft.setVisibility(View.VISIBLE);
		}
	}

	public void showTextLeft(int resId) {
		if (tvLeft != null) {
			tvLeft.setText(resId);
			tvLeft.setVisibility(View.VISIBLE);
		}
	}

	public void setTextLeft(String text) {
		if (tvLeft != null) {
			tvLeft.setText(text);
		}
	}

	public void setTextLeft(int resId) {
		if (tvLeft != null) {
			tvLeft.setText(resId);
		}
	}

	public void setTextLeftDrawable(int resId) {
		if (tvLeft != null) {
			// The drawable is loaded through the bound activity's resources and placed at the left
			// of the text at its intrinsic size. The top, right and bottom slots are cleared.
			Drawable leftDrawable = mActivity.getResources().getDrawable(resId);
			if (leftDrawable != null) {
				tvLeft.setCompoundDrawablesWithIntrinsicBounds(leftDrawable,null, null, null);
			}
		}
	}

	public void setTextLeftClickListener(View.OnClickListener listener) {
		if (tvLeft != null) {
			tvLeft.setOnClickListener(listener);
		}
	}

	public void setTitleText(String title) {
		if (tvTitle != null) {
			tvTitle.setText(title);
		}
	}

	public void setTitleText(int resId) {
		if (tvTitle != null) {
			tvTitle.setText(resId);
		}
	}

	public void setTitleDrawableRight(Drawable d) {
		if (tvTitle != null) {
			// A null d clears the right slot. The other three slots are always cleared.
			tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
		}
	}

	public void setTitleDrawableRight(int res) {
		if (tvTitle != null) {
			// In this overload 0 means no drawable for a slot, so only res is shown, on the right.
			tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					res, 0);
		}
	}

	public void setTitleViewWidth(int width) {
		if (tvTitle != null) {
			// Sets a fixed width in pixels, which overrides the width from the layout.
			tvTitle.setWidth(width);
		}
	}

	public TextView getTitleView() {
		return tvTitle;
	}

	public int getTitleViewWidth() {
		// Returns 0 when nothing is bound or before the view has been laid out.
		return (tvTitle != null) ? tvTitle.getWidth() : 0;
	}
	
	

	public void setTitleClickListener(View.OnClickListener listener) {
		if (tvTitle != null) {
			tvTitle.setOnClickListener(listener);
		}
	}

	public void showTextRight(String text) {
		if (tvRight != null) {
			tvRight.setText(text);
			tvRight.setVisibility(View.VISIBLE);
		}
	}

	public void showTextRight(int resId) {
		if (tvRight != null) {
			tvRight.setText(resId);
			tvRight.setVisibility(View.VISIBLE);
		}
	}

	public void hideTextRight() {
		if (tvRight != null) {
			// GONE removes the view from the layout, so it gives up its space in the bar instead
			// of leaving a gap.
			tvRight.setVisibility(View.GONE);
		}
	}

	public void setTextRight(String text) {
		if (tvRight != null) {
			tvRight.setText(text);
		}
	}

	public void setTextRight(int resId) {
		if (tvRight != null) {
			tvRight.setText(resId);
		}
	}

	public void setTextRightClickListener(View.OnClickListener listener) {
		if (tvRight != null) {
			tvRight.setOnClickListener(listener);
		}
	}
	
	
	
	public void showIBRightSub(int res) {
		if (ibRightSub != null) {
			// The image is set before the button becomes visible, so it never shows with its old
			// icon.
			ibRightSub.setImageResource(res);
			ibRightSub.setVisibility(View.VISIBLE);
		}
	}
	
	public void setIBRightSubClickListener(View.OnClickListener listener) {
		if (ibRightSub != null) {
			ibRightSub.setOnClickListener(listener);
		}
	}
	
	public void showIBRight(int res) {
		if (ibRight!= null) {
			ibRight.setImageResource(res);
			ibRight.setVisibility(View.VISIBLE);
		}
	}
	
	public void setIBRightClickListener(View.OnClickListener listener) {
		if (ibRight != null) {
			ibRight.setOnClickListener(listener);
		}
	}

	public void setTextRightVisibility(int visibility) {
		if (tvRight != null) {
			// Takes View.VISIBLE, View.INVISIBLE or View.GONE.
			tvRight.setVisibility(visibility);
		}
	}
	
	public void setEmptyVisibility(int visibility){
		if(emptyView != null){
			emptyView.setVisibility(visibility);
		}
	}
	
	public int getEmptyVisibility(){
		// Reads whichever view emptyView points to at the moment, either the bound one or one made
		// by initEmptyView.
		return emptyView.getVisibility();
	}
	
	public boolean isEmptyVisible(){
		// True only for VISIBLE. INVISIBLE and GONE both give false.
		return emptyView.getVisibility() == View.VISIBLE ? true : false;
	}
	
	public void setEmptyImage(int resId) {
		if (emptyText != null) {
			// The image goes above the text, in the top slot. A 0 in the other slots clears them.
			emptyText.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
		}
	}
	
	public void setEmptyImage(Drawable d) {
		if (emptyText != null) {
			emptyText.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
		}
	}
	
	public void setEmptyText(String text) {
		if(emptyText != null){
			emptyText.setText(text);
		}
	}
	public void setEmptyText(int resid) {
		if(emptyText != null){
			emptyText.setText(resid);
		}
		
	}

	/**
	 * Keeps any styling spans on the text. A plain String argument goes to the String overload
	 * instead.
	 */
	public void setEmptyText(CharSequence text) {
		if (emptyText != null) {
			emptyText.setText(text);
		}
	}

	@SuppressLint("InflateParams")
	protected void initEmptyView(String emptyText) {
		// Inflated with no parent, so the caller must add it to a container. The emptyText field
		// is not updated, so setEmptyText and setEmptyImage still act on the view found by
		// bindActivity.
		emptyView = LayoutInflater.from(this).inflate(R.layout.empty_view, null);
		// A null or empty argument keeps the text from the layout.
		if(!TextUtils.isEmpty(emptyText)){
			TextView textView = (TextView) emptyView.findViewById(R.id.empty_text);
			textView.setText(emptyText);
		}
		
	}

	@SuppressLint("InflateParams")
	protected void initEmptyView(int resid) {
		emptyView = LayoutInflater.from(this).inflate(R.layout.empty_view, null);
		TextView textView = (TextView) emptyView.findViewById(R.id.empty_text);
		textView.setText(resid);
	}
	
	public void setReloadVisibility(int visibility){
		if(reloadView != null){
			reloadView.setVisibility(visibility);
		}
	}
	
	public int getReloadVisibility(){
		return reloadView.getVisibility();
	}
	
	public boolean isReloadVisible(){
		return reloadView.getVisibility() == View.VISIBLE ? true : false;
	}

	/**
	 * True once the screen is finishing or, from API 17, destroyed (closed or rotated). A task's
	 * late result is then dropped: the window of the dialog it would dismiss may be gone.
	 */
	public boolean isClosing(){
		return isFinishing() || (Build.VERSION.SDK_INT >= 17 && isDestroyed());
	}
	
	public void setReloadText(String text){
		if(reloadText != null){
			reloadText.setText(text);
		}
	}
	
	public void setReloadText(int resid){
		if(reloadText != null){
			reloadText.setText(resid);
		}
	}
	
	public void setReloadClickListener(View.OnClickListener listener){
		if(reloadView != null){
			reloadView.setOnClickListener(listener);
		}
	}
	
	
	@SuppressLint("InflateParams")
	protected void initReloadView(View.OnClickListener listener){
		// Replaces the bound reload view and leaves reloadText unchanged. The listener is on the
		// root view, so a tap anywhere on it fires the listener.
		reloadView = LayoutInflater.from(this).inflate(R.layout.reload_view, null);
		reloadView.setOnClickListener(listener);
	}
	

	public void startNextActivity(Class<?> cls) {
		Intent intent = new Intent();
		// Targets cls by name inside the bound activity's package, and the launch is made from
		// this activity.
		intent.setClassName(mActivity, cls.getName());
		startActivity(intent);
	}
	
	public void startNextActivity(Class<?> cls, Intent intent) {
		// Changes the caller's intent in place: its component is overwritten and its extras are
		// kept.
		intent.setClassName(mActivity, cls.getName());
		startActivity(intent);
	}

	public void startNextActivityWithFinish(Class<?> cls) {
		Intent intent = new Intent();
		intent.setClassName(mActivity, cls.getName());
		startActivity(intent);
		// Finishing after the start removes this screen from the back stack, and the new screen
		// has already been requested.
		finish();
	}
	
	public void startNextActivityWithFinish(Class<?> cls, Intent intent) {
		intent.setClassName(mActivity, cls.getName());
		startActivity(intent);
		finish();
	}

	public void startNextActivityForResult(Class<?> cls, int requestCode) {
		Intent intent = new Intent();
		intent.setClassName(mActivity, cls.getName());
		// The result comes back to this activity's onActivityResult with requestCode.
		startActivityForResult(intent, requestCode);
	}
	
	public void startNextActivityForResult(Class<?> cls, Intent intent, int requestCode) {
		intent.setClassName(mActivity, cls.getName());
		startActivityForResult(intent, requestCode);
	}

	public void startShareIntent(String text, File imgFile) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		if (!TextUtils.isEmpty(text)) {
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
		}
		if (imgFile != null && imgFile.exists()) {
			Uri uri = Uri.fromFile(imgFile);
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, uri);
		} else {
			File logoFile = FileUtil.getLogoFileForShare(mActivity);
			Uri uri = Uri.fromFile(logoFile);
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, uri);
		}
		// The chosen app opens in a new task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
		// The chooser asks the user to pick an app on every share.
		startActivity(Intent.createChooser(intent, "分享至"));
	}
	
	
	
	public void startShareIntentWithFilter(String text, File imgFile) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		if (!TextUtils.isEmpty(text)) {
			shareIntent.setType("text/plain");
		}
		Uri uri = null;
		if (imgFile != null && imgFile.exists()) {
			uri = Uri.fromFile(imgFile);
			shareIntent.setType("image/*");
		}
		List<ResolveInfo> resInfos = mActivity.getPackageManager()
				.queryIntentActivities(shareIntent, 0);
		// If no app resolves, the method returns without any message.
		if (!resInfos.isEmpty()) {
			List<Intent> targetedShareIntents = new ArrayList<Intent>();
			for (ResolveInfo resInfo : resInfos) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				// Each per-app intent is typed text/plain even when it carries an image. Its
				// stream extra is null when there is no file.
				intent.setType("text/plain");

				ActivityInfo activityInfo = resInfo.activityInfo;
				// 只保留微博和腾讯系的分享目标
				if (activityInfo.packageName.contains("com.sina.weibo")
						|| activityInfo.packageName.contains("tencent")
						|| activityInfo.name.contains("tencent")
						) {
					intent.putExtra(Intent.EXTRA_TEXT, text);
					intent.putExtra(Intent.EXTRA_STREAM, uri);
					intent.setPackage(activityInfo.packageName);
					targetedShareIntents.add(intent);
				}
			}
			if (targetedShareIntents.isEmpty()) {
				Toast.makeText(mActivity,
						"Can't find sharecomponent to share", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			// The first kept intent becomes the chooser's main target, and the rest are passed as
			// EXTRA_INITIAL_INTENTS. Removing the first keeps it from being listed twice. For
			// example, three matches give one main target and two extra entries.
			Intent chooserIntent = Intent.createChooser(	
					targetedShareIntents.remove(0), "Select app to share");
			if(chooserIntent == null){
				return;
			}			
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,targetedShareIntents.toArray(new Parcelable[] {}));
			try {
				startActivity(chooserIntent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(mActivity,
						"Can't find sharecomponent to share", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * Needs the window token of the focused view. With no focus there is nothing to hide, and with
	 * nothing bound the method does nothing.
	 */
	public void hideSoftKeyboard() {
		if(mActivity != null){
			if (mActivity.getCurrentFocus() != null) {
				IBinder ib = mActivity.getCurrentFocus().getWindowToken();
				if (ib != null) {
					InputMethodManager imm = (InputMethodManager) mActivity
							.getSystemService(INPUT_METHOD_SERVICE);
					if (imm != null) {
						// HIDE_NOT_ALWAYS leaves the keyboard open if it was shown with
						// SHOW_FORCED.
						imm.hideSoftInputFromWindow(ib,
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			}
		}
	}
	
	
}
