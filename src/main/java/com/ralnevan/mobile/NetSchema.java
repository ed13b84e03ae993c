/*
 * Defines the net table that NetStorage reads back into NetMetric objects. Each short column name
 * maps to one metric field in NetStorage.query.
 */
package com.ralnevan.mobile;

import android.text.TextUtils;

public class NetSchema implements TableSchema{
    public static final String TABLE_NAME = "net";
    public static final String COLUMN_URL = "u";
    public static final String COLUMN_SC = "sc";
    public static final String COLUMN_EC = "ec";
    public static final String COLUMN_RB = "rb";
    public static final String COLUMN_SB = "sb";
    /**
     * Stored as INTEGER; NetStorage reads 1 as true and any other value as false.
     */
    public static final String COLUMN_W = "w";
    public static final String COLUMN_T = "t";
    public static final String COLUMN_TC = "tc";

    @Override
    public String createTableSql() {
        // IF NOT EXISTS leaves an existing table as it is, so no columns are added to it. id and
        // tr come first, then the metric columns, then par, r1 and r2.
        CharSequence createSql = TextUtils.concat(
            "CREATE TABLE IF NOT EXISTS " + getTableName(),
            "(",
            "id", " INTEGER PRIMARY KEY AUTOINCREMENT,",
            "tr", " INTEGER,",
            COLUMN_URL, " TEXT,",
            COLUMN_SC, " INTEGER,",
            COLUMN_EC, " INTEGER,",
            COLUMN_RB, " INTEGER,",
            COLUMN_SB, " INTEGER,",
            COLUMN_W, " INTEGER,",
            COLUMN_T, " INTEGER,",
            COLUMN_TC, " INTEGER,",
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
