// Stand-in for the androrm library (com.orm.androrm), written from this app's callers: only the members it calls.
package com.orm.androrm.field;

import android.content.ContentValues;

/**
 * 布尔列，存为 integer 0/1。
 */
public class BooleanField extends DataField<Boolean> {

    @Override
    public String getSqlType() {
        return "integer";
    }

    @Override
    protected void putValue(String key, ContentValues values) {
        values.put(key, mValue.booleanValue() ? 1 : 0);
    }
}
