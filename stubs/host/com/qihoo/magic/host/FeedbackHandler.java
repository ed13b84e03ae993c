package com.qihoo.magic.host;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the feedback server, http://feedback.example/feedback/upload, that Utils.newfeedback
 * posts to through NetUtils.postFileToUrl: a multipart/form-data body of text fields (unix_time,
 * sign, content, channel_id, tag, type_id, contact) and files (img1..img3 the pictures, file1 and
 * file2 the zipped logs). It checks the sign (MD5 of unix_time, content and the app's placeholder
 * key), keeps every part of each feedback it takes and answers {errno, errmsg}: 0 taken, 1 wrong
 * sign, 2 empty content, 3 not a multipart form. Any other path is 404.
 */
public class FeedbackHandler extends HostHandler {
	static final String KEY = "YOUR_FEEDBACK_KEY";
	private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
	private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

	/** One feedback as received: its text fields, and each file's name and bytes by field. */
	public static final class Feedback {
		public final Map<String, String> fields = new LinkedHashMap<>();
		public final Map<String, String> fileNames = new LinkedHashMap<>();
		public final Map<String, byte[]> files = new LinkedHashMap<>();
	}

	private final List<Feedback> received = new ArrayList<>();

	/** The feedbacks taken, oldest first. */
	public synchronized List<Feedback> received() {
		return new ArrayList<>(received);
	}

	@Override
	protected synchronized void handle(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestURI().getPath().equals("/feedback/upload") || !exchange.getRequestMethod().equals("POST")) {
			send(exchange, 404, "text/plain", "not found: " + exchange.getRequestURI().getPath());
			return;
		}
		byte[] body;
		try (InputStream in = exchange.getRequestBody()) {
			body = in.readAllBytes();
		}
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		int at = type.indexOf("boundary=");
		Feedback feedback = at < 0 ? null : parse(body, type.substring(at + "boundary=".length()));
		JsonObject reply = new JsonObject();
		if (feedback == null) {
			reply.addProperty("errno", 3);
			reply.addProperty("errmsg", "请求格式错误");
		} else if (!md5(feedback.fields.get("unix_time") + feedback.fields.get("content") + KEY).equals(feedback.fields.get("sign"))) {
			reply.addProperty("errno", 1);
			reply.addProperty("errmsg", "签名错误");
		} else if (feedback.fields.getOrDefault("content", "").isEmpty()) {
			reply.addProperty("errno", 2);
			reply.addProperty("errmsg", "反馈内容为空");
		} else {
			received.add(feedback);
			reply.addProperty("errno", 0);
			reply.addProperty("errmsg", "感谢反馈，已收到第" + received.size() + "条");
		}
		send(exchange, 200, "application/json", reply.toString());
	}

	/** The parts between the boundary lines: headers, a blank line, then the content; null without any. */
	private static Feedback parse(byte[] body, String boundary) {
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.US_ASCII);
		byte[] data = new byte[body.length + 2];
		data[0] = '\r';
		data[1] = '\n';
		System.arraycopy(body, 0, data, 2, body.length);
		Feedback feedback = new Feedback();
		int start = indexOf(data, delimiter, 0);
		while (start >= 0) {
			int partStart = start + delimiter.length + 2;
			int next = indexOf(data, delimiter, partStart);
			int blank = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), partStart);
			if (next < 0 || blank < 0 || blank > next) {
				break;
			}
			String headers = new String(data, partStart, blank - partStart, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(data, blank + 4, next);
			Matcher name = NAME.matcher(headers);
			Matcher fileName = FILE_NAME.matcher(headers);
			if (name.find() && fileName.find()) {
				feedback.fileNames.put(name.group(1), fileName.group(1));
				feedback.files.put(name.group(1), content);
			} else if (name.reset().find()) {
				feedback.fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
			}
			start = next;
		}
		return feedback.fields.isEmpty() && feedback.files.isEmpty() ? null : feedback;
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
			int j = 0;
			while (j < part.length && data[i + j] == part[j]) {
				j++;
			}
			if (j == part.length) {
				return i;
			}
		}
		return -1;
	}

	private static String md5(String text) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected synchronized void reset() {
		received.clear();
	}
}
