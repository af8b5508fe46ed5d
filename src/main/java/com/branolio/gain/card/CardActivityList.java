/*
 * Shows the signed-in user's business cards, read from a local SQLite table and grouped in an
 * expandable list under each card's initial letter, with an alphabet bar that jumps to a group.
 * Local cards load first. GetDateTask then calls the "cardlist" service when no cards are loaded
 * or a refresh is requested, upserts each returned card by cardId and reloads the table. list,
 * group_list and item_map are shared state that must be rebuilt together, because the adapter
 * takes groups from group_list and children from item_map. cardEntity holds the card last tapped,
 * long-pressed or dialled, and onRestart acts on flags set before the screen was left: after
 * login, after a call, after a first view or after a deletion.
 */
package com.branolio.gain.card;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.CodeActivity;
import com.branolio.gain.personal.LoginActivity;
import com.branolio.gain.util.CommonUtil;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.util.NumUtil;
import com.branolio.gain.util.PinYinUtil;
import com.branolio.gain.util.TimeUtil;
import com.branolio.gain.vo.CardEntityVo;
import com.branolio.gain.vo.CompanyVo;
import com.branolio.gain.vo.ProductDtlVo;
import com.branolio.gain.webservice.ClientRequest;
import com.branolio.gain.webservice.ServiceUrl;
import com.branolio.gain.widget.AlphabetScrollBar;
import com.branolio.gain.widget.GCListDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.orm.androrm.DatabaseAdapter;
import com.orm.androrm.Where;
import com.orm.androrm.statement.SelectStatement;
import com.orm.androrm.tovo.CreateVoBySqlite;
import com.orm.androrm.tovo.SerializableInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 名片列表界面
 */
public class CardActivityList extends CodeActivity implements
		ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener, View.OnClickListener ,AdapterView.OnItemLongClickListener{
	
	/**
	 * Holds every card of the signed-in user as read from the table. getEntityList replaces this
	 * list object rather than filling it, so no other reference to it stays current.
	 */
	private List<CardEntityVo> list = new ArrayList<CardEntityVo>();
	private ExpandableListView expandableListView;
	private MyExpandableListViewAdapter expandAdapter ;
	private TextView refreshView;
	/**
	 * Sorted distinct initials, one per group. A group's position in the list view is its index
	 * here.
	 */
	private List<String> group_list = new ArrayList<String>();
	/**
	 * Maps each initial in group_list to its cards, kept in the order they appear in list.
	 */
	private Map<String, List<CardEntityVo>> item_map = new HashMap<String, List<CardEntityVo>>();
	
	private TextView dialogLetter;
	private AlphabetScrollBar scrollbar;
	
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions mOptions;
	
	private CardEntityVo cardEntity;//长按操作时，点击的名片
	/**
	 * When true, GetDateTask queries the server even if local cards exist and sends the largest
	 * local lastDoTime. It is cleared after a 0 or 204 result.
	 */
	private boolean isRefresh;
	/**
	 * Set when onCreate sends a signed-out user to LoginActivity, so that onRestart loads cards
	 * once the user returns signed in.
	 */
	private boolean loginRefresh;
	/**
	 * Set when a call is started from a row. onRestart then opens CardEditActivity for cardEntity.
	 */
	private boolean hadPhone;
	/**
	 * Set when the opened card still had hadSee 0, so that onRestart marks it seen on return.
	 */
	private boolean firstSee;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.card_activity);
	
		// Logo images get placeholder drawables while loading, for an empty URI and on failure.
		// They are cached in memory and on disk and decoded with power-of-two downsampling.
		mOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.nopic_100_loading) // 下载期间显示的图片
		.showImageForEmptyUri(R.drawable.nopic_100) // url为空时显示的图片
		.showImageOnFail(R.drawable.nopic_100) // 加载失败时显示的图片
		.cacheOnDisc(true) // 加载图片是否在sdcard中缓存
		.cacheInMemory(true)
		.bitmapConfig(Bitmap.Config.ARGB_8888)//图片的格式
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();
		

		// Views and listeners must exist before the adapter is attached. Local cards are read
		// before any network request, so the list can show at once.
		initViews();
		initListener();
		
		getEntityList();
		expandAdapter = new MyExpandableListViewAdapter();
		expandableListView.setAdapter(expandAdapter);
		refreshListView();
		
		//无名片或需要刷新时，从服务器获取名片
		GCApp.hadDelCard = false;
		// With no signed-in user, getEntityList has left the list empty. The user is sent to
		// login, and loginRefresh defers the load to onRestart. Otherwise a pending global refresh
		// flag is consumed and turned into isRefresh before the task starts.
		if(list.size() == 0 || GCApp.isCardListRefresh){
			if(GCApp.getUerVo() == null){
				loginRefresh = true;
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			}else{
				if(GCApp.isCardListRefresh){
					GCApp.isCardListRefresh = false;
					isRefresh = true;
				}
				GetDateTask task = new GetDateTask();
				task.execute();					
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		//百度统计
		StatService.onResume(this);
	}
	 
	@Override
	public void onPause() {
		super.onPause();
		//百度统计
		StatService.onPause(this);
	}

	/**
	 * The three branches exclude each other. A return from login comes first, then the follow-up
	 * after a call, then first-view and refresh handling.
	 */
	protected void onRestart() {
		super.onRestart();
		
		if(loginRefresh && GCApp.getUerVo() != null){//登录回来的刷新
			if(GCApp.isCardListRefresh){
				GCApp.isCardListRefresh = false;
				isRefresh = true;
			}
			GetDateTask task = new GetDateTask();
			task.execute();
			loginRefresh = false;
		}else if(hadPhone){
			hadPhone = false;
			// Opens the edit screen for the card just called, passing a ProductDtlVo whose company
			// carries that card's company name, contact name and company id, with isPhone true.
			// cardEntity must have been set by the phone click.
			Intent intent = new Intent(this,
					CardEditActivity.class);
			ProductDtlVo proDetail = new ProductDtlVo();
			CompanyVo cv = new CompanyVo();
			cv.setComName(cardEntity.getCompanyName());

			cv.setContactsName(cardEntity.getContactsName());
			cv.setComId(cardEntity.getCompanyId());
			proDetail.setCompany(cv);
			intent.putExtra("proDetail", proDetail);
			intent.putExtra("isPhone", true);
			startActivity(intent);
		}else{
			//编辑返回的界面刷新
			if(firstSee){
				firstSee =false;
				setHadSee();
				expandAdapter.notifyDataSetChanged();
			}
			if(GCApp.isCardListRefresh){
				GCApp.isCardListRefresh = false;
				isRefresh = true;
				GetDateTask task = new GetDateTask();
				task.execute();					
			}
			// hadDelCard reports a deletion made on another screen. cardEntity is dropped from
			// list and the groups are rebuilt from what remains, without re-reading the database.
			if(GCApp.hadDelCard){
				GCApp.hadDelCard = false;
				list.remove(cardEntity);
				refreshData(list);
				refreshListView();
			}
			
		}
	}
	private void initViews(){
		expandableListView = (ExpandableListView) findViewById(R.id.card_fragemnt_listView);
		refreshView = (TextView) findViewById(R.id.card_fragemnt_head_refresh);
		dialogLetter = (TextView) findViewById(R.id.card_fragemnt_dialog);
		scrollbar = (AlphabetScrollBar) findViewById(R.id.card_fragemnt_scrollbar);
		// The scroll bar is handed the letter TextView through setTextView.
		scrollbar.setTextView(dialogLetter);
	}
	
	private void initListener(){
		refreshView.setOnClickListener(this);
		
		expandableListView.setOnGroupClickListener(this);
		expandableListView.setOnChildClickListener(this);
		expandableListView.setOnItemLongClickListener(this);
		scrollbar.setOnTouchingLetterChangedListener(new AlphabetScrollBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// A letter that has no cards gives indexOf -1, and that value is passed to
				// setSelectedGroup as it is.
				expandableListView.setSelectedGroup(group_list.indexOf(s));
			}
		});
	}
	
	private LinearLayout errorView;
	/**
	 * The error panel appears only when no cards are loaded; if cards exist, any error leaves the
	 * list in view. Code 204 shows the empty-list message. 601 and every other code show the retry
	 * row.
	 */
	private void initErrorTips(int errorCode){
		if (list.size() <= 0) {
			if (errorView == null) {
				errorView = (LinearLayout) findViewById(R.id.card_list_error);
			}
			errorView.setVisibility(View.VISIBLE);
			TextView tips0View = (TextView) errorView
					.findViewById(R.id.error_tips0);
			TextView tips1View = (TextView) errorView
					.findViewById(R.id.error_tips1);
			// The retry listener goes on the parent of the second tip text, so tapping anywhere in
			// that row retries.
			View uploadiew = (View) tips1View.getParent();
			switch (errorCode) {
			case 204:
				tips0View.setVisibility(View.VISIBLE);
				tips0View.setText(CommonUtil.getAlertMessage(this, "NULLContactPerson"));
				tips1View.setVisibility(View.GONE);
				break;
			
			case 601:
				tips0View.setVisibility(View.GONE);
				tips1View.setVisibility(View.VISIBLE);
				uploadiew.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// With isRefresh false and an empty list, the task requests the full card
						// list. The panel is only shown while the list is empty.
						isRefresh = false;
						
						GetDateTask task = new GetDateTask();
						task.execute();
						errorView.setVisibility(View.GONE);
					}
				});
				break;
			
			default://默认数据库错误
				tips0View.setVisibility(View.GONE);
				tips1View.setVisibility(View.VISIBLE);
				uploadiew.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						isRefresh = false;
						
						GetDateTask task = new GetDateTask();
						task.execute();
						errorView.setVisibility(View.GONE);
					}
				});
				break;
				
			
		}
			
	}
	}
	
	
	
	
	/**
	 * 初始化列表数据
	 */
	private void getEntityList(){
		// Both group structures are cleared before the user check, so a signed-out user ends with
		// empty groups as well as an empty list.
		group_list.clear();
		item_map.clear();
		if(GCApp.getUerVo() == null){
			list.clear();
			return;
		}
		// Selects every cardentity row whose userId is the current uid and maps the cursor to
		// CardEntityVo objects. The result replaces the list field.
		DatabaseAdapter.setDatabaseName("gcgain.db");
        DatabaseAdapter adapterDB = DatabaseAdapter.getInstance(getApplicationContext());
        SelectStatement ss = new SelectStatement();
		ss.select("*");
		ss.from("cardentity");
		Where where = new Where();
		where.and("userId", GCApp.getUerVo().getUid());
		ss.where(where);
		adapterDB.open();
		Cursor cs = adapterDB.query(ss);
		list = (List<CardEntityVo>) CreateVoBySqlite.cursor2VOList(cs, CardEntityVo.class);
		cs.close();
		adapterDB.close();
		
			
        // Groups cards by initial in first-seen order, then sorts the group names. For example,
        // cards with initials B, A, B give groups [A, B], and B holds its two cards in load order.
        for(CardEntityVo card : list){

        	String initial = card.getInitial();
			card.setInitial(initial);
			if (group_list.contains(initial)) {
				item_map.get(initial).add(card);
			} else {
				group_list.add(initial);
				List<CardEntityVo> innerList = new ArrayList<CardEntityVo>();
				innerList.add(card);
				item_map.put(initial, innerList);
			}
        }
        Collections.sort(group_list);
	}
	/**
	 * Rebuilds the groups from an in-memory list without touching the database. It is used after a
	 * card is removed locally.
	 */
	private void refreshData(List<CardEntityVo> list){
		group_list.clear();
		item_map.clear();
		for(CardEntityVo card : list){

        	String initial = card.getInitial();
			if (group_list.contains(initial)) {
				item_map.get(initial).add(card);
			} else {
				group_list.add(initial);
				List<CardEntityVo> innerList = new ArrayList<CardEntityVo>();
				innerList.add(card);
				item_map.put(initial, innerList);
			}
        }
        Collections.sort(group_list);
		
	}
	
	/**
	 * Every group is expanded after each refresh. Since onGroupClick consumes header taps, groups
	 * stay open.
	 */
	private void refreshListView(){
    	expandAdapter.notifyDataSetChanged();
    	for(int i=0; i<group_list.size(); i++){
			expandableListView.expandGroup(i);
		}
	}
	/**
	 * 获取本地名片里的最大和最小lastDoTime
	 */
	private int[] getMaxMinLastDoTime(){
		// Both slots start at 0. Slot 0 ends as the largest lastDoTime in list (times 5, 12 and 9
		// give 12), and GetDateTask sends that value as lastdotime for an incremental fetch.
		int[] result = new int[2];
		for(CardEntityVo cardEntity : list){
			int temp = cardEntity.getLastDoTime();
			if(temp > result[0]){
				result[0] = temp;
			}
			if(temp < result[1]){
				result[1] = temp;
			}
		}
		return result;
	}
	
	/**
	 * 删除名片数据
	 */
	private void delCardEntity(int cardId){
		// Removes the cardentity row whose cardId matches cardEntity, the long-pressed card.
		// DelCardTask calls this on its background thread only after the server returns 200.
		DatabaseAdapter.setDatabaseName("gcgain.db");
		DatabaseAdapter adapterDB = DatabaseAdapter.getInstance(getApplicationContext());
		Where where = new Where();
		where.and("cardId", cardEntity.getCardId());
		adapterDB.delete("cardentity", where);
	}
	/**
	 * Star counts 1 to 5 map to their own drawables. Zero, negative values and values above 5 show
	 * the empty-star drawable.
	 */
	private int starResId(int starNum) {
		
		switch (starNum) {
		case 1:
			return R.drawable.star_show1;
		case 2:
			return R.drawable.star_show2;
		case 3:
			return R.drawable.star_show3;
		case 4:
			return R.drawable.star_show4;
		case 5:	
			return R.drawable.star_show5;
		default:
			return R.drawable.star_show0;
		}
	}
	
	/**
	 * An unseen card (hadSee 0) shows the red-dot icon in place of a sex icon. Otherwise sex 2
	 * gives the lady icon and any other value gives the male icon.
	 */
	private int sexResId(CardEntityVo cardEntity){
		// 第一次看这条名片，用红点标记
		if (cardEntity.getHadSee() == 0) {
			return R.drawable.ico_poin_on;
		}else{
			if(cardEntity.getSex() == 2){
				return R.drawable.ico_sex_lady;
			}else{
				return R.drawable.ico_sex_male;
			}
		}
		
	}
	
	private void setHadSee(){
		// The in-memory card is updated first so the adapter redraws at once. The row is then
		// updated with hadSee=1, matched by cardId.
		cardEntity.setHadSee(1);
		expandAdapter.notifyDataSetChanged();
		DatabaseAdapter.setDatabaseName("gcgain.db");
		DatabaseAdapter adapterDB = DatabaseAdapter.getInstance(getApplicationContext());
		Where where = new Where();
		where.and("cardId", cardEntity.getCardId());
		ContentValues values = new ContentValues();
		values.put("hadSee", 1);
		adapterDB.doInsertOrUpdate("cardentity", values, where);
	}
	
	public void onBack(View v){
		finish();
	}
		/**
		 * 分组点击不收起名片
		 */
		@Override
		public boolean onGroupClick(ExpandableListView parent, View v,
				int groupPosition, long id) {
			// Returning true consumes the click, so tapping a letter header never collapses its
			// group.
			return true;
		}
		/**
		 * 进入名片详情
		 */

		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			// Positions lead to a card through group_list and then item_map, the same path the
			// adapter uses, so the two must stay in step.
			cardEntity = item_map.get(group_list.get(groupPosition))
					.get(childPosition);
			if (cardEntity.getHadSee() == 0) {
				firstSee = true;
			}
			int cardId = cardEntity.getCardId();
			Intent intent = new Intent(this,
					CardDetailActivity.class);

			intent.putExtra("cardId", cardId);

			startActivity(intent);
			return true;
		}

		/**
		 * Reads group_list and item_map on every call, so callers must rebuild both and then
		 * notify the adapter. Ids are plain positions, and hasStableIds is false.
		 */
		class MyExpandableListViewAdapter extends BaseExpandableListAdapter {
			
			

			@Override
			public int getGroupCount() {
				return group_list.size();
			}

			@Override
			public int getChildrenCount(int groupPosition) {
				return item_map.get(group_list.get(groupPosition)).size();
			}

			@Override
			public Object getGroup(int groupPosition) {
				return group_list.get(groupPosition);
			}

			@Override
			public Object getChild(int groupPosition, int childPosition) {
				return item_map.get(group_list.get(groupPosition)).get(
						childPosition);
			}

			@Override
			public long getGroupId(int groupPosition) {
				return groupPosition;
			}

			@Override
			public long getChildId(int groupPosition, int childPosition) {
				return childPosition;
			}

			@Override
			public boolean hasStableIds() {
				return false;
			}

			@Override
			public View getGroupView(int groupPosition, boolean isExpanded,
					View convertView, ViewGroup parent) {
				GroupHolder groupHolder;
				if (convertView == null) {
					View.inflate(CardActivityList.this,
							R.layout.card_activity_list_item1, null);
					convertView = View.inflate(CardActivityList.this,
							R.layout.card_activity_list_item0, null);
					groupHolder = new GroupHolder();
					groupHolder.cotentText = (TextView) convertView
							.findViewById(R.id.card_fragment_list_item0_navigate);
					convertView.setTag(groupHolder);
				} else {
					groupHolder = (GroupHolder) convertView.getTag();
				}
				groupHolder.cotentText.setText(group_list.get(groupPosition));
				// Header rows are tagged -1 for both group and child, which makes onItemLongClick
				// ignore long presses on them.
				convertView.setTag(R.id.tag_group, -1);
				convertView.setTag(R.id.tag_child, -1);
				return convertView;
			}

			@Override
			public View getChildView(int groupPosition, int childPosition,
					boolean isLastChild, View convertView, ViewGroup parent) {

				final CardEntityVo cev = item_map.get(
						group_list.get(groupPosition)).get(childPosition);
				CardHolder holder;
				if (convertView == null) {
					holder = new CardHolder();
					convertView = View.inflate(CardActivityList.this,
							R.layout.card_activity_list_item1, null);
					holder.logoView = (ImageView) convertView
							.findViewById(R.id.card_activity_list_item1_logo);
					holder.sexView = (ImageView) convertView
							.findViewById(R.id.card_activity_list_item1_sex);
					holder.nameView = (TextView) convertView
							.findViewById(R.id.card_activity_list_item1_name);
					holder.positionView = (TextView) convertView
							.findViewById(R.id.card_activity_list_item1_duty);
					holder.companyView = (TextView) convertView
							.findViewById(R.id.card_activity_list_item1_company);
					holder.timeView = (TextView) convertView
							.findViewById(R.id.card_activity_list_item1_time);
					holder.startView = (ImageView) convertView
							.findViewById(R.id.card_activity_list_item1_star);
					holder.phoneView = (ImageButton) convertView
							.findViewById(R.id.card_activity_list_item1_phone);
					convertView.setTag(holder);
				} else {
					holder = (CardHolder) convertView.getTag();
				}
				// The name is the nick when it is non-empty, otherwise contactsName, otherwise an
				// empty string. The empty case is needed because recycled rows still hold their
				// old text.
				if(cev.getNick() != null && cev.getNick().length() > 0){
	        		holder.nameView.setText(cev.getNick());
	        	}else if(cev.getContactsName() != null && cev.getContactsName().length() > 0){
	        		holder.nameView.setText(cev.getContactsName());
	        	}else{
	        		holder.nameView.setText("");
	        	}
				
				// The image URL is the stored logo with a "-100x100.jpg" suffix appended.
				imageLoader.displayImage(cev.getLogo() + "-100x100.jpg",
						holder.logoView, mOptions, null);
				
				holder.sexView
						.setImageResource(sexResId(cev));
				holder.positionView.setText(cev.getPosition());
				holder.companyView.setText(cev.getCompanyName());
				// remindTime is in seconds. Multiplying by 1000L gives long milliseconds without
				// int overflow, formatted as month-day hour:minute. A value of 0 or less shows the
				// no-reminder text.
				if(cev.getRemindTime() >0){
					holder.timeView.setText(TimeUtil.getStrTimeFromLong(cev.getRemindTime()*1000L, "MM-dd HH:mm"));
				}else{
					holder.timeView.setText("无提醒时间");
				}
				
				holder.startView.setImageResource(starResId(cev.getStar()));
				// A new listener is set on every bind, so the button in a recycled row dials the
				// card that row now shows.
				holder.phoneView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						System.out.println("****************打电话");
						// With more than one number a picker opens, with exactly one the call
						// starts directly, and with none nothing happens. cardEntity is set first
						// so that onRestart can open the edit screen after the call.
						if (cev.getTelsEntity().size() > 1) {
							CardActivityList.this.cardEntity = cev;
							GCListDialog.Builder builder = new GCListDialog.Builder(
									CardActivityList.this);
							builder.setTitleVisible(true);
							builder.setTitle("选择拨打电话");
							final CharSequence[] items = new String[cev
									.getTelsEntity().size()];
							cev.getTelsEntity().toArray(items);

							builder.setItems(items,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// hadPhone and the contacts refresh flag are set
											// before the call starts, so they are in place when
											// this activity restarts. ACTION_CALL dials at once
											// and needs the CALL_PHONE permission.
											hadPhone = true;
											GCApp.isContactsListRefresh = true;
											CharSequence phrase = items[which];
											Intent intent = new Intent(
													Intent.ACTION_CALL, Uri.parse("tel:"
													+ phrase));
											startActivity(intent);
										}
									});
							builder.create().show();
						}else if(cev.getTelsEntity().size() == 1){
							CardActivityList.this.cardEntity = cev;
							hadPhone = true;
							Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + cev.getTelsEntity().get(0)));
							startActivity(intent);
						}
					}
				});
				// The real positions are tagged on the row, so onItemLongClick can find the card
				// from the pressed view alone.
				convertView.setTag(R.id.tag_group, groupPosition);
				convertView.setTag(R.id.tag_child, childPosition);
				return convertView;
			}

			@Override
			public boolean isChildSelectable(int groupPosition,
					int childPosition) {
				return true;
			}

			class GroupHolder {
				public TextView cotentText;
				
			}

			class CardHolder {

				ImageView logoView;
				ImageView sexView;
				TextView nameView;
				TextView positionView;
				TextView companyView;
				TextView timeView;
				ImageView startView;
				ImageButton phoneView;

			}
		}
	/**
	 * A flat adapter over list that uses the same row layout and the same binding as the child
	 * rows, but sets no position tags.
	 */
	class CardAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// A position past the end gives null rather than throwing.
			return position < getCount() ? list.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final CardEntityVo cev = list.get(position);
			CardHolder holder;
			if(convertView == null){
				holder = new CardHolder();
				convertView = View.inflate(CardActivityList.this, R.layout.card_activity_list_item1, null);
				holder.logoView = (ImageView) convertView.findViewById(R.id.card_activity_list_item1_logo);
				holder.sexView = (ImageView) convertView.findViewById(R.id.card_activity_list_item1_sex);
				holder.nameView = (TextView) convertView.findViewById(R.id.card_activity_list_item1_name);
				holder.positionView = (TextView) convertView.findViewById(R.id.card_activity_list_item1_duty);
				holder.companyView = (TextView) convertView.findViewById(R.id.card_activity_list_item1_company);
				holder.timeView = (TextView) convertView.findViewById(R.id.card_activity_list_item1_time);
				holder.startView= (ImageView) convertView.findViewById(R.id.card_activity_list_item1_star);
				holder.phoneView = (ImageButton) convertView.findViewById(R.id.card_activity_list_item1_phone);
				convertView.setTag(holder);
			}else{
				holder = (CardHolder) convertView.getTag();
				
			}
			if(cev.getNick() != null && cev.getNick().length() > 0){
        		holder.nameView.setText(cev.getNick());
        	}else if(cev.getContactsName() != null && cev.getContactsName().length() > 0){
        		holder.nameView.setText(cev.getContactsName());
        	}else{
        		holder.nameView.setText("");
        	}
			imageLoader.displayImage(cev.getLogo() + "-100x100.jpg", holder.logoView, mOptions, null);
			
			holder.sexView.setImageResource(sexResId(cev));
			holder.positionView.setText(cev.getPosition());
			holder.companyView.setText(cev.getCompanyName());
			if(cev.getRemindTime() >0){
				holder.timeView.setText(TimeUtil.getStrTimeFromLong(cev.getRemindTime()*1000L, "MM-dd HH:mm"));
			}else{
				holder.timeView.setText("无提醒时间");
			}
			holder.startView.setImageResource(starResId(cev.getStar()));
			holder.phoneView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					System.out.println("****************打电话");
					// Same branching as the child rows: a picker for several numbers, a direct
					// call for one, nothing for none.
					if(cev.getTelsEntity().size() > 1){
						CardActivityList.this.cardEntity = cev;
						GCListDialog.Builder builder = new GCListDialog.Builder(CardActivityList.this);
						builder.setTitleVisible(true);
						builder.setTitle("选择拨打电话");
						final CharSequence[] items = new String[cev.getTelsEntity().size()];
						cev.getTelsEntity().toArray(items);
						
						builder.setItems(items, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								hadPhone = true;
								GCApp.isContactsListRefresh = true;
								CharSequence phrase = items[which];
								Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phrase));
								startActivity(intent);
							}
						});
						builder.create().show();
					}else if(cev.getTelsEntity().size() == 1){
						hadPhone = true;
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + cev.getTelsEntity().get(0)));
						startActivity(intent);
					}
					
					
				}
			});
			return convertView;
		}

		class CardHolder {

			ImageView logoView;
			ImageView sexView;
			TextView nameView;
			TextView positionView;
			TextView companyView;
			TextView timeView;
			ImageView startView;
			ImageButton phoneView;

		}
	}
	/**
	 * 长按名片操作，查看或者删除
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		
		// Positions come from the tags set in getGroupView and getChildView. A header's -1 tags
		// end the handler here, and the long press is still consumed.
		int groupPosition = (Integer) view.getTag(R.id.tag_group);
		int childPosition = (Integer) view.getTag(R.id.tag_child);
		if(groupPosition < 0 || childPosition < 0){
			return true;
		}else{
			cardEntity = item_map.get(group_list.get(groupPosition)).get(childPosition);
			GCListDialog.Builder builder = new GCListDialog.Builder(this);
			builder.setTitleVisible(true); 
			builder.setTitle("请选择");
			// Item 0 opens the detail screen as a tap does. Item 1 asks for confirmation and then
			// runs DelCardTask on cardEntity.
			final CharSequence[] items = new String[]{"查看","删除该名片"};
			builder.setItems(items, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which == 0){
						if(cardEntity.getHadSee() == 0){
							firstSee = true;
						}
						Intent intent = new Intent(CardActivityList.this,
								CardDetailActivity.class);

						intent.putExtra("cardId", cardEntity.getCardId());

						startActivity(intent);
					}else if(which == 1){
						new AlertDialog.Builder(CardActivityList.this).setTitle("提醒")
						.setMessage("您确定删除该名片?")
						.setNegativeButton("取消",null)
						.setPositiveButton("确定",new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										DelCardTask task = new DelCardTask();
										task.execute();
									}
								}).show();
						
					}
					
				}
			});
			builder.create().show();
		}
		
		return true;
	}
	
	/**
	 * Asks the delcard service to delete cardEntity and deletes the local row on success. It
	 * yields 0 when deleted, 2 for no response, a non-200 code or bad JSON, and passes 601 and 603
	 * to the error handlers.
	 */
	class DelCardTask extends AsyncTask<Void, Integer, Integer>{

		private ProgressDialog pd;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = ProgressDialog.show(CardActivityList.this, null, "正在执行...", true, false);
			// A touch outside dismisses the dialog. The task itself keeps running either way.
			pd.setCanceledOnTouchOutside(true);
		}
		@Override
		protected Integer doInBackground(Void... params) {
			ServiceUrl su = new ServiceUrl(
					"delcard");
			su.setServiceKey("pushno", "randcode", "uid", "id");
			su.setServiceValue(GCApp.getPushId(), GCApp.getUerVo().getRandCode(),
					String.valueOf(GCApp.getUerVo().getUid()),String.valueOf(cardEntity.getCardId()));
			ClientRequest client = new ClientRequest(getApplicationContext());
			String json = client.getJson(su.getServiceValue());
			if(json == null){
				return 2;
			}else{
				try {
					JSONObject jsonObj = new JSONObject(json);	
					int nCode = jsonObj.optInt("code");	
					if(nCode ==601){
						return 601;
					}else if(nCode == 603){
						return 603;
					}else if(nCode != 200){
						return 2;
					}else{
						// The local row is removed only once the server answers 200, so a failed
						// request leaves the card stored.
						delCardEntity(cardEntity.getCardId());
						return 0;
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return 2;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			pd.dismiss();
			if(result == 0){
				// On success the card leaves memory and the groups are rebuilt without re-reading
				// the database.
				list.remove(cardEntity);
				refreshData(list);
				refreshListView();
				Toast.makeText(CardActivityList.this, "已删除", Toast.LENGTH_SHORT).show();
			}else if(result == 2){
				Toast.makeText(CardActivityList.this, "删除失败", Toast.LENGTH_SHORT).show();
			}else if(result ==601){
				error601();
			}else if(result == 603){
				error603();
			}
		}
		
		
	}
	
	
	@Override
	public void onClick(View v) {
		
		// The refresh header forces isRefresh, so the task asks for changes since the newest local
		// lastDoTime even when cards already exist.
		if(v.getId() == R.id.card_fragemnt_head_refresh){
			isRefresh = true;
			GetDateTask task = new GetDateTask();
			task.execute();
		}
	}
	
	/**
	 * 获取名片列表
	 */
	class GetDateTask extends AsyncTask<Void, Integer, Integer> {

		private ProgressDialog pd;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Any visible error panel is hidden while loading.
			if (errorView != null) {
				errorView.setVisibility(View.GONE);
			}
			pd = ProgressDialog.show(CardActivityList.this, null,
					getResources().getString(R.string.loading_text), true, false);
			pd.setCanceledOnTouchOutside(true);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// With cards present and no refresh requested, no request is made. The task returns 1
			// and the list is only redrawn.
			if (!isRefresh
					&& (list != null && list.size() > 0)) {
				return 1;
			} else {
				ServiceUrl su = new ServiceUrl(
						"cardlist");
				// A refresh sends lastdotime as the largest local lastDoTime. Otherwise the full
				// list is requested, keyed only by push id, randcode and uid.
				if(isRefresh){
					int[] maxMin =getMaxMinLastDoTime();
					su.setServiceKey("pushno", "randcode", "uid", "lastdotime");
					su.setServiceValue(GCApp.getPushId(), GCApp.getUerVo().getRandCode(),
							String.valueOf(GCApp.getUerVo().getUid()),String.valueOf(maxMin[0]));
				}else{
					su.setServiceKey("pushno", "randcode", "uid");
					su.setServiceValue(GCApp.getPushId(), GCApp.getUerVo().getRandCode(),
							String.valueOf(GCApp.getUerVo().getUid()));
				}
				ClientRequest client = new ClientRequest(
						getApplicationContext());
				String json = client.getJson(su.getServiceValue());
				if (json == null) {
					return 2;
				} else {
					try {
						JSONObject jsonObj = new JSONObject(json);	
						int nCode = jsonObj.optInt("code");	
						// Codes 601 and 603 pass through and 204 is kept apart as no data. Any
						// other non-200 code becomes 2, and 200 stores the data and gives 0.
						if(nCode ==601){
							return 601;
						}else if(nCode == 603){
							return 603;
						}else if(nCode != 200){
							return nCode== 204 ? 204 : 2;
						}else{
							JSONArray jsonArr = jsonObj.getJSONArray("data");
							DatabaseAdapter.setDatabaseName("gcgain.db");
					        DatabaseAdapter adapterDB = DatabaseAdapter.getInstance(getApplicationContext());
							// Each returned card is inserted or updated by cardId, so existing
							// rows are overwritten and new ones are added. Local rows missing from
							// the response stay as they are.
							for(int i = 0; i < jsonArr.length(); i++){
								JSONObject innerObj = jsonArr.getJSONObject(i);
								Where where = new Where();
								where.and("cardId", innerObj.optInt("id"));
								ContentValues values = new ContentValues();
								values.put("cardId", innerObj.optInt("id"));
								values.put("logo", innerObj.optString("logo"));
								
								String nick = innerObj.optString("nick");
								String contactsName = innerObj.optString("name");
								values.put("nick", nick);
								values.put("contactsName",contactsName);
								// The group initial comes from the nick when it is non-empty,
								// otherwise from the name, through PinYinUtil.getFirstSpell.
								if (!(TextUtils.isEmpty(nick))) {
									values.put("initial",
											PinYinUtil.getFirstSpell(nick));	
								}else{
									values.put("initial",
											PinYinUtil.getFirstSpell(contactsName));	
								}
								// position is always written as an empty string.
								values.put("position", "");
								values.put("companyName", innerObj.optString("companyname"));
								values.put("companyId", innerObj.optInt("supcid"));
								values.put("remindTime", innerObj.optInt("alerttime"));
								values.put("lastDoTime", innerObj.optInt("lastdotime"));
								values.put("star", innerObj.optInt("star"));
								List<String> tels =  new ArrayList<String>();
								JSONArray innerArr = innerObj.getJSONArray("tel");
								// Each number goes through NumUtil.getNumEdtity, and a null result
								// is dropped. The kept numbers are stored serialized in the tels
								// column.
								for(int j=0; j < innerArr.length(); j++){
									String temp = NumUtil.getNumEdtity(innerArr.getString(j));
									if(temp != null){
										tels.add(temp);
									}
								}
								values.put("tels",SerializableInterface.serialize(tels));
								
								
								values.put("sex",innerObj.optInt("sex"));
								// userId ties the row to the signed-in user, so getEntityList
								// loads only that user's cards.
								values.put("userId", GCApp.getUerVo().getUid());
								adapterDB.doInsertOrUpdate("cardentity", values, where);
							}
							return 0;
						}
						
					} catch (JSONException e) {
						// A missing "data" or "tel" array also throws JSONException here and ends
						// as result 2.
						e.printStackTrace();
						return 2;
					}
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			pd.dismiss();
			// On 0 the table is re-read. An empty result shows the no-cards toast and the empty
			// panel before the synced toast.
			if(result == 0){
				isRefresh = false;
				getEntityList();
				if(list.size() == 0){
					Toast.makeText(CardActivityList.this,"您还没有添加名片", Toast.LENGTH_SHORT).show();
					initErrorTips(204);
				}
				refreshListView();
				
				Toast.makeText(CardActivityList.this, "名片已同步", Toast.LENGTH_SHORT).show();
				
			}else if(result == 1){
				refreshListView();
			}else if(result == 2){
				initErrorTips(2);
			}else if(result == 204){
				// 204 means the server had nothing to return, so local cards are reloaded. The
				// synced toast shows only for a refresh, because isRefresh is read before it is
				// cleared.
				getEntityList();
				if(list.size() == 0){
					Toast.makeText(CardActivityList.this,"您还没有添加名片", Toast.LENGTH_SHORT).show();
					initErrorTips(204);
				}else if(isRefresh){
					Toast.makeText(CardActivityList.this,"名片已同步", Toast.LENGTH_SHORT).show();
				}
				isRefresh = false;
				refreshListView();
				
					
			}else if(result ==601){
				// After the 601 handler runs, the retry panel is shown if no cards are loaded. 603
				// goes to error603Finish and skips the rest.
				error601Refresh();
				initErrorTips(601);
			}else if(result == 603){
				error603Finish();
				return;
			}
			
		}

		

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
	}
	




		
}
