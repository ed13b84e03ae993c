/*
 * Counts each write after the wrapped stream accepts it, so a write that throws adds nothing.
 * Unlike the input side, it reports only on close.
 */
package com.ralnevan.mobile;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Counts the bytes written. When it is closed, the listener gets the end time and then the count,
 * once.
 */
public class CountingOutputStream extends FilterOutputStream {
    private long count;
    private TrafficListener listener;
    private boolean reported;

    public CountingOutputStream(OutputStream out) {
        super(out);
    }

    public void setListener(TrafficListener listener) {
        this.listener = listener;
    }

    public long getByteCount() {
        return count;
    }

    @Override
    public void write(int b) throws IOException {
        // Writes straight to out; count rises only after out.write returns.
        out.write(b);
        count++;
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        out.write(buffer, offset, length);
        count += length;
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            // super.close() flushes before closing. The flag keeps a second close from reporting
            // again.
            if (!reported && listener != null) {
                reported = true;
                listener.setEndTime(System.currentTimeMillis());
                listener.setSentBytes(count);
            }
        }
    }
}
