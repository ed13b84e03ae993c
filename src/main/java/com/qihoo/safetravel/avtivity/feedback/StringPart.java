/*
 * Sends a text value as one part. The given charset names the Content-Type parameter and also
 * encodes the bytes, so the two always match.
 */
package com.qihoo.safetravel.avtivity.feedback;

import org.apache.http.util.EncodingUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A text field, encoded in the given charset.
 */
public class StringPart extends Part {
    private final String value;
    private final String charset;

    public StringPart(String name, String value, String charset) {
        super(name);
        this.value = value;
        this.charset = charset;
    }

    @Override
    protected String getContentType() {
        return "text/plain; charset=" + charset;
    }

    @Override
    protected void sendContent(OutputStream out) throws IOException {
        // No line end is written here, because Part.send adds the CRLF.
        out.write(EncodingUtils.getBytes(value, charset));
    }
}
