/*
 * Builds the SQLite CREATE statement for the "appstart" table: an autoincrement id, integer "tr"
 * and state ("st") columns, and text columns par, r1 and r2.
 */
package com.ralnevan.mobile;

import android.text.TextUtils;

public class AppStartTable implements TableSchema {

    @Override
    public String createTableSql() {
        // IF NOT EXISTS lets this statement run again on an existing database without error.
        return TextUtils.concat(
                "CREATE TABLE IF NOT EXISTS ",
                getTableName(), "(",
                "id", " INTEGER PRIMARY KEY AUTOINCREMENT,",
                "tr", " INTEGER,",
                AppStartInfo.stateKey, " INTEGER,",
                "par", " TEXT,",
                "r1", " TEXT,",
                "r2", " TEXT",
                ");"
        ).toString();
    }

    @Override
    public String getTableName() {
        return "appstart";
    }
}
