/*
 * Counts calls per contact: each broadcast with a "cardDetail" extra looks up the contactsdetail
 * row with the same companyId and contactsName. It takes that row's callNum plus one, or 1 when no
 * row exists, and writes the card's fields with the new count back through an insert-or-update on
 * the same key.
 */
package com.branolio.gain.card;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.branolio.gain.vo.CardDetailVo;
import com.branolio.gain.vo.ContactsDetailVo;
import com.orm.androrm.DatabaseAdapter;
import com.orm.androrm.Where;
import com.orm.androrm.statement.SelectStatement;
import com.orm.androrm.tovo.CreateVoBySqlite;

public class PhoneReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		CardDetailVo cardDetail = (CardDetailVo)intent.getSerializableExtra("cardDetail");
		int callNum = 0;
		DatabaseAdapter.setDatabaseName("gcgain.db");
		DatabaseAdapter adapterDB = DatabaseAdapter.getInstance(context.getApplicationContext());  
		SelectStatement ss = new SelectStatement();
		ss.select("*");
		ss.from("contactsdetail");
		Where where = new Where();
		where.and("companyId", cardDetail.getCompanyId());
		where.and("contactsName", cardDetail.getContactsName());
		ss.where(where);
		adapterDB.open();
		Cursor cs = adapterDB.query(ss);
		ContactsDetailVo cdv = CreateVoBySqlite.cursor2VO(cs, ContactsDetailVo.class);
		cs.close();
		adapterDB.close();
		// For example, a stored callNum of 3 becomes 4, and a first call becomes 1.
		if(cdv != null){
			callNum = cdv.getCallNum()+1;
		} else {
			callNum = callNum+1;
		}
		ContentValues values = new ContentValues();
		values.put("companyId",cardDetail.getCompanyId());
		values.put("userId",cardDetail.getUserId());
		values.put("contactsName",cardDetail.getContactsName());
		values.put("logo",cardDetail.getLogo());
		values.put("nick",cardDetail.getNick());
		values.put("position",cardDetail.getPosition());
		values.put("company",cardDetail.getCompanyName());
		// The card's sysTime becomes lastCallTime, which the contact list reads as seconds.
		values.put("lastCallTime",cardDetail.getSysTime());
		values.put("start",cardDetail.getStart());
		values.put("tels",cardDetail.getTels());
		values.put("remark",cardDetail.getRemark());
		values.put("callNum",callNum);
		values.put("sex",cardDetail.getSex());
		// The same where clause used for the lookup is the upsert key, so repeated calls for one
		// contact update one row.
		adapterDB.doInsertOrUpdate("contactsdetail", values, where);
	}

}
