// Stand-in for the androrm library (com.orm.androrm), written from this app's callers: only the members it calls.
package com.orm.androrm.statement;

import com.orm.androrm.Where;

/**
 * SELECT 语句：select(列) from(表) where(条件)，toString() 给出 SQL。不调 select() 时取全部列。
 */
public class SelectStatement {
    private String mColumns = "*";
    private String mTable;
    private Where mWhere;

    public SelectStatement select(String columns) {
        mColumns = columns;
        return this;
    }

    public SelectStatement from(String table) {
        mTable = table;
        return this;
    }

    public SelectStatement where(Where where) {
        mWhere = where;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sql = new StringBuilder("SELECT ").append(mColumns).append(" FROM ").append(mTable);
        String condition = mWhere == null ? "" : mWhere.toString();
        if (condition.length() > 0) {
            sql.append(" WHERE ").append(condition);
        }
        return sql.toString();
    }
}
