/*
 * Login screen that prefills the last used account, lets the user pick or delete remembered
 * accounts from an expandable list, and submits the credentials on a background task. The prefill
 * can come from AES-encrypted preferences or from the local account table. initData, the account
 * text watcher and the account-click listener share the isFisrtLoad and isAccountChange flags, so
 * text set by the code itself does not start a second account lookup. LoginTask posts the form and
 * parses the reply, then writes the user and company rows, preferences and GCApp globals. On the
 * UI thread it then closes the screen with RESULT_OK or shows a toast chosen by result code.
 * mIsRuning keeps a second task from starting while one is in flight.
 */
package com.branolio.gain.personal;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.CodeGCActivity;
import com.branolio.gain.personal.register.ServiceTermsActivity;
import com.branolio.gain.util.CommonUtil;
import com.branolio.gain.util.DBHelper;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.util.NetworkUtil;
import com.branolio.gain.util.PreferenceTool;
import com.branolio.gain.util.RegexUtil;
import com.branolio.gain.util.TaskResult;
import com.branolio.gain.util.TimeUtil;
import com.branolio.gain.vo.ComInfoVo;
import com.branolio.gain.vo.UserVo;
import com.branolio.gain.widget.AccountManageView;
import com.branolio.gain.widget.ClearableEditText;
import com.branolio.gain.widget.SurroundImageView;
import com.orm.androrm.DatabaseAdapter;
import com.orm.androrm.Where;
import com.orm.androrm.statement.Statement;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class LoginActivity extends CodeGCActivity implements View.OnClickListener {
	private static final String TAG = LoginActivity.class.getSimpleName();
	
	/**
	 * Request codes passed to startNextActivityForResult in onClick and matched again in
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE_FORGET_PASSWORD = 1;
	private static final int REQUEST_CODE_SERVICE_TERMS = 2;
	
	private View rootView;
	
	private ClearableEditText edtAccount;
	private ClearableEditText edtPwd;
	private CheckBox cbRememberPass;
	private SurroundImageView sivUserPic;
	private TextView tvSwitch;
	private View accountLine;
	private AccountManageView accountView;
	
	private Animation mCollapseAnimation;
	private Animation mExpandAnimation;
	
	/**
	 * Set in executeLogin right after a LoginTask is started and cleared at the end of
	 * onPostExecute, so repeated taps on the login button submit only once.
	 */
	private boolean mIsRuning = false;
    /**
     * Set by initData before it fills the account field, so the afterTextChanged fired by that
     * setText is consumed instead of querying the database.
     */
    private boolean isFisrtLoad = false;//是否是首次显示
    /**
     * Set by onAccountClick before it sets the account text; that listener fills password and
     * avatar itself, so the watcher skips its own lookup for that one change.
     */
    private boolean isAccountChange = false;//是否改变了账号
	
	private Animation.AnimationListener mCollapseAnimationListener =  new Animation.AnimationListener() {            
        @Override
        public void onAnimationStart(Animation animation) {
        }
        
        @Override
        public void onAnimationRepeat(Animation animation) {
        }
        
        @Override
        public void onAnimationEnd(Animation animation) {
        	// The collapse animation does not change visibility by itself, so the list and its
        	// divider line are removed from layout only when it ends.
        	accountLine.setVisibility(View.GONE);
        	accountView.setVisibility(View.GONE);
        	
        	// Leaves delete mode so the next expand shows the plain account list.
        	if (accountView.isDelStatus()) {
				accountView.setDelVisibility(View.GONE);
			}
        }
    };
    
    /**
     * Nothing to do on end: executeSwitch makes the list and line visible before starting the
     * expand animation.
     */
    private Animation.AnimationListener mExpandAnimationListener = new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
		}
	};
	
	/**
	 * 帐号输入框文本变化监听器
	 */
	private ClearableEditText.OnTextWatcher mAccountTextWatcher = new ClearableEditText.OnTextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Each flag swallows exactly one change and then clears itself; the first-load flag is
			// checked before the account-change flag.
			if (isFisrtLoad) {
				isFisrtLoad = false;
            }else if (isAccountChange) {
				isAccountChange = false;
			} else {
				// An emptied field only resets the avatar to the default logo.
				if (s == null || s.length() == 0) {
					sivUserPic.setImageResource(R.drawable.login_logo);
					return;
				}
				// Lengths outside 3 to 15 skip the lookup and leave the fields as they are; for
				// example a 2-character entry keeps the previous password and avatar.
				if (s.length() < 3 || s.length() > 15)
					return;
				
				// A stored account matching the typed text fills its saved password and ticks the
				// remember box only when that password is non-empty.
				UserVo uv = DBHelper.queryAccountByClearUin(LoginActivity.this,s.toString().trim());
				if (uv != null) {
					String password = uv.getPasswd();
					if (!TextUtils.isEmpty(password)) {
						edtPwd.setText(password);
						cbRememberPass.setChecked(true);
					} else {
						cbRememberPass.setChecked(false);
					}
					String userPic = uv.getUserPic();
					if (!TextUtils.isEmpty(userPic)) {
						Picasso.with(LoginActivity.this)
							.load(userPic)
							.error(R.drawable.login_logo)
							.placeholder(R.drawable.login_logo)
							.into(sivUserPic);
					} else {
						sivUserPic.setImageResource(R.drawable.login_logo);
					}
				}else {
					// No stored match clears the password, so a password filled for another
					// account is not left in place for the new name.
					edtPwd.setText("");
					sivUserPic.setImageResource(R.drawable.login_logo);
				}
			}
		}
	};
	
	private ClearableEditText.OnClearBtnClickListener onClearBtnClickListener = new ClearableEditText.OnClearBtnClickListener() {
		
		@Override
		public void onClearBtnClick() {
			// Clearing the account field also clears the password, since it belonged to the
			// cleared account.
			edtPwd.setText("");
		}
	};
	
	private AccountManageView.OnAccountClickListener onAccountClickListener = new AccountManageView.OnAccountClickListener() {
		
		@Override
		public void onAccountClick(UserVo uv) {
			if (uv != null) {
				isAccountChange = true;
				
				String tempName = uv.getUsername();
				// mobileTempName is the text after a leading "gc", or empty when there is no such
				// prefix; RegexUtil.isMobile then decides whether that remainder counts as a
				// mobile number.
				String mobileTempName = tempName.startsWith("gc", 0) ? tempName.substring(2) : "";
				String uin;
				// 如果用户名前2位为'gc'且其后为手机号，则表明该用户为原手机登录用户
				if (tempName.startsWith("gc", 0) && RegexUtil.isMobile(mobileTempName)) {
					uin = uv.getMobile();
				} else if (uv.getRealUid() < 0) {
					// A negative real uid also shows the mobile number in the field instead of the
					// username.
					uin = uv.getMobile();
				} else {
					uin = tempName;
				}
				// This setText fires the text watcher, which returns early because isAccountChange
				// was set above.
				edtAccount.setText(uin);
				
				if (edtPwd != null) {
					// The remember box mirrors whether a saved password exists for the chosen
					// account.
					edtPwd.setText(uv.getPasswd());
					String pass = uv.getPasswd();
					if (!TextUtils.isEmpty(pass)) {
						cbRememberPass.setChecked(true);
					} else {
						cbRememberPass.setChecked(false);
					}
				}
				String userPic = uv.getUserPic();
				if (!TextUtils.isEmpty(userPic)) {
					Picasso.with(LoginActivity.this)
						.load(userPic)
						.error(R.drawable.login_logo)
						.placeholder(R.drawable.login_logo)
						.into(sivUserPic);
				} else {
					sivUserPic.setImageResource(R.drawable.login_logo);
				}
				// The list is hidden directly here, without running the collapse animation.
				accountView.setVisibility(View.GONE);
			}
		}
	};
	
	private AccountManageView.OnAccountDelClickListener onAccountDelClickListener = new AccountManageView.OnAccountDelClickListener() {
		
		@Override
		public void onAccountDelClick(UserVo uv) {
			// When the field currently shows the deleted account, by username or mobile, both
			// input fields are cleared.
			String uin = edtAccount.getEditableText().toString().trim();
			String username = uv.getUsername();
			String mobile = uv.getMobile();
			if (!TextUtils.isEmpty(uin)) {
				if (uin.equals(username) || uin.equals(mobile)) {
					edtAccount.setText("");
					edtPwd.setText("");
				}
			}
			// Once the last account is removed, the list is hidden and the switch button loses its
			// click handling and gets the disabled icon.
			accountView.removeAccount(uv);
			if (accountView.isAccountsEmpty()) {
				accountView.setVisibility(View.GONE);
				tvSwitch.setClickable(false);
				tvSwitch.setCompoundDrawablesWithIntrinsicBounds(R.drawable.login_switch_disabled, 0, 0, 0);
			}
			sivUserPic.setImageResource(R.drawable.login_logo);
			
			// The last-login username preference is stored AES-encrypted; when it names the
			// deleted account, both username and password preferences are blanked so initData will
			// not refill them.
			String encryptedUin = PreferenceTool.getString("key.username", "");
			String uinSP = CommonUtil.AESDecrypt(LoginActivity.this, encryptedUin);
			if (uinSP.equals(username) || uinSP.equals(mobile)) {
				PreferenceTool.putString("key.username", "");
				PreferenceTool.putString("key.password", "");
				PreferenceTool.commit();
			}
		}
	};
	
	/**
	 * Any touch on the background hides the soft keyboard and the account list, leaving delete
	 * mode first; returning true consumes the event.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private View.OnTouchListener OnRootTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			CommonUtil.hideSoftKeyboard(LoginActivity.this);
			
			int visibility = accountView.getVisibility();
			if (visibility == View.VISIBLE) {
				if (accountView.isDelStatus()) {
					accountView.setDelVisibility(View.GONE);
				}
				accountView.setVisibility(View.GONE);
			}
			return true;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView must run after setContentView so the lookups find views, and initData after
		// initView because it writes into those views.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_activity_login);
		bindActivity(this);
		initView();
		initData();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Statistics calls are paired with onPause so the service can track time spent on this
		// screen.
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
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After a successful password reset the password field is cleared.
		if (requestCode == REQUEST_CODE_FORGET_PASSWORD 
				&& resultCode == RESULT_OK) {
			edtPwd.setText("");
		}
		// Registration finished successfully (and signed in), so the login screen is closed too.
		if (requestCode == REQUEST_CODE_SERVICE_TERMS
				&& resultCode == RESULT_OK) {
			// Passes RESULT_OK on to whoever started this screen.
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_title_bar_ib_left:
			finish();
			break;
		case R.id.login_activity_edit_account:
			hideAccountView();
			break;
		case R.id.login_activity_tv_switch:
			// With no remembered accounts, the switch button only shows a toast instead of
			// expanding an empty list.
			if (accountView.isAccountsEmpty()) {
				Toast.makeText(LoginActivity.this, "您还未登录过任何帐号!", Toast.LENGTH_SHORT)
				.show();
			}else {
				executeSwitch();
			}
			break;
		case R.id.login_activity_edit_password:
			hideAccountView();
			break;
		case R.id.login_activity_tv_login:
			executeLogin();
			break;
		case R.id.login_activity_tv_forget:
			startNextActivityForResult(ForgetPasswordActivity.class, REQUEST_CODE_FORGET_PASSWORD);
			break;
		case R.id.login_activity_tv_register:
			startNextActivityForResult(ServiceTermsActivity.class, REQUEST_CODE_SERVICE_TERMS);
			break;
		default:
			break;
		}
	}
	
	private void initView() {
		showArrowLeft();
		setArrowLeftClickListener(this);
		setTitleText(R.string.login);
		
		// The root view's touch listener closes the keyboard and account list when the user taps
		// outside the inputs.
		rootView = findViewById(R.id.login_activity_rootView);
		rootView.setOnTouchListener(OnRootTouchListener);
		
		sivUserPic = (SurroundImageView) findViewById(R.id.login_activity_siv_userPic);
		edtAccount = (ClearableEditText) findViewById(R.id.login_activity_edit_account);
		// The account field gets the clear-button, text-watcher and click hooks; a click on it
		// collapses the account list.
		edtAccount.setOnClearBtnClickListener(onClearBtnClickListener);
		edtAccount.setOnTextWatcher(mAccountTextWatcher);
		edtAccount.setOnClickListener(this);
		tvSwitch = (TextView) findViewById(R.id.login_activity_tv_switch);
		tvSwitch.setOnClickListener(this);
		accountLine = findViewById(R.id.login_activity_account_line);
		accountView = (AccountManageView) findViewById(R.id.login_activity_account_view);
		accountView.setOnAccountClickListener(onAccountClickListener);
		accountView.setOnAccountDelClickListener(onAccountDelClickListener);
		edtPwd = (ClearableEditText) findViewById(R.id.login_activity_edit_password);
		edtPwd.setOnClickListener(this);
		cbRememberPass = (CheckBox) findViewById(R.id.login_activity_cb_rememberPass);
		TextView tvLogin = (TextView) findViewById(R.id.login_activity_tv_login);
		tvLogin.setOnClickListener(this);
		TextView tvForget = (TextView) findViewById(R.id.login_activity_tv_forget);
		tvForget.setOnClickListener(this);
		TextView tvRegister = (TextView) findViewById(R.id.login_activity_tv_register);
		tvRegister.setOnClickListener(this);
	}
	
	/**
	 * 初始化数据
	 * 显示上次登录的账号，提供之前登录过的账号列表供用户快捷登录
	 */
	private void initData() {
		// Must be set before any setText below so the watcher ignores the prefill.
		isFisrtLoad = true;
		String usernameInDB = "";
		String passwordInDB = "";
		String userPicInDB = "";
		int left = 0;
		// The first stored account serves as a fallback when no last-login username is saved in
		// preferences.
		List<UserVo> accounts = DBHelper.queryAccounts(this);
		if (accounts != null && !accounts.isEmpty()) {
			if (accounts.size() > 0) {
				// A non-empty list is loaded into the account view and the switch button gets the
				// normal icon.
				left = R.drawable.login_switch_normal;
				accountView.initData(accounts);
			} else {
				left = R.drawable.login_switch_disabled;
			}
			
			UserVo account = accounts.get(0);
			if (account != null) {
				usernameInDB = account.getUsername();
				passwordInDB = account.getPasswd();
				userPicInDB = account.getUserPic();
			}
		} else {
			left = R.drawable.login_switch_disabled;
		}
		tvSwitch.setCompoundDrawablesWithIntrinsicBounds(left, 0, 0, 0);
		
		// Preference values are decrypted and take priority over the database values.
		String encryptedUin = PreferenceTool.getString("key.username", "");
		String uin = CommonUtil.AESDecrypt(this, encryptedUin);
		String encryptedPass = PreferenceTool.getString("key.password", "");
		String password = CommonUtil.AESDecrypt(this, encryptedPass);
		String userPic = PreferenceTool.getString("user.pic","");
		
		// Database credentials are used only when no username is stored in preferences; for
		// example, an empty preference and a first account with a username and password fill both
		// fields from that account.
		if (TextUtils.isEmpty(uin) && !TextUtils.isEmpty(usernameInDB)) {
			uin = usernameInDB;
			password = passwordInDB;
		}
		
		// The avatar falls back to the first stored account's picture when the "user.pic"
		// preference is empty.
		if (TextUtils.isEmpty(userPic)) {
			userPic = userPicInDB;
		}
		
		if (!TextUtils.isEmpty(uin)) {
			// tempName is the rest of the username after a leading "gc", or empty.
			String tempName = uin.startsWith("gc", 0) ? uin.substring(2) : "";
			// 用户名为'gc'加手机号的原手机用户不自动填入账号和密码
			if (uin.startsWith("gc", 0) && RegexUtil.isMobile(tempName)) {
				
			} else {
				edtAccount.setText(uin);
				// Puts the cursor at the end of the filled text.
				edtAccount.setSelection(uin.length());
				if (!TextUtils.isEmpty(password)) {
					edtPwd.setText(password);
					edtPwd.setSelection(password.length());
					// A prefilled password means it was remembered, so the box is ticked to keep
					// remembering it.
					cbRememberPass.setChecked(true);
				} else {
					cbRememberPass.setChecked(false);
				}
			}
		}

		// The logo drawable is both placeholder and error image, so a failed load still shows an
		// avatar.
		if (!TextUtils.isEmpty(userPic)) {
			Picasso.with(this)
				.load(userPic)
				.error(R.drawable.login_logo)
				.placeholder(R.drawable.login_logo)
				.into(sivUserPic);
		}
	}
	
	/**
	 * 执行登录
	 */
	private void executeLogin() {
		// Both values are trimmed; the username is checked first, so only one hint toast appears
		// per tap.
		String username = edtAccount.getEditableText().toString().trim();
		String password = edtPwd.getEditableText().toString().trim();
		if (TextUtils.isEmpty(username)) {
			CommonUtil.showToast(this, R.string.no_account_hint);
		} else if (TextUtils.isEmpty(password)) {
			CommonUtil.showToast(this, R.string.no_password_hint);
		} else {
			hideSoftKeyboard();
			// A new task starts only when none is running; the flag is set on the UI thread right
			// after execute.
			if (!mIsRuning) {
				LoginTask task = new LoginTask(this);
				task.execute(username, password);
				mIsRuning = true;
			}
		}
	}
	
	/**
	 * 执行切换账号操作
	 */
	private void executeSwitch() {
		// Toggles the account list: collapsing hides the views in the animation's end listener,
		// while expanding makes them visible first so the animation can be seen.
		int visibility = accountView.getVisibility();
		if (visibility == View.VISIBLE) {
			// Each animation is loaded once, gets its listener at that moment, and is reused
			// afterwards.
			if (mCollapseAnimation == null) {
				mCollapseAnimation = AnimationUtils.loadAnimation(this, R.anim.collapse);
				mCollapseAnimation.setAnimationListener(mCollapseAnimationListener);
			}
			accountView.startAnimation(mCollapseAnimation);
		} else if (visibility == View.GONE) {
			if (mExpandAnimation == null) {
				mExpandAnimation = AnimationUtils.loadAnimation(this, R.anim.expand);
				mExpandAnimation.setAnimationListener(mExpandAnimationListener);
			}
			accountLine.setVisibility(View.VISIBLE);
			accountView.setVisibility(View.VISIBLE);
			accountView.startAnimation(mExpandAnimation);
		}
	}
	
	/**
	 * 隐藏已登录账号视图
	 */
	private void hideAccountView() {
		// Collapses the list when it is showing and does nothing when it is already gone.
		int visibility = accountView.getVisibility();
		if (visibility == View.VISIBLE) {
			if (mCollapseAnimation == null) {
				mCollapseAnimation = AnimationUtils.loadAnimation(this, R.anim.collapse);
				mCollapseAnimation.setAnimationListener(mCollapseAnimationListener);
			}
			accountView.startAnimation(mCollapseAnimation);
		}
	}
	
	/**
	 * Inner AsyncTask taking the username and password as params[0] and params[1]. The background
	 * step does the network call and all local writes, and the UI step reports the outcome and
	 * closes the activity on success.
	 */
	private class LoginTask extends AsyncTask<String, Integer, LoginTaskResult> {
		private LoginActivity theActivity;
		private ProgressDialog mProgressDialog;
		/**
		 * True when the submitted username matches the mobile pattern; it decides under which uid
		 * the user row is stored.
		 */
		private boolean isMobileNum;
		
		public LoginTask(LoginActivity activity) {
			WeakReference<LoginActivity> mActivity = new WeakReference<LoginActivity>(activity);
			theActivity = mActivity.get();
		}
		
		@Override
		protected void onPreExecute() {
			// The dialog is built once and made non-cancelable, so the user cannot dismiss it
			// while the request runs.
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(theActivity);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setMessage("正在登录...");
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);
			}
			mProgressDialog.show();
		}
		
		@Override
		protected LoginTaskResult doInBackground(String... params) {
			isMobileNum = RegexUtil.isMobile(params[0]);
			LoginTaskResult ltr = new LoginTaskResult();
			try {
				// Form fields posted to the login endpoint; the password is sent as typed.
				Map<String, String> forms = new HashMap<String, String>();
				forms.put("username", params[0]);
				forms.put("passwd", params[1]);
				forms.put("device", "2");
				forms.put("token", GCApp.secretToken);
				forms.put("pushno", GCApp.getPushId());
				forms.put("version", "1.7.1");
				HttpResponse httpResponse = NetworkUtil.doPost("https://api.example/login", forms);
				// A null response is reported as code -2, which onPostExecute shows as a timeout.
				if (httpResponse == null) {
					ltr.setCode(-2);
					return ltr;
				}
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				// A non-200 HTTP status or an empty body leaves ltr as constructed, and
				// onPostExecute treats its code as any other value.
				if (statusCode == 200) {
					String strResponse = EntityUtils.toString(httpResponse.getEntity());
					if (!TextUtils.isEmpty(strResponse)) {
						// the response carries the session randcode and user data, so its body is not logged
						System.out.println(TAG + "************Response received");
						JSONObject jsonResponse = new JSONObject(strResponse);
						// optInt yields 0 when "code" is missing or not a number.
						int code = jsonResponse.optInt("code");
						ltr.setCode(code);
						String message = "";
						
						// getJSONObject throws when "data" is missing or not an object; the catch
						// below turns that into code -1.
						JSONObject jsonData = jsonResponse.getJSONObject("data");
						if (code == 200) {
							if (jsonData != null) {
								String randcode = jsonData.optString("randcode");
								
								JSONObject jsonUserInfo = jsonData.optJSONObject("userinfo");
								int uid = jsonUserInfo.optInt("uid");
								String userpic = jsonUserInfo.optString("userpic");
								String username = jsonUserInfo.optString("username");
								String name = jsonUserInfo.optString("name");
								// The password comes from the submitted params, not from the
								// response.
								String passwd = params[1];
								String email = jsonUserInfo.optString("email");
								int is_email = jsonUserInfo.optInt("is_email");
								int sex = jsonUserInfo.optInt("sex");
								String address = jsonUserInfo.optString("address");
								int province = jsonUserInfo.optInt("province");
								int city = jsonUserInfo.optInt("city");
								int zone = jsonUserInfo.optInt("zone");
								String tel = jsonUserInfo.optString("tel");
								String fax = jsonUserInfo.optString("fax");
								String mobile = jsonUserInfo.optString("mobile");
								int is_mobile = jsonUserInfo.optInt("is_mobile");
								String dept = jsonUserInfo.optString("dept");
								String position = jsonUserInfo.optString("position");
								int usergroup = jsonUserInfo.optInt("usergroup");
								
								UserVo uv = new UserVo();
								uv.setUid(uid);
								uv.setUserPic(userpic);
								uv.setUsername(username);
								uv.setName(name);
								// The password goes into the user object only when the remember
								// box is ticked.
								if (theActivity.cbRememberPass.isChecked()) {
									uv.setPasswd(passwd);
								}
								uv.setEmail(email);
								uv.setIsEmail(is_email);
								uv.setSex(sex);
								uv.setAddress(address);
								uv.setProvince(province);
								uv.setCity(city);
								uv.setZone(zone);
								uv.setTel(tel);
								uv.setFax(fax);
								uv.setMobile(mobile);
								uv.setIsMobile(is_mobile);
								uv.setDept(dept);
								uv.setPosition(position);
								uv.setRandCode(randcode);
								uv.setUserGroup(usergroup);
								
								ComInfoVo civ = null;
								String logo = "";
								
								// Company info is optional; when it is missing or JSON null, civ
								// stays null and logo stays empty.
								if (!jsonData.isNull("cominfo")) {
									JSONObject jsonComInfo = jsonData.optJSONObject("cominfo");
									int cid = jsonComInfo.optInt("cid");
									String companyname = jsonComInfo.optString("companyname");
									String template = jsonComInfo.optString("template");
									logo = jsonComInfo.optString("logo");
									String mobileurl = jsonComInfo.optString("mobileUrl");
									int is_vip = jsonComInfo.optInt("is_vip");
									
									civ = new ComInfoVo();
									civ.setCid(cid);
									civ.setUid(uid);
									civ.setCompanyName(companyname);
									civ.setTemplate(template);
									civ.setLogo(logo);
									civ.setMobileUrl(mobileurl);
									civ.setIsVip(is_vip);
								}
								
								// A value of 1 makes onPostExecute show the first-login toast.
								int firstlogin = jsonData.optInt("firstlogin");
								ltr.setFirstLogin(firstlogin);
								
								// deleteExcessAccount runs before the new row is written.
								DBHelper.deleteExcessAccount(theActivity);
								DatabaseAdapter dba = DatabaseAdapter.getInstance(theActivity);
								Where where = new Where();
								// cvsUser holds the encrypted username, mobile and password
								// produced by UserVo2ContentValues.
								ContentValues cvsUser = UserVo2ContentValues(theActivity, uv);
								// accounts logged in by mobile number are stored under the negated uid
								if (isMobileNum && uid > 0) {
									where.and(new Statement("uid", "=", -uid));
									// For example, uid 42 logged in by mobile number matches and
									// stores the row under uid -42 and leaves a row keyed 42
									// alone; the positive uid is then put back into cvsUser.
									cvsUser.put("uid", -uid);
									dba.doInsertOrUpdate("user", cvsUser, where);
									cvsUser.put("uid", uid);
								} else {
									where.and(new Statement("uid", "=", uid));
									dba.doInsertOrUpdate("user", cvsUser, where);
								}
								
								if (civ != null) {
									ContentValues cvsComInfo = ComInfoVo2ContentValues(civ);
									// The company row is keyed on the positive uid it stores.
									Where comWhere = new Where();
									comWhere.and(new Statement("uid", "=", uid));
									dba.doInsertOrUpdate("cominfo", cvsComInfo, comWhere);
								}
								
								// When the saved login matches neither stored username nor mobile
								// value, the sign-in data and all unread and product counters are
								// reset. For the same account, only a sign time from an earlier
								// day is cleared.
								String lastUin = PreferenceTool.getString("key.username", "");
								if (!lastUin.equals(cvsUser.getAsString("username")) && !lastUin.equals(cvsUser.getAsString("mobile"))) {
									PreferenceTool.putLong("sign.time", 0);
									PreferenceTool.putString("sign.data", "");
									PreferenceTool.putInt("message.unread.num", 0);
									PreferenceTool.putInt("product.in.sale.num", 0);
									PreferenceTool.putInt("product.in.review.num", 0);
									PreferenceTool.putInt("inquiry.unreply.num", 0);
								} else {
									long signTime = PreferenceTool.getLong("sign.time", 0);
									if (signTime > 0 && !TimeUtil.isToday(signTime)) {
										PreferenceTool.putLong("sign.time", 0);
										PreferenceTool.putString("sign.data", "");
									}
								}
								
								// The submitted login name is saved, not the server username, so
								// initData later shows what the user typed.
								String encryptedUin = CommonUtil.AESEncrypt(theActivity, params[0]);
								PreferenceTool.putString("key.username", encryptedUin);
								// The password preference is written or blanked according to the
								// remember box.
								if (theActivity.cbRememberPass.isChecked()) {
									String encryptedPass = CommonUtil.AESEncrypt(theActivity, passwd);
									PreferenceTool.putString("key.password", encryptedPass);
								} else {
									PreferenceTool.putString("key.password", "");
								}
								PreferenceTool.putBoolean("key.is.login", true);
								PreferenceTool.putString("user.pic", logo);
								// A single commit persists all the preference writes above.
								PreferenceTool.commit();
								// Login state is published globally; civ may be null when the
								// response had no company info.
								GCApp.setUserVo(uv);
								GCApp.setComInfoVo(civ);
								GCApp.isLogin = true;
							}
						} else {
							if (jsonData != null) {
								message = jsonData.optString("message");
							}
							// For any other response code, the server's data.message is passed on
							// for the error toast.
							ltr.setMessage(message);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, including JSON errors, is reported as code -1.
				ltr.setCode(-1);
			}
			return ltr;
		}
		
		@Override
		protected void onPostExecute(LoginTaskResult result) {
			// Each result code chooses a path: 200 closes the screen as logged in, 601 calls
			// error601Refresh, -2 and -1 show fixed toasts, and any other code shows the server
			// message or a generic failure text.
			int code = result.getCode();
			if (code == 200) {
				dismissProgressDialog();
				if (result.getFirstLogin() == 1) {
					CommonUtil.showToast(theActivity, R.string.first_login_add_coin);
				}
				// Calls MeFragment.instance.doLogin() before returning RESULT_OK and finishing
				// this screen.
				MeFragment.instance.doLogin();
				theActivity.setResult(RESULT_OK);
				theActivity.finish();
			} else if (code == 601){
				error601Refresh();
				dismissProgressDialog();
			} else if (code == -2) {
				dismissProgressDialog();
				CommonUtil.showToast(theActivity, R.string.request_timeout_tip);
			} else if(code == -1){
				dismissProgressDialog();
				CommonUtil.showToast(theActivity, "暂时无法登录，请稍后再试");
			} else {
				dismissProgressDialog();
				String message = result.getMessage();
				if (!TextUtils.isEmpty(message)) {
					CommonUtil.showToast(theActivity, message);
				} else {
					CommonUtil.showToast(theActivity, "登录失败");
				}
			}
			// Cleared on every path so the user can try again after a failure.
			theActivity.mIsRuning = false;
		}
		
		private void dismissProgressDialog() {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		}
	}
	
	private class LoginTaskResult extends TaskResult {
		/**
		 * Holds the "firstlogin" value from the response, where 1 triggers the first-login toast.
		 */
		private int mFirstLogin;

		public int getFirstLogin() {
			return mFirstLogin;
		}

		public void setFirstLogin(int firstlogin) {
			this.mFirstLogin = firstlogin;
		}
	}
	
	/**
	 * Maps a user to the "user" table row. Username, mobile and password are always AES-encrypted,
	 * while email is encrypted only when is_email is 1 and stored as given otherwise.
	 */
	private ContentValues UserVo2ContentValues(Context context, UserVo uv) {
		ContentValues cvs = new ContentValues();
		cvs.put("uid", uv.getUid());
		cvs.put("sex", uv.getSex());
		cvs.put("tel", uv.getTel());
		cvs.put("fax", uv.getFax());
		String encryptedMobile = CommonUtil.AESEncrypt(context, uv.getMobile());
		cvs.put("mobile", encryptedMobile);
		cvs.put("is_mobile", uv.getIsMobile());
		String encryptedUser = CommonUtil.AESEncrypt(context, uv.getUsername());
		cvs.put("username", encryptedUser);
		cvs.put("name", uv.getName());
		cvs.put("dept", uv.getDept());
		cvs.put("position", uv.getPosition());
		cvs.put("province", uv.getProvince());
		cvs.put("city", uv.getCity());
		cvs.put("zone", uv.getZone());
		cvs.put("address", uv.getAddress());
		int is_email = uv.getIsEmail();
		String email = uv.getEmail();
		if (is_email == 1) {
			String encryptedEmail = CommonUtil.AESEncrypt(context, email);
			cvs.put("email", encryptedEmail);
		} else {
			cvs.put("email", email);
		}
		cvs.put("is_email", uv.getIsEmail());
		cvs.put("randcode", uv.getRandCode());
		cvs.put("userpic", uv.getUserPic());
		String encryptedPasswd = CommonUtil.AESEncrypt(context, uv.getPasswd());
		cvs.put("passwd", encryptedPasswd);
		cvs.put("usergroup", uv.getUserGroup());
		return cvs;
	}
	
	/**
	 * Maps company info to the "cominfo" table row, with uid as the value later matched on when
	 * writing.
	 */
	private ContentValues ComInfoVo2ContentValues(ComInfoVo civ) {
		ContentValues cvs = new ContentValues();
		cvs.put("cid", civ.getCid());
		cvs.put("uid", civ.getUid());
		cvs.put("companyname", civ.getCompanyName());
		cvs.put("logo", civ.getLogo());
		cvs.put("template", civ.getTemplate());
		cvs.put("regcountry", civ.getRegCounty());
		cvs.put("regprovince", civ.getRegProvince());
		cvs.put("regcity", civ.getRegCity());
		cvs.put("regarea", civ.getRegArea());
		cvs.put("mobileurl", civ.getMobileUrl());
		cvs.put("is_vip", civ.getIsVip());
		return cvs;
	}
}
