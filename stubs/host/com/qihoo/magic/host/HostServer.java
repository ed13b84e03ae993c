package com.qihoo.magic.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for every outside server the app calls (GUIDE §5), for tests and the start only.
 *
 * <p>One JDK server on {@code magic.host.addr} (default 127.0.0.2), port 80 (HTTP) and 443 (HTTPS with
 * the self-signed certificate in {@code magic.host.keystore}); the pom's hosts file points the code's
 * host names there. Each request goes, by its Host header, to the one handler of that host (see
 * {@link #HANDLERS}: one line per host); state is kept in memory by the handlers.
 *
 * <p>{@link #start()} is idempotent and may be called by every test; {@link #reset()} forgets all
 * state. Robolectric may run tests in more than one sandbox class loader in a JVM: the bound sockets
 * are kept JVM-wide and a start() from another loader takes them over with its own handlers.
 */
public final class HostServer {

	/** One handler per outside host. To add a host: one line here (and its name in the pom's host.names). */
	static final Map<String, HostHandler> HANDLERS = new LinkedHashMap<>();

	static {
		HANDLERS.put("api.example", new ApiHandler());
		HANDLERS.put("api.map.example", new LocationHandler());
		HANDLERS.put("account.example", new AccountHandler());
		HANDLERS.put("api.lbs-service.example", new SearchHandler());
		HANDLERS.put("apm.example", new ApmHandler());
		HANDLERS.put("gateway.example", new SRAutoHandler());
		HANDLERS.put("feedback.example", new FeedbackHandler());
	}

	private static final String SHARED_KEY = "magic.host.servers";
	/** The HostServer class (of one sandbox's loader) whose handlers answer now. */
	private static final String OWNER_KEY = "magic.host.owner";
	private static HttpServer[] sServers;

	private HostServer() {
	}

	public static synchronized void start() {
		if (sServers != null && System.getProperties().get(OWNER_KEY) == HostServer.class) {
			return;
		}
		Object shared = System.getProperties().get(SHARED_KEY);
		HttpServer[] servers = shared instanceof HttpServer[] ? (HttpServer[]) shared : bind();
		for (HttpServer server : servers) {
			try {
				server.removeContext("/");
			} catch (IllegalArgumentException ignored) {
				// fresh server: no context yet
			}
			server.createContext("/", HostServer::dispatch);
		}
		System.getProperties().put(SHARED_KEY, servers);
		sServers = servers;
		System.getProperties().put(OWNER_KEY, HostServer.class);
	}

	public static synchronized void stop() {
		Object shared = System.getProperties().remove(SHARED_KEY);
		if (shared instanceof HttpServer[]) {
			for (HttpServer server : (HttpServer[]) shared) {
				server.stop(0);
			}
		}
		sServers = null;
	}

	/** Forgets the state of every host. */
	public static synchronized void reset() {
		for (HostHandler handler : HANDLERS.values()) {
			handler.reset();
		}
	}

	/** The handler of a host, for tests that read what a server saw. */
	@SuppressWarnings("unchecked")
	public static <T extends HostHandler> T handler(String host) {
		return (T) HANDLERS.get(host);
	}

	private static void dispatch(HttpExchange exchange) throws IOException {
		try {
			String host = exchange.getRequestHeaders().getFirst("Host");
			if (host != null && host.indexOf(':') > 0) {
				host = host.substring(0, host.indexOf(':'));
			}
			HostHandler handler = host == null ? null : HANDLERS.get(host);
			if (handler == null) {
				HostHandler.send(exchange, 404, "text/plain", "no stand-in for host " + host);
			} else {
				handler.handle(exchange);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			HostHandler.send(exchange, 500, "text/plain", String.valueOf(t));
		} finally {
			exchange.close();
		}
	}

	private static HttpServer[] bind() {
		String addr = System.getProperty("magic.host.addr", "127.0.0.2");
		// Robolectric holds the clock still inside its sandbox, so the wait counts tries: 240 x 500 ms
		for (int tries = 1; ; tries++) {
			HttpServer http = null;
			try {
				InetAddress inet = InetAddress.getByName(addr);
				http = HttpServer.create(new InetSocketAddress(inet, 80), 50);
				HttpsServer https = HttpsServer.create(new InetSocketAddress(inet, 443), 50);
				https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
				for (HttpServer server : new HttpServer[] {http, https}) {
					server.setExecutor(Executors.newCachedThreadPool(r -> {
						Thread t = new Thread(r, "host-server");
						t.setDaemon(true);
						return t;
					}));
					server.start();
				}
				return new HttpServer[] {http, https};
			} catch (BindException e) {
				// another build on this machine holds the address: wait for it
				if (http != null) {
					http.stop(0);
				}
				if (tries >= 240) {
					throw new IllegalStateException("stand-in server: " + addr + " ports 80/443 busy", e);
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException ie) {
					throw new IllegalStateException(ie);
				}
			} catch (Exception e) {
				throw new IllegalStateException("stand-in server on " + addr + " failed", e);
			}
		}
	}

	private static SSLContext sslContext() throws Exception {
		String path = System.getProperty("magic.host.keystore", "target/host/server.p12");
		char[] pass = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(path)) {
			ks.load(in, pass);
		}
		// the JDK's own TLS: under Robolectric, Conscrypt is the first provider, and SunJSSE's
		// named-group table fails to initialise through it (binary curves); so the table is set up
		// once without Conscrypt in the list
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(ks, pass);
		SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
		ctx.init(kmf.getKeyManagers(), null, null);
		Provider[] providers = Security.getProviders();
		int first = providers.length > 0 && !"SUN".equals(providers[0].getName()) ? 1 : 0;
		for (int i = 0; i < first; i++) {
			Security.removeProvider(providers[i].getName());
		}
		try {
			ctx.createSSLEngine();
		} finally {
			for (int i = first - 1; i >= 0; i--) {
				Security.insertProviderAt(providers[i], 1);
			}
		}
		return ctx;
	}
}
