/*
 * Runs AnrMonitor against a temporary folder set as its trace directory and checks what it posts
 * to the host server's apm.example handler. setUp registers the provider, starts and resets the
 * server, and points the shared config at the folder with a 1000 ms interval. tearDown stops the
 * monitor and puts the default directory and interval back, because the config comes from the
 * ConfigManager singleton and would carry into later tests. Traces are written before the monitor
 * starts, and runFor moves the device clock forward so the scans take place.
 */
package com.ralnevan.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.JsonObject;
import com.qihoo.magic.host.ApmHandler;
import com.qihoo.magic.host.HostServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** AnrMonitor over a folder standing for /data/anr, uploading to the stand-in report server. */
@RunWith(RobolectricTestRunner.class)
public class AnrMonitorTest {
    @Rule
    public TemporaryFolder anrDir = new TemporaryFolder();
    private ApmConfig config;
    private AnrMonitor monitor;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(ApmProvider.class);
        HostServer.start();
        // Cleared at every setUp so that the exact report counts asserted below start from an
        // empty handler.
        HostServer.reset();
        config = ConfigManager.getInstance().getConfig();
        config.anrConfig.traceDir = anrDir.getRoot().getPath();
        config.anrConfig.interval = 1000;
    }

    @After
    public void tearDown() {
        monitor.stop();
        // The defaults come from a freshly built AnrConfig instead of being saved in setUp, so
        // they are always the class's own initial values.
        config.anrConfig.traceDir = new ApmConfig.AnrConfig().traceDir;
        config.anrConfig.interval = new ApmConfig.AnrConfig().interval;
    }

    private void trace(String name, long pid, String process) throws Exception {
        String at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        // Laid out like an ANR trace: a header with the pid and the current time, the Cmd line
        // naming the process, one blocked main-thread frame, and an end marker with the same pid.
        String text = "----- pid " + pid + " at " + at + " -----\n"
                + "Cmd line: " + process + "\n\n"
                + "\"main\" prio=5 tid=1 Blocked\n"
                + "  at com.qihoo.safetravel.avtivity.EnterActivity.onCreate(EnterActivity.java:40)\n"
                + "----- end " + pid + " -----\n";
        Files.write(new File(anrDir.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Lets the monitor's worker run its scans for a while of the device's time. */
    private static void runFor(int seconds) throws Exception {
        // Ten steps per second: each moves the main looper clock 100 ms and runs what is due, then
        // sleeps 20 ms of real time so work on other threads can catch up. runFor(4) thus covers
        // 4000 ms, about four scans at the 1000 ms interval.
        for (int i = 0; i < seconds * 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    @Test
    public void aTraceOfThisAppIsUploadedOnceAndOtherProcessesNot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        trace("traces.txt", 4242, app.getPackageName());
        // Same folder but a different Cmd line; this trace must be ignored, which is why only one
        // report is expected.
        trace("traces_other.txt", 777, "com.example.other");
        monitor = new AnrMonitor(app);
        monitor.start();
        // About four scans pass over the same file, so the single report expected below shows a
        // trace is sent once, not once per scan.
        runFor(4);

        ApmHandler apm = HostServer.handler("apm.example");
        List<JsonObject> reports = apm.reports("anr");
        assertEquals(1, reports.size());
        assertEquals(4242, reports.get(0).get("pid").getAsLong());
        assertEquals(app.getPackageName(), reports.get(0).get("P").getAsString());
        assertTrue(reports.get(0).get("c").getAsString().contains("EnterActivity.onCreate"));
    }

    @Test
    public void aFailedUploadIsTriedAgainOnTheNextScan() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        trace("traces.txt", 5151, app.getPackageName());
        // The server is down before the monitor starts, so every upload in the first two seconds
        // fails.
        HostServer.stop();
        monitor = new AnrMonitor(app);
        monitor.start();
        runFor(2);
        HostServer.start();
        // After the restart the next scans must send the trace again; exactly one report shows it
        // was resent once and not repeated.
        runFor(2);
        ApmHandler apm = HostServer.handler("apm.example");
        assertEquals(1, apm.reports("anr").size());
    }
}
