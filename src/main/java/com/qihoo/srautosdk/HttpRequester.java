/*
 * Sends a blocking HTTP request and returns the response body as a string, or null when the status
 * is not 200 or any step throws. request opens the connection and switches to POST when a body is
 * given. Bodies of 8 bytes or more are gzipped through gzip before writing. The success or error
 * stream then goes to readStream, and the connection is disconnected in the finally block on every
 * path.
 */
package com.qihoo.srautosdk;

import android.os.Build;

import com.norbelix.mobile.lbs.location.ap.Util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

final class HttpRequester{
    /**
     * Shared by the connect and read timeouts: 30,000 ms each.
     */
    private static int timeoutMillis = 1000 * 30;
    //同步的http请求，postData不为空时使用POST，长度不小于8字节时进行gzip压缩
    public static String request(String url, byte[] postData, HashMap<String,String> headers, boolean reload){
        byte[] compressed = null;
        HttpURLConnection conn = null;
        try {
            URL url_ = new URL(url);
            conn = (HttpURLConnection)url_.openConnection();

            // On API levels 14 through 18 only, the request asks for the connection to be closed
            // after the response rather than kept alive.
            if (Build.VERSION.SDK_INT > 13 && Build.VERSION.SDK_INT < 19) {
                conn.setRequestProperty("Connection", "Close");
            }
            conn.setConnectTimeout(timeoutMillis);
            conn.setReadTimeout(timeoutMillis);
               
            if(postData != null){
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                   
                OutputStream os = null;
                try {
                    // A 5-byte body, for example, is written raw and gets no Content-Encoding
                    // header; an 8-byte body is compressed.
                    if (postData.length >= 8) {
                        compressed = gzip(postData);
                        // Request properties must be set before getOutputStream, which opens the
                        // connection; setting them afterwards throws IllegalStateException.
                        conn.setRequestProperty("Content-Encoding", "gzip");
                        os = conn.getOutputStream();
                        os.write(compressed);
                        if (Util.isDebug()) {
                            Util.d("gzip" + ":" + compressed.length + "/" + postData.length);
                        }
                    } else {
                        os = conn.getOutputStream();
                        os.write(postData);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    //此处需要判断IO未必成功就进行关闭，一般情况下不会发生异常
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

                
            // getResponseCode sends the request if it has not gone out yet and blocks until the
            // status line arrives.
            int rc = conn.getResponseCode();
            if(rc == HttpURLConnection.HTTP_OK) {
                return readStream(conn.getInputStream());
            } else {
                // For a non-200 status the error body is read only for the log; the method then
                // falls through to return null.
                String info = "request rejected:" + rc + ", " + readStream(conn.getErrorStream());
                Util.e(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(conn!=null)
                conn.disconnect();
        }
        return null;
    }
      
    private static String readStream(InputStream is)
    {

        try
        {
            StringBuilder sb =new StringBuilder();
            String line;
            BufferedReader reader=new BufferedReader(new InputStreamReader(is));
            // readLine drops line terminators, so a body "a\nb" comes back as "ab"; decoding uses
            // the platform default charset.
            while((line=reader.readLine()) != null)
            {
                sb.append(line);
            }
            return sb.toString();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Compresses the whole buffer in memory. finish() writes the gzip trailer before toByteArray,
     * so the returned bytes form a complete gzip stream; closing the ByteArrayOutputStream has no
     * effect on its contents.
     */
    private static byte[] gzip(byte[] buf) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream gzos = null;
        try {
            gzos = new GZIPOutputStream(baos);
            gzos.write(buf);
            gzos.finish();
            return baos.toByteArray();
        } finally {
            baos.close();
            if (gzos != null) {
                gzos.close();
            }
        }
    }
}
