package com.qihoo360.accounts.api.http.p;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qihoo360.accounts.api.http.HttpRequestException;
import com.qihoo360.accounts.api.http.IHttpPostHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the sign-in SDK's asynchronous post (outside code): the call goes out on a thread of
 * its own to each host in turn until one answers (the user centre, account.example, when none is
 * given); the answer goes to dataArrival, or the failure to exceptionCaught, on the main thread. A
 * status other than 200 is an HttpRequestException with that status.
 */
public abstract class AsyncStringPostRequestWrapper {
    private static final String USER_CENTRE = "account.example";

    private final IHttpPostHelper mRequest;
    private final List<String> mHosts;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, String> mCookies = new HashMap<>();
    private final Map<String, String> mHeaders = new HashMap<>();

    public AsyncStringPostRequestWrapper(Context context, IHttpPostHelper request) {
        this(context, request, null);
    }

    public AsyncStringPostRequestWrapper(Context context, IHttpPostHelper request, List<String> hosts) {
        mRequest = request;
        mHosts = hosts == null || hosts.isEmpty() ? Collections.singletonList(USER_CENTRE) : hosts;
    }

    protected abstract void dataArrival(String data);

    public abstract void exceptionCaught(Exception e);

    /** The cookies the answer set, by name (Q and T after a sign-in). */
    public Map<String, String> getCookie() {
        return mCookies;
    }

    public Map<String, String> getResponseHeaders() {
        return mHeaders;
    }

    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String data = post();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dataArrival(data);
                        }
                    });
                } catch (final Exception e) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            exceptionCaught(e);
                        }
                    });
                }
            }
        }, "account-rpc").start();
    }

    private String post() throws IOException, HttpRequestException {
        IOException failure = null;
        for (String host : mHosts) {
            HttpURLConnection conn;
            try {
                conn = open(mRequest.getUrl(host), mRequest.getParams());
                if (mRequest.getCookie() != null) {
                    conn.setRequestProperty("Cookie", mRequest.getCookie());
                }
                send(conn, mRequest.getParams());
                if (conn.getResponseCode() != 200) {
                    throw new HttpRequestException(conn.getResponseCode(), conn.getResponseMessage());
                }
            } catch (IOException e) {
                failure = e;
                continue;
            }
            for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
                if (header.getKey() == null) {
                    continue;
                }
                mHeaders.put(header.getKey(), header.getValue().get(0));
                if (header.getKey().equalsIgnoreCase("Set-Cookie")) {
                    for (String cookie : header.getValue()) {
                        String pair = cookie.split(";", 2)[0];
                        int eq = pair.indexOf('=');
                        if (eq > 0) {
                            mCookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                        }
                    }
                }
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                copy(in, body);
            }
            return body.toString("UTF-8");
        }
        throw failure;
    }

    /** Opens the connection of a call: a form post to url. */
    protected HttpURLConnection open(String url, Map<String, String> params) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        return conn;
    }

    /** Writes the body of a call: the form. */
    protected void send(HttpURLConnection conn, Map<String, String> params) throws IOException {
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form(params).getBytes(StandardCharsets.UTF_8));
        }
    }

    protected static String form(Map<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(param.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return form.toString();
    }

    protected static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
    }
}
