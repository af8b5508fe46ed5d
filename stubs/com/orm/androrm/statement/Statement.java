// Stand-in for the androrm library (com.orm.androrm), written from this app's callers: only the members it calls.
package com.orm.androrm.statement;

/**
 * 一个条件：列 运算符 值，例如 uid = 12 或 contactsName = '张三'。
 * 字符串值加引号并转义单引号；值为 null 且运算符是 "=" 时写成 IS NULL。
 */
public class Statement {
    private final String mColumn;
    private final String mOperator;
    private final Object mValue;

    public Statement(String column, String operator, int value) {
        mColumn = column;
        mOperator = operator;
        mValue = Integer.valueOf(value);
    }

    public Statement(String column, String operator, String value) {
        mColumn = column;
        mOperator = operator;
        mValue = value;
    }

    @Override
    public String toString() {
        if (mValue == null) {
            return mColumn + ("=".equals(mOperator.trim()) ? " IS NULL" : " " + mOperator + " NULL");
        }
        String literal = mValue instanceof String
                ? "'" + ((String) mValue).replace("'", "''") + "'"
                : String.valueOf(mValue);
        return mColumn + " " + mOperator + " " + literal;
    }
}
