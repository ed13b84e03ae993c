/*
 * Module tagged "appstart" whose records are kept in an AppStartStorage.
 */
package com.ralnevan.mobile;

public class AppStartModule extends BaseModule {
    @Override
    protected DataStore createStorage() {
        return new AppStartStorage();
    }

    @Override
    public String getTag() {
        return "appstart";
    }
}
