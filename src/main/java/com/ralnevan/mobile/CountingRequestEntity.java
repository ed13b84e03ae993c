package com.ralnevan.mobile;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;

/**
 * Wraps a request body. A byte count is stored as the metric's sent bytes and finishes the metric;
 * a time is stored as the metric's start or end time.
 */
public class CountingRequestEntity extends CountingHttpEntity {
    public CountingRequestEntity(HttpEntity entity, NetMetric metric) {
        super(entity, metric);
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        CountingOutputStream countingOutputStream = new CountingOutputStream(out);
        countingOutputStream.setListener(this);
        // Runs after the inner entity has written everything. The counted total then overwrites
        // any value the callbacks stored during writing, without calling finish.
        entity.writeTo(countingOutputStream);
        NetMetric metric = this.metric;
        long writtenBytes = countingOutputStream.getByteCount();
        metric.setSentBytes(writtenBytes);
    }

    @Override
    public void setSentBytes(long size) {
        metric.setSentBytes(size);
        metric.finish();
    }

    @Override
    public void setEndTime(long endTime) {
        metric.setEndTime(endTime);
    }

    @Override
    public void setStartTime(long startTime) {
        metric.setStartTime(startTime);
    }

    @Override
    public void setReceivedBytes(long size) {
        metric.setSentBytes(size);
        metric.finish();
    }
}
