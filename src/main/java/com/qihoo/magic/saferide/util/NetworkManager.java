/*
 * Sends HTTP requests and downloads files over HttpURLConnection, going through the system default
 * proxy when the active network is mobile. Each public operation first calls detectProxy, which
 * rewrites the shared mProxy field. It then opens the connection through a monitor helper that
 * passes the target URL, and the proxy if any, to QURL.openConnection. sendAndWaitResponse wraps
 * sendAndWaitResponseByConn and falls back to SendAndWaitResponseByClient when that yields null.
 * urlDownloadToFile streams the response body into a newly created file. The constructor installs
 * a process-wide hostname verifier that delegates to the previous default.
 */
package com.qihoo.magic.saferide.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.qihoo.magic.utils.IoUtils;
import com.ralnevan.mobile.core.job.net.i.QURL;
import com.qihoo360.mobilesafe.aop.TraceNetTrafficMonitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import trip.ProceedCall;

public class NetworkManager {

    public static final String TAG = NetworkManager.class.getSimpleName();


    public static final boolean DEBUG = false;


    /**
     * 10 000 ms, i.e. ten seconds, to open the connection; READ_TIMEOUT below uses the same value
     * for each read.
     */
    private static final int CONNECT_TIMEOUT = 10 * 1000;


    private static final int READ_TIMEOUT = 10 * 1000;

    /**
     * The application context, so an Activity passed to the constructor is not retained.
     */
    private final Context mContext;

    /**
     * Null means a direct connection; detectProxy recomputes it at the start of every request or
     * download.
     */
    private Proxy mProxy = null;


    public NetworkManager(Context c) {
        mContext = c.getApplicationContext();
        setDefaultHostnameVerifier();
    }


    /**
     * Only an available mobile network with a non-null default proxy host yields a proxy. Wi-Fi,
     * no active network or any exception leaves mProxy null.
     */
    private void detectProxy() {
        mProxy = null;
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {
                if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    String proxyHost = android.net.Proxy.getDefaultHost();
                    int proxyPort = android.net.Proxy.getDefaultPort();
                    if (proxyHost != null) {
                        InetSocketAddress socketAddress = new InetSocketAddress(proxyHost, proxyPort);
                        mProxy = new Proxy(java.net.Proxy.Type.HTTP, socketAddress);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }


    private String SendAndWaitResponseByClient(String sendMsg, String urlPath, byte[][] params, HashMap<String, String> requestHeader) {
        return null;
    }

    /**
     * Captures the current default before replacing it, so the installed verifier gives exactly
     * the same answers. It applies to every HttpsURLConnection in the process, not just this
     * instance.
     */
    private void setDefaultHostnameVerifier() {
        final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        HostnameVerifier verifier = new HostnameVerifier() {

            @Override
            public boolean verify(String hostname, SSLSession session) {
                return defaultVerifier.verify(hostname, session);
            }
        };
        HttpsURLConnection.setDefaultHostnameVerifier(verifier);
    }

    // opens the connection through the traffic monitor
    private static final URLConnection monitorRequestConnection(NetworkManager networkManager, URL url,
            TraceNetTrafficMonitor monitor, URL targetUrl, ProceedCall proceedCall) throws IOException {
        // Of its arguments only targetUrl is used; the manager, url, monitor and proceedCall are
        // ignored.
        return QURL.openConnection(targetUrl);
    }

    private static final URLConnection monitorDownloadConnection(NetworkManager networkManager, URL url,
            TraceNetTrafficMonitor monitor, URL targetUrl, ProceedCall proceedCall) throws IOException {
        // Same as the request variant: only targetUrl reaches QURL.
        return QURL.openConnection(targetUrl);
    }

    private static final URLConnection monitorRequestConnection(NetworkManager networkManager, URL url, Proxy proxy,
            TraceNetTrafficMonitor monitor, URL targetUrl, Proxy targetProxy, ProceedCall proceedCall) throws IOException {
        // Opens targetUrl through targetProxy; the other proxy and URL arguments are not read.
        return QURL.openConnection(targetUrl, targetProxy);
    }

    private static final URLConnection monitorDownloadConnection(NetworkManager networkManager, URL url, Proxy proxy,
            TraceNetTrafficMonitor monitor, URL targetUrl, Proxy targetProxy, ProceedCall proceedCall) throws IOException {
        // Download counterpart of the proxied request helper, again using only targetUrl and
        // targetProxy.
        return QURL.openConnection(targetUrl, targetProxy);
    }


    /**
     * Any exception from the connection path is swallowed and counts as null, and null sends the
     * call to SendAndWaitResponseByClient.
     */
    public String sendAndWaitResponse(String sendMsg, String urlPath, byte[][] params, HashMap<String, String> requestHeader) {
        String resp = null;
        try {
            resp = sendAndWaitResponseByConn(sendMsg, urlPath, params, requestHeader);
        } catch (Exception e) {
        }
        if (resp == null) {
            return SendAndWaitResponseByClient(sendMsg, urlPath, params, requestHeader);
        } else {
            return resp;
        }
    }


    /**
     * Returns the response body with line breaks removed, or null when any IOException occurs.
     */
    private String sendAndWaitResponseByConn(String sendMsg, String urlPath, byte[][] params, HashMap<String, String> requestHeader) {
        String resp = null;
        HttpURLConnection conn = null;
        InputStream instream = null;
        detectProxy();
        try {
            URL url = new URL(urlPath);
            if (mProxy != null) {
                conn = (HttpURLConnection) monitorRequestConnection(this, url, mProxy,
                        TraceNetTrafficMonitor.aspectOf(), url, mProxy, null);
            } else {
                conn = (HttpURLConnection) monitorRequestConnection(this, url,
                        TraceNetTrafficMonitor.aspectOf(), url, null);
            }
            // A non-null params with an https URL returns null right after the connection is
            // opened, with no request sent; the finally block still disconnects.
            if (params != null && urlPath.startsWith("https://")) {
                return resp;
            }

            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            // With a body, HttpURLConnection turns the default GET into a POST when
            // getOutputStream is called; without one the request stays a GET.
            conn.setDoOutput(sendMsg != null);
            conn.setUseCaches(false);
            // The form content type is set only when no header map is given. A supplied map
            // replaces it, so the map must carry its own Content-type if one is needed.
            if (requestHeader == null) {
                conn.addRequestProperty("Content-type", "application/x-www-form-urlencoded;charset=utf-8");
            } else {
                for (String key : requestHeader.keySet()) {
                    conn.addRequestProperty(key, requestHeader.get(key));
                }
            }
            conn.connect();
            // The body is UTF-8 encoded and the stream is closed before the response is read,
            // which finishes the request.
            if (sendMsg != null) {
                OutputStream outstream = conn.getOutputStream();
                outstream.write(sendMsg.getBytes("utf-8"));
                outstream.close();
            }

            // HttpURLConnection throws IOException here for error status codes such as 404, which
            // the catch turns into a null result.
            instream = conn.getInputStream();
            resp = convertStreamToString(instream);
        } catch (IOException e) {
            // request failed, resp stays null
        } finally {
            // Runs on every path, including the early https return; the input stream itself is
            // closed by convertStreamToString.
            if (null != conn) {
                conn.disconnect();
            }
        }
        return resp;
    }

    // plain connection, bypassing the traffic monitor
    private static final URLConnection openRequestConnection(NetworkManager networkManager, URL url, Proxy proxy) throws IOException {
        return url.openConnection(proxy);
    }

    private static final URLConnection openRequestConnection(NetworkManager networkManager, URL url) throws IOException {
        return url.openConnection();
    }

    /**
     * Drops line terminators, so "a\nb\nc" becomes "abc", and decodes with the platform default
     * charset. On a read error it returns whatever was read so far, and it always closes the
     * stream.
     */
    public static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;

        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IoUtils.close(is);
        }
        return sb.toString();
    }


    /**
     * Returns false when the file already exists or any IOException occurs, otherwise true. An
     * existing file is never overwritten; the context argument is not used.
     */
    public boolean urlDownloadToFile(Context context,
                                     String urlPath, String fileName) {
        boolean ret = true;
        detectProxy();
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            URL url = new URL(urlPath);

            HttpURLConnection urlConn = null;
            if (mProxy != null) {
                urlConn = (HttpURLConnection) monitorDownloadConnection(this, url, mProxy,
                        TraceNetTrafficMonitor.aspectOf(), url, mProxy, null);
            } else {
                urlConn = (HttpURLConnection) monitorDownloadConnection(this, url,
                        TraceNetTrafficMonitor.aspectOf(), url, null);
            }
            urlConn.setConnectTimeout(CONNECT_TIMEOUT);
            urlConn.setReadTimeout(READ_TIMEOUT);
            urlConn.setDoInput(true);
            urlConn.connect();

            is = urlConn.getInputStream();
            File file = new File(fileName);
            // createNewFile returns false when the file already exists, so nothing is written even
            // though the connection was already opened and connected.
            if (file.createNewFile()) {
                fos = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int byteRead = 0;
                // read returns -1 at end of stream, which ends the loop; each chunk is at most
                // 1024 bytes.
                while ((byteRead = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, byteRead);
                }

            } else {
                ret = false;
            }

        } catch (IOException e) {
            ret = false;
        } finally {
            IoUtils.close(fos);
            IoUtils.close(is);
        }

        return ret;
    }

    private static final URLConnection openDownloadConnection(NetworkManager networkManager, URL url, Proxy proxy) throws IOException {
        return url.openConnection(proxy);
    }

    private static final URLConnection openDownloadConnection(NetworkManager networkManager, URL url) throws IOException {
        return url.openConnection();
    }
}
