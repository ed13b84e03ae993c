/*
 * Times named intervals. start stores a timestamp under a tag. stop removes that tag's record and
 * returns the elapsed time in whole seconds, or -1 if nothing was started.
 */
package com.qihoo.magic.utils;

import android.support.annotation.NonNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TimeCounter {

    private static class TimeRecord {
        final String tag;
        long startTimeStamp = -1;
        long stopTimeStamp = -1;

        TimeRecord(String tag) {
            this.tag = tag;
        }

        void start() {
            startTimeStamp = System.currentTimeMillis();
            stopTimeStamp = -1;
        }

        // Elapsed time in seconds, rounded to the nearest second
        int stop() {
            stopTimeStamp = System.currentTimeMillis();
            // Adding 500 before dividing rounds to the nearest second: 1499 ms gives 1 and 1500 ms
            // gives 2.
            return (int) ((stopTimeStamp - startTimeStamp + 500) / 1000);
        }
    }

    private static Map<String, TimeRecord> counterMap = new ConcurrentHashMap<>(1);

    /**
     * Calling start again for a running tag resets its start time.
     */
    public static void start(@NonNull String tag_id) {
        TimeRecord record = counterMap.get(tag_id);
        if (record == null) {
            record = new TimeRecord(tag_id);
            counterMap.put(tag_id, record);
        }
        record.start();
    }

    public static int stop(@NonNull String tag_id) {
        // Removing the record means a second stop for the same tag returns -1.
        TimeRecord record = counterMap.remove(tag_id);
        return (record == null ? -1 : record.stop());
    }
}
