/*
 * An eagerly built singleton holding one ApmConfig that is never replaced, so every getConfig()
 * caller shares and changes the same object.
 */
package com.ralnevan.mobile;

/**
 * Holds the monitor's one configuration.
 */
public class ConfigManager {
    private static final ConfigManager sInstance = new ConfigManager();
    private final ApmConfig config = new ApmConfig();

    public static ConfigManager getInstance() {
        return sInstance;
    }

    public ApmConfig getConfig() {
        return config;
    }
}
