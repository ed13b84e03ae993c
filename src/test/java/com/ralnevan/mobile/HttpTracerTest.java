/*
 * Checks that HTTP calls made through the Apache client paths are traced as rows in NetStorage.
 * Each test first creates ApmProvider, then starts and resets the host server and takes the
 * handler for the monitoring host. Requests go through NetUtils, HttpTracer.executeTraced with a
 * response handler, or QHC.execute, and the test reads back rows with URL, status code, bytes sent
 * and received, and timing. Byte counts are compared with string lengths, which works because
 * every body used is ASCII. An unreachable port checks that the IOException reaches the caller and
 * that no row is written.
 */
package com.ralnevan.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.qihoo.magic.host.ApmHandler;
import com.qihoo.magic.host.HostServer;
import com.qihoo.magic.utils.NetUtils;
import com.ralnevan.mobile.core.IInfo;
import com.ralnevan.mobile.core.job.net.i.QHC;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/** The traced Apache HTTP paths against the stand-in server, read back through NetStorage. */
@RunWith(RobolectricTestRunner.class)
public class HttpTracerTest {
    private ApmHandler apm;

    @Before
    public void startServer() {
        // the device creates the app's providers when its process starts
        Robolectric.setupContentProvider(ApmProvider.class);
        HostServer.start();
        HostServer.reset();
        apm = HostServer.handler("apm.example");
    }

    /**
     * Rows come back as IInfo; the tests read NetMetric fields from them.
     */
    private static NetMetric row(List<IInfo> rows, int i) {
        return (NetMetric) rows.get(i);
    }

    @Test
    public void netUtilsPostAndGetGoThroughQhcAndEachIsOneNetRow() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // {"anr":[{"pid":7}]} is 19 ASCII characters, so 19 bytes.
        byte[] report = "{\"anr\":[{\"pid\":7}]}".getBytes(StandardCharsets.UTF_8);
        JSONObject reply = NetUtils.queryJson(context, "http://apm.example/upload", new JSONObject(new String(report, StandardCharsets.UTF_8)), null, null);
        assertEquals(0, reply.getInt("errno"));
        assertEquals(1, apm.reports("anr").size());
        // The query map is appended to the URL, so the row's URL ends in ?tag=anr.
        HttpResponse get = NetUtils.doGet(context, "http://apm.example/upload", Collections.singletonMap("tag", "anr"), "UTF-8", null);
        assertEquals(200, get.getStatusLine().getStatusCode());
        assertEquals("[{\"pid\":7}]", EntityUtils.toString(get.getEntity()));

        // A null selection returns all rows in insertion order; ids start at 1.
        List<IInfo> rows = new NetStorage().query(null);
        assertEquals(2, rows.size());
        assertEquals(1, row(rows, 0).getId());
        assertEquals("http://apm.example/upload", row(rows, 0).url);
        assertEquals(200, row(rows, 0).statusCode);
        assertEquals(report.length, row(rows, 0).sentBytes);
        // The reply {"errno":0} is 11 characters; the GET reply [{"pid":7}] is also 11.
        assertEquals("{\"errno\":0}".length(), row(rows, 0).receivedBytes);
        assertTrue(row(rows, 0).time > 0 && row(rows, 0).timeCost >= 0);
        assertEquals("http://apm.example/upload?tag=anr", row(rows, 1).url);
        // A GET has no body, so 0 bytes sent.
        assertEquals(0, row(rows, 1).sentBytes);
        assertEquals("[{\"pid\":7}]".length(), row(rows, 1).receivedBytes);
    }

    @Test
    public void aResponseHandlerFormCountsTheBodyAsTheHandlerReadsIt() throws Exception {
        String body = HttpTracer.executeTraced(new DefaultHttpClient(), new HttpGet("http://apm.example/nothing"),
                response -> EntityUtils.toString(response.getEntity()));
        // The path is unknown, so the row is selected by status code 404.
        List<IInfo> rows = new NetStorage().query("sc = 404");
        assertEquals(1, rows.size());
        // Bytes received match the body the handler read, not a length taken from a header.
        assertEquals(body.length(), row(rows, 0).receivedBytes);
    }

    @Test
    public void aBodyThatClosesItsStreamIsStoredWithItsSizeAndNotATime() throws Exception {
        HttpPost post = new HttpPost("http://apm.example/upload");
        // The try-with-resources closes the request's output stream inside the entity, and the 10
        // bytes of {"anr":[]} are still counted.
        post.setEntity(new EntityTemplate(out -> {
            try (Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
                writer.write("{\"anr\":[]}");
            }
        }));
        QHC.execute(new DefaultHttpClient(), post);
        List<IInfo> rows = new NetStorage().query(null);
        assertEquals(1, rows.size());
        assertEquals("{\"anr\":[]}".length(), row(rows, 0).sentBytes);
    }

    @Test
    public void anUnreachableServerThrowsItsIOExceptionThroughQhcAndStoresNothing() {
        try {
            // Nothing listens on port 81, so the call fails; the test needs an IOException to
            // reach it.
            QHC.execute(new DefaultHttpClient(), new HttpGet("http://apm.example:81/upload"));
            fail();
        } catch (Exception e) {
            assertTrue(String.valueOf(e), e instanceof IOException);
        }
        // A failed request leaves no row.
        assertTrue(new NetStorage().query(null).isEmpty());
    }
}
