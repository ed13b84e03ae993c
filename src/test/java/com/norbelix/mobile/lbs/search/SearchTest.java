/*
 * Runs Search against a local HostServer search handler. setUp gives the app a signing
 * certificate, registers the map key for it at the location host and keys SignatureUtil with that
 * key. Every SearchListener callback is captured through a dynamic proxy as a pair of method name
 * and result. await polls until one callback arrives, checks its name and removes it, so each test
 * consumes answers one at a time, in order.
 */
package com.norbelix.mobile.lbs.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.norbelix.mobile.lbs.location.SignatureUtil;
import com.qihoo.magic.host.HostServer;
import com.qihoo.magic.host.LocationHandler;
import com.qihoo.magic.host.SearchHandler;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** POI search (Search, as MapSearchActivity sets it up) against the stand-in search server. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/**
	 * failNext makes the handler's coming answers fail, and seen holds each request URL as a
	 * string.
	 */
	private SearchHandler server;
	private Search search;
	/** Listener method name and result of each callback, in turn. */
	private final List<Object[]> got = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		HostServer.start();
		HostServer.reset();
		server = HostServer.handler("api.lbs-service.example");
		// the device knows the app's signing certificate; the key is registered for it
		Application app = RuntimeEnvironment.getApplication();
		byte[] cert = Files.readAllBytes(Paths.get(System.getProperty("magic.host.keystore")).resolveSibling("server.cer"));
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		info.signatures = new Signature[] {new Signature(cert)};
		// The key is registered at the map host's handler, not at the search host.
		HostServer.<LocationHandler>handler("api.map.example").registerApp("YOUR_MAP_APP_KEY", app.getPackageName(), cert);
		// The proxy implements every SearchListener method without naming them. Each call records
		// the method name and first argument and returns null, which suits void callbacks.
		search = new Search(app, (Search.SearchListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {Search.SearchListener.class}, (proxy, method, args) -> {
					got.add(new Object[] {method.getName(), args[0]});
					return null;
				}));
		// The shared SignatureUtil is keyed with the same map key that was registered above.
		SignatureUtil.instance.init(app, "YOUR_MAP_APP_KEY");
	}

	private SearchResult await(String callback) throws Exception {
		// Polls for about ten seconds, idling the main looper so that callbacks queued there run.
		// Afterwards exactly one callback must be waiting, with the expected name.
		for (int i = 0; i < 1000 && got.isEmpty(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertEquals(1, got.size());
		assertEquals(callback, got.get(0)[0]);
		// Removing the answer leaves the list empty, so the next await in the same test starts
		// fresh.
		SearchResult result = (SearchResult) got.remove(0)[1];
		return result;
	}

	private static List<String> names(SearchResult result) {
		List<String> names = new ArrayList<>();
		// Reads getList without a null check, so a result with a null list, as in the server-error
		// case, must not be passed here.
		for (SearchResult.PoiInfo poi : result.getList()) {
			names.add(poi.name);
		}
		return names;
	}

	@After
	public void tearDown() {
		// the screens re-key the shared SignatureUtil; the next run of the app starts with the manifest's key
		SignatureUtil.instance.init(RuntimeEnvironment.getApplication(), "YOUR_LBS_KEY");
	}

	@Test
	public void suggestionKeywordAndNearbySearchReturnTheMatchingPois() throws Exception {
		search.searchSuggestion("望京");
		SearchResult suggested = await("onSearchSuggestion");
		// 0 is the success status; the failed search below carries the HTTP 500 instead.
		assertEquals(0, suggested.getStatus());
		assertEquals(List.of("望京科技园", "望京公园", "望京医院"), names(suggested));
		SearchResult.PoiInfo first = suggested.getList().get(0);
		// x is longitude and y is latitude.
		assertEquals(116.4803, first.x, 1e-9);
		assertEquals(39.9965, first.y, 1e-9);
		assertEquals("望京东路8号", first.address);

		search.search("软件园");
		SearchResult found = await("onSearchResult");
		assertEquals(List.of("中关村软件园", "陆家嘴软件园"), names(found));
		assertEquals(2, found.getTotalPoiCount());

		// parks within 3 km of Wangjing, nearest first
		search.searchNearby("公园", 39.9960, 116.4790, 3000);
		assertEquals(List.of("望京公园"), names(await("onSearchNearby")));
		search.searchNearby("公园", 39.9960, 116.4790, 8000);
		assertEquals(List.of("望京公园", "朝阳公园"), names(await("onSearchNearby")));
	}

	@Test
	public void unknownKeywordReturnsNoneAndServerErrorReachesTheListenerAsAnError() throws Exception {
		search.searchSuggestion("不存在的地方");
		SearchResult none = await("onSearchSuggestion");
		// No match still succeeds, with status 0 and an empty list rather than null.
		assertEquals(0, none.getStatus());
		assertTrue(none.getList().isEmpty());

		// Two failing answers with 500 are queued; the listener then gets a result that carries
		// that status and no list.
		server.failNext(500, 2);
		search.search("公园");
		SearchResult failed = await("onSearchResult");
		assertEquals(500, failed.getStatus());
		assertEquals(null, failed.getList());
	}

	@Test
	public void anEmptyAnswerIsAskedAgainWithTheUrlSignedOnce() throws Exception {
		server.failNext(200, 1);
		search.searchSuggestion("望京公园");
		assertEquals(List.of("望京公园"), names(await("onSearchSuggestion")));
		// Two requests: the one that got the empty answer and the repeat.
		assertEquals(2, server.seen.size());
		// With limit -1, split keeps trailing empty pieces, so the piece count minus one is
		// exactly how many "&sn=" the repeated URL holds. One means the repeat did not sign an
		// already signed URL a second time.
		assertEquals(1, server.seen.get(1).split("&sn=", -1).length - 1);
	}
}
