/*
 * Module for the net table: it creates a NetStorage and tags itself with the table name.
 */
package com.ralnevan.mobile;

public class NetStorageProvider extends BaseModule{
    @Override
    protected DataStore createStorage() {
        return new NetStorage();
    }

    @Override
    public String getTag() {
        return NetSchema.TABLE_NAME;
    }
}
