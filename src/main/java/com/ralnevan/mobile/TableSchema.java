/*
 * ApmProvider creates its tables and checks uris with these two methods.
 */
package com.ralnevan.mobile;

/**
 * One table of the monitor's database: its name and the statement that creates it.
 */
public interface TableSchema {
    public String createTableSql();

    public String getTableName();
}
