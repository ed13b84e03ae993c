/*
 * Exercises NetworkManager's string requests and file download against HostServer. ApmProvider is
 * set up so every request is also recorded as a NetMetric row, which NetStorage.query(null)
 * returns in request order. The first test posts a report, reads it back by tag, downloads the
 * same listing to a cache file, and checks the three rows' url, status and byte counts. The second
 * test checks that a 404 download returns false, leaves no file and still records its status.
 */
package com.qihoo.magic.saferide.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.qihoo.magic.host.HostServer;
import com.ralnevan.mobile.ApmProvider;
import com.ralnevan.mobile.NetMetric;
import com.ralnevan.mobile.NetStorage;
import com.ralnevan.mobile.core.IInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** NetworkManager's string requests and download, through QURL, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {
    private static final String REPORTS = "https://apm.example/upload";
    private Application app;

    @Before
    public void startServer() {
        // The provider is set up before any request so each request's metric has somewhere to be
        // stored. The server is started and reset so every test begins from its initial state.
        Robolectric.setupContentProvider(ApmProvider.class);
        HostServer.start();
        HostServer.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void postGetAndDownloadBringTheServersContentAndAreCounted() throws Exception {
        NetworkManager manager = new NetworkManager(app);
        String report = "{\"anr\":[{\"pid\":7,\"P\":\"com.qihoo.magic.saferide\"}]}";
        // A non-null body posts the report, and the server answers with a zero errno.
        assertEquals("{\"errno\":0}", manager.sendAndWaitResponse(report, REPORTS, null, null));
        // With a null body and the tag query, the server answers with the array stored under that
        // tag, without the wrapping object.
        String listed = manager.sendAndWaitResponse(null, REPORTS + "?tag=anr", null, null);
        assertEquals("[{\"pid\":7,\"P\":\"com.qihoo.magic.saferide\"}]", listed);
        File file = new File(app.getCacheDir(), "anr.json");
        // The download writes the same listing to the cache file. Comparing the file with the
        // string proves the bytes arrived unchanged.
        assertTrue(manager.urlDownloadToFile(app, REPORTS + "?tag=anr", file.getPath()));
        assertEquals(listed, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        List<IInfo> rows = new NetStorage().query(null);
        assertEquals(3, rows.size());
        // Worked numbers: row 0 sent report.length() bytes (ASCII, so chars equal bytes) and
        // received 11, the length of the errno body. Rows 1 and 2 sent nothing and received the
        // listing's length and the downloaded file's length.
        long[][] expected = {{report.length(), 11}, {0, listed.length()}, {0, file.length()}};
        for (int i = 0; i < 3; i++) {
            NetMetric row = (NetMetric) rows.get(i);
            // Only the first row was the post to the bare URL; both reads carry the tag query.
            assertEquals(i == 0 ? REPORTS : REPORTS + "?tag=anr", row.url);
            assertEquals(200, row.statusCode);
            assertEquals(expected[i][0], row.sentBytes);
            assertEquals(expected[i][1], row.receivedBytes);
        }
    }

    @Test
    public void aMissingFileIsNotDownloadedAndItsStatusIsStored() {
        File file = new File(app.getCacheDir(), "missing.json");
        // The server has nothing at this path, so the download fails and no file is left behind.
        // One metric row is still written, carrying the 404.
        assertFalse(new NetworkManager(app).urlDownloadToFile(app, "https://apm.example/missing", file.getPath()));
        assertFalse(file.exists());
        List<IInfo> rows = new NetStorage().query(null);
        assertEquals(1, rows.size());
        assertEquals(404, ((NetMetric) rows.get(0)).statusCode);
    }
}
