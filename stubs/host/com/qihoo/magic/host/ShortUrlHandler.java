package com.qihoo.magic.host;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the URL shortener, http://s.so.com, as RegUrlUtil calls it. POST /url/register with
 * the form src, token (MD5 of "short_" + the app's placeholder key + url + "_url"), url and expire
 * (seconds): it registers the long url and answers {errno 0, data {url: http://s.so.com/CODE}}; a
 * wrong token gets errno 2, no url errno 1. GET /CODE redirects (302) to the long url until it
 * expires, then 404. While a run sets {@link #down}, every request gets 503 (an outage).
 */
public class ShortUrlHandler extends HostHandler {
	private static final String KEY = "YOUR_SO_SECRET_KEY";
	private final Map<String, String> urls = new HashMap<>();
	private final Map<String, Long> expires = new HashMap<>();
	public volatile boolean down;

	@Override
	protected synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (down) {
			send(exchange, 503, "text/plain", "unavailable");
			return;
		}
		if (path.equals("/url/register")) {
			Map<String, String> form = form(body(exchange));
			String url = form.getOrDefault("url", "");
			JsonObject reply = new JsonObject();
			if (url.isEmpty()) {
				reply.addProperty("errno", 1);
			} else if (!md5("short_" + KEY + url + "_url").equals(form.get("token"))) {
				reply.addProperty("errno", 2);
			} else {
				String code = Integer.toString(urls.size() + 1000, 36);
				urls.put(code, url);
				expires.put(code, System.currentTimeMillis() + Long.parseLong(form.getOrDefault("expire", "0")) * 1000);
				JsonObject data = new JsonObject();
				data.addProperty("url", "http://s.so.com/" + code);
				reply.addProperty("errno", 0);
				reply.add("data", data);
			}
			send(exchange, 200, "application/json", reply.toString());
			return;
		}
		String code = path.substring(1);
		if (!urls.containsKey(code) || expires.get(code) < System.currentTimeMillis()) {
			send(exchange, 404, "text/plain", "no such link: " + path);
			return;
		}
		exchange.getResponseHeaders().set("Location", urls.get(code));
		exchange.sendResponseHeaders(302, -1);
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected synchronized void reset() {
		urls.clear();
		expires.clear();
		down = false;
	}
}
