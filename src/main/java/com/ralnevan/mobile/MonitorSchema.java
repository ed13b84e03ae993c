/*
 * Supplies the name and CREATE statement of the monitor table. Its src, sign, args and stack
 * columns are the ones MonitorEntry.toContentValues writes and MonitorStorage reads.
 */
package com.ralnevan.mobile;

import android.text.TextUtils;

public class MonitorSchema implements TableSchema{
    public static final String TABLE_NAME = "monitor";
    public static final String COLUMN_SRC = "src";
    public static final String COLUMN_SIGN = "sign";
    public static final String COLUMN_ARGS = "args";//json array str
    public static final String COLUMN_STACK = "stack";

    @Override
    public String createTableSql() {
        // TextUtils.concat joins the pieces with no separators, giving "CREATE TABLE IF NOT EXISTS
        // monitor(id INTEGER PRIMARY KEY AUTOINCREMENT,tr INTEGER,src TEXT,...". IF NOT EXISTS
        // leaves an existing table as it is.
        CharSequence createSql = TextUtils.concat(
            "CREATE TABLE IF NOT EXISTS " + getTableName(),
            "(",
            "id", " INTEGER PRIMARY KEY AUTOINCREMENT,",
            "tr", " INTEGER,",
            COLUMN_SRC, " TEXT,",
            COLUMN_SIGN, " TEXT,",
            COLUMN_ARGS, " TEXT,",
            COLUMN_STACK, " TEXT,",
            "par", " TEXT,",
            "r1", " TEXT,",
            "r2", " TEXT);"
        );
        return createSql.toString();
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
