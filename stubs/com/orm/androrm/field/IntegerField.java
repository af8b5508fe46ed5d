// Stand-in for the androrm library (com.orm.androrm), written from this app's callers: only the members it calls.
package com.orm.androrm.field;

import android.content.ContentValues;

/**
 * 整数列（integer）。
 */
public class IntegerField extends DataField<Integer> {

    @Override
    public String getSqlType() {
        return "integer";
    }

    @Override
    protected void putValue(String key, ContentValues values) {
        values.put(key, mValue);
    }
}
