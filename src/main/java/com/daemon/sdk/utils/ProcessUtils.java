/*
 * Finds and caches the name of the current process. It first matches this process's pid against
 * the running-process list from the activity manager, then falls back to the first zero-terminated
 * word of the process's command line. The first non-null result is kept in a static field for
 * later calls.
 */
package com.daemon.sdk.utils;

import android.app.ActivityManager;
import android.content.Context;

import com.qihoo.magic.DockerApplication;

import java.io.FileInputStream;
import java.util.List;

/**
 * Name of the process this code runs in.
 */
public final class ProcessUtils {

    private static String sCurrentProcessName;

    /**
     * The running process entry whose pid is ours, else the first word of /proc/self/cmdline.
     * Null when neither tells; a name once found is kept.
     */
    public static String getCurrentProcessName() {
        // A null result is not stored, so every later call repeats both lookups until one of them
        // yields a name.
        if (sCurrentProcessName == null) {
            sCurrentProcessName = findProcessName();
        }
        return sCurrentProcessName;
    }

    private static String findProcessName() {
        int pid = android.os.Process.myPid();
        try {
            // Any failure here, such as an unavailable context or system service, is swallowed so
            // that the proc file is tried next.
            ActivityManager am = (ActivityManager) DockerApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == pid) {
                        return info.processName;
                    }
                }
            }
        } catch (Exception e) {
            // try the proc file
        }

        FileInputStream in = null;
        try {
            in = new FileInputStream("/proc/self/cmdline");
            // Only the first 256 bytes are read and the name stops at the first zero byte. For
            // example, bytes for "app:remote" followed by a zero give "app:remote". A read
            // returning -1 leaves end at 0, so null is returned.
            byte[] buffer = new byte[256];
            int len = in.read(buffer);
            int end = 0;
            while (end < len && buffer[end] != 0) {
                end++;
            }
            return end > 0 ? new String(buffer, 0, end).trim() : null;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
