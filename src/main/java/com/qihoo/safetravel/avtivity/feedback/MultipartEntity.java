/*
 * Builds a multipart/form-data request body from an array of parts. writeTo asks each part to
 * write its own boundary line, headers and content, then writes the closing delimiter. The
 * boundary is created once, lazily, and both the Content-Type header and every writeTo call read
 * it, so header and body always agree. getContent renders the whole body into memory through
 * writeTo.
 */
package com.qihoo.safetravel.avtivity.feedback;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.util.EncodingUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

/**
 * A multipart/form-data request body made of parts. The boundary is read through
 * getMultipartBoundary, so a subclass may change it; the Content-Type header names the same one.
 */
public class MultipartEntity extends AbstractHttpEntity {
    /**
     * Only letters, digits, '-' and '_', so the boundary can appear unquoted in the Content-Type
     * header.
     */
    private static final char[] BOUNDARY_CHARS =
            "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    private final Part[] parts;
    private byte[] boundary;

    public MultipartEntity(Part[] parts) {
        this.parts = parts;
    }

    /** The same random boundary for the whole life of this entity. */
    protected byte[] getMultipartBoundary() {
        if (boundary == null) {
            SecureRandom random = new SecureRandom();
            // The length runs from 30 to 40 characters, since nextInt(11) yields 0 to 10.
            char[] chars = new char[30 + random.nextInt(11)];
            for (int i = 0; i < chars.length; i++) {
                chars[i] = BOUNDARY_CHARS[random.nextInt(BOUNDARY_CHARS.length)];
            }
            boundary = EncodingUtils.getAsciiBytes(new String(chars));
        }
        return boundary;
    }

    @Override
    public Header getContentType() {
        return new BasicHeader("Content-Type",
                "multipart/form-data; boundary=" + EncodingUtils.getAsciiString(getMultipartBoundary()));
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        byte[] partBoundary = getMultipartBoundary();
        for (Part part : parts) {
            part.send(out, partBoundary);
        }
        // Closing delimiter "--", boundary, "--", CRLF; it follows the CRLF that the last part
        // wrote after its content.
        out.write(Part.DASHES);
        out.write(partBoundary);
        out.write(Part.DASHES);
        out.write(Part.CRLF);
        out.flush();
    }

    @Override
    public boolean isRepeatable() {
        // Each writeTo reopens files and reuses the same boundary, so a second write gives the
        // same bytes as long as the files are unchanged.
        return true;
    }

    @Override
    public long getContentLength() {
        // -1 means the length is unknown; nothing here adds up the sizes of the parts.
        return -1;
    }

    @Override
    public InputStream getContent() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTo(out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    @Override
    public boolean isStreaming() {
        return false;
    }
}
