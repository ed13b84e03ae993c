package com.ralnevan.mobile;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;

/**
 * Wraps a response body. A byte count is stored as the metric's received bytes and finishes the
 * metric; a time is stored as the metric's start or end time.
 */
public class CountingResponseEntity extends CountingHttpEntity {
    public CountingResponseEntity(HttpEntity entity, NetMetric metric) {
        super(entity, metric);
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        CountingOutputStream countingOutputStream = new CountingOutputStream(out);
        countingOutputStream.setListener(this);
        // Unlike CountingRequestEntity, no total is stored after writing; counts reach the metric
        // only through the listener callbacks.
        entity.writeTo(countingOutputStream);
    }

    @Override
    public void setSentBytes(long size) {
        metric.setReceivedBytes(size);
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
        metric.setReceivedBytes(size);
        metric.finish();
    }
}
