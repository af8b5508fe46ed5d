/*
 * Edits a saved contact's nickname, up to five phone numbers, a 0–5 star rating, a remark and a
 * reminder time, then sends them to the server and mirrors them into the local "contactsdetail"
 * table. The contact and an isPhone flag come from the launching Intent. onCreate binds the views
 * and wires the listeners, and fills the views only when a contact was passed. Save copies the
 * form into contactsDetail and runs AddCardTask, which writes the local row on each reply path,
 * including no reply or unparsable JSON. Delete asks for confirmation and runs DelCardTask, and
 * results go back through setResult with EDIT_CONTACTS or DELETE_CARD.
 */
package com.branolio.gain.card;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.CodeActivity;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.util.TimeUtil;
import com.branolio.gain.vo.ContactsDetailVo;
import com.branolio.gain.webservice.ClientRequest;
import com.branolio.gain.webservice.ServiceUrl;
import com.branolio.gain.widget.Picker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.orm.androrm.DatabaseAdapter;
import com.orm.androrm.Where;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for one contact, acting as click listener for save, reminder and delete, and as
 * checked-change listener for the five rating stars.
 */
public class ContactsEditActivity extends CodeActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	/**
	 * Index i of these three arrays is phone row i and star i+1; all three have five slots to
	 * match the five tel fields sent to the server.
	 */
	private TextView[] telephoneViews = new TextView[5];
	private EditText[] telephoneValues = new EditText[5];
	private CheckBox[] starVlues = new CheckBox[5];

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions mOptions;

	private RelativeLayout contentView;
	private ImageView logoView;
	private TextView comName;
	private EditText nickValue;
	private EditText remarkValue;
	private TextView saveView;
	private TextView deleteView;

	/**
	 * Current rating, 0 to 5, kept by onCheckedChanged and copied into the contact on save.
	 */
	private int starNum;
	/**
	 * Stays null until the reminder row is tapped; only then does save overwrite remindTime.
	 */
	private Picker picker;
	private TextView remindView;
	private LinearLayout remindLinearView;
	/**
	 * When true, updateContacts also raises the call count and last call time, and both back paths
	 * write the contact locally.
	 */
	private boolean isPhone;
	private ContactsDetailVo contactsDetail;
	/**
	 * Time in milliseconds of the last star event that was acted on; later events within 100 ms of
	 * it are ignored.
	 */
	private long initTime;
	
	/**
	 * Result codes handed to the caller: 1 after a successful save, 2 after a successful delete.
	 */
	public static final int EDIT_CONTACTS = 1;
	public static final int DELETE_CARD = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isPhone = getIntent().getBooleanExtra("isPhone", false);
		contactsDetail = (ContactsDetailVo) getIntent().getSerializableExtra("contactsDetail");

		setContentView(R.layout.card_activity_edit);

		// Shows a loading placeholder, falls back to another image on empty URI or failure, caches
		// in memory and on disk, and downsamples by powers of two.
		mOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.nopic_100_loading)
				.showImageForEmptyUri(R.drawable.nopic_100).showImageOnFail(R.drawable.nopic_100).cacheOnDisc(true)
				.cacheInMemory(true).bitmapConfig(Bitmap.Config.ARGB_8888)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();

		initView();
		initListener();
		// Without a contact the content layout keeps its layout visibility and no values are
		// filled in.
		if (contactsDetail != null) {
			contentView.setVisibility(View.VISIBLE);
			initValue();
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
	}
	/**
	 * Runs after contactsDetail is read from the Intent, so the delete-button check at its end can
	 * see the card id.
	 */
	private void initView() {
		contentView = (RelativeLayout) findViewById(R.id.card_activity_edit_content);
		logoView = (ImageView) findViewById(R.id.card_activity_edit_logo);
		comName = (TextView) findViewById(R.id.card_activity_edit_cname);
		nickValue = (EditText) findViewById(R.id.card_activity_edit_nick_value);
		telephoneViews[0] = (TextView) findViewById(R.id.card_activity_edit_phone0);
		telephoneViews[1] = (TextView) findViewById(R.id.card_activity_edit_phone1);
		telephoneViews[2] = (TextView) findViewById(R.id.card_activity_edit_phone2);
		telephoneViews[3] = (TextView) findViewById(R.id.card_activity_edit_phone3);
		telephoneViews[4] = (TextView) findViewById(R.id.card_activity_edit_phone4);
		telephoneValues[0] = (EditText) findViewById(R.id.card_activity_edit_phone0_value);
		telephoneValues[1] = (EditText) findViewById(R.id.card_activity_edit_phone1_value);
		telephoneValues[2] = (EditText) findViewById(R.id.card_activity_edit_phone2_value);
		telephoneValues[3] = (EditText) findViewById(R.id.card_activity_edit_phone3_value);
		telephoneValues[4] = (EditText) findViewById(R.id.card_activity_edit_phone4_value);
		starVlues[0] = (CheckBox) findViewById(R.id.card_activity_edit_appraise_star0);
		starVlues[1] = (CheckBox) findViewById(R.id.card_activity_edit_appraise_star1);
		starVlues[2] = (CheckBox) findViewById(R.id.card_activity_edit_appraise_star2);
		starVlues[3] = (CheckBox) findViewById(R.id.card_activity_edit_appraise_star3);
		starVlues[4] = (CheckBox) findViewById(R.id.card_activity_edit_appraise_star4);
		remarkValue = (EditText) findViewById(R.id.card_activity_edit_remark_value);
		saveView = (TextView) findViewById(R.id.card_activity_edit_head_save);
		remindLinearView = (LinearLayout) findViewById(R.id.card_activity_edit_remind_linear);
		remindView = (TextView) findViewById(R.id.card_activity_edit_remind_value);
		deleteView = (TextView) findViewById(R.id.card_activity_edit_delete);

		// 不是名片夹里面的名片时隐藏删除按钮
		if (contactsDetail != null && contactsDetail.getCardId() <= 0) {
			deleteView.setVisibility(View.GONE);
		}

	}

	private void initListener() {
		saveView.setOnClickListener(this);
		for (int i = 0; i < starVlues.length; i++) {
			starVlues[i].setOnCheckedChangeListener(this);
		}
		remindLinearView.setOnClickListener(this);
		deleteView.setOnClickListener(this);
	}

	private void initValue() {
		// The stored logo path gets "-100x100.jpg" appended to request the small image.
		imageLoader.displayImage(contactsDetail.getLogo() + "-100x100.jpg", logoView, mOptions, null);
		comName.setText(contactsDetail.getContactsName() + "   " + contactsDetail.getCompany());
		nickValue.setText(contactsDetail.getNick());
		// At most five phone numbers are shown, in the five-slot array. Assumes a star count of at
		// most 5; more would overrun the array.
		for (int i = 0; i < contactsDetail.getTelsEntity().size() && i < telephoneValues.length; i++) {
			telephoneValues[i].setText(contactsDetail.getTelsEntity().get(i));
		}
		// Listeners are already wired, so each setChecked fires onCheckedChanged: for a rating of
		// 3, checking star 0 sets starNum to 1 and initTime to now, and stars 1 and 2 then fall
		// inside the 100 ms window and are skipped.
		for (int i = 0; i < contactsDetail.getStart(); i++) {
			starVlues[i].setChecked(true);
		}
		remarkValue.setText(contactsDetail.getRemark());
		if (contactsDetail.getRemindTime() > 0) {
			// Remind time is stored in seconds and is multiplied by 1000 for the formatter; zero
			// or less leaves the text as laid out.
			remindView.setText(TimeUtil.getStrTimeFromLong(contactsDetail.getRemindTime() * 1000L, "yyyy-MM-dd HH:mm"));
		}

		// Reassigned here because the star loop above leaves starNum at 1 through the listener.
		starNum = contactsDetail.getStart();
	}

	/**
	 * Writes every field of the given contact to the "contactsdetail" row whose mId matches,
	 * inserting or updating. When not isPhone, lastCallTime and callNum are not put into the
	 * values at all.
	 */
	private void updateContacts(ContactsDetailVo contactsDetail) {
		// The database name is set before each getInstance call.
		DatabaseAdapter.setDatabaseName("gcgain.db");
		DatabaseAdapter adapterDB = DatabaseAdapter.getInstance(getApplicationContext());

		Where where = new Where();
		where.and("mId", contactsDetail.getmId());
		int callNum = 0;
		if (isPhone) {
			// One more than the stored count, e.g. 4 becomes 5.
			callNum = contactsDetail.getCallNum() + 1;
		}
		ContentValues values = new ContentValues();
		values.put("cardId", contactsDetail.getCardId());
		values.put("companyId", contactsDetail.getCompanyId());
		values.put("userId", contactsDetail.getUserId());
		values.put("contactsName", contactsDetail.getContactsName());
		values.put("logo", contactsDetail.getLogo());
		values.put("nick", contactsDetail.getNick());
		values.put("position", contactsDetail.getPosition());
		values.put("company", contactsDetail.getCompany());
		values.put("remindTime", contactsDetail.getRemindTime());
		values.put("start", contactsDetail.getStart());
		values.put("tels", contactsDetail.getTels());
		values.put("remark", contactsDetail.getRemark());
		values.put("sysTime", contactsDetail.getSysTime());

		if (isPhone) {
			// Seconds since the epoch, matching the other stored times.
			values.put("lastCallTime", (int) (System.currentTimeMillis() / 1000));
			values.put("callNum", callNum);
		}
		values.put("sex", contactsDetail.getSex());
		adapterDB.doInsertOrUpdate("contactsdetail", values, where);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.card_activity_edit_head_save) {
			contactsDetail.setNick(nickValue.getText().toString());
			List<String> tels = new ArrayList<String>();
			// Always five entries, empty strings included, so AddCardTask can read indexes 0 to 4.
			for (int i = 0; i < 5; i++) {
				tels.add(telephoneValues[i].getText().toString());
			}
			contactsDetail.setTelsEntity(tels);
			contactsDetail.setStart(starNum);
			contactsDetail.setRemark(remarkValue.getText().toString());
			if (picker != null) {
				// The picker's timestamp is cast to int seconds.
				contactsDetail.setRemindTime((int) picker.getTimeStamp());
			}
			contactsDetail.setSysTime((int) (System.currentTimeMillis() / 1000));

			AddCardTask addCard = new AddCardTask();
			addCard.execute();
			// The refresh flags are set as soon as the task starts, before its outcome is known.
			GCApp.isCardListRefresh = true;
			GCApp.isContactsListRefresh = true;
		} else if (v.getId() == R.id.card_activity_edit_remind_linear) {
			// A new picker each tap, starting at the current time in seconds, writes the chosen
			// time into remindView.
			picker = new Picker(ContactsEditActivity.this, System.currentTimeMillis() / 1000);
			picker.showExitGameAlert(remindView);
		} else if (v.getId() == R.id.card_activity_edit_delete) {
			// The negative button has no listener, so it only closes the dialog.
			new AlertDialog.Builder(this).setTitle("提醒").setMessage("确定删除改名片?")
					.setNegativeButton("取消", null)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							DelCardTask del = new DelCardTask();
							del.execute();
						}
					}).show();
		}
	}

	/**
	 * Checked state of the last handled star, read before that event re-lit any stars;
	 * tempLocation is its index, -1 before any event.
	 */
	boolean tempFlag;

	int tempLocation = -1;

	/**
	 * Tapping star k lights stars 0..k, clears the rest and sets starNum to k+1. Tapping a lit
	 * star sets the rating to that star rather than removing it: with three lit, tapping star 1
	 * leaves two. The checked and unchecked branches differ only for star 0 and for the quick
	 * second tap handled below.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		long currentTime = System.currentTimeMillis();

		long temp = currentTime - initTime;
		// Events under 100 ms after the last handled one are the nested callbacks fired by this
		// method's own setChecked calls, so they are dropped.
		if (temp >= 100) {
			int location = -1;
			for (int i = 0; i < starVlues.length; i++) {
				if (buttonView.getId() == starVlues[i].getId()) {
					location = i;
					break;
				}
			}
			// 短时间内再次点击最后一颗亮着的星星时清空评分
			if (temp > 100 && temp < 400 && (!tempFlag) && (!starVlues[location].isChecked()) && tempLocation == location) {
				// Only when no higher star is lit, i.e. the tapped star was the last lit one; star
				// 4 has no higher star and takes the next branch.
				if (location < 4 && !starVlues[location + 1].isChecked()) {
					for (int i = 0; i < starVlues.length; i++) {
						starVlues[i].setChecked(false);
					}
					starVlues[0].setChecked(false);
					starNum = 0;
					System.out.println("*****************starNum = " + starNum);
					return;
				} else if (location == 4) {
					for (int i = 0; i < starVlues.length; i++) {
						starVlues[i].setChecked(false);
					}
					starVlues[0].setChecked(false);
					starNum = 0;
					System.out.println("*****************starNum = " + starNum);
					return;

				}
			}
			// Recorded before the loops below re-check stars, so tempFlag holds the state the tap
			// produced.
			tempFlag = starVlues[location].isChecked();
			tempLocation = location;
			// Set before the setChecked loops so the callbacks they trigger see less than 100 ms
			// and return at once.
			initTime = System.currentTimeMillis();

			// 如果是点击第1，2,3,4,5颗星
			if (location > -1 && isChecked) {
				starNum = location + 1;
				System.out.println("*****************starNum = " + starNum);
				for (int i = 0; i < starVlues.length; i++) {
					if (i <= location) {
						starVlues[i].setChecked(true);
					} else {
						starVlues[i].setChecked(false);
					}
				}
			}
			// 如果是点击第1，2,3,4,5颗星
			else if (location > -1 && !isChecked) {
				// 如果是点击第1颗星星
				if (location == 0 && !starVlues[1].isChecked()) {
					starNum = 0;
					System.out.println("*****************starNum = " + starNum);
					return;
				}
				else {
					starNum = location + 1;
					System.out.println("*****************starNum = " + starNum);
					for (int i = 0; i < starVlues.length; i++) {
						if (i <= location) {
							starVlues[i].setChecked(true);
						} else {
							starVlues[i].setChecked(false);
						}
					}
				}

			}

		}

	}

	/**
	 * Sends the edited contact to the "addcard" service and stores it locally. The returned code
	 * is 0 on success, 601 or 603 for the matching server codes, and 2 for any other failure.
	 */
	class AddCardTask extends AsyncTask<Void, Integer, Integer> {
		private ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Indeterminate progress dialog, dismissed in onPostExecute.
			pd = ProgressDialog.show(ContactsEditActivity.this, null, getResources().getString(R.string.loading_text),
					true, false);
			pd.setCanceledOnTouchOutside(true);
		}

		@Override
		protected Integer doInBackground(Void... params) {

			ServiceUrl su = new ServiceUrl("addcard");
			// Keys and values pair by position, fifteen each; tel1 to tel5 read list indexes 0 to
			// 4, which the save handler always fills.
			su.setServiceKey("pushno", "randcode", "uid", "supcid", "name", "tel1", "tel2", "tel3", "tel4", "tel5",
					"nick", "star", "clienttime", "alerttime", " remark");
			su.setServiceValue(GCApp.getPushId(), GCApp.getUerVo().getRandCode(), GCApp.getUerVo().getUid() + "",
					contactsDetail.getCompanyId() + "", contactsDetail.getContactsName(), contactsDetail
							.getTelsEntity().get(0), contactsDetail.getTelsEntity().get(1), contactsDetail
							.getTelsEntity().get(2), contactsDetail.getTelsEntity().get(3), contactsDetail
							.getTelsEntity().get(4), contactsDetail.getNick(), contactsDetail.getStart() + "",
					contactsDetail.getSysTime() + "", contactsDetail.getRemindTime() + "", contactsDetail.getRemark());

			ClientRequest client = new ClientRequest(getApplicationContext());
			String json = client.getJson(su.getService(), su.getParams());

			// With no reply the contact is still saved locally and the task reports failure.
			if (json == null) {
				updateContacts(contactsDetail);
				return 2;
			} else {
				try {
					JSONObject jsonObj = new JSONObject(json);
					int nCode = jsonObj.optInt("code");
					// Read before the code checks, so a reply without a "data" object goes to the
					// catch and returns 2 whatever its code.
					JSONObject jsonObj1 = jsonObj.getJSONObject("data");

					if (nCode == 601) {
						updateContacts(contactsDetail);
						return 601;
					}
					if (nCode == 603) {
						updateContacts(contactsDetail);
						return 603;
					}
					if (nCode != 200) {
						updateContacts(contactsDetail);
						return 2;
					} else {
						// On 200 the server's contactid becomes the card id before the local
						// write; optInt yields 0 if it is missing.
						int cardId = jsonObj1.optInt("contactid");
						contactsDetail.setCardId(cardId);
						updateContacts(contactsDetail);
						return 0;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					updateContacts(contactsDetail);
					return 2;
				}
			}

		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			pd.dismiss();
			// Only success hands the edited contact back as EDIT_CONTACTS; failure shows a toast
			// and closes without setting a result.
			if (result == 0) {

				Intent intent = new Intent();
				intent.putExtra("contactsDetail", contactsDetail);
				setResult(EDIT_CONTACTS, intent);

				Toast.makeText(ContactsEditActivity.this, "操作成功", Toast.LENGTH_SHORT).show();
				finish();
			} else if (result == 601) {
				error601();
			} else if (result == 603) {
				error603();
			} else if (result == 2) {
				Toast.makeText(ContactsEditActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
				finish();
			}

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

	}

	/**
	 * Deletes the card on the "delcard" service with no progress dialog; on failure nothing is
	 * shown and the screen stays open.
	 */
	class DelCardTask extends AsyncTask<Void, Integer, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {

			ServiceUrl su = new ServiceUrl("delcard");
			su.setServiceKey("pushno", "randcode", "uid", "id");
			su.setServiceValue(GCApp.getPushId(), GCApp.getUerVo().getRandCode(), GCApp.getUerVo().getUid() + "",
					contactsDetail.getCardId() + "");

			ClientRequest client = new ClientRequest(getApplicationContext());
			String json = client.getJson(su.getServiceValue());

			// No reply means failure, and local data is left unchanged.
			if (json == null) {
				return 2;
			} else {
				try {
					JSONObject jsonObj = new JSONObject(json);
					int nCode = jsonObj.optInt("code");
					JSONObject jsonObj1 = jsonObj.getJSONObject("data");

					if (nCode == 601) {
						return 601;
					}
					if (nCode == 603) {
						return 603;
					}
					// A 200 reply counts as success, and local tables change, only when status is 1.
					if (nCode != 200) {
						return 2;
					} else {
						int status = jsonObj1.optInt("status", -1);
						if (status == 1) {
							// 删除cardentity表中的数据，改动联系人的cardId值
							DatabaseAdapter.setDatabaseName("gcgain.db");
							DatabaseAdapter adapterDB = DatabaseAdapter.getInstance(getApplicationContext());
							Where where = new Where();
							where.and("cardId", contactsDetail.getCardId());
							// Removes the card's rows from "cardentity" and sets the contact's
							// cardId to 0, the same value that hides the delete button on the next
							// edit.
							adapterDB.delete("cardentity", where);
							ContentValues values = new ContentValues();
							values.put("cardId", 0);
							Where where2 = new Where();
							where2.and("mId", contactsDetail.getmId());
							adapterDB.doInsertOrUpdate("contactsdetail", values, where2);
						} else {
							return 2;
						}

						return 0;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return 2;
				}
			}

		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Codes other than 0, 601 and 603 are ignored, so a failed delete keeps the screen
			// open.
			if (result == 0) {
				GCApp.isContactsListRefresh = true;
				Toast.makeText(ContactsEditActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
				setResult(DELETE_CARD);
				finish();
			} else if (result == 601) {
				error601();
			} else if (result == 603) {
				error603();
			}

		}

	}

	/**
	 * Closes without setting a result; when opened from a call the contact is first written
	 * locally so its call count and last call time update.
	 */
	public void onBack(View v) {
		if (isPhone) {
			updateContacts(contactsDetail);
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		// The superclass call finishes the activity first; the local write still runs afterwards.
		super.onBackPressed();
		if (isPhone) {
			updateContacts(contactsDetail);
		}
	}
}
