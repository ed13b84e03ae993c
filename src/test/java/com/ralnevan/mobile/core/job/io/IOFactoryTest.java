/*
 * Feeds IOFactory the calls a woven FileInputStream hook would make through AopIOTrace, and checks
 * which streams it reports as never closed. sTraceContainer is cleared before and after each test,
 * and "io" is removed from the shared ApmCore config afterwards, because both are static and would
 * carry into the next test. Reports are read back from the log under the tag "apm".
 */
package com.ralnevan.mobile.core.job.io;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qihoo360.mobilesafe.aop.IAopTraceHelper;
import com.ralnevan.mobile.ApmCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/** The IO job, fed as the woven IO hooks feed it through AopIOTrace. */
@RunWith(RobolectricTestRunner.class)
public class IOFactoryTest {
    private final IAopTraceHelper hook = new AopIOTrace();

    @Before
    public void setUp() {
        IOFactory.sTraceContainer = null;
    }

    @After
    public void tearDown() {
        ApmCore.getInstance().getConfig().enabledJobs.remove("io");
        IOFactory.sTraceContainer = null;
    }

    /** A hooked call on a FileInputStream: the call's signature, then the caller's stack. */
    private void call(String streamId, String method) {
        // The first stack line names the intercepted call, e.g. java.io.FileInputStream.close(),
        // and the test relies on it to tell open, read and close apart; streamId ties the calls on
        // one stream together.
        String stack = "java.io.FileInputStream." + method + "\n\tat com.qihoo.magic.utils.IoUtils.loadFile(IoUtils.java:80)";
        hook.dispatch(System.currentTimeMillis(), streamId, stack, new Object[] {new File("cid.dat")}, 1L,
                "main", "com.qihoo.magic.utils.IoUtils", "loadFile", "", null);
    }

    @Test
    public void aStreamLeftOpenIsReportedAndAClosedOneIsNot() {
        ApmCore.getInstance().getConfig().enabledJobs.add("io");
        call("stream-1", "<init>(java.io.File)");
        call("stream-2", "<init>(java.io.File)");
        call("stream-1", "read(byte[])");
        call("stream-1", "close()");
        // stream-2 is still open, so the check returns false and logs it; stream-1 was opened,
        // read and closed, so it must not appear in the log.
        assertFalse(IOFactory.handleNotCloseInfo());
        String reported = ShadowLog.getLogsForTag("apm").toString();
        assertTrue(reported, reported.contains("io.notclose stream-2") && !reported.contains("stream-1"));
        call("stream-2", "close()");
        // With stream-2 closed nothing is left open, and the result turns true.
        assertTrue(IOFactory.handleNotCloseInfo());
    }

    @Test
    public void withIoSwitchedOffNothingIsTracked() {
        call("stream-1", "<init>(java.io.File)");
        // With the io job off, the hook is expected not even to create the container.
        assertNull(IOFactory.sTraceContainer);
        assertTrue(IOFactory.handleNotCloseInfo());
    }
}
