/*
 * Writes one part of a multipart body in a fixed order. Subclasses fill in only getContentType,
 * sendContent and, optionally, getDispositionExtra. MultipartEntity.writeTo calls send for each
 * part with the shared boundary. The CRLF that send writes after the content separates it from the
 * next boundary line.
 */
package com.qihoo.safetravel.avtivity.feedback;

import org.apache.http.util.EncodingUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One form field of a multipart/form-data body: its boundary line, headers, blank line, content
 * and line end.
 */
public abstract class Part {
    /**
     * Package-visible so that MultipartEntity can write the closing delimiter with the same bytes.
     */
    static final byte[] CRLF = EncodingUtils.getAsciiBytes("\r\n");
    static final byte[] DASHES = EncodingUtils.getAsciiBytes("--");

    private final String name;

    protected Part(String name) {
        this.name = name;
    }

    /** The headers after Content-Disposition's name, e.g. a file name; none by default. */
    protected String getDispositionExtra() {
        return "";
    }

    protected abstract String getContentType();

    protected abstract void sendContent(OutputStream out) throws IOException;

    void send(OutputStream out, byte[] boundary) throws IOException {
        out.write(DASHES);
        out.write(boundary);
        out.write(CRLF);
        out.write(EncodingUtils.getBytes("Content-Disposition: form-data; name=\"" + name + "\""
                + getDispositionExtra() + "\r\nContent-Type: " + getContentType() + "\r\n\r\n", "UTF-8"));
        sendContent(out);
        out.write(CRLF);
    }
}
