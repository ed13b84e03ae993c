/*
 * Wraps an HttpEntity so that reading its body can be reported to a NetMetric. Metadata queries
 * pass straight to the wrapped entity, while getContent hands out a counting stream that calls
 * back into this object as a TrafficListener. Here writeTo and the four listener callbacks have
 * empty bodies; the request and response subclasses override them to write through a counting
 * stream and to store counts and times in the metric.
 */
package com.ralnevan.mobile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public class CountingHttpEntity implements TrafficListener, HttpEntity {
    protected final HttpEntity entity;
    /**
     * Not final, but in the shown code it is set only by the constructor; subclasses write counts
     * and times into it.
     */
    protected NetMetric metric;

    public CountingHttpEntity(final HttpEntity entity, final NetMetric metric) {
        this.entity = entity;
        this.metric = metric;
    }

    @Override
    public boolean isRepeatable() {
        return this.entity.isRepeatable();
    }

    @Override
    public boolean isChunked() {
        return this.entity.isChunked();
    }

    @Override
    public long getContentLength() {
        return this.entity.getContentLength();
    }

    @Override
    public Header getContentType() {
        return this.entity.getContentType();
    }

    @Override
    public Header getContentEncoding() {
        return this.entity.getContentEncoding();
    }

    @Override
    public InputStream getContent() throws IOException, IllegalStateException {
        // Each call wraps a fresh stream from the wrapped entity, and this object is registered as
        // listener before returning so that the stream's reports reach these callbacks.
        CountingInputStream countingInputStream = new CountingInputStream(this.entity.getContent());
        countingInputStream.setListener(this);
        return countingInputStream;
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
    }

    @Override
    public boolean isStreaming() {
        return this.entity.isStreaming();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void consumeContent() throws IOException {
        this.entity.consumeContent();
    }

    @Override
    public void setStartTime(long startTime) {
    }

    @Override
    public void setSentBytes(long size) {
    }

    @Override
    public void setReceivedBytes(long size) {
    }

    @Override
    public void setEndTime(long endTime) {
    }
}
