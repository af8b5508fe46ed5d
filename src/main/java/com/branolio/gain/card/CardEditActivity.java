/*
 * Shows and edits one saved contact card, then saves it to or deletes it from the server and a
 * local SQLite database. It opens in one of two ways. With a cardDetail extra, the card is shown
 * at once. With only a proDetail extra, a partial card is built from product data, and GetDataTask
 * fetches the full card, caches it in carddetail and then fills the views through initValue. Save
 * copies the nick, five phone fields, star count, remark and optional reminder into cardDetail,
 * and AddCardTask posts it, writes the contactsdetail row and, on success, re-arms the next
 * reminder alarm. Delete asks for confirmation, then DelCardTask removes the card on the server
 * and the matching cardentity row locally.
 */
package com.branolio.gain.card;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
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
import com.branolio.gain.util.NumUtil;
import com.branolio.gain.util.TimeUtil;
import com.branolio.gain.vo.CardDetailVo;
import com.branolio.gain.vo.ContactsDetailVo;
import com.branolio.gain.vo.ProductDtlVo;
import com.branolio.gain.webservice.ClientRequest;
import com.branolio.gain.webservice.ServiceUrl;
import com.branolio.gain.widget.Picker;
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
 * Acts as its own click and checked-change listener: one onClick branches on the view id for the
 * save button, reminder row and delete button, and one onCheckedChanged serves all five star
 * boxes.
 */
public class CardEditActivity extends CodeActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Result code passed to setResult after a successful save, together with a cardDetail extra;
     * DELETE_CARD is sent without data.
     */
    public static final int EDIT_CARD = 1;
    public static final int DELETE_CARD = 2;
    /**
     * Read from the intent, false by default; when true, leaving the screen and updateContacts
     * also record a call count and last call time in contactsdetail.
     */
    private boolean isPhone;
    
    private RelativeLayout contentView;
    private ImageView logoView;
    private TextView comName;
    private EditText nickValue;
    /**
     * These three arrays are filled by index 0-4 in initView, and the save path reads all five
     * phone fields, so every slot must be bound.
     */
    private TextView[] telephoneViews = new TextView[5];
    private EditText[] telephoneValues = new EditText[5];
    private CheckBox[] starVlues = new CheckBox[5];
    private EditText remarkValue;
    private TextView saveView;
    private LinearLayout remindLinearView;
    private TextView remindView;
    private TextView deleteView;
    
    private DisplayImageOptions mOptions;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    
    /**
     * The one working copy of the card, shared by the UI thread and all three AsyncTasks;
     * GetDataTask and AddCardTask change it in the background.
     */
    private CardDetailVo cardDetail;
    /**
     * Read only when no cardDetail extra was passed; onCreate and GetDataTask then read its
     * company, so it must not be null in that case.
     */
    private ProductDtlVo proDetail;
    
    /**
     * Stays null until the reminder row is tapped; save copies its timestamp only when it exists
     * and otherwise keeps the stored remind time.
     */
    private Picker picker;
    /**
     * Count of checked stars, 0 to 5, written by onCheckedChanged and copied into cardDetail on
     * save.
     */
    private int starNum;//星级
    
    /**
     * Set when the picker opens and cleared by resetRemind, so the alarm is recomputed only after
     * a reminder edit.
     */
    private boolean remindChange;//是否提醒值是否发生更改.true代表更改,false代表未更改
    /**
     * Time in milliseconds when onCheckedChanged last reached its main path. Callbacks less than
     * 100 ms later are ignored, and a second tap 100-400 ms later counts as a double tap.
     */
    private long initTime;
    
    /**
     * Checked state and index of the star box handled last; the double-tap clear compares against
     * both, and -1 means no star handled yet.
     */
    boolean tempFlag;
    int tempLocation=-1;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A cardDetail extra means an existing card is opened or edited; without it the card is
		// rebuilt from proDetail below.
		isPhone=getIntent().getBooleanExtra("isPhone", false);
		cardDetail=(CardDetailVo)getIntent().getSerializableExtra("cardDetail");//若cardDetail不为null，则证明是修改名片记录或者打开名片记录
		proDetail=(ProductDtlVo)getIntent().getSerializableExtra("proDetail");
		
		setContentView(R.layout.card_activity_edit);
		
		// Shows placeholders while loading and for empty or failed URLs, caches in memory and on
		// disk, and downsamples by powers of two.
		mOptions = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.nopic_100_loading)
        .showImageForEmptyUri(R.drawable.nopic_100)
        .showImageOnFail(R.drawable.nopic_100).cacheOnDisc(true)
        .cacheInMemory(true).bitmapConfig(Bitmap.Config.ARGB_8888)
        .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();
		
		// Views must be bound before listeners are attached and before initValue or GetDataTask
		// writes into them.
		initView();
		initListener();
		
		//名片详情为null时，先用proDetail的信息填充，再从服务器查询名片信息
		if(cardDetail==null){
			// Partial card from the product's company data, so the screen has a logo, ids and
			// names even if the server lookup fails.
			cardDetail=new CardDetailVo();
			cardDetail.setLogo(proDetail.getCompany().getLogo());
			cardDetail.setCompanyId(proDetail.getCompany().getComId());
			cardDetail.setContactsName(proDetail.getCompany().getContactsName());
			cardDetail.setCompanyName(proDetail.getCompany().getComName());
			
			// Adds mobile, telephone and fax in that order, skipping nulls, so the list holds zero
			// to three numbers.
			List<String> tels=new ArrayList<String>();
			if(proDetail.getMobile()!=null)
				tels.add(proDetail.getMobile());
			if(proDetail.getTelephone()!=null)
				tels.add(proDetail.getTelephone());
			if(proDetail.getFax()!=null)
				tels.add(proDetail.getFax());
			
			cardDetail.setTelsEntity(tels);
			
			// Runs on a background thread; its onPostExecute calls initValue, which is the step
			// that makes the content view visible.
			GetDataTask task=new GetDataTask();
			task.execute();
		}else{
			initValue();
		}
		
	}
	
	public void onResume() {
		super.onResume();
		// Paired with StatService.onPause so page-time statistics cover exactly the resumed
		// period.
		StatService.onResume(this);
		
    }
	
    public void onPause() {
    	super.onPause();
    	StatService.onPause(this);
    	
    }
    
    /**
     * Binds each field by fixed layout id; the phone, value and star arrays are filled in matching
     * index order.
     */
    private void initView(){
    	contentView=(RelativeLayout)findViewById(R.id.card_activity_edit_content);
		logoView=(ImageView)findViewById(R.id.card_activity_edit_logo);
		comName=(TextView)findViewById(R.id.card_activity_edit_cname);
		nickValue=(EditText)findViewById(R.id.card_activity_edit_nick_value);
		
		telephoneViews[0]=(TextView)findViewById(R.id.card_activity_edit_phone0);
		telephoneViews[1]=(TextView)findViewById(R.id.card_activity_edit_phone1);
		telephoneViews[2]=(TextView)findViewById(R.id.card_activity_edit_phone2);
		telephoneViews[3]=(TextView)findViewById(R.id.card_activity_edit_phone3);
		telephoneViews[4]=(TextView)findViewById(R.id.card_activity_edit_phone4);
		
		telephoneValues[0]=(EditText)findViewById(R.id.card_activity_edit_phone0_value);
		telephoneValues[1]=(EditText)findViewById(R.id.card_activity_edit_phone1_value);
		telephoneValues[2]=(EditText)findViewById(R.id.card_activity_edit_phone2_value);
		telephoneValues[3]=(EditText)findViewById(R.id.card_activity_edit_phone3_value);
		telephoneValues[4]=(EditText)findViewById(R.id.card_activity_edit_phone4_value);
		
		starVlues[0]=(CheckBox)findViewById(R.id.card_activity_edit_appraise_star0);
		starVlues[1]=(CheckBox)findViewById(R.id.card_activity_edit_appraise_star1);
		starVlues[2]=(CheckBox)findViewById(R.id.card_activity_edit_appraise_star2);
		starVlues[3]=(CheckBox)findViewById(R.id.card_activity_edit_appraise_star3);
		starVlues[4]=(CheckBox)findViewById(R.id.card_activity_edit_appraise_star4);
		
		remarkValue=(EditText)findViewById(R.id.card_activity_edit_remark_value);
		
		saveView=(TextView)findViewById(R.id.card_activity_edit_head_save);
		remindLinearView=(LinearLayout)findViewById(R.id.card_activity_edit_remind_linear);
		remindView=(TextView)findViewById(R.id.card_activity_edit_remind_value);
		
		deleteView=(TextView)findViewById(R.id.card_activity_edit_delete);
    }
    
    private void initListener(){
    	// Save, reminder row and delete all go to onClick; onBack is reached separately through
    	// its View parameter signature.
    	saveView.setOnClickListener(this);
    	
    	for(int i=0;i<starVlues.length;i++){
    		starVlues[i].setOnCheckedChangeListener(this);
    	}
    	
    	remindLinearView.setOnClickListener(this);
    	deleteView.setOnClickListener(this);
    }
    
    private void initValue(){
    	contentView.setVisibility(View.VISIBLE);
    	// Appends a fixed size suffix to the stored logo URL before loading.
    	imageLoader.displayImage(cardDetail.getLogo()+"-100x100.jpg", logoView, mOptions, null);
    	// Contact name and company name share one label, separated by three spaces.
    	comName.setText(cardDetail.getContactsName()+"   "+cardDetail.getCompanyName());
    	
    	nickValue.setText(cardDetail.getNick());
    	
    	// The five EditTexts show at most five numbers; numbers past the fifth are not shown.
    	for(int i=0;i<cardDetail.getTelsEntity().size() && i<telephoneValues.length;i++){
    		telephoneValues[i].setText(cardDetail.getTelsEntity().get(i));
    	}
    	
    	// Checks the first getStart() boxes; the stored star count must stay within 0-5 because
    	// only five boxes exist.
    	for(int i=0;i<cardDetail.getStart();i++){
    		starVlues[i].setChecked(true);
    	}
    	
    	remarkValue.setText(cardDetail.getRemark());
    	
    	// remindTime is kept in seconds and multiplied by 1000L as a long before formatting, so
    	// 1200 s becomes 1200000 ms without int overflow; zero or less leaves the label unchanged.
    	if(cardDetail.getRemindTime()>0){
    		remindView.setText(TimeUtil.getStrTimeFromLong(cardDetail.getRemindTime()*1000L, "yyyy-MM-dd HH:mm"));
    	}
    	
    	// Syncs starNum with the loaded card so a save without touching the stars keeps the stored
    	// count.
    	starNum=cardDetail.getStart();
    }
    
    /**
     * 从本地获取名片信息
     * @return
     */
    private CardDetailVo getCardDetail(){
    	// Each database method sets the file name before getInstance, so every call opens the same
    	// gcgain.db.
    	DatabaseAdapter.setDatabaseName("gcgain.db");
        DatabaseAdapter adapterDB = DatabaseAdapter.getInstance(getApplicationContext());
        
        SelectStatement ss = new SelectStatement();
        ss.select("*");
        ss.from("carddetail");
        
        // The row is matched on three columns: company id, the logged-in user's uid and the
        // contact name from proDetail.
        Where where = new Where();
        where.and("companyId", proDetail.getCompany().getComId());
        where.and("userId", GCApp.getUerVo().getUid());
        where.and("contactsName", proDetail.getCompany().getContactsName());
        
        ss.where(where);
        
        adapterDB.open();
        Cursor cs = adapterDB.query(ss);
        CardDetailVo cardDetail = CreateVoBySqlite.cursor2VO(cs,CardDetailVo.class);
        cs.close();
        adapterDB.close();
        return cardDetail;
    }
    
    /**
     * Upserts the contactsdetail row matched by company id and contact name, copying every card
     * field into it.
     */
    private void updateContacts(CardDetailVo cardDetail){
    	int callNum = 0;
    	DatabaseAdapter.setDatabaseName("gcgain.db");
        DatabaseAdapter adapterDB = DatabaseAdapter.getInstance(getApplicationContext());
        
        Where where = new Where();
        where.and("companyId", cardDetail.getCompanyId());
        where.and("contactsName", cardDetail.getContactsName());
        
        // For a call, the existing row is read first so the call count can be increased: a stored
        // 3 becomes 4, and no row gives 1.
        if(isPhone){
        	SelectStatement ss = new SelectStatement();
        	ss.select("*");
        	ss.from("contactsdetail");
        	ss.where(where);
        	
        	adapterDB.open();
        	Cursor cs = adapterDB.query(ss);
        	ContactsDetailVo cdv = CreateVoBySqlite.cursor2VO(cs, ContactsDetailVo.class);
        	cs.close();
        	adapterDB.close();
        	
        	if(cdv!=null){
        		callNum = cdv.getCallNum()+1;
        	}else{
        		callNum = 1;
        	}
        }
        
        // This table stores the company name under the column company, while carddetail uses
        // companyName.
        ContentValues values = new ContentValues();
		values.put("cardId", cardDetail.getCardId());
		values.put("companyId", cardDetail.getCompanyId());
		values.put("userId", cardDetail.getUserId());
		values.put("contactsName", cardDetail.getContactsName());
		values.put("logo", cardDetail.getLogo());
		values.put("nick", cardDetail.getNick());
		values.put("position", cardDetail.getPosition());
		values.put("company", cardDetail.getCompanyName());
		values.put("remindTime", cardDetail.getRemindTime());
		values.put("start", cardDetail.getStart());
		values.put("tels", cardDetail.getTels());
		values.put("remark", cardDetail.getRemark());
		values.put("sysTime", cardDetail.getSysTime());
		// Call time in epoch seconds and the call count are put into the values only when isPhone
		// is set.
		if(isPhone){
			values.put("lastCallTime", (int)(System.currentTimeMillis() / 1000));
			values.put("callNum", callNum);
		}
		values.put("sex", cardDetail.getSex());
		
		adapterDB.doInsertOrUpdate("contactsdetail", values, where);
    }
    
    /**
     * 提醒时间更改后,查询下一条待提醒的名片
     */
    public void resetRemind(){
    	// Runs only after a reminder edit, and clears the flag first, so one edit leads to at most
    	// one recomputation.
    	if(remindChange){
    		remindChange=false;
    		DatabaseAdapter.setDatabaseName("gcgain.db");
            DatabaseAdapter adapterDB = DatabaseAdapter.getInstance(getApplicationContext());
            
    		// Picks the earliest reminder strictly after now, in seconds: with now at 1000 and
    		// rows at 900, 1200 and 1500, the row at 1200 is chosen and the alarm is set for
    		// 1200000 ms.
    		String sqlStr="Select * From carddetail where remindTime>"
            +(System.currentTimeMillis()/1000)+" order by remindTime asc limit 1";
            
    		adapterDB.open();
    		Cursor cs=adapterDB.query(sqlStr);
    		CardDetailVo cdv=CreateVoBySqlite.cursor2VO(cs, CardDetailVo.class);
    		cs.close();
    		adapterDB.close();
    		// If no future reminder exists, no new alarm is set here.
    		if(cdv!=null)
    			setAlarmTime(this, cdv.getRemindTime()*1000L);
    	}
    }
    
    /**
	 * 设置一个闹钟
	 * 
	 * @param context
	 * @param timeInMillis
	 */
	private void setAlarmTime(Context context, long timeInMillis) {
		AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		// Same action and request code 0 on every call, so FLAG_CANCEL_CURRENT replaces the
		// earlier pending intent and only one such alarm stays armed.
		Intent intent = new Intent("android.alarm.demo.action");
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		// Wakes the device at the given epoch millisecond time; the interval argument is 0.
		am.setRepeating(AlarmManager.RTC_WAKEUP, timeInMillis, 0, sender);//每隔多长间执行重复的闹钟
	}

	@Override
	public void onClick(View v) {
		// Save path: copies the form into cardDetail, then starts the upload.
		if(v.getId()==R.id.card_activity_edit_head_save){
			cardDetail.setNick(nickValue.getText().toString());
			
			List<String> tels=new ArrayList<String>();
			// All five fields are read, empty ones included, so the list always has five entries;
			// AddCardTask reads indexes 0-4 and depends on that.
			for(int i=0;i<5;i++){
				tels.add(telephoneValues[i].getText().toString());
			}
			cardDetail.setTelsEntity(tels);
			
			cardDetail.setStart(starNum);
			cardDetail.setRemark(remarkValue.getText().toString());
			// The picker's timestamp is cast to int seconds, matching the remindTime unit used by
			// initValue and resetRemind.
			if(picker!=null)
				cardDetail.setRemindTime((int)picker.getTimeStamp());
			
			cardDetail.setSysTime((int)(System.currentTimeMillis()/1000));
			
			AddCardTask addCard=new AddCardTask();
			addCard.execute();
			
			// List refresh flags are raised as soon as the upload starts, before its result is
			// known.
			GCApp.isCardListRefresh = true;
			GCApp.isContactsListRefresh = true;
		}else if(v.getId()==R.id.card_activity_edit_remind_linear){
			// A new picker starting at the current time is made on each tap, and remindChange is
			// set as soon as it opens.
			picker=new Picker(this, System.currentTimeMillis()/1000);
			picker.showExitGameAlert(remindView);
			remindChange=true;
		}else if(v.getId()==R.id.card_activity_edit_delete){
			// Confirmation dialog; the negative button has no listener and just closes it, while
			// the positive one starts DelCardTask.
			new AlertDialog.Builder(this)
			.setTitle("提醒")
			.setMessage("确定删除改名片?")
			.setNegativeButton("取消", null)
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					DelCardTask del=new DelCardTask();
					del.execute();
				}
			}).show();
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		System.out.println("*****************onCheckedChanged");
		// Programmatic setChecked calls in the loops below also fire this callback. Refreshing
		// initTime just before those loops makes the echoes arrive under 100 ms and return here.
		long currentTime=System.currentTimeMillis();
		long temp=currentTime-initTime;
		if(temp<100)//由于程序是变更选中后,触发此事件.此时不好动态判断用户点击的是哪个.故这样变通判断.
			return;
		
		// Finds which of the five boxes fired by comparing view ids.
		int location=-1;
		for(int i=0;i<starVlues.length;i++){
			if(buttonView.getId()==starVlues[i].getId()){
				location=i;
				break;
			}
		}
		
		// Double tap: a second tap on the same star 100-400 ms after it was left unchecked, with
		// no higher star checked, clears every star and sets starNum to 0. Index 4 is tested
		// separately because there is no box after it.
		if(temp>100 && temp<400){//用户连续点击二次
			if(!tempFlag && !starVlues[location].isChecked() && tempLocation==location){
				if((location<4 && !starVlues[location+1].isChecked())){//清零
					for(int i=0;i<starVlues.length;i++){
						starVlues[i].setChecked(false);
					}
					
					starVlues[0].setChecked(false);
					starNum=0;
					System.out.println("*****************starNum = "+starNum);
					return;
				}else if(location==4){
					for(int i=0;i<starVlues.length;i++){
						starVlues[i].setChecked(false);
					}
					
					starVlues[0].setChecked(false);
					starNum=0;
					System.out.println("*****************starNum = "+starNum);
					return;
				}
			}
		}
		
		// Records the state and index for the next double-tap test before the boxes are rewritten.
		tempFlag=starVlues[location].isChecked();
		tempLocation=location;
		
		initTime=System.currentTimeMillis();
		
		// Checking a star fills up to it: tapping the third box (index 2) gives starNum 3, with
		// boxes 0-2 checked and 3-4 cleared.
		if(location>-1 && isChecked){
			starNum=location+1;
			System.out.println("*****************starNum = "+starNum);
			for(int i=0;i<starVlues.length;i++){
				if(i<=location)
					starVlues[i].setChecked(true);
				else
					starVlues[i].setChecked(false);
			}
		}else if(location>-1 && !isChecked){
			if(location==0 && !starVlues[1].isChecked()){
				starNum=0;
				System.out.println("*****************starNum = "+starNum);
				return;
			}else{
				starNum=location+1;
				System.out.println("*****************starNum = "+starNum);
				for(int i=0;i<starVlues.length;i++){
					if(i<=location)
						starVlues[i].setChecked(true);
					else
						starVlues[i].setChecked(false);
				}
			}
		}
	}
	
	/**
	 * Has the signature of a layout onClick handler; when isPhone is set it writes the call record
	 * before finishing.
	 */
	public void onBack(View v){
		if(isPhone)
			updateContacts(cardDetail);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// The default handler finishes the activity, and the call record is then written as well
		// when isPhone is set.
		super.onBackPressed();
		if(isPhone)
			updateContacts(cardDetail);
	}
	
	/**
	 * Sends the edited card to the addcard service. It returns 0 for success, 2 for failure, or
	 * the server's 601 or 603 code.
	 */
	class AddCardTask extends AsyncTask<Void, Integer, Integer>{
		private ProgressDialog pd;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Not cancelable with back (last argument false), but a touch outside the dialog
			// dismisses it.
			pd=ProgressDialog.show(CardEditActivity.this, null, getResources().getString(R.string.loading_text), true, false);
			pd.setCanceledOnTouchOutside(true);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			System.out.println("*****************star0 = "+cardDetail.getStart());
			// Keys and values are paired by position, fifteen of each, so both lists must keep the
			// same order.
			ServiceUrl su=new ServiceUrl("addcard");
			su.setServiceKey("pushno", "randcode","uid","supcid","name",
					"tel1","tel2","tel3","tel4","tel5",
					"nick","star","clienttime","alerttime"," remark");
			
			su.setServiceValue(GCApp.getPushId(), GCApp.getUerVo().getRandCode(),GCApp.getUerVo().getUid()+"",cardDetail.getCompanyId()+"",cardDetail.getContactsName(),
					cardDetail.getTelsEntity().get(0),cardDetail.getTelsEntity().get(1),cardDetail.getTelsEntity().get(2),cardDetail.getTelsEntity().get(3),cardDetail.getTelsEntity().get(4),
					cardDetail.getNick(),cardDetail.getStart()+"",cardDetail.getSysTime()+"",cardDetail.getRemindTime()+"",cardDetail.getRemark());
			
			ClientRequest client=new ClientRequest(getApplicationContext());
			String json=client.getJson(su.getService(), su.getParams());
			int nCode;
			
			// Each path that returns here calls updateContacts, so the local contactsdetail row
			// holds the edit whatever the server answers.
			if(json==null){
				updateContacts(cardDetail);
				
				return 2;
			}else{
				try {
					JSONObject jsonObj = new JSONObject(json);
					nCode=jsonObj.optInt("code");
					// The data object is read before the code is checked, so a reply without it
					// goes to the catch and returns 2 even for 601 or 603.
					JSONObject jsonObj1=jsonObj.getJSONObject("data");
					if(nCode==601){
						updateContacts(cardDetail);
						
						return 601;
					}else if(nCode==603){
						updateContacts(cardDetail);
						
						return 603;
					}else if(nCode!=200){
						updateContacts(cardDetail);
						
						return 2;
					}else{
						// Only a 200 reply stores the server's contactid as cardId before the
						// local row is written.
						int cardId=jsonObj1.optInt("contactid");
						cardDetail.setCardId(cardId);
						
						updateContacts(cardDetail);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					updateContacts(cardDetail);
					
					return 2;
				}
			}
			
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			pd.dismiss();
			// On success the next reminder alarm is re-armed and the updated card goes back to the
			// caller with EDIT_CARD.
			if(result==0){
				resetRemind();
				
				Intent intent=new Intent();
				intent.putExtra("cardDetail", cardDetail);
				System.out.println("*****************star1 = "+cardDetail.getStart());
				setResult(EDIT_CARD, intent);
				Toast.makeText(CardEditActivity.this, "操作成功", Toast.LENGTH_SHORT).show();
				finish();
			}else if(result==601){
				error601();
				
			}else if(result==603){
				error603();
				
			}else if(result==2){
				Toast.makeText(CardEditActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
				finish();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		
	}
	
	/**
	 * Deletes the card on the delcard service without a progress dialog; a 200 reply with status 1
	 * also deletes the local row.
	 */
	class DelCardTask extends AsyncTask<Void, Integer, Integer>{

		@Override
		protected Integer doInBackground(Void... params) {
			ServiceUrl su=new ServiceUrl("delcard");
			su.setServiceKey("pushno", "randcode","uid","id");
			su.setServiceValue(GCApp.getPushId(), GCApp.getUerVo().getRandCode(),GCApp.getUerVo().getUid()+"",cardDetail.getCardId()+"");
			
			ClientRequest client=new ClientRequest(getApplicationContext());
			// Unlike AddCardTask, this request passes a single value from getServiceValue.
			String json=client.getJson(su.getServiceValue());
			int nCode;
			
			if(json==null){
				return 2;
			}else{
				try {
					JSONObject jsonObj = new JSONObject(json);
					nCode=jsonObj.optInt("code");
					JSONObject jsonObj1=jsonObj.getJSONObject("data");
					if(nCode==601){
						return 601;
					}else if(nCode==603){
						return 603;
					}else if(nCode!=200){
						return 2;
					}else{
						// A 200 reply returns 0 and reports success only when status is 1.
						// The local cardentity row is removed only when status is 1.
						int status=jsonObj1.optInt("status",-1);
						if(status==1){
							DatabaseAdapter.setDatabaseName("gcgain.db");
				            DatabaseAdapter adapterDB = DatabaseAdapter.getInstance(getApplicationContext());
				            
				            Where where = new Where();
				    		where.and("cardId", cardDetail.getCardId());
				    		
				    		adapterDB.delete("cardentity", where);
						}else{
							return 2;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					
					return 2;
				}
			}
			
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Only result 0 gives feedback and closes the screen; on 2 nothing is shown and the
			// screen stays open.
			if(result==0){
				Toast.makeText(CardEditActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
				// Global flag other screens can read to learn that a card was removed.
				GCApp.hadDelCard=true;
				setResult(DELETE_CARD);
				finish();
			}else if(result==601){
				error601();
			}else if(result==603){
				error603();
			}
		}
		
	}

	/**
	 * 从服务器获取名片详情信息
	 */
	class GetDataTask extends AsyncTask<Void, Integer, Integer>{
		/**
		 * Progress dialog shown while the card is fetched, with the same back and outside-touch
		 * behaviour as AddCardTask's.
		 */
		private ProgressDialog pd;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd=ProgressDialog.show(CardEditActivity.this, null, getResources().getString(R.string.loading_text), true, false);
			pd.setCanceledOnTouchOutside(true);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			ServiceUrl su=new ServiceUrl("findcard");
			su.setServiceKey("pushno", "randcode","uid","supcid","name");
			// The card is looked up by the product's company id and contact name for the logged-in
			// user.
			su.setServiceValue(GCApp.getPushId(), GCApp.getUerVo().getRandCode(),GCApp.getUerVo().getUid()+"",proDetail.getCompany().getComId()+"",proDetail.getCompany().getContactsName());

			ClientRequest client=new ClientRequest(getApplicationContext());
			String json=client.getJson(su.getServiceValue());
			int nCode;
			
			if(json==null){
				return 2;
			}else{
				try {
					JSONObject jsonObj = new JSONObject(json);
					nCode=jsonObj.optInt("code");
					JSONObject jsonObj1=jsonObj.getJSONObject("data");
					if(nCode==601){
						return 601;
					}else if(nCode==603){
						return 603;
					}else if(nCode!=200){
						return 2;
					}else{
						// optInt and optString give 0 and "" for missing keys, so absent fields
						// overwrite the partial card with empty values.
						cardDetail.setCardId(jsonObj1.optInt("id"));
						cardDetail.setCompanyName(jsonObj1.optString("companyname"));
						cardDetail.setCompanyId(jsonObj1.optInt("supcid"));
						cardDetail.setContactsName(jsonObj1.optString("name"));
						cardDetail.setLastDoTime(jsonObj1.optInt("lastdotime"));
						cardDetail.setLogo(jsonObj1.optString("logo"));
						cardDetail.setNick(jsonObj1.optString("nick"));
						cardDetail.setPosition(jsonObj1.optString(""));
						cardDetail.setRemark(jsonObj1.optString("remark"));
						cardDetail.setRemindTime(jsonObj1.optInt("alerttime"));
						cardDetail.setStart(jsonObj1.optInt("star"));
						cardDetail.setUserId(jsonObj1.optInt("uid"));
						cardDetail.setSysTime(jsonObj1.optInt("clienttime"));
						cardDetail.setSex(jsonObj1.optInt("sex"));
						
						// getJSONArray throws when tel is missing, which ends in the catch with
						// result 2.
						JSONArray jsonArr=jsonObj1.getJSONArray("tel");
						List<String> tels=new ArrayList<String>();
						for(int i=0;i<jsonArr.length();i++){
							// Each number goes through NumUtil.getNumEdtity, and null results are
							// dropped, so the list can be shorter than the reply array.
							String temp=NumUtil.getNumEdtity(jsonArr.getString(i));
							if(temp!=null){
								tels.add(temp);
							}
						}
						cardDetail.setTelsEntity(tels);
						
						// Caches the fetched card in carddetail, inserting or updating the row
						// keyed by cardId.
						DatabaseAdapter.setDatabaseName("gcgain.db");
			            DatabaseAdapter adapterDB = DatabaseAdapter.getInstance(getApplicationContext());
			            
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
					}
				} catch (JSONException e) {
					e.printStackTrace();
					
					return 2;
				}
			}
			
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			pd.dismiss();
			// Results 0, 1 and 2 all call initValue, so after a failed fetch the screen shows the
			// partial card built in onCreate; 601 and 603 use the methods that also finish the
			// screen.
			if(result==0){
				initValue();
			}else if(result==1){
				initValue();
			}else if(result==601){
				error601Finish();
			}else if(result==603){
				error603Finish();
			}else if(result==2){
				initValue();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		
	}
}
