/*
 * Each write call appends one timestamped line, opening and closing the file within the call, so
 * nothing stays open between calls. enabled is a plain field that callers set directly, and it
 * starts off.
 */
package com.qihoo.srautosdk;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Debug output of one tag: log() goes to logcat, write() to logcat and to the file
 * srauto/<tag>.log on external storage. Both do nothing while enabled is false.
 */
final class DebugLog {
    boolean enabled = false;
    private final String tag;

    DebugLog(String tag) {
        this.tag = tag;
    }

    void log(String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }

    void write(String msg) {
        if (!enabled) {
            return;
        }
        Log.d(tag, msg);
        File dir = new File(Environment.getExternalStorageDirectory(), "srauto");
        // The result of mkdirs is not checked; if the folder is missing, the FileWriter below
        // throws and the error is only printed.
        dir.mkdirs();
        FileWriter writer = null;
        try {
            // true opens the file in append mode, so earlier lines are kept.
            writer = new FileWriter(new File(dir, tag + ".log"), true);
            writer.write(new SimpleDateFormat("yy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + msg + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
