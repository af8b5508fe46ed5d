// Stand-in for the androrm library (com.orm.androrm), written from this app's callers: only the members it calls.
package com.orm.androrm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.orm.androrm.statement.SelectStatement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 访问 setDatabaseName 指定的数据库。getInstance 每次给出一个新的适配器，同一个库文件的
 * 连接由所有适配器共用：open() 借用、close() 归还，最后一个归还时关闭连接。
 * exec/delete/doInsertOrUpdate 自己借还连接，未 open 也能调用；未 open 就 query 时连接会
 * 一直借着（游标要用它），直到调用者 close()。
 */
public class DatabaseAdapter {
    private static String sDatabaseName = "androrm.db";
    private static final Map<String, SharedDatabase> sDatabases = new HashMap<String, SharedDatabase>();

    private final SharedDatabase mShared;
    private SQLiteDatabase mDb;
    private int mOpenCount;

    private DatabaseAdapter(SharedDatabase shared) {
        mShared = shared;
    }

    public static void setDatabaseName(String name) {
        sDatabaseName = name;
    }

    public static DatabaseAdapter getInstance(Context context) {
        return new DatabaseAdapter(shared(context));
    }

    /**
     * 以后打开这个库时按 version 检查版本，旧版本交给 upgrade 升级。
     */
    public static DatabaseAdapter getInstance(Context context, int version,
            DatabaseHelper.DatabaseUpgradeIntf upgrade) {
        SharedDatabase shared = shared(context);
        shared.setVersion(version, upgrade);
        return new DatabaseAdapter(shared);
    }

    private static synchronized SharedDatabase shared(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String path = app.getDatabasePath(sDatabaseName).getAbsolutePath();
        SharedDatabase shared = sDatabases.get(path);
        if (shared == null || shared.context != app) {
            shared = new SharedDatabase(app, sDatabaseName);
            sDatabases.put(path, shared);
        }
        return shared;
    }

    /** 按模型类建表（已有的表不动）：表名是类名小写，列是模型的字段，外加主键 mId。 */
    public void setModels(List<Class<? extends Model>> models) {
        open();
        try {
            for (Class<? extends Model> model : models) {
                mDb.execSQL(Model.createTableSql(model));
            }
        } finally {
            close();
        }
    }

    public synchronized void open() {
        mDb = mShared.acquire();
        mOpenCount++;
    }

    public synchronized void close() {
        if (mOpenCount > 0) {
            mOpenCount--;
            mShared.release();
            if (mOpenCount == 0) {
                mDb = null;
            }
        }
    }

    public Cursor query(String sql) {
        synchronized (this) {
            if (mOpenCount == 0) {
                open();
            }
        }
        return mDb.rawQuery(sql, null);
    }

    public Cursor query(SelectStatement select) {
        return query(select.toString());
    }

    public void exec(String sql) {
        open();
        try {
            mDb.execSQL(sql);
        } finally {
            close();
        }
    }

    /** 删除 where 选中的行（where 为空时删除全部），返回删除的行数 */
    public int delete(String table, Where where) {
        open();
        try {
            return mDb.delete(table, clause(where), null);
        } finally {
            close();
        }
    }

    /** 更新 where 选中的行；一行也没有时插入 values 为新行。 */
    public void doInsertOrUpdate(String table, ContentValues values, Where where) {
        open();
        try {
            mDb.beginTransaction();
            try {
                if (mDb.update(table, values, clause(where), null) == 0) {
                    mDb.insertOrThrow(table, null, values);
                }
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
        } finally {
            close();
        }
    }

    /** Model.save 用：插入一行（没有值时也插入一个只有主键的行），返回新行的 mId */
    long insert(String table, ContentValues values) {
        open();
        try {
            return mDb.insertOrThrow(table, Model.PRIMARY_KEY, values);
        } finally {
            close();
        }
    }

    /** Model.save 用：更新 where 选中的行，返回行数 */
    int update(String table, ContentValues values, Where where) {
        open();
        try {
            return mDb.update(table, values, clause(where), null);
        } finally {
            close();
        }
    }

    private static String clause(Where where) {
        String condition = where == null ? "" : where.toString();
        return condition.length() == 0 ? null : condition;
    }

    /** 一个库文件的共用连接，按借用次数开关 */
    private static final class SharedDatabase {
        final Context context;
        final String name;
        private int version;
        private DatabaseHelper.DatabaseUpgradeIntf upgrade;
        private SQLiteDatabase db;
        private int users;

        SharedDatabase(Context context, String name) {
            this.context = context;
            this.name = name;
        }

        synchronized void setVersion(int version, DatabaseHelper.DatabaseUpgradeIntf upgrade) {
            this.version = version;
            this.upgrade = upgrade;
        }

        synchronized SQLiteDatabase acquire() {
            if (db == null || !db.isOpen()) {
                // 没给过版本号的库直接打开，不去改它的版本
                db = version > 0
                        ? new DatabaseHelper(context, name, version, upgrade).getWritableDatabase()
                        : context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
            }
            users++;
            return db;
        }

        synchronized void release() {
            if (users > 0 && --users == 0 && db != null) {
                db.close();
                db = null;
            }
        }
    }
}
