/*
 * Pairs the open connection with its stream so the caller can release both with one call. close
 * closes the stream first and then disconnects, even when closing the stream fails.
 */
package com.qihoo.srautosdk;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * An open HTTP response (BasicRec.request): read its body from stream, then close it.
 */
final class HttpResponse2 {
    final InputStream stream;
    private final HttpURLConnection connection;

    HttpResponse2(HttpURLConnection connection, InputStream stream) {
        this.connection = connection;
        this.stream = stream;
    }

    void close() {
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        connection.disconnect();
    }
}
