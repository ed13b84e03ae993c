/*
 * A record made when a request starts, filled in through its setters, and stored once by finish().
 * finish works out timeCost, checks the active network type and writes the row through NetStorage.
 * toJson and toContentValues both use NetSchema's column names, so the JSON keys match the table
 * columns.
 */
package com.ralnevan.mobile;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One HTTP request: URL, status, bytes sent and received, whether it went over Wi-Fi, its start
 * time (t) and how long it took (tc). finish() stores it as one row of the net table.
 */
public class NetMetric extends BaseInfo {
    public String url;
    public int statusCode;
    /**
     * No setter sets this, so it stays 0 unless it is written directly.
     */
    public int errorCode;
    public long sentBytes;
    public long receivedBytes;
    public boolean wifi;
    public long time;
    public long timeCost;
    /**
     * 0 means unset; finish() then measures to the current time.
     */
    private long endTime;
    private boolean finished;

    /** A request starting now. */
    public NetMetric() {
        // id -1 marks a record not yet stored. time is taken when the object is built, so it has
        // to be built as the request starts.
        this(-1);
        time = System.currentTimeMillis();
    }

    /** A stored request, by its row id. */
    public NetMetric(int id) {
        // Leaves time at 0, so finish() on such an object would measure from 0.
        this.id = id;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setSentBytes(long sentBytes) {
        this.sentBytes = sentBytes;
    }

    public void setReceivedBytes(long receivedBytes) {
        this.receivedBytes = receivedBytes;
    }

    public void setStartTime(long startTime) {
        this.time = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * Stores the request once; later calls, and values set after the first, change no row. Its
     * time cost runs to the end time given, or to now.
     */
    public synchronized void finish() {
        // The lock and the flag together mean that two threads finishing at once, such as the end
        // of the body and the handler's return, store a single row.
        if (finished) {
            return;
        }
        finished = true;
        // With time 1000 and endTime 1450, timeCost is 450; with endTime 0, it runs to now.
        timeCost = (endTime > 0 ? endTime : System.currentTimeMillis()) - time;
        ConnectivityManager cm = (ConnectivityManager) ApmCore.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service or no active network gives wifi false.
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        wifi = network != null && network.getType() == ConnectivityManager.TYPE_WIFI;
        // BaseStorage logs a failed insert and returns null, so the storage step does not throw.
        new NetStorage().insert(this);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return super.toJson()
                .put(NetSchema.COLUMN_URL, url)
                .put(NetSchema.COLUMN_SC, statusCode)
                .put(NetSchema.COLUMN_EC, errorCode)
                .put(NetSchema.COLUMN_SB, sentBytes)
                .put(NetSchema.COLUMN_RB, receivedBytes)
                .put(NetSchema.COLUMN_W, wifi ? 1 : 0)
                .put(NetSchema.COLUMN_T, time)
                .put(NetSchema.COLUMN_TC, timeCost);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(NetSchema.COLUMN_URL, url);
        values.put(NetSchema.COLUMN_SC, statusCode);
        values.put(NetSchema.COLUMN_EC, errorCode);
        values.put(NetSchema.COLUMN_SB, sentBytes);
        values.put(NetSchema.COLUMN_RB, receivedBytes);
        // The boolean is stored as 1 or 0, the same in the JSON.
        values.put(NetSchema.COLUMN_W, wifi ? 1 : 0);
        values.put(NetSchema.COLUMN_T, time);
        values.put(NetSchema.COLUMN_TC, timeCost);
        return values;
    }
}
