/*
 * Shows one saved card passed in the launching intent: logo, company line, nick, up to five phone
 * numbers, a star rating, a remark and a reminder time. onCreate reads the card, builds the image
 * options, then finds the views, fills them and attaches click handlers, in that order, because
 * filling needs the views. The edit button opens ContactsEditActivity for a result: result code 1
 * brings back an edited card that is redisplayed, and code 2 closes this screen. Placing a call
 * sets hadPhone, so onRestart opens the edit screen with isPhone once the user returns. The export
 * button writes the card into the phone's contacts, once per instance of this screen.
 */
package com.branolio.gain.card;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.personal.LoginActivity;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.util.TimeUtil;
import com.branolio.gain.vo.ContactsDetailVo;
import com.branolio.gain.widget.GCListDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class ContactsDetailActivity extends Activity implements View.OnClickListener {
	/**
	 * Request code used by both startActivityForResult calls and checked in onActivityResult.
	 */
	public static final int EDIT_CARD = 1;

	/**
	 * Card being shown; replaced when the edit screen returns code 1, and passed back to that
	 * screen on each edit.
	 */
	private ContactsDetailVo contactsDetail;

	/**
	 * Parallel arrays indexed by phone row 0 to 4: the same index in telephones, phoneValues and
	 * lines belongs to the same row, as wired in initView.
	 */
	private LinearLayout telephones[] = new LinearLayout[5];
	private TextView phoneValues[] = new TextView[5];
	private View lines[] = new View[5];
	private CheckBox starVlues[] = new CheckBox[5];

	private TextView nickValue, remarkValue;
	private TextView  comInfoView;
	private TextView  editView,  remindView ;
	private ImageView logoView,phoneView ;
	private TextView  exportView;
	private RelativeLayout contentView;
	/**
	 * Set after a successful export so that a second tap only shows a toast and inserts no
	 * duplicate contact; it starts false for each new instance.
	 */
	private boolean hadAddCard;
	/**
	 * Set when a call is started from this screen and cleared in onRestart.
	 */
	private boolean hadPhone;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	private DisplayImageOptions mOptions;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The caller must supply this extra, because initValue uses the card without a null check.
		contactsDetail = (ContactsDetailVo) getIntent().getSerializableExtra("contactsDetail");

		setContentView(R.layout.card_detail_activity);
		// Shows a loading placeholder, uses a fallback image for an empty address or a failed
		// load, caches in memory and on disk, and downsamples by powers of two.
		mOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.nopic_100_loading).showImageForEmptyUri(R.drawable.nopic_100)
				.showImageOnFail(R.drawable.nopic_100).cacheOnDisc(true).cacheInMemory(true).bitmapConfig(Bitmap.Config.ARGB_8888).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();
		initView();
		initValue();
		initListener();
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
	protected void onRestart() {
		super.onRestart();
		// Cleared before the edit screen opens, so later restarts that follow no call do not
		// reopen the editor.
		if (hadPhone) {
			hadPhone = false;
			Intent intent = new Intent(this, ContactsEditActivity.class);
			intent.putExtra("isPhone", true);
			intent.putExtra("contactsDetail", contactsDetail);
			// The result comes back through onActivityResult, the same as for an ordinary edit.
			this.startActivityForResult(intent, EDIT_CARD);
		}

	}

	private void initView() {

		contentView=(RelativeLayout) findViewById(R.id.card_detail_activity_content);
		contentView.setVisibility(View.VISIBLE);
		logoView = (ImageView) findViewById(R.id.card_detail_activity_logo);// logo
		comInfoView = (TextView) findViewById(R.id.card_detail_activity_cname);// 公司信息
		nickValue = (TextView) findViewById(R.id.card_detail_activity_nick_value);
		lines[0] = findViewById(R.id.card_detail_line0);
		lines[1] = findViewById(R.id.card_detail_line1);
		lines[2] = findViewById(R.id.card_detail_line2);
		lines[3] = findViewById(R.id.card_detail_line3);
		lines[4] = findViewById(R.id.card_detail_line4);

		telephones[0] = (LinearLayout) findViewById(R.id.card_detail_activity_phone0_linear);
		telephones[1] = (LinearLayout) findViewById(R.id.card_detail_activity_phone1_linear);
		telephones[2] = (LinearLayout) findViewById(R.id.card_detail_activity_phone2_linear);
		telephones[3] = (LinearLayout) findViewById(R.id.card_detail_activity_phone3_linear);
		telephones[4] = (LinearLayout) findViewById(R.id.card_detail_activity_phone4_linear);

		phoneValues[0] = (TextView) findViewById(R.id.card_detail_activity_phone0_value);
		phoneValues[1] = (TextView) findViewById(R.id.card_detail_activity_phone1_value);
		phoneValues[2] = (TextView) findViewById(R.id.card_detail_activity_phone2_value);
		phoneValues[3] = (TextView) findViewById(R.id.card_detail_activity_phone3_value);
		phoneValues[4] = (TextView) findViewById(R.id.card_detail_activity_phone4_value);
		starVlues[0] = (CheckBox) findViewById(R.id.card_activity_appraise_star0);
		starVlues[1] = (CheckBox) findViewById(R.id.card_activity_appraise_star1);
		starVlues[2] = (CheckBox) findViewById(R.id.card_activity_appraise_star2);
		starVlues[3] = (CheckBox) findViewById(R.id.card_activity_appraise_star3);
		starVlues[4] = (CheckBox) findViewById(R.id.card_activity_appraise_star4);
		remarkValue = (TextView) findViewById(R.id.card_detail_activity_remark_value);
		editView = (TextView) findViewById(R.id.card_detail_activity_head_edit);
		remindView = (TextView) findViewById(R.id.card_detail_activity_remind_value);
		phoneView = (ImageView) findViewById(R.id.card_detail_activity_phone);
		exportView = (TextView) findViewById(R.id.card_detail_activity_to_mobile);

	}

	private void initListener() {

		editView.setOnClickListener(this);
		phoneView.setOnClickListener(this);
		exportView.setOnClickListener(this);

	}

	private void initValue() {
		/** 导出到手机 */
		if (!contactsDetail.getTelsEntity().isEmpty() && !hadContacts(contactsDetail.getTelsEntity().get(0))) {
			exportView.setVisibility(View.VISIBLE);
		}
		// Appends a fixed size suffix to the logo address before loading it into the logo view.
		imageLoader.displayImage(contactsDetail.getLogo() + "-100x100.jpg", logoView, mOptions, null);
		comInfoView.setText(contactsDetail.getContactsName() + "   " + contactsDetail.getCompany());

		nickValue.setText(contactsDetail.getNick());
		int i = 0;
		// Five rows exist in the layout, so numbers past the fifth are not shown.
		for (; i < contactsDetail.getTelsEntity().size() && i < telephones.length; i++) {

			lines[i].setVisibility(View.VISIBLE);
			telephones[i].setVisibility(View.VISIBLE);
			phoneValues[i].setText(contactsDetail.getTelsEntity().get(i));
		}
		// i carries on from the loop above. For example, with 2 numbers rows 0 and 1 are shown and
		// rows 2 to 4 are hidden; this matters because initValue runs again after an edit, and the
		// number count may have dropped.
		for (; i < telephones.length; i++) {
			lines[i].setVisibility(View.GONE);
			telephones[i].setVisibility(View.GONE);
		}

		// Every star is set, so a rating lowered by an edit shows. For example, 3 checks the first
		// three stars and clears the other two.
		for (i = 0; i < starVlues.length; i++) { // 星星的个数
			starVlues[i].setChecked(i < contactsDetail.getStart());
		}

		remarkValue.setText(contactsDetail.getRemark());
		// The reminder time is in seconds, so it is scaled to milliseconds; 1000L keeps the
		// product in long arithmetic. A value of zero or less leaves the previous text as it was.
		if (contactsDetail.getRemindTime() > 0) {
			remindView.setText(TimeUtil.getStrTimeFromLong(contactsDetail.getRemindTime() * 1000L, "yyyy-MM-dd HH:mm"));
		}
	}

	/*
	 * 通过电话号码查找系统通信录
	 */
	private boolean hadContacts(String name) {
		// Appends the number to the contacts provider's phone filter path and asks only for the
		// display name column.
		Uri uri = Uri.parse("content://com.android.contacts/data/phones/filter/" + name);
		ContentResolver resolver = getContentResolver();
		Cursor cursor = resolver.query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
		// A null cursor counts as not found, which makes the export button visible.
		if (cursor == null) {
			return false;
		}
		try {
			// Any matching row means the number is already stored; finally closes the cursor on
			// both paths.
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	/*
	 * 添加到手机通信录
	 */
	private boolean insertContacts(ContactsDetailVo contactsDetail) {
		ContentValues values = new ContentValues();

		// Empty values create a bare raw contact. The id from the returned URI links the data rows
		// below to it, and a null URI ends the export with a toast asking for contacts access.
		Uri rawContactUri = getContentResolver().insert(RawContacts.CONTENT_URI, values);

		if (rawContactUri == null) {
			Toast.makeText(this, "请允许应用访问联系人后重新操作", 1000).show();
			return false;
		}

		long rawContactId = ContentUris.parseId(rawContactUri);
		// The same ContentValues is reused, so it is cleared between rows to keep one MIME type's
		// columns out of the next row.
		values.clear();

		// 添加姓名
		values.put(Data.RAW_CONTACT_ID, rawContactId);
		values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		// A non-empty nick is preferred as the display name; a null or empty nick falls back to
		// the contact name.
		if (contactsDetail.getNick() != null && contactsDetail.getNick().length() > 0) {
			values.put(StructuredName.DISPLAY_NAME, contactsDetail.getNick());
		} else {
			values.put(StructuredName.DISPLAY_NAME, contactsDetail.getContactsName());
		}

		getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values);
		values.clear();
		// 添加公司名称
		values.put(Data.RAW_CONTACT_ID, rawContactId);
		values.put(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
		// The job title comes from the logged-in user's department and is null when no user is
		// logged in.
		values.put(Organization.TITLE, GCApp.getUerVo() != null ? GCApp.getUerVo().getDept() : null);
		values.put(Organization.COMPANY, contactsDetail.getCompany());
		values.put(Organization.TYPE, Organization.TYPE_WORK);
		getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values);
		values.clear();
		// 添加电话
		values.put(Data.RAW_CONTACT_ID, rawContactId);
		values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		// Only the first number is exported, stored as a mobile number; the list is non-empty here
		// because the button is shown only then.
		values.put(Phone.NUMBER, contactsDetail.getTelsEntity().get(0));
		values.put(Phone.TYPE, Phone.TYPE_MOBILE);
		getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);

		hadAddCard = true;
		Toast.makeText(this, "导出成功", 0000).show();
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request or result code leaves the screen unchanged.
		if (requestCode == EDIT_CARD && resultCode == 1) {
			contactsDetail = (ContactsDetailVo) data.getSerializableExtra("contactsDetail");// 获取编辑后的对象（名片）
			initValue();// 更新页面

		} else if (requestCode == EDIT_CARD && resultCode == 2) {
			finish();
		}
	}

	public void onBack(View view) {
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.card_detail_activity_head_edit) {// 编辑
			// With no logged-in user, a confirm dialog offers the login screen instead of the
			// editor, and no edit is started.
			if (GCApp.getUerVo() == null) {
				new AlertDialog.Builder(ContactsDetailActivity.this).setTitle("提醒").setMessage("请登录后继续").setNegativeButton("取消", null).setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(ContactsDetailActivity.this, LoginActivity.class);
						ContactsDetailActivity.this.startActivity(intent);
					}
				}).show();

			} else {
				Intent intent = new Intent(this, ContactsEditActivity.class);
				intent.putExtra("contactsDetail", contactsDetail);
				this.startActivityForResult(intent, EDIT_CARD);
			}

		} else if (v.getId() == R.id.card_detail_activity_phone) {// 拨打电话
			// With more than one number, a list dialog offers them; items keeps the list order, so
			// which indexes the chosen number. This path also sets the contacts list refresh flag,
			// while the single-number path does not. With no numbers, the tap does nothing.
			if (contactsDetail.getTelsEntity().size() > 1) {

				GCListDialog.Builder builder = new GCListDialog.Builder(ContactsDetailActivity.this);
				builder.setTitleVisible(true);
				builder.setTitle("选择拨打电话");
				final String items[] = new String[contactsDetail.getTelsEntity().size()];
				contactsDetail.getTelsEntity().toArray(items);

				builder.setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						hadPhone = true;
						GCApp.isContactsListRefresh = true;
						// ACTION_CALL places the call directly instead of only opening the dialer.
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + items[which]));
						startActivity(intent);
					}
				});

				builder.create().show();
			} else if (contactsDetail.getTelsEntity().size() == 1) {
				hadPhone = true;
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + contactsDetail.getTelsEntity().get(0)));
				startActivity(intent);
			}
		} else if (v.getId() == R.id.card_detail_activity_to_mobile) {// 导出到手机
			// Once the export has succeeded, the contact is not inserted again.
			if (hadAddCard) {
				Toast.makeText(this, "已导出", 0000).show();
			} else {
				insertContacts(contactsDetail);
			}
		}
	}

}
