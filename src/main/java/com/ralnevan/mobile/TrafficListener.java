/*
 * Callbacks through which counting streams report start and end times and byte counts.
 */
package com.ralnevan.mobile;

public interface TrafficListener {
    public void setStartTime(long time);

    public void setSentBytes(long size);

    public void setReceivedBytes(long size);

    public void setEndTime(long time);
}
