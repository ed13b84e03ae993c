/*
 * Holds one ANR record parsed from a trace file: the process command line, the record time, the
 * pid and the captured trace text. It adds these to the base JSON under short keys.
 */
package com.ralnevan.mobile;

import org.json.JSONException;
import org.json.JSONObject;

public class AnrInfo extends BaseInfo {

    private String process;
    private long time;
    private String stackTrace;
    private long pid;


    public String getProcess() {
        return process;
    }

    public void setProcess(String process) {
        this.process = process;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public long getPid() {
        return pid;
    }

    public void setPid(long pid) {
        this.pid = pid;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Adds "P" (process), "c" (trace text), "pid" and "t" (time) to the base class's JSON.
        // org.json drops a key whose value is null, so a record with no Cmd line has no "P".
        return super.toJson().put("P", process).put("c", stackTrace).put("pid", pid).put("t", time);
    }
}
