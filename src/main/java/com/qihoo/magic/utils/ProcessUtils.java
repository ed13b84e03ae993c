/*
 * Classifies the current process by its name and caches the answer in one static type field that
 * every query shares. Each public query calls initCurrentProcessName while the cached type is
 * still NONE, then compares it with a single type code. The package name alone marks the UI
 * process, and known suffixes or substrings mark the others.
 */
package com.qihoo.magic.utils;

import android.text.TextUtils;
import android.util.Log;

import com.qihoo.magic.DockerApplication;

/**
 * 类描述：进程判断
 * */
public final class ProcessUtils {

    private static final String TAG = ProcessUtils.class.getSimpleName();

    /**
     * Process type codes. NONE means the process is not yet classified, or could not be, and it is
     * the value that makes a query run the lookup.
     */
    private static final int NONE = -1;
    private static final int UI = 0;
    private static final int DAEMON = 1;
    private static final int CORE_SERVICE = 2;
    private static final int UPDATE = 3;
    private static final int MESSAGE = 4;
    private static final int EX_DEVICE = 5;
    private static final int IS_PLUGIN = 6;
    private static final int FLOAT = 7;

    /**
     * 多进程化，主管理进程名
     */
    public static final String PROCESS_NAME_SUFFIX_PLUGIN_MANAGER_SERVICE = ":CoreService";

    /**
     * Starts as NONE and is set at most once per lookup, when the name matches one of the checks.
     */
    private static int ProcessType = NONE;

    private static void initCurrentProcessName() {
        String runningProcessName = com.daemon.sdk.utils.ProcessUtils.getCurrentProcessName();
        // An empty name leaves the type NONE, so the next query tries the lookup again.
        if (TextUtils.isEmpty(runningProcessName)) {
            return;
        }

        // Order matters: the exact package name is checked first, then suffixes, then substrings.
        // For example, "pkg:Plugin:daemon" ends with ":daemon" and becomes DAEMON, not IS_PLUGIN.
        if (runningProcessName.equals(DockerApplication.getAppContext().getPackageName())) {
            ProcessType = UI;
        } else if (runningProcessName.endsWith(PROCESS_NAME_SUFFIX_PLUGIN_MANAGER_SERVICE)) {
            ProcessType = CORE_SERVICE;
        } else if (runningProcessName.endsWith(":Update")) {
            ProcessType = UPDATE;
        } else if (runningProcessName.endsWith(":message")) {
            ProcessType = MESSAGE;
        } else if (runningProcessName.endsWith(":daemon")) {
            ProcessType = DAEMON;
        } else if (runningProcessName.endsWith(":exdevice")) {
            ProcessType = EX_DEVICE;
        } else if (runningProcessName.contains(":Plugin")) {
            ProcessType = IS_PLUGIN;
        } else if (runningProcessName.contains(":FloatWindow")) {
            ProcessType = FLOAT;
        } else {
            // An unmatched name leaves the type NONE, so every later query repeats the lookup and
            // this log line.
            Log.e(TAG, "Process need type:" + runningProcessName);
        }

        Log.i(TAG, runningProcessName + ":pt:" + ProcessType);
    }

    /**
     * Runs the lookup only on the first call, or while the type is still NONE.
     */
    public static boolean isPluginManagerService() {
        if (ProcessType == NONE) {
            initCurrentProcessName();
        }
        return ProcessType == ProcessUtils.CORE_SERVICE;
    }

    public static boolean isMainUIProcess() {
        if (ProcessType == NONE) {
            initCurrentProcessName();
        }
        return ProcessType == ProcessUtils.UI;
    }

    public static boolean isPluginProcess() {
        if (ProcessType == NONE) {
            initCurrentProcessName();
        }
        return ProcessType == ProcessUtils.IS_PLUGIN;
    }
}
