package com.qihoo.magic.host;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the sign-in user centre, https://account.example/intf.php, as the account API calls
 * it (UserCenterRpc): form fields method, from, format, the call's fields and sig, the MD5 of every
 * "name=value" in name order and the sign key of the app {@code from} names; the cookies Q and T of
 * the signed-in user. A head shot upload has the fields in the address and the image as the body.
 * The head shots are served at their address, /head/{qid}/{n}.
 *
 * <p>State in memory: accounts (qid, user name, mobile, e-mail with its MD5 password and whether it
 * is activated, WeChat user, nickname, head shot), the SMS code last sent to each phone, and one Q/T
 * session an account (a new sign-in ends the old one). A phone signs in by SMS code (the account is
 * made on the first sign-in); an e-mail by password; a WeChat code (the stand-in takes it as the
 * WeChat user's id) makes an account with no mobile, which then binds one by SMS code.
 *
 * <p>Answer: {errno, errmsg, user: {the requested fields of qid, username, nickname, loginemail,
 * head_pic, mobile}}, with Q and T as cookies on a sign-in or a password change. errno: 0 ok, 1000
 * no such method, 1030 bad signature, 1035 no such account, 1036 wrong password, 1037 account
 * exists, 1038 bad e-mail, 1039 e-mail already active, 1042 invalid Q/T, 1106 bad phone number, 1351
 * wrong SMS code, 1660 phone bound to another account, 20000 e-mail not activated (errDetail:
 * loginEmail, mailHostUrl).
 */
public class AccountHandler extends HostHandler {
	/** The sign key of each app ("from") that may call, as the apps are registered. */
	static final Map<String, String> APPS = Map.of("APP_FROM_PLACEHOLDER", "SIGN_KEY_PLACEHOLDER");
	static final String FIELDS = "qid,username,nickname,loginemail,head_pic,mobile";

	static final class Account {
		final String qid;
		String username;
		String mobile = "";
		String email = "";
		String password;
		boolean active = true;
		String nickname = "";
		String headPic = "";
		byte[] head;
		int heads;
		String q;
		String t;

		Account(String qid, String username) {
			this.qid = qid;
			this.username = username;
		}
	}

	private final SecureRandom random = new SecureRandom();
	private final Map<String, String> codes = new HashMap<>();
	private final Map<String, Account> byQid = new HashMap<>();
	/** Accounts by mobile, e-mail and WeChat user ("wx:" + id). */
	private final Map<String, Account> byName = new HashMap<>();
	private final Map<String, Account> byT = new HashMap<>();
	private long nextQid = 2000000001L;

	/** The last SMS code sent to a phone (what the user reads from the message), or null. */
	public synchronized String smsCode(String phone) {
		return codes.get(phone);
	}

	/** True when t is the current T cookie of the account qid. */
	public synchronized boolean signedIn(String qid, String t) {
		Account account = byT.get(t);
		return account != null && account.qid.equals(qid);
	}

	@Override
	protected synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/head/")) {
			String[] parts = path.split("/");
			Account account = byQid.get(parts[2]);
			if (account == null || account.head == null || !account.headPic.endsWith(path)) {
				send(exchange, 404, "text/plain", "no such head shot");
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
			exchange.sendResponseHeaders(200, account.head.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(account.head);
			}
			return;
		}
		Map<String, String> form = form(exchange.getRequestURI().getRawQuery());
		byte[] upload = null;
		if ("application/octet-stream".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
			try (InputStream in = exchange.getRequestBody()) {
				upload = in.readAllBytes();
			}
		} else {
			form.putAll(form(body(exchange)));
		}
		JsonObject reply = new JsonObject();
		if (!signed(form)) {
			error(reply, 1030, "签名错误");
		} else {
			call(exchange, form, upload, reply);
		}
		if (!reply.has("errno")) {
			reply.addProperty("errno", 0);
			reply.addProperty("errmsg", "");
		}
		send(exchange, 200, "application/json", reply.toString());
	}

	private void call(HttpExchange exchange, Map<String, String> form, byte[] upload, JsonObject reply) {
		String method = form.getOrDefault("method", "");
		Account me = byT.get(cookies(exchange).getOrDefault("T", ""));
		switch (method) {
			case "CommonAccount.sendSmsCodeNew": {
				String phone = form.getOrDefault("account", "");
				if (phone(reply, phone)) {
					codes.put(phone, String.valueOf(100000 + random.nextInt(900000)));
				}
				return;
			}
			case "UserIntf.login": {
				String name = form.getOrDefault("username", "").trim();
				Account account;
				if (form.containsKey("smscode")) {
					if (!phone(reply, name) || !code(reply, name, form.get("smscode"))) {
						return;
					}
					account = byName.get(name);
					if (account == null) {
						account = create(name);
						account.mobile = name;
						byName.put(name, account);
					}
				} else {
					account = byName.get(name);
					if (account == null || account.password == null || !account.password.equals(form.get("password"))) {
						error(reply, 1036, "账号或密码错误");
						return;
					}
					if (!account.active) {
						error(reply, 20000, "邮箱未激活");
						JsonObject detail = new JsonObject();
						detail.addProperty("loginEmail", account.email);
						detail.addProperty("mailHostUrl", mailHost(account.email));
						reply.add("errDetail", detail);
						return;
					}
				}
				signIn(exchange, account);
				user(reply, account, form);
				return;
			}
			case "UserIntf.oauthLogin": {
				String id = "wx:" + form.getOrDefault("code", "");
				Account account = byName.get(id);
				if (account == null) {
					account = create("wx_" + Long.toHexString(random.nextLong()));
					byName.put(id, account);
				}
				signIn(exchange, account);
				user(reply, account, form);
				return;
			}
			case "CommonAccount.register": {
				String email = form.getOrDefault("account", "").trim();
				if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
					error(reply, 1038, "邮箱格式错误");
				} else if (byName.containsKey(email)) {
					error(reply, 1037, "账号已存在");
				} else {
					Account account = create(email);
					account.email = email;
					account.password = form.get("password");
					account.active = !"1".equals(form.get("is_need_active"));
					byName.put(email, account);
					if (account.active) {
						signIn(exchange, account);
						user(reply, account, form);
					} else {
						reply.addProperty("mailHostUrl", mailHost(email));
					}
				}
				return;
			}
			case "CommonAccount.sendActiveEmail": {
				Account account = byName.get(form.getOrDefault("account", ""));
				if (account == null || account.email.isEmpty()) {
					error(reply, 1035, "账号不存在");
				} else if (account.active) {
					error(reply, 1039, "邮箱已激活");
				}
				return;
			}
			case "CommonAccount.modifyAccountPwd": {
				Account account = byName.get(form.getOrDefault("account", ""));
				if (account == null || account.password == null || !account.password.equals(form.get("oldpwd"))) {
					error(reply, 1036, "账号或密码错误");
				} else {
					account.password = form.get("newpwd");
					signIn(exchange, account);
				}
				return;
			}
			case "CommonAccount.getUserInfo":
				if (session(reply, me)) {
					user(reply, me, form);
				}
				return;
			case "UserIntf.modifyNickName":
				if (session(reply, me)) {
					me.nickname = form.getOrDefault("nickname", "");
				}
				return;
			case "UserIntf.modifyUserHeadShot":
				if (session(reply, me)) {
					me.head = upload;
					me.headPic = "https://account.example/head/" + me.qid + "/" + ++me.heads;
					reply.addProperty("head_shot", me.headPic);
				}
				return;
			case "CommonAccount.bindMobile": {
				String phone = form.getOrDefault("mobile", "");
				if (!session(reply, me) || !phone(reply, phone) || !code(reply, phone, form.get("smscode"))) {
					return;
				}
				if (byName.containsKey(phone) && byName.get(phone) != me) {
					error(reply, 1660, "手机号已绑定其他账号");
					return;
				}
				byName.remove(me.mobile);
				me.mobile = phone;
				byName.put(phone, me);
				user(reply, me, form);
				return;
			}
			default:
				error(reply, 1000, "no such method " + method);
		}
	}

	private Account create(String username) {
		Account account = new Account(String.valueOf(nextQid++), username);
		byQid.put(account.qid, account);
		return account;
	}

	/** A new session of account: fresh Q and T, the old T no longer signed in. */
	private void signIn(HttpExchange exchange, Account account) {
		byT.remove(account.t);
		account.q = "q" + Long.toHexString(random.nextLong());
		account.t = "t" + Long.toHexString(random.nextLong());
		byT.put(account.t, account);
		exchange.getResponseHeaders().add("Set-Cookie", "Q=" + account.q + "; path=/");
		exchange.getResponseHeaders().add("Set-Cookie", "T=" + account.t + "; path=/; HttpOnly");
	}

	private static void user(JsonObject reply, Account account, Map<String, String> form) {
		List<String> fields = Arrays.asList(form.getOrDefault("fields", FIELDS).split(","));
		JsonObject user = new JsonObject();
		String[][] values = {{"qid", account.qid}, {"username", account.username}, {"nickname", account.nickname},
				{"loginemail", account.email}, {"head_pic", account.headPic}, {"mobile", account.mobile}};
		for (String[] value : values) {
			if (fields.contains(value[0])) {
				user.addProperty(value[0], value[1]);
			}
		}
		reply.add("user", user);
	}

	private static boolean session(JsonObject reply, Account me) {
		if (me == null) {
			error(reply, 1042, "登录状态已失效");
			return false;
		}
		return true;
	}

	private static boolean phone(JsonObject reply, String phone) {
		if (!phone.matches("1\\d{10}")) {
			error(reply, 1106, "手机号格式错误");
			return false;
		}
		return true;
	}

	/** Checks the SMS code sent to phone; a right one is used up. */
	private boolean code(JsonObject reply, String phone, String code) {
		if (code == null || !code.equals(codes.get(phone))) {
			error(reply, 1351, "验证码错误");
			return false;
		}
		codes.remove(phone);
		return true;
	}

	private static void error(JsonObject reply, int errno, String errmsg) {
		reply.addProperty("errno", errno);
		reply.addProperty("errmsg", errmsg);
	}

	private static String mailHost(String email) {
		return "https://mail." + email.substring(email.indexOf('@') + 1);
	}

	private static boolean signed(Map<String, String> form) {
		String key = APPS.get(form.get("from"));
		if (key == null || !form.containsKey("sig")) {
			return false;
		}
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> field : new TreeMap<>(form).entrySet()) {
			if (!field.getKey().equals("sig")) {
				text.append(field.getKey()).append('=').append(field.getValue());
			}
		}
		text.append(key);
		try {
			StringBuilder md5 = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
				md5.append(String.format("%02x", b));
			}
			return md5.toString().equals(form.get("sig"));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> cookies(HttpExchange exchange) {
		Map<String, String> cookies = new HashMap<>();
		String header = exchange.getRequestHeaders().getFirst("Cookie");
		for (String pair : header == null ? new String[0] : header.split(";")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
			}
		}
		return cookies;
	}

	@Override
	protected synchronized void reset() {
		codes.clear();
		byQid.clear();
		byName.clear();
		byT.clear();
	}
}
