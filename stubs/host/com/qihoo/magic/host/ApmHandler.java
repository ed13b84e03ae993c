package com.qihoo.magic.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the performance monitor's report server, https://apm.example/upload, that
 * ReportUploader posts to: a JSON object with an array of records under each tag. It keeps every
 * record by tag and answers errno 0; a body that is not such an object gets errno 1. A GET with
 * ?tag=T answers the records received under T, as a JSON array. Any other path is 404.
 */
public class ApmHandler extends HostHandler {
	private final Map<String, List<JsonObject>> reports = new HashMap<>();

	/** The records received under a tag, oldest first. */
	public synchronized List<JsonObject> reports(String tag) {
		return new ArrayList<>(reports.getOrDefault(tag, new ArrayList<>()));
	}

	@Override
	protected synchronized void handle(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestURI().getPath().equals("/upload")) {
			send(exchange, 404, "text/plain", "not found: " + exchange.getRequestURI().getPath());
			return;
		}
		if (exchange.getRequestMethod().equals("GET")) {
			JsonArray records = new JsonArray();
			reports(form(exchange.getRequestURI().getRawQuery()).getOrDefault("tag", "")).forEach(records::add);
			send(exchange, 200, "application/json", records.toString());
			return;
		}
		JsonObject reply = new JsonObject();
		try {
			Map<String, List<JsonObject>> got = new HashMap<>();
			for (Map.Entry<String, JsonElement> tag : new JsonParser().parse(body(exchange)).getAsJsonObject().entrySet()) {
				List<JsonObject> records = new ArrayList<>();
				for (JsonElement record : tag.getValue().getAsJsonArray()) {
					records.add(record.getAsJsonObject());
				}
				got.put(tag.getKey(), records);
			}
			for (Map.Entry<String, List<JsonObject>> tag : got.entrySet()) {
				reports.computeIfAbsent(tag.getKey(), k -> new ArrayList<>()).addAll(tag.getValue());
			}
			reply.addProperty("errno", 0);
		} catch (RuntimeException e) {
			reply.addProperty("errno", 1);
			reply.addProperty("errmsg", "bad report: " + e.getMessage());
		}
		send(exchange, 200, "application/json", reply.toString());
	}

	@Override
	protected synchronized void reset() {
		reports.clear();
	}
}
