// Stand-in for the androrm library (com.orm.androrm), written from this app's callers: only the members it calls.
package com.orm.androrm;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.util.Log;

import com.orm.androrm.field.DataField;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 一张表的模型：表名是类名小写，每个 DataField 类型的字段是一列（列名即字段名），
 * 另有整数主键 mId（默认自增）。值为 null 的字段对象不算列。
 */
public abstract class Model {
    private static final String TAG = "Model";
    static final String PRIMARY_KEY = "mId";

    private final boolean mSuppressAutoincrement;
    private int mId;

    public Model() {
        this(false);
    }

    public Model(boolean suppressAutoincrement) {
        mSuppressAutoincrement = suppressAutoincrement;
    }

    /**
     * 新模型插入为一行并记下 mId，已保存过的按 mId 更新。返回是否写入成功。
     */
    public boolean save(Context context) {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, DataField<?>> column : columns(this).entrySet()) {
            column.getValue().putData(column.getKey(), values);
        }
        String table = tableName(getClass());
        DatabaseAdapter adapter = DatabaseAdapter.getInstance(context);
        try {
            if (mId == 0) {
                long id = adapter.insert(table, values);
                mId = (int) id;
                return id > 0;
            }
            return adapter.update(table, values, new Where().and(PRIMARY_KEY, mId)) > 0;
        } catch (SQLException e) {
            Log.e(TAG, "save " + table + ": " + e.getMessage());
            return false;
        }
    }

    static String tableName(Class<? extends Model> type) {
        return type.getSimpleName().toLowerCase(Locale.US);
    }

    static String createTableSql(Class<? extends Model> type) {
        Model model;
        try {
            model = type.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot instantiate model " + type.getName(), e);
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(tableName(type)).append(" (").append(PRIMARY_KEY).append(" INTEGER PRIMARY KEY");
        if (!model.mSuppressAutoincrement) {
            sql.append(" AUTOINCREMENT");
        }
        for (Map.Entry<String, DataField<?>> column : columns(model).entrySet()) {
            sql.append(", ").append(column.getKey()).append(' ').append(column.getValue().getSqlType());
        }
        return sql.append(')').toString();
    }

    /** 列名 → 字段对象，父类的列在前 */
    private static Map<String, DataField<?>> columns(Model model) {
        List<Class<?>> hierarchy = new ArrayList<Class<?>>();
        for (Class<?> c = model.getClass(); c != Model.class; c = c.getSuperclass()) {
            hierarchy.add(0, c);
        }
        Map<String, DataField<?>> columns = new LinkedHashMap<String, DataField<?>>();
        for (Class<?> c : hierarchy) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())
                        || !DataField.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    DataField<?> value = (DataField<?>) field.get(model);
                    if (value != null) {
                        columns.put(field.getName(), value);
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return columns;
    }
}
