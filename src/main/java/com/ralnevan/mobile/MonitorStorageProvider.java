/*
 * Module for the monitor table: it creates a MonitorStorage and uses the table name as its tag.
 */
package com.ralnevan.mobile;

public class MonitorStorageProvider extends BaseModule{
    @Override
    protected DataStore createStorage() {
        return new MonitorStorage();
    }

    @Override
    public String getTag() {
        return MonitorSchema.TABLE_NAME;
    }
}
