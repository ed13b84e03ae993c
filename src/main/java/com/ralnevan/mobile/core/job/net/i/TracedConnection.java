/*
 * Wraps a real HttpURLConnection. Setup, header and response calls go straight to it, while
 * getOutputStream and getInputStream wrap its body streams in counting streams that report back
 * through the TrafficListener methods. Those callbacks fill the NetMetric made with the
 * connection: start and end times, bytes sent and bytes received. The URL is set at construction,
 * and the status code is taken when the input stream is opened. Three events each call finish on
 * the metric: receiving the byte count, a failed getInputStream, and disconnect.
 */
package com.ralnevan.mobile.core.job.net.i;

import com.ralnevan.mobile.CountingInputStream;
import com.ralnevan.mobile.CountingOutputStream;
import com.ralnevan.mobile.NetMetric;
import com.ralnevan.mobile.TrafficListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.List;
import java.util.Map;

/**
 * An HTTP connection that hands the calls woven code makes on to the real one and counts its body
 * streams into a NetMetric. The metric finishes when the response is read to its end or closed,
 * or at the latest on disconnect.
 */
class TracedConnection extends HttpURLConnection implements TrafficListener {
    /**
     * The wrapped connection that all the overridden methods act on.
     */
    private final HttpURLConnection connection;
    /**
     * One metric per wrapped connection, filled in step by step by getInputStream and the listener
     * callbacks.
     */
    private final NetMetric metric = new NetMetric();

    TracedConnection(HttpURLConnection connection) {
        // The superclass needs a URL, and passing the same one keeps getURL on the wrapper equal
        // to the wrapped connection's URL.
        super(connection.getURL());
        this.connection = connection;
        metric.setUrl(connection.getURL().toString());
    }

    @Override
    public void setConnectTimeout(int timeout) {
        connection.setConnectTimeout(timeout);
    }

    @Override
    public void setReadTimeout(int timeout) {
        connection.setReadTimeout(timeout);
    }

    @Override
    public void setDoInput(boolean doInput) {
        connection.setDoInput(doInput);
    }

    @Override
    public void setDoOutput(boolean doOutput) {
        connection.setDoOutput(doOutput);
    }

    @Override
    public void setUseCaches(boolean useCaches) {
        connection.setUseCaches(useCaches);
    }

    @Override
    public void addRequestProperty(String key, String value) {
        connection.addRequestProperty(key, value);
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        connection.setRequestMethod(method);
    }

    @Override
    public String getRequestMethod() {
        return connection.getRequestMethod();
    }

    @Override
    public void setRequestProperty(String key, String value) {
        connection.setRequestProperty(key, value);
    }

    @Override
    public String getRequestProperty(String key) {
        return connection.getRequestProperty(key);
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return connection.getRequestProperties();
    }

    @Override
    public String getHeaderField(String name) {
        return connection.getHeaderField(name);
    }

    @Override
    public String getHeaderField(int n) {
        return connection.getHeaderField(n);
    }

    @Override
    public String getHeaderFieldKey(int n) {
        return connection.getHeaderFieldKey(n);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        return connection.getHeaderFields();
    }

    @Override
    public int getContentLength() {
        return connection.getContentLength();
    }

    @Override
    public String getContentType() {
        return connection.getContentType();
    }

    @Override
    public InputStream getErrorStream() {
        return connection.getErrorStream();
    }

    @Override
    public String getResponseMessage() throws IOException {
        return connection.getResponseMessage();
    }

    @Override
    public void connect() throws IOException {
        connection.connect();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // The counting stream reports to this wrapper. If getOutputStream is never called, no
        // sent-byte count reaches the metric.
        CountingOutputStream out = new CountingOutputStream(connection.getOutputStream());
        out.setListener(this);
        return out;
    }

    /** The status is taken whether or not the body can be read; a body that can't ends the metric. */
    @Override
    public InputStream getInputStream() throws IOException {
        try {
            // The real stream is opened first, so if it fails, the catch below records the status
            // instead.
            CountingInputStream in = new CountingInputStream(connection.getInputStream());
            metric.setStatusCode(connection.getResponseCode());
            // The listener is attached only after the status is recorded, so the metric has its
            // code before any callback from this stream can finish it.
            in.setListener(this);
            return in;
        } catch (IOException e) {
            // For an HTTP error status such as 404, HttpURLConnection throws from getInputStream
            // but getResponseCode still answers, so the metric ends with 404. If no response came
            // at all, getResponseCode throws too.
            try {
                metric.setStatusCode(connection.getResponseCode());
            } catch (IOException noResponse) {
                // the status stays 0
            }
            metric.finish();
            // The original exception is rethrown, not one from getResponseCode, so the caller sees
            // what the real connection raised.
            throw e;
        }
    }

    @Override
    public int getResponseCode() throws IOException {
        // Only reads the status through; the metric gets its code in getInputStream.
        return connection.getResponseCode();
    }

    @Override
    public void disconnect() {
        // Ends the metric even if the body was never read or closed, so a connection that is given
        // up early still produces its row.
        connection.disconnect();
        metric.finish();
    }

    @Override
    public boolean usingProxy() {
        return connection.usingProxy();
    }

    /**
     * The TrafficListener callbacks, called by the counting streams this class created.
     */
    @Override
    public void setStartTime(long time) {
        metric.setStartTime(time);
    }

    @Override
    public void setEndTime(long time) {
        metric.setEndTime(time);
    }

    @Override
    public void setSentBytes(long size) {
        metric.setSentBytes(size);
    }

    /**
     * The received count is the last thing an exchange produces, so the metric finishes here as
     * well.
     */
    @Override
    public void setReceivedBytes(long size) {
        metric.setReceivedBytes(size);
        metric.finish();
    }
}
