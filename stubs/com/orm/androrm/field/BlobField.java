// Stand-in for the androrm library (com.orm.androrm), written from this app's callers: only the members it calls.
package com.orm.androrm.field;

import android.content.ContentValues;

/**
 * 二进制列（blob）。
 */
public class BlobField extends DataField<byte[]> {

    @Override
    public String getSqlType() {
        return "blob";
    }

    @Override
    protected void putValue(String key, ContentValues values) {
        values.put(key, mValue);
    }
}
