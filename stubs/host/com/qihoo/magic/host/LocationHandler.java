package com.qihoo.magic.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the location server, http://api.map.example/local (LocationRequest through
 * HttpRequest2). It checks the signed URL (apikey, active_time, sn as SignatureUtil signs it with
 * the app's secret "<certificate SHA1>;<package>"), reads the form body (gzipped when it says so):
 * cells "bt", Wi-Fi "wf" and "wm", "gps", and answers {code, status, result{type, location[lat,lng],
 * radius, address fields, coor_type}} from what it knows: hotspot positions learned from requests
 * that carried a GPS fix or registered by a run, and the nearest named place of places.tsv for
 * the address. No known hotspot: {code 10000, status 0}, the code's "no result".
 * https://api.map.example/oftenloc answers the places each device's fixes keep coming back to.
 */
public class LocationHandler extends HostHandler {

	/** Form fields of every located request, oldest first. */
	public final List<Map<String, String>> seen = Collections.synchronizedList(new ArrayList<>());

	/** Device keys of the answered /oftenloc requests, oldest first. */
	public final List<String> oftenLocAsked = Collections.synchronizedList(new ArrayList<>());

	/** apikey to the app's secret. */
	private final Map<String, String> apps = new ConcurrentHashMap<>();

	/** Hotspot id to its WGS84 position. */
	private final Map<String, double[]> hotspots = new ConcurrentHashMap<>();

	private final List<String[]> places = loadPlaces();

	/** md5_ie (the device's hashed id) to its GPS fixes {time, lat, lng}, oldest first. */
	private final Map<String, List<double[]>> visits = new ConcurrentHashMap<>();

	/** Registers an app key, as its owner does once: the package and its signing certificate (DER). */
	public void registerApp(String apiKey, String packageName, byte[] certificate) throws Exception {
		byte[] sha1 = MessageDigest.getInstance("SHA1").digest(certificate);
		StringBuilder fp = new StringBuilder();
		for (byte b : sha1) {
			fp.append(fp.length() > 0 ? ":" : "").append(String.format(Locale.US, "%02X", b));
		}
		apps.put(apiKey, fp + ";" + packageName);
	}

	/** Registers a hotspot's WGS84 position: a cell "mcc,mnc,lac,cid" or a Wi-Fi BSSID. */
	public void registerHotspot(String id, double lat, double lng) {
		hotspots.put(id, new double[] {lat, lng});
	}

	/** Registers a GPS fix of a device (md5 of its id), as its location requests report them. */
	public void registerFix(String deviceKey, long time, double lat, double lng) {
		visits.computeIfAbsent(deviceKey, k -> Collections.synchronizedList(new ArrayList<>())).add(new double[] {time, lat, lng});
	}

	@Override
	protected void handle(HttpExchange exchange) throws IOException {
		if ("/oftenloc".equals(exchange.getRequestURI().getPath())) {
			oftenLoc(exchange);
			return;
		}
		if (!"/local".equals(exchange.getRequestURI().getPath())) {
			send(exchange, 404, "application/json", "{\"code\":404}");
			return;
		}
		if (!signed(exchange.getRequestURI().getRawPath(), exchange.getRequestURI().getRawQuery())) {
			send(exchange, 200, "application/json", "{\"code\":10001,\"msg\":\"invalid sign\"}");
			return;
		}
		byte[] raw = exchange.getRequestBody().readAllBytes();
		InputStream in = new ByteArrayInputStream(raw);
		if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		Map<String, String> fields = form(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		seen.add(fields);
		if (fields.get("md5_ie") != null && fields.get("gps") != null) {
			String[] ll = fields.get("gps").split(",");
			registerFix(fields.get("md5_ie"), Long.parseLong(fields.getOrDefault("t", "0")), Double.parseDouble(ll[0]), Double.parseDouble(ll[1]));
		}
		send(exchange, 200, "application/json", locate(fields).toString());
	}

	/**
	 * https://api.map.example/oftenloc?key=<md5 of the device id>, signed the scene SDK's way: the
	 * places the device's GPS fixes keep coming back to (3 fixes or more within 200 m), each with
	 * its centre, nearest named place and address, last day, category (HOME when most fixes fell
	 * at night, 23-7 h, COMPANY when most fell on weekdays 10-18 h) and score (its share of fixes).
	 */
	private void oftenLoc(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		if (!signedAhead(exchange.getRequestURI().getRawPath(), query)) {
			send(exchange, 200, "application/json", "{\"error\":10001,\"msg\":\"invalid sign\"}");
			return;
		}
		List<double[]> fixes = new ArrayList<>(visits.getOrDefault(String.valueOf(form(query).get("key")), List.of()));
		List<List<double[]>> clusters = new ArrayList<>();
		for (double[] fix : fixes) {
			List<double[]> near = null;
			for (List<double[]> cluster : clusters) {
				if (near == null && distance(cluster.get(0)[1], cluster.get(0)[2], fix[1], fix[2]) < 200) {
					near = cluster;
				}
			}
			if (near == null) {
				clusters.add(near = new ArrayList<>());
			}
			near.add(fix);
		}
		JsonArray list = new JsonArray();
		Calendar calendar = Calendar.getInstance();
		for (List<double[]> cluster : clusters) {
			if (cluster.size() < 3) {
				continue;
			}
			double lat = 0, lng = 0;
			int night = 0, work = 0;
			for (double[] fix : cluster) {
				lat += fix[1] / cluster.size();
				lng += fix[2] / cluster.size();
				calendar.setTimeInMillis((long) fix[0]);
				int hour = calendar.get(Calendar.HOUR_OF_DAY), day = calendar.get(Calendar.DAY_OF_WEEK);
				night += hour >= 23 || hour < 7 ? 1 : 0;
				work += hour >= 10 && hour < 18 && day != Calendar.SATURDAY && day != Calendar.SUNDAY ? 1 : 0;
			}
			JsonObject place = new JsonObject();
			place.addProperty("center", lat + "," + lng);
			String[] near = nearest(lat, lng);
			if (near != null) {
				address(place, near);
				place.addProperty("name", near[9]);
				place.addProperty("aoi_addr", near[9]);
			}
			place.addProperty("last_date", new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date((long) cluster.get(cluster.size() - 1)[0])));
			place.addProperty("poi_cate", night * 2 > cluster.size() ? "HOME" : work * 2 > cluster.size() ? "COMPANY" : "");
			place.addProperty("score", (double) cluster.size() / fixes.size());
			list.add(place);
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("error", 0);
		answer.add("list", list);
		send(exchange, 200, "application/json", answer.toString());
		oftenLocAsked.add(String.valueOf(form(query).get("key")));
	}

	/** A URL signed the scene SDK's way (UrlSigner): apikey, active_time and sn first, then the signed query. */
	boolean signedAhead(String path, String query) {
		String[] f = query == null ? new String[0] : query.split("&", 4);
		if (f.length < 3 || !f[0].startsWith("apikey=")) {
			return false;
		}
		return signed(path, f.length > 3 ? f[3] : "", form(f[0] + "&" + f[1] + "&" + f[2]));
	}

	boolean signed(String path, String query) {
		int cut = query == null ? -1 : query.lastIndexOf("&apikey=");
		if (cut < 0) {
			return false;
		}
		return signed(path, query.substring(0, cut), form(query.substring(cut + 1)));
	}

	private boolean signed(String path, String query, Map<String, String> sign) {
		String secret = apps.get(String.valueOf(sign.get("apikey")));
		if (secret == null || sign.get("sn") == null) {
			return false;
		}
		String text = path + "?" + query + "#" + sign.get("apikey") + "#" + sign.get("active_time") + "#" + secret;
		try {
			StringBuilder md5 = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				md5.append(String.format(Locale.US, "%02x", b));
			}
			return md5.toString().equals(sign.get("sn"));
		} catch (Exception e) {
			return false;
		}
	}

	private JsonObject locate(Map<String, String> fields) {
		List<String> wifi = ids(fields.get("wm"), false);
		wifi.addAll(ids(fields.get("wf"), false));
		List<String> cells = ids(fields.get("bt"), true);
		String gps = fields.get("gps");
		if (gps != null) {
			String[] ll = gps.split(",");
			double[] pos = {Double.parseDouble(ll[0]), Double.parseDouble(ll[1])};
			for (List<String> list : List.of(wifi, cells)) {
				for (String id : list) {
					hotspots.put(id, pos);
				}
			}
		}
		int type = 2;
		double base = 30;
		List<double[]> known = known(wifi);
		if (known.isEmpty()) {
			type = 1;
			base = 300;
			known = known(cells);
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("code", 10000);
		if (known.isEmpty()) {
			answer.addProperty("status", 0);
			return answer;
		}
		double lat = 0, lng = 0;
		for (double[] p : known) {
			lat += p[0] / known.size();
			lng += p[1] / known.size();
		}
		double spread = 0;
		for (double[] p : known) {
			spread = Math.max(spread, distance(lat, lng, p[0], p[1]));
		}
		JsonObject result = new JsonObject();
		result.addProperty("type", type);
		if ("1".equals(fields.get("ad")) && !places.isEmpty()) {
			address(result, nearest(lat, lng));
		}
		boolean gcj = !"1".equals(fields.get("ct")) && lng > 72.004 && lng < 137.8347 && lat > 0.8293 && lat < 55.8271;
		double[] out = gcj ? toGcj02(lat, lng) : new double[] {lat, lng};
		JsonArray location = new JsonArray();
		location.add(out[0]);
		location.add(out[1]);
		result.add("location", location);
		result.addProperty("radius", Math.round(base + spread));
		result.addProperty("coor_type", gcj ? "GCJ02" : "WGS84");
		answer.addProperty("status", 1);
		answer.add("result", result);
		return answer;
	}

	/** The named place of places.tsv nearest to a position; null when there is none. */
	String[] nearest(double lat, double lng) {
		String[] near = places.isEmpty() ? null : places.get(0);
		for (String[] place : places) {
			if (distance(lat, lng, Double.parseDouble(place[0]), Double.parseDouble(place[1]))
					< distance(lat, lng, Double.parseDouble(near[0]), Double.parseDouble(near[1]))) {
				near = place;
			}
		}
		return near;
	}

	/** Adds the address fields of a named place, as LocAddress reads them. */
	static void address(JsonObject result, String[] near) {
		String[] keys = {"country", "province", "city", "district", "street", "street_number", "adcode", "address"};
		for (int i = 0; i < keys.length; i++) {
			result.addProperty(keys[i], near[i + 2]);
		}
	}

	/** Ids of "a+b+c" entries: a cell entry is "mcc,mnc,lac,cid,rssi" (CDMA "mcc,mnc,sid,nid,bid,rssi,lat,lng"), Wi-Fi "bssid,rssi". */
	static List<String> ids(String value, boolean cell) {
		List<String> ids = new ArrayList<>();
		if (value == null || value.isEmpty()) {
			return ids;
		}
		for (String entry : value.split("\\+")) {
			String[] f = entry.split(",");
			int n = !cell ? 1 : f.length >= 8 ? 5 : 4;
			if (f.length > n) {
				ids.add(String.join(",", java.util.Arrays.copyOf(f, n)));
			}
		}
		return ids;
	}

	List<double[]> known(List<String> ids) {
		List<double[]> known = new ArrayList<>();
		for (String id : ids) {
			double[] p = hotspots.get(id);
			if (p != null) {
				known.add(p);
			}
		}
		return known;
	}

	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	/** WGS84 to GCJ02 (Krasovsky 1940 ellipsoid), as the real server does for fixes inside China. */
	private static double[] toGcj02(double lat, double lng) {
		double x = lng - 105.0, y = lat - 35.0;
		double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
				+ (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
				+ (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
				+ (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
				+ (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
				+ (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
				+ (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		double a = 6378245.0, ee = 0.00669342162296594323;
		double radLat = lat / 180.0 * Math.PI;
		double magic = 1 - ee * Math.sin(radLat) * Math.sin(radLat);
		dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * Math.sqrt(magic)) * Math.PI);
		dLng = (dLng * 180.0) / (a / Math.sqrt(magic) * Math.cos(radLat) * Math.PI);
		return new double[] {lat + dLat, lng + dLng};
	}

	private static List<String[]> loadPlaces() {
		List<String[]> places = new ArrayList<>();
		InputStream in = LocationHandler.class.getResourceAsStream("places.tsv");
		if (in == null) {
			return places;
		}
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			for (String line; (line = r.readLine()) != null; ) {
				String[] f = line.split("\t");
				if (!line.startsWith("#") && f.length >= 10) {
					places.add(f);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("places.tsv", e);
		}
		return places;
	}

	@Override
	protected void reset() {
		seen.clear();
		oftenLocAsked.clear();
		apps.clear();
		visits.clear();
		hotspots.clear();
	}
}
