package com.qihoo.magic.host;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the app API server, https://api.example/api/2/* (every VolleyRequest.post).
 *
 * <p>Request: form fields qid, token (sign-in T), client info, header fields, and data: the JSON of
 * the call's fields, AES/CBC with the key MD5(qid + enc_token + salt)[8,24) and Base64 (or the plain
 * JSON for getToken, which registers the signed-in qid and issues its enc_token). Reply:
 * {code, msg, data}, data encrypted the same way (plain for getToken). State in memory: users by
 * qid and phone, invites, family with remarks, profile, emergency contact, default share, last
 * position, reminders, messages and each user's IM queue (pushes as the app's push handler reads
 * them: {type, token, data}), pulled at /im/pull with the user's IM token (401 for an unknown one).
 *
 * <p>Codes: 0 ok; addContact 1 already family, 3 self, 4 too many; 65532 not family; 1001 not
 * signed in, 1002 unreadable data, 1003 no such user, 1004 no invite, 1005 no position.
 */
public class ApiHandler extends HostHandler {
	static final String SALT = "YOUR_KEY_SALT";
	static final String DEFAULT_TOKEN = "YOUR_DEFAULT_TOKEN";
	static final String IV = "0102030405060708";
	static final int MAX_FAMILY = 100;

	/** One user of the app. */
	public static final class User {
		public final String qid;
		public String phone;
		public String nick = "";
		public String avatar = "";
		public String encToken;
		public String ryToken;
		public final Set<String> family = new LinkedHashSet<>();
		public final Map<String, String> remarks = new HashMap<>();
		public final Set<String> invitesFrom = new LinkedHashSet<>();
		public final List<String> emergency = new ArrayList<>();
		public String defaultShare = "1";
		public final Set<String> watchers = new LinkedHashSet<>();
		/** The members of the live share in progress. */
		public final Set<String> sharingTo = new LinkedHashSet<>();
		public String latitude;
		public String longitude;
		public String addr;
		public long locTime;
		public final Map<String, JsonObject> reminds = new HashMap<>();
		/** IM queue: pushes waiting for this user, oldest first. */
		public final List<String> queue = new ArrayList<>();

		User(String qid) {
			this.qid = qid;
		}
	}

	private final Gson gson = new Gson();
	private final SecureRandom random = new SecureRandom();
	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<String, User> byPhone = new HashMap<>();
	/** A replaced IM token and the type 12 push its session gets once. */
	private final Map<String, String> kicked = new HashMap<>();
	/** Every message posted: {qid, toqid, message, msgid, time, type}. */
	public final List<JsonObject> messages = new ArrayList<>();
	private long nextMsgId = 1;

	public synchronized User user(String qid) {
		return users.get(qid);
	}

	/**
	 * A position report of user qid (reportLoc, or a test's own), pushed (type 9) to the family.
	 * Arriving within a home reminder's range (type 2), or leaving a company one's (type 1), pushes
	 * type 5 to the family the reminder names.
	 */
	public synchronized void report(String qid, double latitude, double longitude, String addr) {
		User user = users.get(qid);
		double[] before = user.latitude == null ? null
				: new double[] {Double.parseDouble(user.latitude), Double.parseDouble(user.longitude)};
		user.latitude = String.valueOf(latitude);
		user.longitude = String.valueOf(longitude);
		user.addr = addr;
		user.locTime = System.currentTimeMillis();
		Map<String, Object> moved = new LinkedHashMap<>();
		moved.put("qid", qid);
		moved.put("type", locType(user));
		moved.put("latitude", user.latitude);
		moved.put("longitude", user.longitude);
		moved.put("addr", addr);
		moved.put("time", user.locTime);
		for (String member : user.family) {
			push(users.get(member), 9, moved);
		}
		for (JsonObject remind : user.reminds.values()) {
			String type = str(remind, "type");
			boolean was = before != null && within(remind, before[0], before[1]);
			boolean is = within(remind, latitude, longitude);
			if ("0".equals(str(remind, "stat")) || !remind.has("reminder")
					|| !("2".equals(type) ? is && !was : "1".equals(type) && was && !is)) {
				continue;
			}
			Map<String, Object> reached = new LinkedHashMap<>();
			reached.put("qid", qid);
			reached.put("remindtype", type);
			reached.put("time", user.locTime);
			reached.put("location", remind.toString());
			for (JsonElement member : remind.getAsJsonArray("reminder")) {
				if (user.family.contains(member.getAsString())) {
					push(users.get(member.getAsString()), 5, reached);
				}
			}
		}
	}

	/** A live share of user qid with the whole family starting or ending (a test's own; the app calls shareLoc). */
	public synchronized void share(String qid, boolean start) {
		share(users.get(qid), start, users.get(qid).family);
	}

	/** A live share starting (type 6) or ending (type 7), pushed to the members it is with. */
	private void share(User user, boolean start, Set<String> members) {
		Map<String, Object> share = new LinkedHashMap<>();
		share.put("qid", user.qid);
		share.put("time", System.currentTimeMillis());
		for (String member : members) {
			push(users.get(member), start ? 6 : 7, share);
		}
	}

	/**
	 * A chat message of user qid to toqid (postMessage, or a test's own), pushed (type 3) to toqid;
	 * null when toqid is not qid's family.
	 */
	public synchronized JsonObject post(String qid, String toqid, String message, String groupid, int type) {
		User other = users.get(toqid);
		if (other == null || !users.get(qid).family.contains(other.qid)) {
			return null;
		}
		JsonObject msg = new JsonObject();
		msg.addProperty("qid", qid);
		msg.addProperty("groupid", groupid);
		msg.addProperty("message", message);
		msg.addProperty("msgid", nextMsgId++);
		msg.addProperty("toqid", other.qid);
		msg.addProperty("time", System.currentTimeMillis());
		msg.addProperty("type", type);
		messages.add(msg);
		push(other, 3, msg);
		return msg;
	}

	/** True when the point is within the reminder's range (metres, 500 if unset) of its place. */
	private static boolean within(JsonObject remind, double latitude, double longitude) {
		if (str(remind, "latitude").isEmpty() || str(remind, "longitude").isEmpty()) {
			return false;
		}
		double dy = (latitude - Double.parseDouble(str(remind, "latitude"))) * 110540;
		double dx = (longitude - Double.parseDouble(str(remind, "longitude"))) * 111320 * Math.cos(Math.toRadians(latitude));
		String range = str(remind, "range");
		return Math.hypot(dx, dy) <= (range.isEmpty() ? 500 : Double.parseDouble(range));
	}

	/** Decrypts a queued push of user qid ({type, token, data}) to its message JSON. */
	public static String openPush(String qid, String push) throws Exception {
		JsonObject json = new JsonParser().parse(push).getAsJsonObject();
		return aes(Cipher.DECRYPT_MODE, qid, json.get("token").getAsString(), json.get("data").getAsString());
	}

	@Override
	protected synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = form(body(exchange));
		if (path.equals("/im/pull")) {
			String token = form.getOrDefault("rytoken", "");
			JsonArray out = new JsonArray();
			String kick = kicked.remove(token);
			if (kick != null) {
				out.add(kick);
			} else {
				User user = users.values().stream().filter(u -> token.equals(u.ryToken)).findFirst().orElse(null);
				if (user == null) {
					send(exchange, 401, "application/json", out.toString());
					return;
				}
				user.queue.forEach(out::add);
				user.queue.clear();
			}
			send(exchange, 200, "application/json", out.toString());
			return;
		}
		if (!path.startsWith("/api/2/")) {
			send(exchange, 404, "application/json", reply(404, "no such api", null));
			return;
		}
		String api = path.substring("/api/2/".length());
		String qid = form.getOrDefault("qid", "");
		if (api.equals("getToken")) {
			send(exchange, 200, "application/json", getToken(qid, form));
			return;
		}
		User me = users.get(qid);
		JsonObject data;
		try {
			data = new JsonParser().parse(aes(Cipher.DECRYPT_MODE, qid, me == null ? DEFAULT_TOKEN : me.encToken,
					form.getOrDefault("data", ""))).getAsJsonObject();
		} catch (Exception e) {
			send(exchange, 200, "application/json", reply(1002, "数据错误", null));
			return;
		}
		if (me == null) {
			send(exchange, 200, "application/json", reply(1001, "未登录", null));
			return;
		}
		Object[] answer = call(api, me, data, form);
		String out;
		if (answer == null) {
			out = reply(404, "no such api", null);
		} else {
			JsonElement body = answer.length > 2 ? gson.toJsonTree(answer[2]) : null;
			String sealed = null;
			if (body != null) {
				try {
					sealed = aes(Cipher.ENCRYPT_MODE, me.qid, me.encToken, body.toString());
				} catch (Exception e) {
					throw new IOException(e);
				}
			}
			out = reply((Integer) answer[0], (String) answer[1], sealed);
		}
		send(exchange, 200, "application/json", out);
	}

	/** {code, msg[, data]} of one call, or null for an unknown one. */
	private Object[] call(String api, User me, JsonObject data, Map<String, String> form) {
		switch (api) {
			case "getContactInfo": {
				List<Map<String, String>> contacts = new ArrayList<>();
				for (String qid : me.family) {
					User u = users.get(qid);
					Map<String, String> c = new LinkedHashMap<>();
					c.put("qid", u.qid);
					c.put("nick", u.nick);
					c.put("icon", u.avatar);
					c.put("phone", u.phone);
					c.put("remark", me.remarks.getOrDefault(qid, ""));
					c.put("username", u.phone);
					contacts.add(c);
				}
				return ok(map("contacts", contacts));
			}
			case "getCards": {
				List<Map<String, Object>> cards = new ArrayList<>();
				for (String qid : me.family) {
					User u = users.get(qid);
					Map<String, Object> c = new LinkedHashMap<>();
					c.put("qid", u.qid);
					c.put("longitude", u.longitude);
					c.put("latitude", u.latitude);
					c.put("addr", u.addr);
					c.put("time", u.locTime);
					c.put("stat", locType(u));
					cards.add(c);
				}
				return ok(map("cards", cards));
			}
			case "addContact": {
				User other = byPhone.get(str(data, "phone"));
				if (other == me) {
					return new Object[] {3, "不能添加自己"};
				}
				if (other == null) {
					return ok(map("state", 2));
				}
				if (me.family.contains(other.qid)) {
					return new Object[] {1, "已经是亲人"};
				}
				if (me.family.size() >= MAX_FAMILY) {
					return new Object[] {4, "亲人数量已达上限"};
				}
				other.invitesFrom.add(me.qid);
				Map<String, String> invite = new LinkedHashMap<>();
				invite.put("icon", me.avatar);
				invite.put("nick", me.nick);
				invite.put("qid", me.qid);
				invite.put("phone", me.phone);
				invite.put("remark", "");
				invite.put("username", me.phone);
				push(other, 1, invite);
				return ok(map("state", 1));
			}
			case "accept": {
				User other = users.get(str(data, "destqid"));
				if (other == null || !me.invitesFrom.remove(other.qid)) {
					return new Object[] {1004, "没有该邀请"};
				}
				String stat = str(data, "stat");
				if ("1".equals(stat)) {
					me.family.add(other.qid);
					other.family.add(me.qid);
				}
				Map<String, String> answer = new LinkedHashMap<>();
				answer.put("qid", me.qid);
				answer.put("stat", "1".equals(stat) ? "1" : "0");
				answer.put("icon", me.avatar);
				answer.put("nick", me.nick);
				answer.put("phone", me.phone);
				push(other, 2, answer);
				return ok(map("state", 0));
			}
			case "deleteContact": {
				User other = users.get(str(data, "qid"));
				if (other == null || !me.family.remove(other.qid)) {
					return new Object[] {65532, "不是亲人"};
				}
				other.family.remove(me.qid);
				me.remarks.remove(other.qid);
				push(other, 4, map("qid", me.qid));
				return ok(map("state", "2"));
			}
			case "updateRemark": {
				String qid = str(data, "qid");
				if (!me.family.contains(qid)) {
					return new Object[] {65532, "不是亲人"};
				}
				me.remarks.put(qid, str(data, "remark"));
				return ok(map("state", "0"));
			}
			case "updateAttr": {
				String nick = str(data, "nick");
				String avatar = form.getOrDefault("avatar", "");
				if (!nick.isEmpty()) {
					me.nick = nick;
				}
				if (!avatar.isEmpty()) {
					// the picture itself (Base64) is kept; its address is what the app shows
					me.avatar = "https://api.example/avatar/" + me.qid + "/" + Integer.toHexString(avatar.hashCode()) + ".jpg";
				}
				return ok(profile(me));
			}
			case "getEmergencyContact": {
				List<Map<String, String>> list = new ArrayList<>();
				for (String phone : me.emergency) {
					User u = byPhone.get(phone);
					Map<String, String> c = new LinkedHashMap<>();
					c.put("phone", phone);
					c.put("qid", u == null ? "" : u.qid);
					c.put("nick", u == null ? "" : u.nick);
					c.put("icon", u == null ? "" : u.avatar);
					c.put("remark", u == null ? "" : me.remarks.getOrDefault(u.qid, ""));
					list.add(c);
				}
				return ok(map("emergency", list));
			}
			case "setEmergencyContact": {
				List<String> phones = new ArrayList<>();
				data.getAsJsonArray("phone").forEach(p -> phones.add(p.getAsString()));
				if ("2".equals(str(data, "type"))) {
					me.emergency.removeAll(phones);
				} else {
					me.emergency.clear();
					me.emergency.addAll(phones);
				}
				return ok(map("phone", me.emergency));
			}
			case "setDefaultShare":
				me.defaultShare = "1".equals(str(data, "stat")) ? "1" : "0";
				return ok(map("stat", me.defaultShare));
			case "getDefaultShare":
				return ok(map("stat", me.defaultShare));
			case "getContactLoc": {
				User other = users.get(str(data, "qid"));
				if (other == null || !me.family.contains(other.qid)) {
					return new Object[] {65532, "不是亲人"};
				}
				if (other.latitude == null) {
					return new Object[] {1005, "暂无位置"};
				}
				Map<String, Object> loc = new LinkedHashMap<>();
				Map<String, String> at = new LinkedHashMap<>();
				at.put("latitude", other.latitude);
				at.put("longitude", other.longitude);
				at.put("addr", other.addr);
				loc.put("location", at);
				loc.put("company", other.reminds.get("1"));
				loc.put("home", other.reminds.get("2"));
				loc.put("time", String.valueOf(other.locTime));
				loc.put("type", locType(other));
				return ok(loc);
			}
			case "refreshLoc": {
				int asked = 0;
				for (JsonElement q : data.getAsJsonArray("qid")) {
					User other = users.get(q.getAsString());
					if (other != null && me.family.contains(other.qid)) {
						push(other, 10, map("qid", me.qid));
						asked++;
					}
				}
				return ok(map("count", asked));
			}
			case "pauseLoc": {
				User other = users.get(str(data, "qid"));
				if (other == null || !me.family.contains(other.qid)) {
					return new Object[] {65532, "不是亲人"};
				}
				if ("1".equals(str(data, "stat"))) {
					other.watchers.add(me.qid);
				} else {
					other.watchers.remove(me.qid);
				}
				return ok(map("stat", str(data, "stat")));
			}
			case "postMessage": {
				JsonObject msg = post(me.qid, str(data, "toqid"), str(data, "message"), str(data, "groupid"),
						Integer.parseInt(str(data, "type").isEmpty() ? "1" : str(data, "type")));
				if (msg == null) {
					return new Object[] {65532, "不是亲人"};
				}
				Map<String, Object> sent = new LinkedHashMap<>();
				sent.put("msgid", msg.get("msgid").getAsString());
				sent.put("createTime", msg.get("time").getAsLong());
				sent.put("sendTime", msg.get("time").getAsLong());
				return ok(sent);
			}
			case "reportLoc":
				report(me.qid, Double.parseDouble(str(data, "latitude")), Double.parseDouble(str(data, "longitude")),
						str(data, "addr"));
				return ok(map("watchers", new ArrayList<>(me.watchers)));
			case "shareLoc": {
				if ("1".equals(str(data, "stat"))) {
					me.sharingTo.clear();
					data.getAsJsonArray("qids").forEach(q -> me.sharingTo.add(q.getAsString()));
					me.sharingTo.retainAll(me.family);
					share(me, true, me.sharingTo);
				} else {
					share(me, false, me.sharingTo);
					me.sharingTo.clear();
				}
				return ok(map("stat", str(data, "stat")));
			}
			case "setRemind": {
				String type = str(data, "type");
				data.addProperty("type", type.isEmpty() ? 0 : Integer.parseInt(type));
				me.reminds.put(type, data);
				return ok(data);
			}
			case "getRemind": {
				JsonObject remind = me.reminds.get(str(data, "type"));
				return remind == null ? new Object[] {0, ""} : ok(remind);
			}
			default:
				return null;
		}
	}

	private String getToken(String qid, Map<String, String> form) {
		JsonObject data;
		try {
			data = new JsonParser().parse(form.getOrDefault("data", "")).getAsJsonObject();
		} catch (RuntimeException e) {
			return reply(1002, "数据错误", null);
		}
		AccountHandler accounts = HostServer.handler("account.example");
		if (!qid.equals(str(data, "qid")) || !accounts.signedIn(qid, form.get("token"))) {
			return reply(1001, "未登录", null);
		}
		User me = users.computeIfAbsent(qid, User::new);
		String phone = str(data, "phone");
		if (!phone.isEmpty()) {
			if (me.phone != null) {
				byPhone.remove(me.phone);
			}
			me.phone = phone;
			byPhone.put(phone, me);
		}
		if (me.ryToken != null) {
			// signed in on another device: the earlier session's IM gets type 12, then its token is refused
			kicked.put(me.ryToken, sealed(me, 12, map("qid", qid)));
		}
		me.encToken = Long.toHexString(random.nextLong());
		me.ryToken = Long.toHexString(random.nextLong());
		JsonObject reply = new JsonObject();
		reply.addProperty("code", 0);
		reply.addProperty("msg", "");
		reply.add("data", gson.toJsonTree(profile(me)));
		return reply.toString();
	}

	private static Map<String, String> profile(User me) {
		Map<String, String> p = new LinkedHashMap<>();
		p.put("token", me.encToken);
		p.put("rytoken", me.ryToken);
		p.put("phone", me.phone);
		p.put("nick", me.nick);
		p.put("icon", me.avatar);
		p.put("avatar", me.avatar);
		return p;
	}

	/** "1" live share (watched or in progress), "3" sharing off, else "2" (last reported position). */
	private static String locType(User u) {
		if ("0".equals(u.defaultShare)) {
			return "3";
		}
		return u.watchers.isEmpty() && u.sharingTo.isEmpty() ? "2" : "1";
	}

	/** Queues a push for the user's IM. */
	private void push(User to, int type, Object message) {
		to.queue.add(sealed(to, type, message));
	}

	/** A push to the user: {type, token, data}, the message encrypted with a one-off token. */
	private String sealed(User to, int type, Object message) {
		String token = Long.toHexString(random.nextLong());
		JsonObject push = new JsonObject();
		push.addProperty("type", type);
		push.addProperty("token", token);
		try {
			push.addProperty("data", aes(Cipher.ENCRYPT_MODE, to.qid, token, gson.toJson(message)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return push.toString();
	}

	private Object[] ok(Object data) {
		return new Object[] {0, "", data};
	}

	private static Map<String, Object> map(String key, Object value) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put(key, value);
		return m;
	}

	private static String str(JsonObject json, String key) {
		JsonElement e = json.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	private String reply(int code, String msg, String data) {
		JsonObject reply = new JsonObject();
		reply.addProperty("code", code);
		reply.addProperty("msg", msg);
		if (data != null) {
			reply.addProperty("data", data);
		}
		return reply.toString();
	}

	/** The app's AesCBC: AES/CBC/PKCS7 (PKCS5 in the JDK), key MD5(qid + token + salt)[8,24), Base64. */
	static String aes(int mode, String qid, String token, String text) throws Exception {
		byte[] md5 = MessageDigest.getInstance("MD5").digest((qid + token + SALT).getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : md5) {
			hex.append(String.format("%02x", b));
		}
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
		cipher.init(mode, new SecretKeySpec(hex.substring(8, 24).getBytes(StandardCharsets.UTF_8), "AES"),
				new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
		if (mode == Cipher.ENCRYPT_MODE) {
			return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		}
		return new String(cipher.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
	}

	@Override
	protected synchronized void reset() {
		users.clear();
		byPhone.clear();
		kicked.clear();
		messages.clear();
	}
}
