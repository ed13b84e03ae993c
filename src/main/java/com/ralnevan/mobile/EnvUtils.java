/*
 * Checks the filesystem on every call and caches nothing, so the answer follows any change to the
 * configured traceDir.
 */
package com.ralnevan.mobile;

import android.content.Context;

import java.io.File;

/**
 * What the device lets the monitor see.
 */
public class EnvUtils {

    /**
     * True when the configured ANR trace folder can be listed by this app (a device from Android 5
     * on keeps /data/anr from apps).
     */
    public static boolean canReadAnrDir(Context context) {
        File dir = new File(ConfigManager.getInstance().getConfig().anrConfig.traceDir);
        // A missing path or a plain file gives false, as does a folder the app cannot read.
        return dir.isDirectory() && dir.canRead();
    }
}
