/*
 * Polls the configured ANR trace directory on a task that reschedules itself, and hands recent,
 * size-limited trace files to the inherited uploadTrace. start() first lets the base class build
 * the parser, then posts the first check. Each run scans only when the directory is readable, and
 * while the module is running it posts itself again after the configured interval.
 */
package com.ralnevan.mobile;

import android.content.Context;

import java.io.File;

public class AnrMonitor extends AnrModuleBase {
    public AnrMonitor(Context context) {
        super(context);
    }

    @Override
    protected DataStore createStorage() {
        return null;
    }

    @Override
    public String getTag() {
        return "anr";
    }

    @Override
    public void start() {
        super.start();
        // The first check is delayed by Math.random() * 1000 rounded, which gives 0 to 1000 ms.
        TaskScheduler.postDelayed(anrCheckTask, (int) Math.round(Math.random() * 1000));
    }

    private Runnable anrCheckTask = new Runnable() {
        @Override
        public void run() {
            // Once the module stops, the task does not repost itself, so polling ends after the
            // current run.
            if (isRunning()) {
                if (EnvUtils.canReadAnrDir(context))
                    scanTraceFiles();
                TaskScheduler.prepare();
                // The interval is read from the config on every run, so a changed value applies
                // from the next check.
                TaskScheduler.postDelayed(anrCheckTask, ConfigManager.getInstance().getConfig().anrConfig.getInterval());
            }
        }
    };

    /**
     * Uploads files in the ANR trace folder (/data/anr on a device) whose name contains "trace". Each must be modified within 2 days
     * (2 * 24 * 3600 * 1000 = 172,800,000 ms) and be at most 50 * 1024 * 1024 = 52,428,800 bytes.
     */
    private void scanTraceFiles() {
        String dir = ConfigManager.getInstance().getConfig().anrConfig.traceDir;
        File anrFileDir = new File(dir);
        if (anrFileDir.exists() && anrFileDir.isDirectory()) {
            File[] traceFiles = anrFileDir.listFiles();

            // listFiles returns null when the path cannot be listed; an empty directory gives
            // length 0. Either way nothing is scanned.
            if (traceFiles != null && traceFiles.length > 0) {
                for (File file : traceFiles) {
                    if (file.getName().contains("trace")) {
                        long lastModified = file.lastModified();
                        // The product is 172,800,000, which still fits in an int, so the
                        // multiplication does not overflow.
                        long recentTimespan = 2 * 24 * 3600 * 1000; // < 2days
                        if ((System.currentTimeMillis() - lastModified < recentTimespan) &&
                                file.length() <= 50 * 1024 * 1024 &&  // 50M
                                anrParser != null) {
                            // Every matching file is uploaded on each scan. Repeats are held back
                            // only by the parser's stored pid/time check, not by tracking file
                            // names.
                            uploadTrace(file.getPath());
                        }
                    }
                }
            }
        }
    }
}
