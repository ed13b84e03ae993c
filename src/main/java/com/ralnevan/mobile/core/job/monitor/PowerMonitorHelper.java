/*
 * Turns one intercepted power-related call into a MonitorEntry and stores it straight away. The
 * entry holds the call target, the method name, the raw arguments and the current stack.
 */
package com.ralnevan.mobile.core.job.monitor;

import android.util.Log;

import com.ralnevan.mobile.MonitorEntry;
import com.ralnevan.mobile.MonitorStorage;

/**
 * Power monitor: each alarm, Wi-Fi, sensor, wake lock or location call that the woven hooks report
 * becomes one monitor row (receiver, method, arguments, stack).
 */
public class PowerMonitorHelper {

    public static void onMethodInvoked(Object[] args, String methodName, String callTarget) {
        MonitorEntry entry = new MonitorEntry();
        entry.src = callTarget;
        entry.sign = methodName;
        entry.args = args;
        // A new Throwable captures the calling thread's stack at the hook, and this method's own
        // frame is at the top of it.
        entry.stack = Log.getStackTraceString(new Throwable());
        new MonitorStorage().insert(entry);
    }
}
