/*
 * Static helpers that read and write two local tables, searchhistory (searched words) and
 * recentbrowse (viewed products and companies), both split by a category column where 0 is product
 * and 1 is company. Each method opens the shared DatabaseAdapter, runs one SQL string or a
 * Where-based delete, and closes it in finally, so callers never manage the connection themselves.
 * Exceptions are printed and swallowed: the query methods then return whatever list they had,
 * empty by default, and the write methods silently do nothing further. The save methods delete any
 * matching row before saving a new one, so each word or item appears at most once per category.
 */
package com.branolio.gain.search;

import android.content.Context;
import android.database.Cursor;

import com.branolio.gain.bean.RecentBrowse;
import com.branolio.gain.bean.SearchHistory;
import com.branolio.gain.vo.CompanyVo;
import com.branolio.gain.vo.ProductDtlVo;
import com.branolio.gain.vo.RecentBrowseVo;
import com.branolio.gain.vo.SearchHistoryVo;
import com.orm.androrm.DatabaseAdapter;
import com.orm.androrm.Where;
import com.orm.androrm.statement.Statement;
import com.orm.androrm.tovo.CreateVoBySqlite;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地搜索查询工具
 * 
 */
public class SearchDBHelper {

	/**
	 * 按类型查询搜索历史
	 * 
	 * @param context
	 * @param category
	 *            类型:0 产品 ；1 ：公司; -1：全部
	 * @param size
	 *            搜索结果个数
	 * @return
	 */
	public static List<SearchHistoryVo> querySearchHistorisByCategory(Context context, int category, int size) {
		// Starts as an empty list so a failed open or query still returns an empty, non-null list
		// to the caller.
		Cursor cursor = null;
		StringBuilder query = new StringBuilder();
		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);
		List<SearchHistoryVo> historis = new ArrayList<SearchHistoryVo>();
		try {
			query.append("SElECT * FROM searchhistory");
			// -1 skips the WHERE clause to return all categories; category 1 with size 20 gives
			// "SElECT * FROM searchhistory WHERE category=1 ORDER BY mId DESC LIMIT 20".
			if (category != -1) {
				query.append(" WHERE category=");
				query.append(category);
			}
			// Highest mId first, capped at size rows; a size of 0 yields no rows.
			query.append(" ORDER BY mId DESC LIMIT ");
			query.append(size);
			dba.open();
			cursor = dba.query(query.toString());
			if (cursor != null) {
				// Each cursor row is mapped into a SearchHistoryVo; the list from the mapper
				// replaces the default empty one.
				historis = CreateVoBySqlite.cursor2VOList(cursor, SearchHistoryVo.class);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The cursor is closed before the adapter because it reads from that adapter's
			// connection.
			if (cursor != null) {
				cursor.close();
			}
			if (dba != null) {
				dba.close();
			}
		}
		return historis;
	}

	/**
	 * 添加搜索历史
	 * 
	 * @param context
	 * @param sh
	 * @param word
	 * @param category
	 */
	public static void saveIpnutToSearchHistory(Context context, SearchHistory sh, String word, int category) {
		StringBuilder query = new StringBuilder();
		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);
		try {
			// Removes an existing row with the same word and category so that saving sh does not
			// leave a duplicate entry.
			query.append("DELETE FROM searchhistory WHERE word='");
			// 转义单引号，防止SQL注入
			query.append(String.valueOf(word).replace("'", "''"));
			query.append("' AND category=");
			query.append(category);
			dba.open();
			dba.exec(query.toString());
			// The old row is deleted before sh is saved; sh is expected to carry the same word and
			// category for the de-duplication to hold.
			sh.save(context);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dba != null) {
				dba.close();
			}
		}
	}

	/**
	 * 按类型清除搜索历史
	 * 
	 * @param context
	 * @param category
	 */
	public static void clearSearchHistoryByCategory(Context context, int category) {
		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);
		try {
			dba.open();
			// Deletes every search-history row of one category, for example all company words when
			// category is 1.
			Where where = new Where();
			where.and(new Statement("category", "=", category));
			dba.delete("searchhistory", where);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dba != null) {
				dba.close();
			}
		}
	}

	/**
	 * 按类型查询最近浏览
	 * 
	 * @param context
	 * @param category
	 *            0 产品，1 企业
	 * @param size
	 * @return
	 */
	public static List<RecentBrowseVo> queryRecentBrowsesByCategory(Context context, int category, int size) {
		Cursor cursor = null;
		StringBuilder query = new StringBuilder();
		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);
		List<RecentBrowseVo> recentBrowses = new ArrayList<RecentBrowseVo>();
		try {
			// Unlike the history query, there is no "all categories" value here; the category is
			// always filtered.
			query.append("SElECT * FROM recentbrowse WHERE category=");
			query.append(category);
			query.append(" ORDER BY mId DESC LIMIT ");
			query.append(size);
			dba.open();
			cursor = dba.query(query.toString());
			if (cursor != null) {
				recentBrowses = CreateVoBySqlite.cursor2VOList(cursor, RecentBrowseVo.class);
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
		return recentBrowses;
	}

	/**
	 * 添加公司到最近浏览表
	 * 
	 * @param context
	 * @param cv
	 */
	public static void saveCompanyToRecntBrowse(Context context, CompanyVo cv) {
		StringBuilder query = new StringBuilder();
		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);
		try {
			// Deletes the earlier entry for this company id in category 1 before inserting a fresh
			// one, keeping one row per company.
			query.append("DELETE FROM recentbrowse WHERE id=");
			query.append(cv.getComId());
			query.append(" AND category=");
			query.append(1);
			dba.open();
			dba.exec(query.toString());
			// The new row stores only category, id and name; company rows carry no price.
			RecentBrowse rb = new RecentBrowse();
			rb.setCategory(1);
			rb.setId(cv.getComId());
			rb.setName(cv.getComName());
			rb.save(context);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dba != null) {
				dba.close();
			}
		}
	}

	/**
	 * 添加产品到最近浏览表
	 * 
	 * @param context
	 * @param pdv
	 */
	public static void saveProductToRecntBrowse(Context context, ProductDtlVo pdv) {
		StringBuilder query = new StringBuilder();
		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);
		try {
			// Same delete-then-save pattern as for companies, with category fixed at 0 for
			// products.
			query.append("DELETE FROM recentbrowse WHERE id=");
			query.append(pdv.getProId());
			query.append(" AND category=");
			query.append(0);
			dba.open();
			dba.exec(query.toString());
			RecentBrowse rb = new RecentBrowse();
			rb.setCategory(0);
			rb.setId(pdv.getProId());
			rb.setName(pdv.getProName());
			// Products also keep their price, which company rows lack.
			rb.setPrice(pdv.getPrice());
			rb.save(context);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dba != null) {
				dba.close();
			}
		}
	}

	/**
	 * 按类型清除最近浏览
	 * 
	 * @param context
	 * @param category
	 */
	public static void clearRecentBrowseByCategory(Context context, int category) {
		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);
		try {
			dba.open();
			Where where = new Where();
			where.and(new Statement("category", "=", category));
			dba.delete("recentbrowse", where);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dba != null) {
				dba.close();
			}
		}
	}

	/**
     * 删除指定类型和id的最近浏览记录
     * 
     * @param context
     * @param category
     * @param id
     */
    public static void deleteRecentBrowseRecord(Context context, int category, int id) {
        DatabaseAdapter dba = DatabaseAdapter.getInstance(context);
        try {
            dba.open();
            // Both statements are ANDed, so only the row matching this category and id is removed,
            // for example category 0 with id 15 deletes product 15 only.
            Where where = new Where();
            where.and(new Statement("category", "=", category));
            where.and(new Statement("id", "=", id));
            dba.delete("recentbrowse", where);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dba != null) {
                dba.close();
            }
        }
    }
}
