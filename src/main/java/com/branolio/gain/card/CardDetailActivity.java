/*
 * Shows the details of one card, chosen by the "cardId" intent extra, and lets the user edit it,
 * call its numbers or export it to the phone's contacts. onCreate binds views and listeners, then
 * starts GetDataTask. The task fetches the card from the "editcard" service and parses the JSON
 * into cardDetail on a background thread. It also writes the card into the local "carddetail"
 * table, and back on the UI thread it fills the views through initValue. The cardDetail field is
 * shared state: the load task or an edit result sets it, and the click handlers, onRestart and the
 * intents to CardEditActivity read it.
 */
package com.branolio.gain.card;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.CodeActivity;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.util.NumUtil;
import com.branolio.gain.util.TimeUtil;
import com.branolio.gain.vo.CardDetailVo;
import com.branolio.gain.webservice.ClientRequest;
import com.branolio.gain.webservice.ServiceUrl;
import com.branolio.gain.widget.GCListDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.orm.androrm.DatabaseAdapter;
import com.orm.androrm.Where;
import com.orm.androrm.statement.SelectStatement;
import com.orm.androrm.tovo.CreateVoBySqlite;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener, so the edit, call and export views all go through onClick, which
 * tells them apart by view id.
 */
public class CardDetailActivity extends CodeActivity implements View.OnClickListener {

    // tag
    public static final int EDIT_CARD = 1;

    // intent传递参数
    private int cardId;

    // View

    private RelativeLayout contentView; // 内容区域
    /**
     * phoneView starts a call and exportView writes the card into the system contacts; initValue
     * decides when each one is shown.
     */
    private ImageView logoView, phoneView; // logo和电话拨打按钮
    private TextView editView, exportView; // 编辑和导出
    private TextView comInfoView, nickValue, remarkValue, remindView; // 公司信息，昵称，备注，提醒
                                                                     // 等文本
    private LinearLayout[] telephones = new LinearLayout[5]; // 电话。。。
    /**
     * The three view arrays are indexed in step with each other: slot i holds the i-th number's
     * row, its text and the separator above it.
     */
    private TextView[] phoneValues = new TextView[5]; // 电话的值
    private View[] lines = new View[5]; // 电话的分割线
    /**
     * Five check boxes that show the star rating; initValue checks the first N of them, where N is
     * the card's star value.
     */
    private CheckBox[] starVlues = new CheckBox[5]; // 星级的值

    /**
     * Built once in onCreate: placeholder images while loading, for an empty URI and on failure,
     * with caching on disk and in memory and power-of-two downsampling.
     */
    private DisplayImageOptions mOptions;
    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Written by GetDataTask.doInBackground on a 200 reply or replaced by an edit result; read by
     * initValue, onClick and onRestart, and passed as a Serializable extra to CardEditActivity.
     */
    private CardDetailVo cardDetail; // 名片具体信息

    /**
     * Set only after an export is confirmed by a fresh contacts lookup, so later export clicks
     * show a toast instead of inserting a duplicate. It lives only as long as this activity
     * instance.
     */
    private boolean hadAddCard; // 联系人中已添加

    /**
     * Set when a call intent is started; onRestart consumes and clears it.
     */
    private boolean hadPhone; // 是否已拨打过电话

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to 0 when the extra is missing; this id is sent to the service and used as the
        // local table key.
        cardId = getIntent().getIntExtra("cardId", 0);
        setContentView(R.layout.card_detail_activity);
        mOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.nopic_100_loading)
                .showImageForEmptyUri(R.drawable.nopic_100).showImageOnFail(R.drawable.nopic_100)
                .cacheOnDisc(true).cacheInMemory(true).bitmapConfig(Bitmap.Config.ARGB_8888)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();
        // Views must be bound before listeners are attached, and the task starts last so that
        // every view exists by the time onPostExecute calls initValue.
        initView();
        initListener();
        GetDataTask getDataTask = new GetDataTask();
        getDataTask.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with StatService.onPause in onPause so the statistics library can track time
        // spent on this screen.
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
        // onRestart runs when the user comes back from the dialer. Clearing the flag first means
        // the edit screen opens only once per call, in "isPhone" mode, and its result returns
        // through onActivityResult.
        if (hadPhone) {
            hadPhone = false;
            Intent it = new Intent(this, CardEditActivity.class);
            it.putExtra("isPhone", true);
            it.putExtra("cardDetail", cardDetail);
            startActivityForResult(it, EDIT_CARD);
        }
    }

    /**
     * Looks up every view once. Index i of each array maps to the layout ids that end in i, for
     * example phone2_linear, phone2_value, card_detail_line2 and star2.
     */
    private void initView() {
        contentView = (RelativeLayout) findViewById(R.id.card_detail_activity_content);

        logoView = (ImageView) findViewById(R.id.card_detail_activity_logo);
        comInfoView = (TextView) findViewById(R.id.card_detail_activity_cname);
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
        // The call button is shown once any data is loaded, even with no numbers; in that case
        // onClick matches neither call branch and does nothing.
        phoneView.setVisibility(View.VISIBLE);
        // The export button appears only when the first number does not already match a phone
        // contact. An empty list shows no export button.
        if (!cardDetail.getTelsEntity().isEmpty()
                && !hadContacts(cardDetail.getTelsEntity().get(0))) {
            exportView.setVisibility(View.VISIBLE);
        }
        // The thumbnail URL is the stored logo value with the "-100x100.jpg" suffix appended;
        // mOptions supplies the placeholders.
        imageLoader.displayImage(cardDetail.getLogo() + "-100x100.jpg", logoView, mOptions, null);
        comInfoView
                .setText(cardDetail.getContactsName() + "   " + cardDetail.getCompanyName());
        nickValue.setText(cardDetail.getNick());
        // One row per number. The view arrays hold five slots, so numbers past the fifth are not
        // shown. Slots without a number are hidden and cleared.
        for (int i = 0; i < telephones.length; i++) {
            boolean hasTel = i < cardDetail.getTelsEntity().size();
            lines[i].setVisibility(hasTel ? View.VISIBLE : View.GONE);
            telephones[i].setVisibility(hasTel ? View.VISIBLE : View.GONE);
            phoneValues[i].setText(hasTel ? cardDetail.getTelsEntity().get(i) : "");
        }
        // Every box is cleared first so a re-render after an edit can lower the rating. For
        // example, a star value of 3 checks indices 0 to 2 and leaves 3 and 4 unchecked; a value
        // of 5 or more checks all five, and 0 or less checks none.
        for (int i = 0; i < starVlues.length; i++) {
            starVlues[i].setChecked(false);
            if (i < cardDetail.getStart()) {
                starVlues[i].setChecked(true);
            }
        }
        remarkValue.setText(cardDetail.getRemark());
        // remindTime is held in seconds and multiplied by 1000L into milliseconds, a long
        // multiplication that cannot overflow int. When the value is 0 or less, the text of
        // remindView is left unchanged.
        if (cardDetail.getRemindTime() > 0) {
            remindView.setText(TimeUtil.getStrTimeFromLong(cardDetail.getRemindTime() * 1000L,
                    "yyyy-MM-dd HH:mm"));
        }
    }

    /**
     * Reads the local copy of this card: it selects every column from "carddetail" where cardId
     * matches, and CreateVoBySqlite maps the cursor into a CardDetailVo. The database name has to
     * be set before getInstance, and the adapter is opened and closed around the single query.
     */
    private CardDetailVo getCardDetail() {
        DatabaseAdapter.setDatabaseName("gcgain.db");
        DatabaseAdapter adapterDB = DatabaseAdapter.getInstance(getApplicationContext());
        SelectStatement ss = new SelectStatement();
        ss.select("*");
        ss.from("carddetail");
        Where where = new Where();
        where.and("cardId", cardId);
        ss.where(where);
        adapterDB.open();
        Cursor cs = adapterDB.query(ss);
        CardDetailVo cardDetail = CreateVoBySqlite.cursor2VO(cs, CardDetailVo.class);
        cs.close();
        adapterDB.close();
        return cardDetail;
    }

    /**
     * Asks the contacts phone-filter URI, with the number appended to the path, whether any
     * contact matches. It returns true when the cursor has at least one row and false when the
     * cursor is null or empty, closing the cursor before it returns.
     */
    private boolean hadContacts(String phone) {
        Uri uri = Uri.parse("content://com.android.contacts/data/phones/filter/" + phone);
        ContentResolver resolver = getContentResolver();
        Cursor cursor = resolver.query(uri, new String[] {
            android.provider.ContactsContract.Data.DISPLAY_NAME
        }, null, null, null);
        if (cursor == null) {
            return false;
        }
        boolean found = cursor.moveToFirst();
        cursor.close();
        return found;
    }

    /**
     * Inserts an empty raw contact to get an id, then adds up to three data rows tied to it
     * through RAW_CONTACT_ID: the name, the organization and the first number. Success is judged
     * afterwards by looking the first number up again, not by the insert results. A null
     * raw-contact URI shows a permission toast and returns false. onClick ignores the return
     * value.
     */
    private boolean insertContacts(CardDetailVo cardDetail) {
        boolean isSuccess = false;
        ContentValues values = new ContentValues();
        Uri rawContactUri = getContentResolver().insert(RawContacts.CONTENT_URI, values);
        if (rawContactUri != null) {
            long rawContactId = ContentUris.parseId(rawContactUri);
            // The same ContentValues is reused for each row, so it is cleared before every insert
            // to keep one row's columns out of the next.
            values.clear();
            values.put(Data.RAW_CONTACT_ID, rawContactId);
            values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
            // The nick is preferred as the display name when it is non-null and non-empty;
            // otherwise the contact name is used.
            if (cardDetail.getNick() != null && cardDetail.getNick().length() > 0) {
                values.put(StructuredName.DISPLAY_NAME, cardDetail.getNick());
            } else {
                values.put(StructuredName.DISPLAY_NAME, cardDetail.getContactsName()); // 联系人名字
            }

            getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values);

            // 向联系人URI添加公司
            values.clear();
            values.put(Data.RAW_CONTACT_ID, rawContactId);
            values.put(Data.MIMETYPE, android.provider.ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
            // The job title comes from the logged-in user's department through GCApp, not from the
            // card.
            values.put(android.provider.ContactsContract.CommonDataKinds.Organization.TITLE, GCApp.getUerVo().getDept());
            values.put(android.provider.ContactsContract.CommonDataKinds.Organization.COMPANY, cardDetail.getCompanyName()); // 公司
            values.put(android.provider.ContactsContract.CommonDataKinds.Organization.TYPE, Organization.TYPE_WORK);
            getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values);

            // 向联系人电话号码URI添加电话号码
            if (!TextUtils.isEmpty(cardDetail.getTelsEntity().get(0))) {
                values.clear();
                values.put(Data.RAW_CONTACT_ID, rawContactId);
                values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
                values.put(Phone.NUMBER, cardDetail.getTelsEntity().get(0)); // 联系人的电话号码
                values.put(Phone.TYPE, Phone.TYPE_MOBILE);
                // 向联系人Phone中添加
                getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values);
            }
            // The lookup also fails when no number row was written, so a card whose first number
            // is empty is reported as failed even though the name and organization rows were
            // inserted.
            if (hadContacts(cardDetail.getTelsEntity().get(0))) {
                hadAddCard = true;
                Toast.makeText(this, "\u5bfc\u51fa\u6210\u529f", Toast.LENGTH_SHORT).show();
                isSuccess = true;
            } else {
                Toast.makeText(this,
                        "\u5bfc\u51fa\u5931\u8d25,\u8bf7\u68c0\u67e5\u662f\u5426\u5df2\u7ecf\u6388\u6743\u8054\u7cfb\u4eba\u64cd\u4f5c",
                        0).show();
            }
        } else {
            Toast.makeText(this,
                    "\u8bf7\u5141\u8bb8\u5e94\u7528\u8bbf\u95ee\u8054\u7cfb\u4eba\u540e\u91cd\u65b0\u64cd\u4f5c", 1000)
                    .show();
            isSuccess = false;
        }
        return isSuccess;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // CardEditActivity answers with EDIT_CARD and the updated card in the "cardDetail" extra,
        // which replaces the field and re-renders the screen. A result code of 2 closes this
        // screen as well. Any other result, including a cancel, leaves the screen as it is.
        if (requestCode == EDIT_CARD && resultCode == EDIT_CARD) {
            cardDetail = (CardDetailVo) intent.getSerializableExtra("cardDetail");
            System.out.println("*****************star2 = " + cardDetail.getStart());
            initValue();
        } else if (requestCode == EDIT_CARD && resultCode == 2) {
            finish();
        }
    }

    /**
     * Public and takes a View, so it has the signature of a click handler.
     */
    public void onBack(View v) {
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.card_detail_activity_head_edit) {
            Intent it = new Intent(this, CardEditActivity.class);
            it.putExtra("cardDetail", cardDetail);
            startActivityForResult(it, EDIT_CARD);
        } else if (v.getId() == R.id.card_detail_activity_phone) {
            // With more than one number the user picks one from a dialog; with exactly one the
            // call starts at once; with none nothing happens.
            if (cardDetail.getTelsEntity().size() > 1) {
                GCListDialog.Builder builder = new GCListDialog.Builder(this);
                builder.setTitleVisible(true);
                builder.setTitle("\u9009\u62e9\u62e8\u6253\u7535\u8bdd");
                // The array is sized to the list, so toArray fills it in order and the dialog's
                // "which" index picks the matching number.
                final CharSequence[] items = new String[cardDetail.getTelsEntity().size()];
                cardDetail.getTelsEntity().toArray(items);
                builder.setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hadPhone = true;
                        // This flag is set only in the dialog branch; the single-number branch
                        // sets hadPhone but not this flag.
                        GCApp.isContactsListRefresh = true;
                        CharSequence phrase = items[which];
                        // ACTION_CALL places the call directly instead of opening the dialer,
                        // which needs the CALL_PHONE permission.
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phrase));
                        startActivity(intent);
                    }
                });
                builder.create().show();
            } else if (cardDetail.getTelsEntity().size() == 1) {
                hadPhone = true;
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
                        + cardDetail.getTelsEntity().get(0)));
                startActivity(intent);
            }
        } else if (v.getId() == R.id.card_detail_activity_to_mobile) {
            if (hadAddCard) {
                Toast.makeText(this, "\u5df2\u5bfc\u51fa", Toast.LENGTH_SHORT).show();
            } else {
                insertContacts(cardDetail);
            }
        }
    }

    /**
     * The result codes are 0 for a loaded card and 2 for no reply, a JSON error or an unknown
     * code. Server codes 601 and 603 are passed through as they are. Only the 200 path assigns
     * cardDetail and writes the local table.
     */
    class GetDataTask extends AsyncTask<Void, Integer, Integer> {
        private ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A modal, indeterminate dialog is shown from before the request until onPostExecute
            // dismisses it.
            pd = ProgressDialog.show(CardDetailActivity.this, null, getResources().getString(
                    R.string.loading_text), true, false);
            pd.setCanceledOnTouchOutside(true);
        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            // i starts at 2 and becomes 0 once a reply arrives; only the 200 branch falls through
            // to the final return of i.
            Integer i = 2;
            // 请求服务，获取名片详情
            ServiceUrl su = new ServiceUrl("editcard");
            // Keys and values pair up by position: pushno takes the push id, randcode and uid come
            // from the current user, and id takes cardId.
            su.setServiceKey("pushno", "randcode", "uid", "id");
            su.setServiceValue(GCApp.getPushId(), GCApp.getUerVo().getRandCode(), GCApp.getUerVo()
                    .getUid() + "", cardId + "");
            ClientRequest client = new ClientRequest(getApplicationContext());
            String jsonValue = client.getJson(su.getServiceValue());

            if (jsonValue == null) {
                return 2;
            } else {
                i = 0;
                try {
                    JSONObject jsonObj = new JSONObject(jsonValue);
                    // optInt returns 0 when "code" is missing. getJSONObject("data") runs before
                    // the code is checked and throws when "data" is absent, so such a reply
                    // returns 2 even if its code was 601 or 603.
                    int nCode = jsonObj.optInt("code");

                    JSONObject jsonObj1 = jsonObj.getJSONObject("data");
                    if (nCode == 601) {
                        return 601;
                    } else if (nCode == 603) {
                        return 603;
                    } else if (nCode == 200) {
                        cardDetail = new CardDetailVo();
                        cardDetail.setCardId(jsonObj1.optInt("id"));
                        cardDetail.setCompanyName(jsonObj1.optString("companyname"));
                        cardDetail.setCompanyId(jsonObj1.optInt("supcid"));
                        cardDetail.setContactsName(jsonObj1.optString("name"));
                        cardDetail.setLastDoTime(jsonObj1.optInt("lastdotime"));
                        cardDetail.setLogo(jsonObj1.optString("logo"));
                        cardDetail.setNick(jsonObj1.optString("nick"));
                        cardDetail.setPosition(jsonObj1.optString(""));
                        cardDetail.setRemark(jsonObj1.optString("remark"));
                        // alerttime is taken in seconds, matching the * 1000L conversion in
                        // initValue.
                        cardDetail.setRemindTime(jsonObj1.optInt("alerttime"));
                        cardDetail.setStart(jsonObj1.optInt("star"));
                        cardDetail.setUserId(jsonObj1.optInt("uid"));
                        cardDetail.setSysTime(jsonObj1.optInt("clienttime"));
                        cardDetail.setSex(jsonObj1.optInt("sex"));
                        // The "tel" array is required. Each entry goes through
                        // NumUtil.getNumEdtity, and null results are dropped, so the list can be
                        // shorter than the array.
                        JSONArray jsonArr = jsonObj1.getJSONArray("tel");
                        List<String> tels = new ArrayList<String>();
                        for (int j = 0; j < jsonArr.length(); j++) {
                            String temp = NumUtil.getNumEdtity(jsonArr.getString(j));
                            if (temp != null) {
                                tels.add(temp);
                            }
                        }
                        cardDetail.setTelsEntity(tels);
                        // Caches the card under its server id: doInsertOrUpdate uses the cardId
                        // where clause, so loading the same card again updates its row instead of
                        // adding one. The number list is stored through getTels().
                        DatabaseAdapter.setDatabaseName("gcgain.db");
                        DatabaseAdapter adapterDB = DatabaseAdapter
                                .getInstance(getApplicationContext());
                        Where where = new Where();
                        where.and("cardId", cardDetail.getCardId());
                        ContentValues values = new ContentValues();
                        values.put("cardId", cardDetail.getCardId());
                        values.put("companyId", cardDetail.getCompanyId());
                        values.put("userId", cardDetail.getUserId());
                        values.put("contactsName", cardDetail.getContactsName());
                        values.put("logo", cardDetail.getLogo());
                        values.put("nick", cardDetail.getNick());
                        values.put("position", cardDetail.getPosition());
                        values.put("companyName", cardDetail.getCompanyName());
                        values.put("lastDoTime", cardDetail.getLastDoTime());
                        values.put("remindTime", cardDetail.getRemindTime());
                        values.put("start", cardDetail.getStart());
                        values.put("tels", cardDetail.getTels());
                        values.put("remark", cardDetail.getRemark());
                        values.put("sysTime", cardDetail.getSysTime());
                        values.put("sex", cardDetail.getSex());
                        adapterDB.doInsertOrUpdate("carddetail", values, where);
                    } else {
                        return 2;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    return 2;
                }
            }
            return i;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            pd.dismiss();
            // Codes 0 and 1 both fill the views and reveal the content area. 601 and 603 go to the
            // error handlers inherited from CodeActivity. Code 2 only shows a toast, and the
            // content area stays as it was.
            if (result == 0) {
                initValue();
                contentView.setVisibility(View.VISIBLE);
            } else if (result == 1) {
                initValue();
                contentView.setVisibility(View.VISIBLE);
            } else if (result == 601) {
                error601Finish();
            } else if (result == 603) {
                error603Finish();
            } else if (result == 2) {
                Toast.makeText(CardDetailActivity.this, "\u52a0\u8f7d\u5931\u8d25", Toast.LENGTH_SHORT).show();
            }

        }

        /**
         * Nothing calls publishProgress, so this override only delegates to super.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

    }

}
