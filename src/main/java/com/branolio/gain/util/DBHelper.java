/*
 * Central access point for the app's SQLite data: an ORM-managed database holding accounts and
 * related records, plus read-only lookup databases shipped in assets. initDatabase registers the
 * model classes, names the database, sets version 2 with this object as the upgrade callback, and
 * then encrypts any plaintext account rows. The account methods keep username, password, mobile
 * and email AES-encrypted through CommonUtil, decrypt them on read, and let deleteExcessAccount
 * trim the user table to the newest ten rows. Area, category, keyword and banned-word lookups go
 * through openDBFromFile, which copies a bundled database out of assets on first use. Each public
 * method opens and closes its own connection, so no handle is shared between calls.
 */
package com.branolio.gain.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.branolio.gain.bean.CardDetail;
import com.branolio.gain.bean.CardEntity;
import com.branolio.gain.bean.Collection;
import com.branolio.gain.bean.ComInfo;
import com.branolio.gain.bean.ContactsDetail;
import com.branolio.gain.bean.Inquiry;
import com.branolio.gain.bean.RecentBrowse;
import com.branolio.gain.bean.SearchHistory;
import com.branolio.gain.bean.User;
import com.branolio.gain.vo.CityVo;
import com.branolio.gain.vo.ComInfoVo;
import com.branolio.gain.vo.KeyWordVo;
import com.branolio.gain.vo.ProductCategoryVo;
import com.branolio.gain.vo.ProvinceVo;
import com.branolio.gain.vo.UserVo;
import com.orm.androrm.DatabaseAdapter;
import com.orm.androrm.DatabaseHelper;
import com.orm.androrm.Model;
import com.orm.androrm.Where;
import com.orm.androrm.statement.SelectStatement;
import com.orm.androrm.statement.Statement;
import com.orm.androrm.tovo.CreateVoBySqlite;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Implements the adapter's upgrade interface so schema migrations for this database arrive through
 * doUpgrade.
 */
public class DBHelper implements DatabaseHelper.DatabaseUpgradeIntf {
	private static final String TAG = DBHelper.class.getSimpleName();

	/**
	 * Number of newest user rows deleteExcessAccount keeps; it is used both in the count test and
	 * as the OFFSET that skips the kept rows.
	 */
	private static final int ACCOUNT_LIMIT = 10;
	/**
	 * Bytes read per step when copying an asset database to disk.
	 */
	private static final int BUFFER_SIZE = 1024;

	/**
	 * The database name is set before getInstance so the instance built there uses it. The models
	 * are registered before encryptAccount runs, because that step queries the user table.
	 */
	public void initDatabase(Context context) {
		List<Class<? extends Model>> models = new ArrayList<Class<? extends Model>>();
		models.add(SearchHistory.class);
		models.add(RecentBrowse.class);
		models.add(User.class);
		models.add(ComInfo.class);
		models.add(Inquiry.class);
		models.add(Collection.class);
		models.add(CardDetail.class);
		models.add(ContactsDetail.class);
		models.add(CardEntity.class);

		DatabaseAdapter.setDatabaseName("gcgain.db");
		// Version 2 with this object as callback; a database still at version 1 reaches
		// upgradeFromVersion1 through doUpgrade.
		DatabaseAdapter dba = DatabaseAdapter.getInstance(context,
				2, this);
		dba.setModels(models);

		// Encrypt stored plaintext accounts with AES
		encryptAccount(context);
	}

	// 判断数据表是否为空的方法
	public static boolean isTableDataEmpty(Context context, String tableName) {
		// Starts as true, so an empty or null table name, a null cursor, or any exception all
		// report the table as empty. Only a cursor with at least one row returns false.
		boolean ret = true;
		if (!TextUtils.isEmpty(tableName)) {
			// Selects every row only in order to count them, so the cost grows with the size of
			// the table.
			SelectStatement ss = new SelectStatement();
			ss.from(tableName);

			DatabaseAdapter dba = DatabaseAdapter.getInstance(context);
			Cursor c = null;
			try {
				dba.open();
				c = dba.query(ss);
				if (null != c) {
					int num = c.getCount();
					if (num > 0) {
						ret = false;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
				if (dba != null) {
					dba.close();
				}
			}
		}
		return ret;
	}

	/**
	 * Returns an open handle on the named database under Constants.SYSTEM_DB_PATH, or null on any
	 * failure, which is why every caller checks for null. The caller owns the handle and must
	 * close it.
	 */
	private static SQLiteDatabase openDBFromFile(Context context, String dbfile) {
		SQLiteDatabase db = null;
		String dbFilePath = Constants.SYSTEM_DB_PATH + "/" + dbfile;
		int count;

		try {
			File file = new File(dbFilePath);
			// Copies only when the file is absent. An existing file is never replaced from assets,
			// so a changed asset database takes effect only after the old file is removed.
			if (!file.exists()) {
				InputStream is = context.getAssets().open("database/" + dbfile);
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(dbFilePath);
					byte[] data = new byte[BUFFER_SIZE];
					// read returns -1 at end of stream, so the loop ends on any count of zero or
					// less.
					while ((count = is.read(data)) > 0) {
						fos.write(data, 0, count);
						fos.flush();
					}
					fos.close();
				} catch (IOException e) {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException ignored) {
						}
					}
					// A partly written copy is deleted before rethrowing, so the next call copies
					// again instead of opening a truncated file.
					file.delete();
					throw e;
				} finally {
					// Closes the asset stream on success and on failure alike.
					is.close();
				}
			}
			db = SQLiteDatabase.openOrCreateDatabase(dbFilePath, null);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "DB File not found");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, "IO exception");
			e.printStackTrace();
		} catch (Exception e) {
			Log.e(TAG, "exception " + e.toString());
		}

		return db;
	}

	public static List<UserVo> queryAccounts(Context context) {
		Cursor c = null;
		List<UserVo> accounts = new ArrayList<UserVo>();
		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);

		try {
			dba.open();
			// mId DESC puts the most recently inserted account first. Username, password, mobile
			// and, for email accounts, email are decrypted here.
			c = dba.query("SElECT * FROM user ORDER BY mId DESC");
			if (c == null)
				return accounts;

			// Maps each cursor row to a UserVo by column name; the values are still ciphertext at
			// this point.
			accounts = CreateVoBySqlite.cursor2VOList(c, UserVo.class);
			if (accounts.isEmpty()) {
				return accounts;
			}

			int size = accounts.size();
			for (int i = 0; i < size; i++) {
				UserVo account = accounts.get(i);

				String encryptedUser = account.getUsername();
				String username = CommonUtil.AESDecrypt(context, encryptedUser);
				account.setUsername(username);

				String encryptedPasswd = account.getPasswd();
				String passwd = CommonUtil.AESDecrypt(context, encryptedPasswd);
				account.setPasswd(passwd);

				String encryptedMobile = account.getMobile();
				String mobile = CommonUtil.AESDecrypt(context, encryptedMobile);
				account.setMobile(mobile);

				// Email is decrypted only for rows with is_email 1 and a non-empty value; for
				// other rows it is returned exactly as stored.
				if (account.getIsEmail() == 1) {
					String encryptedEmail = account.getEmail();
					if (!TextUtils.isEmpty(encryptedEmail)) {
						String email = CommonUtil.AESDecrypt(context,
								encryptedEmail);
						account.setEmail(email);
					}
				}

				accounts.set(i, account);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
			if (dba != null) {
				dba.close();
			}
		}

		return accounts;
	}

	/**
	 * Finds an account from an identifier that is already encrypted. The identifier is decrypted
	 * only to choose the column; the SQL compares the ciphertext itself, so a match needs the
	 * stored value to equal this exact string. Returns null when no row matches or when the stored
	 * username decrypts to empty.
	 */
	public static UserVo queryAccountByEncryptedUin(Context context,
			String encryptedUin) {
		Cursor c = null;
		UserVo account = null;
		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);

		try {
			StringBuilder sb = new StringBuilder();
			sb.append("SElECT * FROM user WHERE ");

			String uin = CommonUtil.AESDecrypt(context, encryptedUin);
			// An identifier that passes the mobile check is matched against the mobile column;
			// anything else is matched against username.
			if (RegexUtil.isMobile(uin)) {
				sb.append("mobile='");
				sb.append(encryptedUin);
				sb.append("'");
			} else {
				sb.append("username='");
				sb.append(encryptedUin);
				sb.append("'");
			}

			dba.open();
			c = dba.query(sb.toString());
			if (c == null)
				return account;

			// Maps the result to a single UserVo; null here means no row was found.
			account = CreateVoBySqlite.cursor2VO(c, UserVo.class);
			if (account == null)
				return account;

			String encryptedUsername = account.getUsername();
			String username = CommonUtil.AESDecrypt(context, encryptedUsername);
			// A username that does not decrypt is treated the same as no match, so callers never
			// receive a half-decrypted account.
			if (TextUtils.isEmpty(username)) {
				return null;
			}
			account.setUsername(username);

			String encryptedPasswd = account.getPasswd();
			String passwd = CommonUtil.AESDecrypt(context, encryptedPasswd);
			account.setPasswd(passwd);

			String encryptedMobile = account.getMobile();
			// Unlike queryAccounts, an empty mobile is left untouched instead of being passed to
			// decryption.
			if (!TextUtils.isEmpty(encryptedMobile)) {
				String mobile = CommonUtil.AESDecrypt(context, encryptedMobile);
				account.setMobile(mobile);
			}

			int isEmail = account.getIsEmail();
			if (isEmail == 1) {
				String encryptedEmail = account.getEmail();
				if (!TextUtils.isEmpty(encryptedEmail)) {
					String email = CommonUtil.AESDecrypt(context,
							encryptedEmail);
					account.setEmail(email);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
			if (dba != null) {
				dba.close();
			}
		}

		return account;
	}

	/**
	 * Same lookup as queryAccountByEncryptedUin, but takes plaintext. The value is encrypted to
	 * build the comparison, and the column is chosen from the plaintext, so this only finds rows
	 * whose stored ciphertext equals a fresh encryption of the same input.
	 */
	public static UserVo queryAccountByClearUin(Context context, String uin) {
		Cursor c = null;
		UserVo account = null;
		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);

		try {
			StringBuilder sb = new StringBuilder();
			sb.append("SElECT * FROM user WHERE ");

			String encryptedUin = CommonUtil.AESEncrypt(context, uin);
			if (RegexUtil.isMobile(uin)) {
				sb.append("mobile='");
				sb.append(encryptedUin);
				sb.append("'");
			} else {
				sb.append("username='");
				sb.append(encryptedUin);
				sb.append("'");
			}

			dba.open();
			c = dba.query(sb.toString());
			if (c == null)
				return account;

			account = CreateVoBySqlite.cursor2VO(c, UserVo.class);
			if (account == null)
				return account;

			String encryptedUsername = account.getUsername();
			String username = CommonUtil.AESDecrypt(context, encryptedUsername);
			if (TextUtils.isEmpty(username)) {
				return null;
			}
			account.setUsername(username);

			String encryptedPasswd = account.getPasswd();
			String passwd = CommonUtil.AESDecrypt(context, encryptedPasswd);
			account.setPasswd(passwd);

			String encryptedMobile = account.getMobile();
			if (!TextUtils.isEmpty(encryptedMobile)) {
				String mobile = CommonUtil.AESDecrypt(context, encryptedMobile);
				account.setMobile(mobile);
			}

			int isEmail = account.getIsEmail();
			if (isEmail == 1) {
				String encryptedEmail = account.getEmail();
				if (!TextUtils.isEmpty(encryptedEmail)) {
					String email = CommonUtil.AESDecrypt(context,
							encryptedEmail);
					account.setEmail(email);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
			if (dba != null) {
				dba.close();
			}
		}

		return account;
	}

	/**
	 * Removes every user row with this uid; if none exist it does nothing. Any exception is
	 * printed and swallowed.
	 */
	public static void deleteAccount(Context context, int uid) {
		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);

		try {
			StringBuilder sb = new StringBuilder();
			sb.append("DELETE FROM user WHERE uid=");
			sb.append(uid);

			dba.open();
			dba.exec(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dba != null) {
				dba.close();
			}
		}
	}

	/**
	 * Empties the user table and resets its entry in SQLite's sqlite_sequence, so the next
	 * AUTOINCREMENT key starts again at 1. The mId DESC ordering used elsewhere therefore restarts
	 * from the new rows.
	 */
	public static void clearUser(Context context) {
		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);

		try {
			dba.open();
			dba.exec("DELETE FROM user");
			dba.exec("UPDATE sqlite_sequence SET seq=0 WHERE name='user'");
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (dba != null) {
				dba.close();
			}
		}
	}

	/**
	 * One-pass migration run from initDatabase that rewrites each plaintext user row in place with
	 * encrypted values, using the row's mId as the key.
	 */
	private static void encryptAccount(Context context) {
		Cursor c = null;
		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);
		ContentValues cvs = null;

		try {
			dba.open();
			c = dba.query("SElECT * FROM user");
			while (c.moveToNext()) {
				String mId = c.getString(c.getColumnIndexOrThrow("mId"));
				String username = c.getString(c
						.getColumnIndexOrThrow("username"));
				// Rows with an empty username, or one that already decrypts, are skipped. Since
				// initDatabase calls this on every start, this test is the only thing that keeps a
				// row from being encrypted again.
				if (TextUtils.isEmpty(username) || !TextUtils.isEmpty(CommonUtil.AESDecrypt(context, username))) {
					continue;
				}

				String encryptedUsername = CommonUtil.AESEncrypt(context,
						username);

				// The password is encrypted without an emptiness check, while mobile and email are
				// written only when non-empty.
				String passwd = c.getString(c.getColumnIndexOrThrow("passwd"));
				String encryptedPasswd = CommonUtil.AESEncrypt(context, passwd);

				String mobile = c.getString(c.getColumnIndexOrThrow("mobile"));
				int isEmail = c.getInt(c.getColumnIndexOrThrow("is_email"));

				cvs = new ContentValues();
				cvs.put("username", encryptedUsername);
				cvs.put("passwd", encryptedPasswd);

				// An empty mobile keeps its stored value and is not added to the update.
				if (!TextUtils.isEmpty(mobile)) {
					String encryptedMobile = CommonUtil.AESEncrypt(context,
							mobile);
					cvs.put("mobile", encryptedMobile);
				}

				if (isEmail == 1) {
					String email = c.getString(c.getColumnIndexOrThrow("email"));
					if (!TextUtils.isEmpty(email)) {
						String encryptedEmail = CommonUtil.AESEncrypt(context,
								email);
						cvs.put("email", encryptedEmail);
					}
				}

				// The mId condition points the write at the row just read, so other rows are left
				// untouched.
				Where where = new Where();
				where.and(new Statement("mId", "=", mId));
				dba.doInsertOrUpdate("user", cvs, where);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
			if (dba != null) {
				dba.close();
			}
		}
	}

	/**
	 * Limit to 10 accounts in DB, delete other
	 * 
	 * @param context
	 */
	public static void deleteExcessAccount(Context context) {
		// Worked example with 13 rows: COUNT is 13, which is over 10; the subquery orders newest
		// first, and LIMIT 13 OFFSET 10 yields the 3 oldest uids, which are deleted. With 10 or
		// fewer rows the first condition is false and nothing is removed. Because rows are matched
		// on uid, a newer row sharing a uid with one of those old rows is deleted too.
		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);

		try {
			StringBuilder sb = new StringBuilder();
			sb.append("DELETE FROM user WHERE");
			sb.append("(SELECT COUNT(uid) FROM user)>");
			sb.append(ACCOUNT_LIMIT);
			sb.append(" AND uid IN (SELECT uid FROM user ORDER BY mId DESC ");
			sb.append("LIMIT (SELECT COUNT(uid) FROM user) OFFSET ");
			sb.append(ACCOUNT_LIMIT);
			sb.append(")");

			dba.open();
			dba.exec(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dba != null) {
				dba.close();
			}
		}
	}

	/**
	 * Returns the company info row for uid, or null when there is none or an SQLException occurs.
	 */
	public static ComInfoVo queryComInfo(Context context, int uid) {
		Cursor c = null;
		ComInfoVo civ = null;
		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);

		try {
			StringBuilder sb = new StringBuilder();
			sb.append("SElECT * FROM cominfo WHERE ");

			sb.append("uid=");
			sb.append(uid);

			dba.open();
			c = dba.query(sb.toString());
			if (c != null) {
				civ = CreateVoBySqlite.cursor2VO(c, ComInfoVo.class);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
			if (dba != null) {
				dba.close();
			}
		}

		return civ;
	}

	/**************************** area.db **********************************/

	public static List<ProvinceVo> queryProvince(Context context) {
		Cursor c = null;
		SQLiteDatabase areaDB = null;
		List<ProvinceVo> provinces = new ArrayList<ProvinceVo>();
		// No ORDER BY is used, so provinces come back in the table's stored order. If an error
		// occurs partway, the rows read so far are returned, which may be an empty list.
		String sql = "SELECT pid,pname FROM province";
		try {
			areaDB = openDBFromFile(context, "area.db");
			if (areaDB != null) {
				c = areaDB.rawQuery(sql, null);
				while (c.moveToNext()) {
					int pid = c.getInt(c.getColumnIndexOrThrow("pid"));
					String pname = c.getString(c.getColumnIndexOrThrow("pname"));
					ProvinceVo pv = new ProvinceVo();
					pv.setPid(pid);
					pv.setPname(pname);
					provinces.add(pv);
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "getProvince:" + e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
			if (areaDB != null) {
				areaDB.close();
			}
		}
		return provinces;
	}

	/**
	 * pid is not selected from the table; it is copied from the argument into each CityVo.
	 */
	public static List<CityVo> queryCity(Context context, int pid) {
		Cursor c = null;
		SQLiteDatabase areaDB = null;
		StringBuilder sbSql = new StringBuilder();
		List<CityVo> cities = new ArrayList<CityVo>();
		try {
			sbSql.append("SELECT cid,cname FROM city WHERE ");
			sbSql.append("pid=");
			sbSql.append(pid);
			areaDB = openDBFromFile(context, "area.db");
			if (areaDB != null) {
				c = areaDB.rawQuery(sbSql.toString(), null);
				while (c.moveToNext()) {
					int cid = c.getInt(c.getColumnIndexOrThrow("cid"));
					String cname = c.getString(c.getColumnIndexOrThrow("cname"));
					CityVo cv = new CityVo();
					cv.setPid(pid);
					cv.setCid(cid);
					cv.setCname(cname);
					cities.add(cv);
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "getCity:" + e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
			if (areaDB != null) {
				areaDB.close();
			}
		}
		return cities;
	}

	/**************************** cate_fore.db **********************************/

	public static List<ProductCategoryVo> queryProductCategory(Context context,
			int parentid) {
		// Returns the direct children of parentid from cate_fore.db, sorted by cateid. parentid 0
		// is the level that queryAllProductCategoris treats as the first tier.
		Cursor c = null;
		SQLiteDatabase cateDB = null;
		StringBuilder sbSql = new StringBuilder();
		List<ProductCategoryVo> pcvs = new ArrayList<ProductCategoryVo>();
		try {
			sbSql.append("SELECT cateid,catename FROM cate WHERE ");
			sbSql.append("parentid=");
			sbSql.append(parentid);
			sbSql.append(" ORDER BY cateid ASC");

			cateDB = openDBFromFile(context, "cate_fore.db");
			if (cateDB != null) {
				c = cateDB.rawQuery(sbSql.toString(), null);
				while (c.moveToNext()) {
					int cateid = c.getInt(c.getColumnIndexOrThrow("cateid"));
					String catename = c.getString(c
							.getColumnIndexOrThrow("catename"));
					ProductCategoryVo pcv = new ProductCategoryVo();
					pcv.setCateId(cateid);
					pcv.setCateName(catename);
					pcv.setParentId(parentid);
					pcvs.add(pcv);
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "getProductCategory:" + e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
			if (cateDB != null) {
				cateDB.close();
			}
		}
		return pcvs;
	}

	/**
	 * Builds a two-level tree. Each parentid 0 row becomes a Category named after it and is filled
	 * with that row's direct children, at the cost of one extra query per top-level row. If the
	 * database cannot be opened, the resulting exception is caught and an empty list is returned.
	 */
	public static List<Category> queryAllProductCategoris(Context context) {
		Cursor c = null;
		SQLiteDatabase cateDB = null;
		StringBuilder sb = new StringBuilder();
		List<Category> categoryList = new ArrayList<Category>();
		try {
			sb.append("SELECT cateid,catename FROM cate WHERE ");
			sb.append("parentid=");
			sb.append(0);
			sb.append(" ORDER BY cateid ASC");
			cateDB = openDBFromFile(context, "cate_fore.db");
			c = cateDB.rawQuery(sb.toString(), null);
			while (c.moveToNext()) {

				String cname = c.getString(c.getColumnIndexOrThrow("catename"));
				int cid = c.getInt(c.getColumnIndexOrThrow("cateid"));
				Category category = new Category(cname);

				// The builder is cleared and reused for the child query. The outer query has
				// already run, so rewriting the builder does not affect it.
				sb.delete(0, sb.length());
				sb.append("SELECT * FROM cate WHERE ");
				sb.append("parentid=");
				sb.append(cid);
				sb.append(" ORDER BY cateid ASC");

				Cursor cursor = cateDB.rawQuery(sb.toString(), null);

				while (cursor.moveToNext()) {
					String catename = cursor.getString(cursor
							.getColumnIndexOrThrow("catename"));
					int cateid = cursor.getInt(cursor
							.getColumnIndexOrThrow("cateid"));

					ProductCategoryVo pcv = new ProductCategoryVo();
					pcv.setCateId(cateid);
					pcv.setCateName(catename);
					pcv.setParentId(cid);
					category.addItem(pcv);
				}

				categoryList.add(category);
				// Each child cursor is closed before the next top-level row is read.
				cursor.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
			if (cateDB != null) {
				cateDB.close();
			}
		}

		return categoryList;
	}

	/**
	 * Returns the name for cateid from cate_fore.db, or an empty string when it is not found or on
	 * error.
	 */
	public static String queryProductCategoryName(Context context, int cateid) {
		Cursor c = null;
		String cateName = "";
		SQLiteDatabase cateDB = null;
		StringBuilder sbSql = new StringBuilder();
		try {
			sbSql.append("SELECT catename FROM cate WHERE ");
			sbSql.append("cateid=");
			sbSql.append(cateid);
			cateDB = openDBFromFile(context, "cate_fore.db");
			if (cateDB != null) {
				c = cateDB.rawQuery(sbSql.toString(), null);
				if (null != c && c.moveToFirst()) {
					cateName = c.getString(c.getColumnIndexOrThrow("catename"));
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "getProductCategory:" + e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
			if (cateDB != null) {
				cateDB.close();
			}
		}
		return cateName;
	}

	/**************************** cate_back.db **********************************/

	public static List<ProductCategoryVo> queryBackwardCategory(
			Context context, int parentid) {
		// Same lookup as queryProductCategory, but against cate_back.db.
		Cursor c = null;
		SQLiteDatabase cateDB = null;
		StringBuilder sbSql = new StringBuilder();
		List<ProductCategoryVo> pcvs = new ArrayList<ProductCategoryVo>();
		try {
			sbSql.append("SELECT cateid,catename FROM cate WHERE ");
			sbSql.append("parentid=");
			sbSql.append(parentid);
			sbSql.append(" ORDER BY cateid ASC");

			cateDB = openDBFromFile(context, "cate_back.db");
			if (cateDB != null) {
				c = cateDB.rawQuery(sbSql.toString(), null);
				while (c.moveToNext()) {
					int cateid = c.getInt(c.getColumnIndexOrThrow("cateid"));
					String catename = c.getString(c
							.getColumnIndexOrThrow("catename"));
					ProductCategoryVo pcv = new ProductCategoryVo();
					pcv.setCateId(cateid);
					pcv.setCateName(catename);
					pcv.setParentId(parentid);
					pcvs.add(pcv);
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "queryBackwardCategory:" + e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
			if (cateDB != null) {
				cateDB.close();
			}
		}
		return pcvs;
	}

	/**
	 ************************** keyword.db ***********************************
	 */

	public static List<KeyWordVo> queryKeyWordsByInput(Context context,
			String input) {
		Cursor c = null;
		SQLiteDatabase kwDB = null;
		StringBuilder sb = new StringBuilder();
		List<KeyWordVo> keywords = new ArrayList<KeyWordVo>(); // 满足条件的关键词
		// Stays true unless the lowercased input consists only of a-z letters. This flag picks
		// both the column searched and the field the results are sorted by.
		boolean isHanzi = true;

		try {
			sb.append("SElECT * FROM search WHERE");

			// 输入为汉字（模糊查询时忽略大小写）
			String prefixString = input.toLowerCase(Locale.getDefault());
			// The range is the CJK Unified Ideographs block. For example, "Abc" becomes "abc" and
			// searches pinyin, while mixed input such as "a1" falls through to name.
			if (prefixString.matches("[\\u4E00-\\u9FA5]+")) {
				sb.append(" name");
			}
			// 输入为拼音
			else if (prefixString.matches("[a-z]+")) {
				sb.append(" pinyin");
				isHanzi = false;
			}
			// 其他输入
			else {
				sb.append(" name");
			}
			// The wildcards on both sides match the input anywhere in the column. At most 20 rows
			// come back, and the sort below only reorders those 20.
			sb.append(" LIKE ? LIMIT 20");

			kwDB = openDBFromFile(context, "keyword.db");
			if (kwDB != null) {
				c = kwDB.rawQuery(sb.toString(),
						new String[] { "%" + prefixString + "%" });
				while (c.moveToNext()) {
					String word = c.getString(c.getColumnIndexOrThrow("name"));
					String pinyin = c.getString(c.getColumnIndexOrThrow("pinyin"));
					KeyWordVo kwv = new KeyWordVo();
					kwv.setWord(word);
					kwv.setSpell(pinyin);
					keywords.add(kwv);
				}

				// 将满足条件的关键词按照input的索引值排序
				if (!keywords.isEmpty()) {
					// Rows are ordered by where the input first appears, earliest first, using the
					// same column the query searched.
					KeywordComparator comparator = new KeywordComparator(prefixString, isHanzi);
					Collections.sort(keywords, comparator);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
			if (kwDB != null) {
				kwDB.close();
			}
		}

		return keywords;
	}

	// 排序方法，按照input在关键词中的索引排序，索引小的在前
	private static class KeywordComparator implements Comparator<KeyWordVo> {
		/**
		 * The lowercased query text that each keyword is searched for.
		 */
		private String input;
		private boolean isHanzi;

		public KeywordComparator(String input, boolean isHanzi) {
			this.input = input;
			this.isHanzi = isHanzi;
		}

		@Override
		public int compare(KeyWordVo lval, KeyWordVo rval) {
			int lindex = 0, rindex = 0;

			// Example: for input "ab", a spell "abc" gives index 0 and "xab" gives 2, so "abc"
			// sorts first. A value where indexOf finds nothing gives -1 and sorts ahead of every
			// match.
			if (isHanzi) {
				lindex = lval.getWord().indexOf(input);
				rindex = rval.getWord().indexOf(input);
			} else {
				lindex = lval.getSpell().indexOf(input);
				rindex = rval.getSpell().indexOf(input);
			}
			// Returns 0 when the indexes are equal. Collections.sort is stable, so those keywords
			// keep the order the query returned.
			return lindex > rindex ? 1 : (lindex == rindex ? 0 : -1);
		}
	}

	/**
	 ************************* bannedword.db *********************************
	 */
	public static boolean hasBannedWord(Context context, String input) {
		// Scans every banned word in bannedword.db and reports true as soon as one occurs as a
		// substring of input. The elapsed time is logged on both outcomes.
		Cursor c = null;
		SQLiteDatabase cateDB = null;
		StringBuilder sbSql = new StringBuilder();

		long beginTime = System.currentTimeMillis();
		try {
			boolean ret = false;
			// Empty or null input returns false before the database is opened.
			if (TextUtils.isEmpty(input))
				return ret;

			sbSql.append("SELECT name FROM bannedword");
			cateDB = openDBFromFile(context, "bannedword.db");
			if (cateDB != null) {
				c = cateDB.rawQuery(sbSql.toString(), null);
				while (c != null && c.moveToNext()) {
					String name = c.getString(c.getColumnIndexOrThrow("name"));
					// Containment is case-sensitive and matches anywhere in the input, not only
					// whole words.
					if (input.indexOf(name) != -1) {
						ret = true;
						long endTime = System.currentTimeMillis();
						Log.d(TAG, "True TimeWasted:" + (endTime - beginTime));
						return ret;
					}
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "hasBannedWord:" + e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
			if (cateDB != null) {
				cateDB.close();
			}
		}

		// Also reached when the database cannot be opened or an exception occurs, so failure reads
		// the same as finding no banned word.
		long endTime = System.currentTimeMillis();
		Log.d(TAG, "False TimeWasted:" + (endTime - beginTime));
		return false;
	}

	/**
	 ************************* upgrade ************************************
	 */
	@Override
	public boolean doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only a database at version 1 needs changes; any other old version is accepted without
		// migration.
		if (oldVersion == 1) {
			upgradeFromVersion1(db);
		}
		return true;
	}

	/**
	 * Adds the initial and userId columns to cardentity, then deletes every row in that table, so
	 * no version-1 row is left with the new columns unset.
	 */
	private void upgradeFromVersion1(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE cardentity ADD COLUMN initial varchar");
		db.execSQL("ALTER TABLE cardentity ADD COLUMN userId integer");
		db.delete("cardentity", null, null);
	}

}
