/*
 * Writes one log line for each traced function call, with its sub-trace id, long name, cost,
 * thread and caller. It returns at once while the configuration has "func" switched off.
 */
package com.ralnevan.mobile.core.job.func;

import com.ralnevan.mobile.ApmCore;
import com.ralnevan.mobile.ApmLog;

/**
 * Function trace job: logs each traced call with its cost, when "func" is switched on.
 */
public class FuncTrace {

    public static void dispatch(long millTime, String subTraceId, String stackInfo, Object[] args, Object cost, Object threadName, String signature, String longName, String callerName, Object fieldVal) {
        if (!ApmCore.getInstance().getConfig().isEnabled("func")) {
            return;
        }
        ApmLog.log(String.format("func %s %s cost=%s thread=%s caller=%s", subTraceId, longName, cost, threadName, callerName));
    }
}
