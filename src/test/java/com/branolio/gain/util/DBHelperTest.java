/*
 * Checks DBHelper on Robolectric's application context. Account rows written in clear through the
 * androrm DatabaseAdapter are encrypted by the next initDatabase, then found again by ciphertext
 * or by clear name or mobile, and a further start leaves them as they are. The second test reads
 * the lookup data: provinces, cities, product categories, keyword suggestions and the banned-word
 * check.
 */
package com.branolio.gain.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.branolio.gain.vo.CityVo;
import com.branolio.gain.vo.ProvinceVo;
import com.branolio.gain.vo.UserVo;
import com.orm.androrm.DatabaseAdapter;
import com.orm.androrm.Where;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Accounts stored in clear text, with short or long names, are encrypted at the next start and found again. */
    @Test
    public void storedAccountIsEncryptedAndFoundAgain() {
        new DBHelper().initDatabase(context);
        ContentValues cvs = new ContentValues();
        cvs.put("uid", 1001);
        cvs.put("username", "buyer01");
        cvs.put("passwd", "secret123");
        cvs.put("mobile", "13800138000");
        Where where = new Where();
        where.and("uid", 1001);
        // Written straight into the user table, bypassing DBHelper, so the row is in clear text;
        // no row matches uid 1001, so it is inserted.
        DatabaseAdapter.getInstance(context).doInsertOrUpdate("user", cvs, where);
        // cvs is reused, so passwd stays secret123 for the second account.
        cvs.put("uid", 1002);
        cvs.put("username", "purchasing.department01");
        cvs.put("mobile", "13800138001");
        where = new Where();
        where.and("uid", 1002);
        DatabaseAdapter.getInstance(context).doInsertOrUpdate("user", cvs, where);

        new DBHelper().initDatabase(context);

        DatabaseAdapter dba = DatabaseAdapter.getInstance(context);
        dba.open();
        Cursor c = dba.query("SELECT username FROM user");
        // The query has no ORDER BY, so the check relies on buyer01's row being read first.
        c.moveToFirst();
        String stored = c.getString(0);
        c.close();
        dba.close();
        assertNotEquals("buyer01", stored);
        // Encryption is deterministic here: the same name gives the same ciphertext, which is what
        // lets lookups match on it.
        assertEquals(stored, CommonUtil.AESEncrypt(context, "buyer01"));

        UserVo byName = DBHelper.queryAccountByEncryptedUin(context, stored);
        assertEquals("buyer01", byName.getUsername());
        assertEquals("secret123", byName.getPasswd());
        UserVo byMobile = DBHelper.queryAccountByClearUin(context, "13800138000");
        assertEquals(1001, byMobile.getUid());
        assertNull(DBHelper.queryAccountByClearUin(context, "nobody"));
        assertEquals("secret123", DBHelper.queryAccountByClearUin(context, "purchasing.department01").getPasswd());

        // a second start leaves the encrypted rows as they are
        new DBHelper().initDatabase(context);
        // Still two rows, and the names decrypt to the clear ones, so nothing was added or
        // encrypted twice; the later-inserted uid 1002 comes first.
        assertEquals(2, DBHelper.queryAccounts(context).size());
        assertEquals("buyer01", DBHelper.queryAccounts(context).get(1).getUsername());
        assertEquals("purchasing.department01", DBHelper.queryAccounts(context).get(0).getUsername());
    }

    @Test
    public void assetLookups() {
        List<ProvinceVo> provinces = DBHelper.queryProvince(context);
        assertEquals(34, provinces.size());
        // Index 13 picks one of the 34 provinces, whose city list must not be empty.
        List<CityVo> cities = DBHelper.queryCity(context, provinces.get(13).getPid());
        assertFalse(cities.isEmpty());
        assertFalse(DBHelper.queryProductCategory(context, 0).isEmpty());
        assertFalse(DBHelper.queryKeyWordsByInput(context, "dian").isEmpty());
        // The two texts share their start, so the verdict turns on what follows it.
        assertTrue(DBHelper.hasBannedWord(context, "求购塑料袋，可开发票"));
        assertFalse(DBHelper.hasBannedWord(context, "求购塑料袋一万个"));
    }
}
