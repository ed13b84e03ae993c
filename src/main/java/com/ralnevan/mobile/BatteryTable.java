/*
 * Gives the battery table's name and its create statement, which ApmProvider runs once when apm.db
 * is first made.
 */
package com.ralnevan.mobile;

import android.text.TextUtils;

/**
 * Listed in ApmProvider's TABLES, so a uri ending in "battery" reaches this table.
 */
public class BatteryTable implements TableSchema {

    /**
     * Columns under BatteryInfo's keys: times and byte counts that are long fields are INTEGER,
     * double fields REAL.
     */
    @Override
    public String createTableSql() {
        // TextUtils.concat joins the pieces into one statement. Every column piece ends with a
        // comma except r2's, so a column added after r2 needs a comma put after r2's type. IF NOT
        // EXISTS makes a second run harmless. The id column fills BaseInfo's id once stored, and
        // tr takes the time the provider stamps.
        return TextUtils.concat(
                "CREATE TABLE IF NOT EXISTS ",
                getTableName(), "(",
                "id", " INTEGER PRIMARY KEY AUTOINCREMENT,",
                "tr", " INTEGER,",
                "u_p", " REAL,",
                "percent", " REAL,",
                "cpu_t", " INTEGER,",
                "gps_t", " INTEGER,",
                "wifi_t", " INTEGER,",
                "cpu_f_t", " INTEGER,",
                "wl_t", " INTEGER,",
                "cm_t", " INTEGER,",
                "fl_t", " INTEGER,",
                "mob_a", " INTEGER,",
                "mob_a_c", " INTEGER,",
                "mob_spp", " REAL,",
                "wifi_s_pk", " REAL,",
                "wifi_r_pk", " REAL,",
                "wifi_r_b", " INTEGER,",
                "wifi_s_b", " INTEGER,",
                "mob_r_pk", " REAL,",
                "mob_s_pk", " REAL,",
                "mob_r_b", " REAL,",
                "mob_s_b", " REAL,",
                "wifi_p", " REAL,",
                "cpu_p", " REAL,",
                "wl_p", " REAL,",
                "mob_r_p", " REAL,",
                "gps_p", " REAL,",
                "ss_p", " REAL,",
                "cm_p", " REAL,",
                "fl_p", " REAL,",
                "par", " TEXT,",
                "r1", " TEXT,",
                "r2", " TEXT",
                ");"
        ).toString();
    }

    @Override
    public String getTableName() {
        return "battery";
    }
}
