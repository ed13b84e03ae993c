package com.norbelix.mobile.lbs.appfactory;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the map SDK's helper (outside code, not in the sources): helperInit, and the HTTP
 * stream the SDK's requests read, which does real HTTP over HttpURLConnection.
 */
public class QHSDKHelper {

	/** Nothing to set up: the streams need no shared state. */
	public static void helperInit(Context context) {
	}

	/**
	 * A stream not yet connected. code[0] gets the HTTP status on connect; error gets the reason
	 * of a failed connect.
	 */
	public static HTTPStream createHTTPStream(String url, boolean gzip, byte[] body, String contentType, int timeoutMillis,
			int[] code, StringBuffer error, int tries, String method) {
		return new HTTPStream(url, body, contentType, timeoutMillis, code, error, tries, method);
	}

	public static class HTTPStream {
		private final String url;
		private final byte[] body;
		private final String contentType;
		private final int timeoutMillis;
		private final int[] code;
		private final StringBuffer error;
		private final int tries;
		private final String method;
		private HttpURLConnection connection;
		private InputStream in;

		HTTPStream(String url, byte[] body, String contentType, int timeoutMillis, int[] code, StringBuffer error, int tries,
				String method) {
			this.url = url;
			this.body = body;
			this.contentType = contentType;
			this.timeoutMillis = timeoutMillis;
			this.code = code;
			this.error = error;
			this.tries = Math.max(tries, 1);
			this.method = method;
		}

		/**
		 * Sends the request, trying again after an I/O failure; true once an answer came, whatever
		 * its status (then read gives its body).
		 */
		public boolean connect() {
			for (int i = 0; i < tries; i++) {
				try {
					connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(timeoutMillis);
					connection.setReadTimeout(timeoutMillis);
					connection.setRequestMethod(method);
					if (body != null) {
						connection.setDoOutput(true);
						if (contentType != null && contentType.length() > 0) {
							connection.setRequestProperty("Content-Type", contentType);
						}
						OutputStream out = connection.getOutputStream();
						out.write(body);
						out.close();
					}
					code[0] = connection.getResponseCode();
					in = code[0] >= 400 ? connection.getErrorStream() : connection.getInputStream();
					return true;
				} catch (IOException e) {
					error.setLength(0);
					error.append(e.toString());
					release();
				}
			}
			return false;
		}

		/** Up to len bytes into buffer; -1 at the end. */
		public int read(byte[] buffer, int len) throws IOException {
			return in == null ? -1 : in.read(buffer, 0, len);
		}

		public void release() {
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
			in = null;
		}
	}
}
