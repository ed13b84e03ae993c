package com.qihoo.magic.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the scene-recognition server, http://gateway.example/srauto (QRequest through
 * HttpRequester). It checks the URL signed by UrlSigner against the apps the location server
 * knows, reads the JSON body (gzipped when it says so): {rbdi, list[{wifi "bssid,rssi+...",
 * bluetooth, action, type, time}]}, and answers {code 1, loc{type 2, location[lat,lng], radius,
 * address fields, coor_type WGS84, aoi_typecode}} from what it knows: the position of the
 * hotspots the location server has learned, the address of the nearest named place, and the AOI
 * code of the place the client's actions named there (action 0, entering home: 1; action 1,
 * entering office: 2). No known hotspot: {code 1} without loc.
 */
public class SRAutoHandler extends HostHandler {

	/** Request bodies, oldest first. */
	public final List<JsonObject> seen = Collections.synchronizedList(new ArrayList<>());

	/** Named places: {lat, lng, aoi code}, one per code. */
	private final List<double[]> aois = Collections.synchronizedList(new ArrayList<>());

	@Override
	protected void handle(HttpExchange exchange) throws IOException {
		if (!"/srauto".equals(exchange.getRequestURI().getPath())) {
			send(exchange, 404, "application/json", "{\"code\":404}");
			return;
		}
		LocationHandler location = HostServer.handler("api.map.example");
		if (!location.signedAhead(exchange.getRequestURI().getRawPath(), exchange.getRequestURI().getRawQuery())) {
			send(exchange, 200, "application/json", "{\"code\":10001,\"msg\":\"invalid sign\"}");
			return;
		}
		InputStream in = new ByteArrayInputStream(exchange.getRequestBody().readAllBytes());
		if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		JsonObject request = new JsonParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		seen.add(request);
		List<String> wifi = new ArrayList<>();
		int action = -1;
		for (JsonElement record : request.getAsJsonArray("list")) {
			wifi.addAll(LocationHandler.ids(record.getAsJsonObject().get("wifi").getAsString(), false));
			action = record.getAsJsonObject().get("action").getAsInt();
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("code", 1);
		List<double[]> known = location.known(wifi);
		if (!known.isEmpty()) {
			double lat = 0, lng = 0, spread = 0;
			for (double[] p : known) {
				lat += p[0] / known.size();
				lng += p[1] / known.size();
			}
			for (double[] p : known) {
				spread = Math.max(spread, LocationHandler.distance(lat, lng, p[0], p[1]));
			}
			if (action == 0 || action == 1) {
				int code = action + 1;
				aois.removeIf(a -> a[2] == code);
				aois.add(new double[] {lat, lng, code});
			}
			JsonObject loc = new JsonObject();
			loc.addProperty("type", 2);
			JsonArray position = new JsonArray();
			position.add(lat);
			position.add(lng);
			loc.add("location", position);
			loc.addProperty("radius", Math.round(30 + spread));
			String[] near = location.nearest(lat, lng);
			if (near != null) {
				LocationHandler.address(loc, near);
			}
			loc.addProperty("coor_type", "WGS84");
			synchronized (aois) {
				for (double[] a : aois) {
					if (LocationHandler.distance(lat, lng, a[0], a[1]) < 100) {
						loc.addProperty("aoi_typecode", (int) a[2]);
					}
				}
			}
			answer.add("loc", loc);
		}
		send(exchange, 200, "application/json", answer.toString());
	}

	@Override
	protected void reset() {
		seen.clear();
		aois.clear();
	}
}
