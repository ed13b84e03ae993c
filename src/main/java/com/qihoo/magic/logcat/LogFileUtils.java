/*
 * Appends formatted log lines to one file per module under external storage. Each call to
 * logToFile only posts a task to a single background HandlerThread, so writes run off the caller's
 * thread and in the order they were posted. logToFileInner opens, writes and closes the file for
 * each line.
 */
package com.qihoo.magic.logcat;

import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;

import com.daemon.sdk.utils.ProcessUtils;
import com.qihoo.magic.utils.IoUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogFileUtils {
    public static final String MODULE_MAP = "map";
    public static final String MODULE_LOCATION = "location";
    public static final String MODULE_IM = "im";
    public static final String MODULE_PUSH = "push";
    public static final String MODULE_OTHER = "other";

    private static HandlerThread sHandlerThread =  new HandlerThread("FileLogThread");
    private static Handler sHandler;

    static {
        // The thread must be started before getLooper, which returns null for a thread that was
        // never started.
        sHandlerThread.start();
        sHandler = new Handler(sHandlerThread.getLooper());
    }

    public static String getLogFileDir() {
        return Environment.getExternalStorageDirectory() + "/SafeRide/.files/logs";
    }

    public static void logToFile(final String module, final String tag, final String format, final Object... args ) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                logToFileInner(module, tag, format, args);
            }
        });
    }

    /**
     * This one shared formatter is used only from logToFileInner, which runs only on the handler
     * thread.
     */
    private static final SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
    private static void logToFileInner(final String module, final String tag, final String format, final Object... args ) {
        PrintWriter pw = null;

        try {
            File f = new File(getLogFileDir() + "/" + module + ".log");
            if (f.exists()) {
                // Over 3 MiB (3,145,728 bytes) the file is deleted, and the append below starts a
                // new one in the existing directory.
                if (f.length() > 3 * 1024 * 1024) {//3M
                    f.delete();
                }
            } else {
                f.getParentFile().mkdirs();
            }
            pw = new PrintWriter(new FileWriter(getLogFileDir() + "/" + module + ".log", true));
            // Without args the text is written as it is, so a '%' in it is kept. A format that does
            // not match its args throws here and is caught below, so that line is lost.
            String str = args.length == 0 ? format : String.format(format, args);

            // Line layout: time, a fixed string, process name, pid in parentheses, then tag/text.
            pw.println(String.format("%s %s %s(%s)%s/%s",
                                sFormat.format(new Date()),
                                "2.0.51007",
                                ProcessUtils.getCurrentProcessName(),
                                android.os.Process.myPid(),
                                tag,
                                str));
        } catch (Throwable tr) {
            // Any failure, such as unwritable storage or a bad format, drops this line and only
            // prints the stack trace.
            tr.printStackTrace();
        } finally {
            IoUtils.close(pw);
        }

    }

}
