package com.qihoo.magic.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the POI search server, http://api.lbs-service.example/route (the search SDK's
 * SearchClient). It checks the signed URL with the keys of the LBS apps (registered at the location
 * server, LocationHandler), and answers from the POIs of pois.tsv, as SearchResult parses them:
 * suggestions (sid 1014: "list" of POIs whose name holds the keyword), keyword search (1000: "poi"
 * of POIs whose name, type or address holds it, within "region" when given, paged by batch and
 * number), nearby search (1002: the same within "range" metres of cenX,cenY, nearest first) and a
 * POI by its id (1006: "pguid"). A bad sign gives {code 10001}; an unknown sid {code 10002}.
 */
public class SearchHandler extends HostHandler {

	private final List<String[]> pois = load();

	/** Raw query of every request to /route, oldest first. */
	public final List<String> seen = Collections.synchronizedList(new ArrayList<>());

	/** Set by a run to stand for a failing server: HTTP status and count of the next answers. */
	private int failStatus;
	private int failCount;

	/** The next count requests are answered with this HTTP status and an empty body. */
	public synchronized void failNext(int status, int count) {
		failStatus = status;
		failCount = count;
	}

	private synchronized int failing() {
		return failCount-- > 0 ? failStatus : 0;
	}

	@Override
	protected void handle(HttpExchange exchange) throws IOException {
		if (!"/route".equals(exchange.getRequestURI().getPath())) {
			send(exchange, 404, "application/json", "{\"code\":404}");
			return;
		}
		seen.add(exchange.getRequestURI().getRawQuery());
		int fail = failing();
		if (fail != 0) {
			send(exchange, fail, "application/json", "");
			return;
		}
		LocationHandler keys = HostServer.handler("api.map.example");
		if (!keys.signed(exchange.getRequestURI().getRawPath(), exchange.getRequestURI().getRawQuery())) {
			send(exchange, 200, "application/json", "{\"code\":10001,\"msg\":\"invalid sign\"}");
			return;
		}
		Map<String, String> q = form(exchange.getRequestURI().getRawQuery());
		String keyword = q.getOrDefault("keyword", "");
		List<String[]> found = new ArrayList<>();
		String listKey = "poi";
		switch (q.getOrDefault("sid", "")) {
			case "1014":
				listKey = "list";
				for (String[] p : pois) {
					if (!keyword.isEmpty() && p[1].contains(keyword)) {
						found.add(p);
					}
				}
				break;
			case "1000":
			case "1002":
				double[] region = region(q.get("region"));
				for (String[] p : pois) {
					if (!keyword.isEmpty() && (p[1].contains(keyword) || p[2].contains(keyword) || p[7].contains(keyword))
							&& (region == null || inside(p, region))) {
						found.add(p);
					}
				}
				if (q.containsKey("cenX")) {
					double x = Double.parseDouble(q.get("cenX"));
					double y = Double.parseDouble(q.get("cenY"));
					double range = Double.parseDouble(q.getOrDefault("range", "-1"));
					found.removeIf(p -> range >= 0 && metres(p, x, y) > range);
					found.sort(Comparator.comparingDouble(p -> metres(p, x, y)));
				}
				break;
			case "1006":
				for (String[] p : pois) {
					if (p[0].equals(q.get("pguid"))) {
						found.add(p);
					}
				}
				break;
			default:
				send(exchange, 200, "application/json", "{\"code\":10002,\"msg\":\"unknown sid\"}");
				return;
		}
		int number = Integer.parseInt(q.getOrDefault("number", "10"));
		int from = (Integer.parseInt(q.getOrDefault("batch", "1")) - 1) * number;
		JsonArray list = new JsonArray();
		for (int i = Math.max(from, 0); i < found.size() && i < from + number; i++) {
			list.add(poi(found.get(i)));
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("totalcount", found.size());
		answer.add(listKey, list);
		send(exchange, 200, "application/json", answer.toString());
	}

	private static JsonObject poi(String[] p) {
		JsonObject o = new JsonObject();
		o.addProperty("pguid", p[0]);
		o.addProperty("name", p[1]);
		o.addProperty("type", p[2]);
		o.addProperty("x", Double.parseDouble(p[3]));
		o.addProperty("y", Double.parseDouble(p[4]));
		o.addProperty("city", p[5]);
		o.addProperty("district", p[6]);
		o.addProperty("address", p[7]);
		return o;
	}

	/** "lng1,lat1;lng2,lat2" as {minLng, minLat, maxLng, maxLat}; null when absent. */
	private static double[] region(String text) {
		if (text == null) {
			return null;
		}
		String[] c = text.split("[,;]");
		double x1 = Double.parseDouble(c[0]), y1 = Double.parseDouble(c[1]);
		double x2 = Double.parseDouble(c[2]), y2 = Double.parseDouble(c[3]);
		return new double[] {Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2)};
	}

	private static boolean inside(String[] p, double[] r) {
		double x = Double.parseDouble(p[3]), y = Double.parseDouble(p[4]);
		return x >= r[0] && y >= r[1] && x <= r[2] && y <= r[3];
	}

	private static double metres(String[] p, double x, double y) {
		double dLat = Math.toRadians(Double.parseDouble(p[4]) - y);
		double dLng = Math.toRadians(Double.parseDouble(p[3]) - x);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(y)) * Math.cos(Math.toRadians(Double.parseDouble(p[4]))) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6378137 * Math.asin(Math.sqrt(a));
	}

	private static List<String[]> load() {
		List<String[]> list = new ArrayList<>();
		try (InputStream in = SearchHandler.class.getResourceAsStream("pois.tsv")) {
			for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
				if (!line.startsWith("#") && line.split("\t").length >= 8) {
					list.add(line.split("\t"));
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("pois.tsv", e);
		}
		return list;
	}

	@Override
	protected void reset() {
		failNext(0, 0);
		seen.clear();
	}
}
