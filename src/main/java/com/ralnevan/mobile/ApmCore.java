/*
 * Singleton whose config and context come from ConfigManager's one ApmConfig.
 */
package com.ralnevan.mobile;

import android.content.Context;

/**
 * The monitor's entry point. Its context is the application's, taken by ApmProvider when the
 * process starts.
 */
public class ApmCore {
    private static final ApmCore sInstance = new ApmCore();

    public static ApmCore getInstance() {
        return sInstance;
    }

    public ApmConfig getConfig() {
        return ConfigManager.getInstance().getConfig();
    }

    /**
     * Null until ApmProvider.onCreate has stored the application context.
     */
    public static Context getContext() {
        return sInstance.getConfig().appContext;
    }
}
