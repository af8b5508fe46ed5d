// Stand-in for the androrm library (com.orm.androrm), written from this app's callers: only the members it calls.
package com.orm.androrm.field;

import android.content.ContentValues;

/**
 * 模型里的一列：保存 set() 写入的值，建表时给出列类型，保存时把值放进 ContentValues。
 * 列名就是模型里字段的名字。
 */
public abstract class DataField<T> {
    protected T mValue;

    public void set(T value) {
        mValue = value;
    }

    /** 建表用的列类型 */
    public abstract String getSqlType();

    /** 把当前值放到 values 的 key 下，未设置的值写 NULL */
    public void putData(String key, ContentValues values) {
        if (mValue == null) {
            values.putNull(key);
        } else {
            putValue(key, values);
        }
    }

    protected abstract void putValue(String key, ContentValues values);
}
