/*
 * Static helpers that read and delete local rows of the inquiry and collection tables through the
 * shared androrm DatabaseAdapter. Each method opens the adapter, runs one query or delete, and
 * closes the cursor and adapter in finally. Failures are only printed, leaving the default result:
 * an empty list, false, or no change.
 */
package com.branolio.gain.personal;

import android.content.Context;
import android.database.Cursor;

import com.branolio.gain.vo.CollectionVo;
import com.branolio.gain.vo.InquiryVo;
import com.orm.androrm.DatabaseAdapter;
import com.orm.androrm.Where;
import com.orm.androrm.statement.Statement;
import com.orm.androrm.tovo.CreateVoBySqlite;

import java.util.ArrayList;
import java.util.List;

public class PersonalDBHelper {

	/**
	 * Returns the user's inquiries, latest endtime first, up to limit rows. In SQLite, LIMIT 0
	 * returns none and a negative limit returns all.
	 */
	public static List<InquiryVo> queryAllInquiry(Context context, int uid, int limit) {
		Cursor cursor = null;
		StringBuilder sb = new StringBuilder();
		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);
		List<InquiryVo> inquiries = new ArrayList<InquiryVo>();
		try {
			// The int values go in as decimal text. SQL keywords ignore case, so SElECT runs as
			// SELECT.
			sb.append("SElECT * FROM inquiry WHERE uid=").append(uid);
			sb.append(" ORDER BY endtime DESC LIMIT ").append(limit);
			dba.open();
			cursor = dba.query(sb.toString());
			if (cursor != null) {
				inquiries = CreateVoBySqlite.cursor2VOList(cursor, InquiryVo.class);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (dba != null) {
				dba.close();
			}
		}
		return inquiries;
	}

	/**
	 * True only for a stored inquiry that has not expired and whose server offer time is newer.
	 * For example, server 50 and local 40 give true, while 40 and 40 give false.
	 */
	public static boolean checkInquiryHasNewOffer(Context context, int uid, int eid, int lastdotime_server) {
		Cursor cursor = null;
		StringBuilder sb = new StringBuilder();
		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);
		boolean hasNewOffer = false;
		try {
			sb.append("SElECT * FROM inquiry ");
			sb.append("WHERE uid=").append(uid);
			sb.append(" AND eid=").append(eid);
			dba.open();
			cursor = dba.query(sb.toString());
			if (cursor != null) {
				InquiryVo iv = CreateVoBySqlite.cursor2VO(cursor, InquiryVo.class);
				if (iv != null) {
					// Endtime is in seconds. The 1000L literal makes the product a long, so a
					// value like 1,700,000,000 times 1000 does not overflow before it is compared
					// with currentTimeMillis.
					long endtime = iv.getEndTime() * 1000L;
					long nowTime = System.currentTimeMillis();
					int lastdotime_local = iv.getLastDoTime();
					// 询价未过期且本地存储的报价时间小于服务端的报价时间说明报价有更新
					if (endtime > nowTime && lastdotime_server > lastdotime_local) {
						hasNewOffer = true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (dba != null) {
				dba.close();
			}
		}
		return hasNewOffer;
	}

	/**
	 * Deletes every inquiry row with this eid, whatever its uid.
	 */
	public static void deleteInquiry(Context context, int eid) {
		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);
		try {
			dba.open();
			Where where = new Where();
			where.and(new Statement("eid", "=", eid));
			dba.delete("inquiry", where);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dba != null) {
				dba.close();
			}
		}
	}

	/**
	 * Returns the user's collection rows of one type, highest id first, up to limit rows.
	 */
	public static List<CollectionVo> queryAllCollection(Context context, int uid, int type, int limit) {
		Cursor cursor = null;
		StringBuilder sb = new StringBuilder();
		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);
		List<CollectionVo> collcetions = new ArrayList<CollectionVo>();
		try {
			sb.append("SElECT * FROM collection ");
			sb.append("WHERE uid=").append(uid);
			sb.append(" AND type=").append(type);
			sb.append(" ORDER BY id DESC LIMIT ").append(limit);
			dba.open();
			cursor = dba.query(sb.toString());
			if (cursor != null) {
				collcetions = CreateVoBySqlite.cursor2VOList(cursor, CollectionVo.class);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (dba != null) {
				dba.close();
			}
		}
		return collcetions;
	}

	/**
	 * Both id and uid must match, so another user's row with the same id stays.
	 */
	public static void deleteFromCollection(Context context, int id, int uid) {
		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);
		try {
			dba.open();
			Where where = new Where();
			where.and(new Statement("id", "=", id));
			where.and(new Statement("uid", "=", uid));
			dba.delete("collection", where);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dba != null) {
				dba.close();
			}
		}
	}
}
