// Stand-in for the androrm library (com.orm.androrm), written from this app's callers: only the members it calls.
package com.orm.androrm;

import com.orm.androrm.statement.Statement;

/**
 * 以 AND 连起来的一组条件；toString() 给出 WHERE 后面的 SQL（没有条件时为空串）。
 */
public class Where {
    private final StringBuilder mCondition = new StringBuilder();

    public Where and(Statement statement) {
        if (mCondition.length() > 0) {
            mCondition.append(" AND ");
        }
        mCondition.append(statement.toString());
        return this;
    }

    public Where and(String column, int value) {
        return and(new Statement(column, "=", value));
    }

    public Where and(String column, String value) {
        return and(new Statement(column, "=", value));
    }

    @Override
    public String toString() {
        return mCondition.toString();
    }
}
