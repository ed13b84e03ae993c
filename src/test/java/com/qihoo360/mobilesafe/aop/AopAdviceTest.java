/*
 * Calls the power and network monitor advice methods directly with hand-built join point objects,
 * then reads what they stored from MonitorStorage and NetStorage. The power test passes
 * AlarmManager.set's signature, target and arguments, once complete and once without a signature.
 * The network test passes an HTTP client request and a URL while ORIGINAL throws if it is reached.
 * Its responses must therefore come from requests the advice made itself against HostServer.
 */
package com.qihoo360.mobilesafe.aop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.qihoo.magic.host.HostServer;
import com.ralnevan.mobile.ApmProvider;
import com.ralnevan.mobile.MonitorEntry;
import com.ralnevan.mobile.MonitorStorage;
import com.ralnevan.mobile.NetMetric;
import com.ralnevan.mobile.NetStorage;
import com.ralnevan.mobile.core.IInfo;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import trip.CallTarget;
import trip.JoinPointInfo;
import trip.MethodSignature;
import trip.ProceedCall;

/** The hooks' advice, called as woven code calls it. */
@RunWith(RobolectricTestRunner.class)
public class AopAdviceTest {
    /** Woven code's closure over the original call; the advice runs the call itself instead. */
    private static final ProceedCall ORIGINAL = new ProceedCall() {
        @Override
        public Object proceed(Object[] args) {
            throw new AssertionError("the original call ran");
        }
    };

    @Before
    public void setUp() {
        // Registers ApmProvider with Robolectric before each test, then starts and resets the host
        // server.
        Robolectric.setupContentProvider(ApmProvider.class);
        HostServer.start();
        HostServer.reset();
    }

    @Test
    public void powerAdviceReachesPowerMonitorHelper() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP and a 60000 ms trigger, as set's first arguments.
        Object[] args = {AlarmManager.RTC_WAKEUP, 60000L};
        TracePowerMonitor.aspectOf().ajc$before$com_qihoo360_mobilesafe_aop_TracePowerMonitor$1$7e578503(
                new JoinPointInfo(args, new MethodSignature(AlarmManager.class, "set"), new CallTarget(alarms)));
        // a join point without its signature is dropped, and the call goes on
        TracePowerMonitor.aspectOf().ajc$before$com_qihoo360_mobilesafe_aop_TracePowerMonitor$4$a5f12956(
                new JoinPointInfo(args, null, new CallTarget(alarms)));

        // Exactly one row: the second, signature-less call stored nothing.
        List<IInfo> rows = new MonitorStorage().query(null);
        assertEquals(1, rows.size());
        MonitorEntry row = (MonitorEntry) rows.get(0);
        assertEquals("set", row.sign);
        // src is the target's toString, and the recorded stack must pass through
        // TracePowerMonitor.invoke.
        assertEquals(new CallTarget(alarms).toString(), row.src);
        assertEquals(AlarmManager.RTC_WAKEUP, row.args[0]);
        assertTrue(row.stack, row.stack.contains("TracePowerMonitor.invoke"));
    }

    @Test
    public void netAdviceRunsTheCallThroughQhcAndQurl() throws Exception {
        TraceNetTrafficMonitor monitor = TraceNetTrafficMonitor.aspectOf();
        // A GET through a new DefaultHttpClient; the body must be exactly "[]".
        HttpResponse response = monitor.ajc$around$com_qihoo360_mobilesafe_aop_TraceNetTrafficMonitor$1$5358fcc5(
                new DefaultHttpClient(), new HttpGet("http://apm.example/upload?tag=anr"), ORIGINAL);
        assertEquals("[]", EntityUtils.toString(response.getEntity()));
        HttpURLConnection connection = (HttpURLConnection) monitor.ajc$around$com_qihoo360_mobilesafe_aop_TraceNetTrafficMonitor$9$61333f33(
                new URL("https://apm.example/upload?tag=net"), ORIGINAL);
        // Exactly two bytes arrive before the end of the stream, matching receivedBytes of 2.
        InputStream in = connection.getInputStream();
        assertEquals('[', in.read());
        assertEquals(']', in.read());
        assertEquals(-1, in.read());

        // One row per call, in call order.
        List<IInfo> rows = new NetStorage().query(null);
        assertEquals(2, rows.size());
        assertEquals("http://apm.example/upload?tag=anr", ((NetMetric) rows.get(0)).url);
        assertEquals("https://apm.example/upload?tag=net", ((NetMetric) rows.get(1)).url);
        assertEquals(2, ((NetMetric) rows.get(1)).receivedBytes);
        assertEquals(200, ((NetMetric) rows.get(1)).statusCode);
    }
}
