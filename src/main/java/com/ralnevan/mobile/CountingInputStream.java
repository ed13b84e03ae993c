/*
 * Wraps a stream so that readers see the same bytes while count grows with each byte read or
 * skipped. report() runs at most once, on whichever comes first, end of stream or close, and sends
 * the end time before the count.
 */
package com.ralnevan.mobile;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read. At the end of the stream, or when it is closed, the listener gets the end
 * time and then the count, once.
 */
public class CountingInputStream extends FilterInputStream {
    private long count;
    private TrafficListener listener;
    /**
     * Stops a second report when a read hits the end and close() follows.
     */
    private boolean reported;

    public CountingInputStream(InputStream in) {
        super(in);
    }

    public void setListener(TrafficListener listener) {
        this.listener = listener;
    }

    public long getByteCount() {
        return count;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        // -1 from the single-byte read means end of stream.
        if (b >= 0) {
            count++;
        } else {
            report();
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int n = super.read(buffer, offset, length);
        // A read of 0 bytes neither counts nor reports. Reads of 100 and 50 bytes followed by -1
        // report 150.
        if (n > 0) {
            count += n;
        } else if (n < 0) {
            report();
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = super.skip(n);
        // Skipped bytes count as received even though the caller never sees them.
        count += skipped;
        return skipped;
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            // In a finally block, so the report still goes out when the wrapped close throws.
            report();
        }
    }

    private void report() {
        // If no listener is set at end of stream, reported stays false, so a close after
        // setListener still reports. A listener set after the report is never called.
        if (!reported && listener != null) {
            reported = true;
            listener.setEndTime(System.currentTimeMillis());
            listener.setReceivedBytes(count);
        }
    }
}
