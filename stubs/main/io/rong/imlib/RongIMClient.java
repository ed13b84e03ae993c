// Stand-in for the IM SDK (io.rong.imlib.RongIMClient, outside code), a small working client: connect
// with the user's IM token, take this user's queued messages from the stand-in server's IM queue
// (https://api.example/im/pull, in turn) and hand each, on the main thread, to the listener the app
// set; disconnect stops it. A refused token (401) ends the connection.
package io.rong.imlib;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class RongIMClient {
	private static final String TAG = "RongIMClient";
	private static final String PULL_URL = "https://api.example/im/pull";
	private static final long PULL_INTERVAL_MS = 200;

	private static volatile String sToken;
	private static volatile OnReceiveMessageListener sListener;

	/** Told of each message received; left is how many are still waiting. */
	public interface OnReceiveMessageListener {
		boolean onReceived(Message message, int left);
	}

	public static void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
		sListener = listener;
	}

	/** Connects with token, in place of any earlier connection. */
	public static synchronized void connect(final String token) {
		// Takes no callback, so the caller never learns whether the token was taken. A refused
		// token is only logged, where the real SDK's connect reports it through a callback.
		sToken = token;
		Thread receiver = new Thread(new Runnable() {
			@Override
			public void run() {
				receive(token);
			}
		}, "im-receive");
		receiver.setDaemon(true);
		receiver.start();
	}

	public static synchronized void disconnect() {
		sToken = null;
	}

	private static void receive(final String token) {
		Handler main = new Handler(Looper.getMainLooper());
		while (token.equals(sToken)) {
			try {
				JSONArray queued = pull(token);
				if (queued == null) {
					Log.w(TAG, "token refused, disconnected");
					synchronized (RongIMClient.class) {
						if (token.equals(sToken)) {
							sToken = null;
						}
					}
					return;
				}
				for (int i = 0; i < queued.length(); i++) {
					// Every queued entry becomes a TextMessage, where the real SDK also delivers
					// other content types.
					final Message message = new Message(new TextMessage(queued.getString(i)));
					final int left = queued.length() - 1 - i;
					main.post(new Runnable() {
						@Override
						public void run() {
							OnReceiveMessageListener listener = sListener;
							if (token.equals(sToken) && listener != null) {
								listener.onReceived(message, left);
							}
						}
					});
				}
			} catch (IOException | JSONException e) {
				Log.w(TAG, "pull failed: " + e);
			}
			try {
				Thread.sleep(PULL_INTERVAL_MS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** The messages queued for token's user (the server drops them once handed out); null if refused. */
	private static JSONArray pull(String token) throws IOException, JSONException {
		HttpURLConnection connection = (HttpURLConnection) new URL(PULL_URL).openConnection();
		try {
			connection.setDoOutput(true);
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(("rytoken=" + URLEncoder.encode(token, "UTF-8")).getBytes("UTF-8"));
			out.close();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				body.write(buffer, 0, n);
			}
			in.close();
			return new JSONArray(body.toString("UTF-8"));
		} finally {
			connection.disconnect();
		}
	}
}
