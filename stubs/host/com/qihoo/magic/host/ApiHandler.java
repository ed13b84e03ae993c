package com.qihoo.magic.host;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app API server, https://api.example/api/2/* (every call of VolleyRequest.post):
 * form fields in, a {code, msg, data} JSON reply out, state in memory.
 */
public class ApiHandler extends HostHandler {

	/** Every request seen: path and form fields, oldest first. */
	public final List<Seen> seen = Collections.synchronizedList(new ArrayList<>());

	public static final class Seen {
		public final String path;
		public final Map<String, String> fields;

		Seen(String path, Map<String, String> fields) {
			this.path = path;
			this.fields = fields;
		}
	}

	@Override
	protected void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> fields = form(body(exchange));
		seen.add(new Seen(path, fields));
		send(exchange, 404, "application/json", "{\"code\":404,\"msg\":\"no such api: " + path + "\"}");
	}

	@Override
	protected void reset() {
		seen.clear();
	}
}
