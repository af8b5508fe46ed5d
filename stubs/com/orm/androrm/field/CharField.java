// Stand-in for the androrm library (com.orm.androrm), written from this app's callers: only the members it calls.
package com.orm.androrm.field;

import android.content.ContentValues;

/**
 * 文本列（varchar，可带最大长度；SQLite 不强制长度）。
 */
public class CharField extends DataField<String> {
    private final int mMaxLength;

    public CharField() {
        this(0);
    }

    public CharField(int maxLength) {
        mMaxLength = maxLength;
    }

    @Override
    public String getSqlType() {
        return mMaxLength > 0 ? "varchar(" + mMaxLength + ")" : "varchar";
    }

    @Override
    protected void putValue(String key, ContentValues values) {
        values.put(key, mValue);
    }
}
