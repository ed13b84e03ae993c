/*
 * Builds the whole payload in memory before connecting, so a record whose toJson throws ends the
 * upload with nothing sent. setDoOutput(true) makes HttpURLConnection send a POST. The call blocks
 * on the network, which Android refuses on the main thread.
 */
package com.ralnevan.mobile;

import com.qihoo.magic.utils.IoUtils;
import com.ralnevan.mobile.core.IInfo;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends records to the monitor's report server.
 */
public class ReportUploader {
    private static final String REPORT_URL = "https://apm.example/upload";
    private static final ReportUploader sInstance = new ReportUploader();

    public static ReportUploader getInstance() {
        return sInstance;
    }

    /**
     * Posts one JSON object holding each tag's records as an array under the tag. True when the
     * server answers 200 with errno 0; any failure is logged and gives false.
     */
    public boolean upload(Map<String, List<IInfo>> records) {
        HttpURLConnection conn = null;
        try {
            JSONObject body = new JSONObject();
            for (Map.Entry<String, List<IInfo>> entry : records.entrySet()) {
                JSONArray array = new JSONArray();
                // {"net": [two records], "battery": []} is a valid body; an empty list still sends
                // its tag with an empty array.
                for (IInfo info : entry.getValue()) {
                    array.put(info.toJson());
                }
                body.put(entry.getKey(), array);
            }
            conn = (HttpURLConnection) new URL(REPORT_URL).openConnection();
            // Ten seconds each for connecting and for reading.
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // Any status other than 200 returns false without reading the reply, and finally still
            // disconnects.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            IoUtils.copyStream(conn.getInputStream(), reply);
            // A reply with no errno reads as -1 and counts as a failure; a reply that is not JSON
            // throws and is caught below.
            return new JSONObject(reply.toString("UTF-8")).optInt("errno", -1) == 0;
        } catch (Exception e) {
            ApmLog.debug("apm_debug", "ReportUploader", e.toString());
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
