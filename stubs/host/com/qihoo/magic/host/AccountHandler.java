package com.qihoo.magic.host;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the sign-in user centre, http://account.example/sms/ (send, login), that the
 * sign-in SDK stand-in (AppViewActivity) calls: an SMS code per phone, then the account of that
 * phone (made on first sign-in) with fresh Q/T cookies. Errors: errno 1 bad phone, 2 bad code.
 */
public class AccountHandler extends HostHandler {

	static final class Account {
		final String qid;
		final String phone;
		String q;
		String t;

		Account(String qid, String phone) {
			this.qid = qid;
			this.phone = phone;
		}
	}

	private final SecureRandom random = new SecureRandom();
	private final Map<String, String> codes = new HashMap<>();
	private final Map<String, Account> byPhone = new HashMap<>();
	private final Map<String, Account> byQid = new HashMap<>();
	private long nextQid = 2000000001L;

	/** The last SMS code sent to a phone (what the user reads from the message), or null. */
	public synchronized String smsCode(String phone) {
		return codes.get(phone);
	}

	/** True when t is the current T cookie of the account qid. */
	public synchronized boolean signedIn(String qid, String t) {
		Account account = byQid.get(qid);
		return account != null && account.t != null && account.t.equals(t);
	}

	@Override
	protected synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = form(body(exchange));
		String phone = form.getOrDefault("phone", "").trim();
		JsonObject reply = new JsonObject();
		String path = exchange.getRequestURI().getPath();
		if (!phone.matches("1\\d{10}")) {
			reply.addProperty("errno", 1);
			reply.addProperty("errmsg", "手机号格式错误");
		} else if (path.equals("/sms/send")) {
			codes.put(phone, String.valueOf(100000 + random.nextInt(900000)));
			reply.addProperty("errno", 0);
		} else if (path.equals("/sms/login")) {
			String code = codes.get(phone);
			if (code == null || !code.equals(form.get("code"))) {
				reply.addProperty("errno", 2);
				reply.addProperty("errmsg", "验证码错误");
			} else {
				codes.remove(phone);
				Account account = byPhone.get(phone);
				if (account == null) {
					account = new Account(String.valueOf(nextQid++), phone);
					byPhone.put(phone, account);
					byQid.put(account.qid, account);
				}
				account.q = "q" + Long.toHexString(random.nextLong());
				account.t = "t" + Long.toHexString(random.nextLong());
				reply.addProperty("errno", 0);
				reply.addProperty("qid", account.qid);
				reply.addProperty("q", account.q);
				reply.addProperty("t", account.t);
				reply.addProperty("username", phone);
				reply.addProperty("mobile", phone);
			}
		} else {
			send(exchange, 404, "text/plain", "no such method");
			return;
		}
		send(exchange, 200, "application/json", reply.toString());
	}

	@Override
	protected synchronized void reset() {
		codes.clear();
		byPhone.clear();
		byQid.clear();
	}
}
