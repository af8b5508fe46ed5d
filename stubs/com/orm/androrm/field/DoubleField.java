// Stand-in for the androrm library (com.orm.androrm), written from this app's callers: only the members it calls.
package com.orm.androrm.field;

import android.content.ContentValues;

/**
 * 浮点列（double）。
 */
public class DoubleField extends DataField<Double> {

    @Override
    public String getSqlType() {
        return "double";
    }

    @Override
    protected void putValue(String key, ContentValues values) {
        values.put(key, mValue);
    }
}
