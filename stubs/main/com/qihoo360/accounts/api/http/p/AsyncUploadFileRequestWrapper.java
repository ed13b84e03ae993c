package com.qihoo360.accounts.api.http.p;

import android.content.Context;

import com.qihoo360.accounts.api.http.IHttpPostHelper;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Stand-in of the sign-in SDK's file upload (outside code): as {@link AsyncStringPostRequestWrapper},
 * with the signed fields in the address and the file as the body, its name in Content-Disposition.
 */
public abstract class AsyncUploadFileRequestWrapper extends AsyncStringPostRequestWrapper {
    private final DataInputStream mFile;
    private final String mFileName;

    public AsyncUploadFileRequestWrapper(Context context, DataInputStream file, String fileName, IHttpPostHelper request) {
        super(context, request);
        mFile = file;
        mFileName = fileName;
    }

    @Override
    protected HttpURLConnection open(String url, Map<String, String> params) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url + "?" + form(params)).openConnection();
        conn.setRequestProperty("Content-Type", "application/octet-stream");
        conn.setRequestProperty("Content-Disposition", "attachment; filename=\"" + mFileName + "\"");
        return conn;
    }

    @Override
    protected void send(HttpURLConnection conn, Map<String, String> params) throws IOException {
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            copy(mFile, out);
        }
    }
}
