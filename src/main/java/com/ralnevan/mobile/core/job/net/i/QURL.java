/*
 * Replaces URL.openConnection at woven call sites. The URL opens its connection as usual, and any
 * IOException from it propagates. An HttpURLConnection result is wrapped in a TracedConnection,
 * and any other kind of connection is returned untouched.
 */
package com.ralnevan.mobile.core.job.net.i;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

/**
 * The URL.openConnection calls that woven code makes: the connection that the URL opens, an HTTP
 * one traced into a net row.
 */
public class QURL {

    public static URLConnection openConnection(URL url) throws IOException {
        return trace(url.openConnection());
    }

    public static URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        return trace(url.openConnection(proxy));
    }

    private static URLConnection trace(URLConnection connection) {
        return connection instanceof HttpURLConnection ? new TracedConnection((HttpURLConnection) connection) : connection;
    }
}
