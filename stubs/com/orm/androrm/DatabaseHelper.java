// Stand-in for the androrm library (com.orm.androrm), written from this app's callers: only the members it calls.
package com.orm.androrm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 按版本号打开数据库。表由 DatabaseAdapter.setModels 按模型建立，所以 onCreate 不建表；
 * 旧版本的库交给应用的 DatabaseUpgradeIntf 升级，版本比库文件低时什么也不改。
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /** 应用提供的升级步骤，返回是否已升级 */
    public interface DatabaseUpgradeIntf {
        boolean doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    }

    private final DatabaseUpgradeIntf mUpgrade;

    DatabaseHelper(Context context, String name, int version, DatabaseUpgradeIntf upgrade) {
        super(context, name, null, version);
        mUpgrade = upgrade;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (mUpgrade != null) {
            mUpgrade.doUpgrade(db, oldVersion, newVersion);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
