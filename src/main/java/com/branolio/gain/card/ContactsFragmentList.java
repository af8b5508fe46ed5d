/*
 * Lists every contact row stored in the local "contactsdetail" SQLite table and reloads it on
 * first build, on resume when the global refresh flag is set, and when the fragment becomes
 * visible. Tapping a row marks it as seen, both in memory and in the table, and opens the detail
 * screen. A long press offers the same view action or a delete. The phone button dials directly or
 * lets the user pick from several numbers. The fields contactsDetail and hadPhone carry state from
 * a dial into onResume, which then opens the edit screen for the contact just called. The list
 * field is shared by the adapter and all handlers, and it is replaced on every reload.
 */
package com.branolio.gain.card;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.personal.LoginActivity;
import com.branolio.gain.util.CommonUtil;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.util.TimeUtil;
import com.branolio.gain.vo.ContactsDetailVo;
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

/**
 * 通讯录的列表
 */
public class ContactsFragmentList extends Fragment implements View.OnClickListener,AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener{
	
	public static final String TAG = "ContactsFragmentList";
	private ListView listView;
	private TextView cardVeiw;
    private CardAdapter adapter;  
    private List<ContactsDetailVo> list;  
	/**
	 * Contact last tapped, long-pressed or dialled; onResume sends it to the edit screen and the
	 * long-press dialog callback acts on it.
	 */
	private ContactsDetailVo contactsDetail;
	private LinearLayout errorView;
	/**
	 * Set just before a call starts; onResume consumes it once so the edit screen opens on return
	 * from the call.
	 */
	private boolean hadPhone;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Built in onCreateView before the adapter exists, because every getView passes it to
	 * displayImage.
	 */
	private DisplayImageOptions mOptions;
	
	public static ContactsFragmentList newInstance(){
		ContactsFragmentList rfl=new ContactsFragmentList();
		return rfl;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}
	
	public void onPause(){
		super.onPause();
		StatService.onPause(this);
	} 
	
	public void onResume(){
		super.onResume();
		StatService.onResume(this);
		// Dialling also sets GCApp.isContactsListRefresh, and this branch leaves that flag set, so
		// the list reloads on the following resume, such as on return from the edit screen.
		if(hadPhone){
			hadPhone = false;
			Intent intent = new Intent(getActivity(),ContactsEditActivity.class);
			intent.putExtra("contactsDetail", contactsDetail);
			intent.putExtra("isPhone", true);
			startActivity(intent);
		} else if (GCApp.isContactsListRefresh == true) {
			// The call replaces the list object, and the adapter reads the field on each call, so
			// this notify shows the new rows.
			getContactsList();
			adapter.notifyDataSetChanged();
			GCApp.isContactsListRefresh = false;
		}
	}
	
	@SuppressWarnings("deprecation")
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
		View layout = inflater.inflate(R.layout.card_contacts_fragment_list, null);
		mOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.nopic_100_loading)
				.showImageForEmptyUri(R.drawable.nopic_100)
				.showImageOnFail(R.drawable.nopic_100)
				.cacheOnDisc(true).cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build(); 
		// initViews must run before getContactsList, which may show the error panel through
		// errorView; the adapter is created after the load because getCount reads list.
		initViews(layout);
		initListener();
		getContactsList();
		adapter = new CardAdapter();
		listView.setAdapter(adapter);
		return layout;
	}
	
	private void initViews(View layout){
		listView = (ListView)layout.findViewById(R.id.card_contacts_fragemnt_listView);
		cardVeiw = (TextView)layout.findViewById(R.id.card_contacts_fragemnt_head_card);
		errorView = (LinearLayout)layout.findViewById(R.id.contacts_list_error);
	}
	
	private void initListener(){
		cardVeiw.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
	}
	
	private void initErrorTips(){
		errorView.setVisibility(View.VISIBLE);
		TextView tips0View = (TextView) errorView.findViewById(R.id.error_tips0);
		TextView tips1View = (TextView) errorView.findViewById(R.id.error_tips1);
		tips0View.setVisibility(View.VISIBLE);
		tips0View.setText(CommonUtil.getAlertMessage(getActivity(), "NULLContactHistory"));
		tips1View.setVisibility(View.GONE);
	}
	
	/**
	 * Opens the database, reads all columns of every row into ContactsDetailVo objects, then
	 * closes cursor and database; an empty result shows the "no contacts" tips panel.
	 */
	private void getContactsList(){
		// The database name is set again before each getInstance, as every database access in
		// these files does.
		DatabaseAdapter.setDatabaseName("gcgain.db");
		DatabaseAdapter adapterDB = DatabaseAdapter.getInstance(getActivity().getApplicationContext());  
		SelectStatement ss = new SelectStatement();
		ss.select("*");
		ss.from("contactsdetail");
		adapterDB.open();
		Cursor cs = adapterDB.query(ss);
		list = CreateVoBySqlite.cursor2VOList(cs, ContactsDetailVo.class);
		cs.close();
		adapterDB.close();
		if(list.size() == 0){
			initErrorTips();
		} else if (errorView != null) {
			errorView.setVisibility(View.GONE);
		}
	}
    
    /**
     * Maps a star count of 0 to 5 to its drawable; any other value, for example -1 or 7, falls
     * back to the zero-star image.
     */
    private int starResId(int starNum){
    	int resId;
    	switch (starNum) {
    	case 0:
    		resId = R.drawable.star_show0;
    		break;
		case 1:
			resId = R.drawable.star_show1;
			break;
		case 2:
			resId = R.drawable.star_show2;
			break;
		case 3:
			resId = R.drawable.star_show3;
			break;
		case 4:
			resId = R.drawable.star_show4;
			break;
		case 5:
			resId = R.drawable.star_show5;
			break;
		default:
			resId = R.drawable.star_show0;
			break;
		}
    	return resId;
    }
    
    //未读时显示未读标记，否则显示性别图标
    private int sexResId(ContactsDetailVo cardEntity){
    	int resId;
    	if(cardEntity.getHadSee() == 0){
    		resId = R.drawable.ico_poin_on;
    	} else {
    		// Any sex value other than 2, such as 0 or 1, gets the male icon.
    		if(cardEntity.getSex() == 2){
    			resId = R.drawable.ico_sex_lady;
    		} else {
    			resId = R.drawable.ico_sex_male;
    		}
    	}
    	return resId;
    }
	
	/**
	 * Binds the outer list field row by row; it holds no copy, so changes to list followed by
	 * notifyDataSetChanged are what update the screen.
	 */
	class CardAdapter extends BaseAdapter{  
        
        @Override  
        public int getCount() {   
            return list.size();  
        }  
  
        @Override  
        public Object getItem(int position) {   
            // Returns null for a position at or past the end instead of throwing.
            return position<getCount()?list.get(position):null;  
        }  
        
        @Override  
        public long getItemId(int position) {   
            return position;  
        }  
        
        @Override  
        public View getView(int position, View convertView, ViewGroup parent) {
        	final ContactsDetailVo cev = list.get(position);
        	final CardHolder holder;
        	// A recycled row reuses the views cached in its tag; only a new row is inflated and
        	// looked up.
        	if(convertView==null){
        		holder=new CardHolder();   
        		convertView=View.inflate(getActivity(), R.layout.card_fragment_list_item1, null);
        		holder.logoView=(ImageView)convertView.findViewById(R.id.card_fragment_list_item1_logo);	
        		holder.sexView=(ImageView)convertView.findViewById(R.id.card_fragment_list_item1_sex);
        		holder.nameView=(TextView)convertView.findViewById(R.id.card_fragment_list_item1_name);
        		holder.positionView=(TextView)convertView.findViewById(R.id.card_fragment_list_item1_duty);
        		holder.companyView=(TextView)convertView.findViewById(R.id.card_fragment_list_item1_company);
        		holder.timeView=(TextView)convertView.findViewById(R.id.card_fragment_list_item1_time);
        		holder.starView=(ImageView)convertView.findViewById(R.id.card_fragment_list_item1_star);
        		holder.phoneNumView=(TextView)convertView.findViewById(R.id.card_fragment_list_item1_phone_num);
        		holder.phoneView=(ImageButton)convertView.findViewById(R.id.card_fragment_list_item1_phone);
        		convertView.setTag(holder);
        	}else{
        		holder=(CardHolder)convertView.getTag();
        	}
        	
        	// Prefers the nick, then contactsName, else an empty name; for example, nick "" and
        	// contactsName "Li" shows "Li".
        	if(cev.getNick()!=null && cev.getNick().length()>0){
        		holder.nameView.setText(cev.getNick());
        	}else if(cev.getContactsName()!=null && cev.getContactsName().length()>0){
        		holder.nameView.setText(cev.getContactsName());
        	}else{
        		holder.nameView.setText("");
        	}
        	
        	// The "-100x100.jpg" suffix is appended to the stored logo address; mOptions supplies
        	// the loading and failure placeholders.
        	imageLoader.displayImage(cev.getLogo()+"-100x100.jpg", holder.logoView, mOptions, null);
        	
        	holder.sexView.setImageResource(sexResId(cev));
        	holder.positionView.setText(cev.getPosition());
        	holder.companyView.setText(cev.getCompany());
        	// lastCallTime is in seconds; the 1000L makes the multiply long, so 1,500,000,000 s
        	// becomes 1,500,000,000,000 ms without int overflow.
        	holder.timeView.setText(TimeUtil.getStrTimeFromLong(cev.getLastCallTime()*1000L, "MM-dd HH:mm"));
        	holder.phoneNumView.setText(cev.getCallNum()+"");
        	holder.starView.setImageResource(starResId(cev.getStart()));
        	// A fresh listener is set on each bind because a recycled button must dial the contact
        	// now shown, not the earlier one.
        	holder.phoneView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With more than one number a chooser is shown, with exactly one the call
					// starts directly, and with none the click does nothing.
					if(cev.getTelsEntity().size()>1){
						contactsDetail = cev;
						GCListDialog.Builder builder = new GCListDialog.Builder(getActivity());
						builder.setTitleVisible(true);
						builder.setTitle("选择拨打电话");
						List<String> temp = new ArrayList<String>();
						for(String s : cev.getTelsEntity()){
							if(s.length()>0){
								temp.add(s);
							}
						}
						// The array is sized after empty numbers are filtered out, so `which` in
						// the callback indexes only real numbers.
						final CharSequence[] items = new String[temp.size()];
						temp.toArray(items);
						builder.setItems(items, new DialogInterface.OnClickListener() {                    
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both flags are set before the call starts so that, on return,
								// onResume opens the edit screen and the list later reloads.
								hadPhone = true;
								GCApp.isContactsListRefresh = true;
								CharSequence phrase = items[which];
								// ACTION_CALL places the call at once, without the dialer
								// confirmation step.
								Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" +phrase));
								startActivity(intent);
							}
						});
						builder.create().show();
					} else if(cev.getTelsEntity().size()==1){
						contactsDetail = cev;
						hadPhone = true;
						GCApp.isContactsListRefresh = true;
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+cev.getTelsEntity().get(0)));
						startActivity(intent);
					}
				}
        	});
        	return convertView;
        }  
          
        class CardHolder{  
            ImageView logoView;  
            ImageView sexView;  
            TextView nameView;
            TextView positionView;
            TextView companyView;
            TextView timeView;
            TextView phoneNumView;
            ImageView starView;
            ImageButton phoneView;
        } 
    } 
    
    /**
     * Removes the contactsdetail rows whose mId equals the given id.
     */
    private void delContacts(int mId){
		DatabaseAdapter.setDatabaseName("gcgain.db");
		DatabaseAdapter adapterDB = DatabaseAdapter.getInstance(getActivity().getApplicationContext());
		Where where = new Where();
		where.and("mId", mId);
		adapterDB.delete("contactsdetail", where);
	}

	@Override
	public void onClick(View v) {
		int btnId = v.getId();
		if(btnId == R.id.card_contacts_fragemnt_head_card){
			// No user object means no login: the dialog's confirm button opens LoginActivity, and
			// cancel only closes it.
			if(GCApp.getUerVo()==null){
				new AlertDialog.Builder(getActivity()).setTitle("提醒")
				.setMessage("请登录后继续")
				.setNegativeButton("取消",null)
				.setPositiveButton("确定",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(getActivity(),LoginActivity.class);
						startActivity(intent);
					}
				}).show();
			}else{
				Intent intent = new Intent(getActivity(),CardActivityList.class);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// arg2 is the row position, used as an index into list.
		contactsDetail = list.get(arg2);
		// An unread contact is marked seen in memory first, so the refresh swaps the unread dot
		// for the sex icon; the row matched by companyId and contactsName is then updated in the
		// table.
		if(contactsDetail.getHadSee()==0){
			contactsDetail.setHadSee(1);
			adapter.notifyDataSetChanged();
			DatabaseAdapter.setDatabaseName("gcgain.db");
			DatabaseAdapter adapterDB = DatabaseAdapter.getInstance(getActivity().getApplicationContext());
			Where where = new Where();
			where.and("companyId", contactsDetail.getCompanyId());
			where.and("contactsName", contactsDetail.getContactsName());
			ContentValues values = new ContentValues();
			values.put("hadSee",1);
			adapterDB.doInsertOrUpdate("contactsdetail", values, where);
		}
		Intent intent = new Intent(getActivity(),ContactsDetailActivity.class);
		intent.putExtra("contactsDetail", contactsDetail);
		startActivity(intent);
	}
	
	/**
	 * Returning true consumes the long press, so onItemClick does not also fire for it.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
		contactsDetail = list.get(arg2);
		GCListDialog.Builder builder = new GCListDialog.Builder(getActivity());
		builder.setTitleVisible(true);
		builder.setTitle("请选择");
		final CharSequence[] items = {"查看","删除该联系人"};
		builder.setItems(items, new DialogInterface.OnClickListener() {           
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Option 0 repeats the tap behaviour; option 1 deletes the contact.
				if(which == 0){
					if(contactsDetail.getHadSee()==0){
						contactsDetail.setHadSee(1);
						adapter.notifyDataSetChanged();
						DatabaseAdapter.setDatabaseName("gcgain.db");
						DatabaseAdapter adapterDB = DatabaseAdapter.getInstance(getActivity().getApplicationContext());
						Where where = new Where();
						where.and("companyId", contactsDetail.getCompanyId());
						where.and("contactsName", contactsDetail.getContactsName());
						ContentValues values = new ContentValues();
						values.put("hadSee",1);
						adapterDB.doInsertOrUpdate("contactsdetail", values, where);
					}
					Intent intent = new Intent(getActivity(),ContactsDetailActivity.class);
					intent.putExtra("contactsDetail", contactsDetail);
					startActivity(intent);
				} else if(which == 1){
					// The row leaves the in-memory list and the screen before its database row is
					// removed by mId.
					list.remove(contactsDetail);
					adapter.notifyDataSetChanged();
					delContacts(contactsDetail.getmId());
				}
			}
		});
		builder.create().show();
		return true;
	}
	
	/**
	 * Used as a visibility hook: the root view is hidden while not shown and reloaded when shown;
	 * before onCreateView getView is null and nothing happens.
	 */
	@Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if(this.getView() != null) {
            this.getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
            if(menuVisible){
            	getContactsList();
	            adapter.notifyDataSetChanged();
            }
        }
    }

}
