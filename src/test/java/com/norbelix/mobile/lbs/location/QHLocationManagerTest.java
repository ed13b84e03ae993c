/*
 * Drives the location manager end to end under Robolectric with a device that has a signed
 * package, a SIM in one LTE cell and Wi-Fi with two access points in reach. Each test asks for a
 * single fix or for periodic updates and checks what reaches a recording listener. The handler
 * registered for the map host answers the requests, and its seen list holds one entry per request,
 * so tests count entries to tell a reused or offline answer from a fresh one. Answers arrive on
 * the main looper, which the tests drive by hand, while cycles run on threads named location that
 * later() drains before moving the clock. Tests that change the device destroy the manager and
 * make another with makeInstance before asking again.
 */
package com.norbelix.mobile.lbs.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.qihoo.magic.host.HostServer;
import com.qihoo.magic.host.LocationHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QHLocationManagerTest {

	/**
	 * The first is registered as a hotspot in most tests; the second only in the first test.
	 */
	private static final String AP1 = "aa:bb:cc:00:00:01", AP2 = "aa:bb:cc:00:00:02";

	private Application app;
	private LocationHandler server;
	private QHLocationManager manager;
	/**
	 * Shared by most tests; a test that needs answers counted from zero makes a fresh Listener
	 * instead.
	 */
	private final Listener listener = new Listener();

	/**
	 * Moves the clock by seconds once the location threads have ended the cycle in progress: a cycle
	 * hands its fix on before it schedules the next one from the clock, so a move made in between
	 * would not count for the next cycle.
	 */
	public static void later(long seconds) {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			// Only loopers of live threads named location are drained here; the main looper is
			// left for the timed idle below.
			if ("location".equals(looper.getThread().getName()) && looper.getThread().isAlive()) {
				shadowOf(looper).idle();
			}
		}
		// Moves the main looper's clock forward and runs whatever falls due, which starts the next
		// cycle once the interval has passed.
		ShadowLooper.idleMainLooper(seconds, java.util.concurrent.TimeUnit.SECONDS);
	}

	/**
	 * Records answers in arrival order and ignores status changes; the lists are only touched from
	 * the main looper, which the await loops run.
	 */
	static final class Listener implements IQHLocationListener {
		final List<QHLocation> fixes = new ArrayList<>();
		final List<Integer> errors = new ArrayList<>();

		@Override
		public void onReceiveLocation(QHLocation location) {
			fixes.add(location);
		}

		@Override
		public void onLocationError(int errorCode) {
			errors.add(errorCode);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		/** Waits until n answers (fixes and errors) came in. */
		void await(int n) throws InterruptedException {
			// At most 1000 rounds of 10 ms, so about ten seconds, before giving up; the assert
			// then needs exactly n, so extra answers fail too.
			for (int i = 0; i < 1000 && fixes.size() + errors.size() < n; i++) {
				ShadowLooper.idleMainLooper();
				Thread.sleep(10);
			}
			assertEquals("answers: " + fixes + " " + errors, n, fixes.size() + errors.size());
		}

		/** Waits for the first fix (errors of the network cycles may come too). */
		QHLocation awaitFix() throws InterruptedException {
			// Errors do not end the wait, but the assert needs exactly one fix by then.
			for (int i = 0; i < 1000 && fixes.isEmpty(); i++) {
				ShadowLooper.idleMainLooper();
				Thread.sleep(10);
			}
			assertEquals("errors: " + errors, 1, fixes.size());
			return fixes.get(0);
		}
	}

	@Before
	public void setUp() throws Exception {
		HostServer.start();
		HostServer.reset();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE);
		// the device knows the app's signing certificate (one made at build time stands for it), and
		// the key in the manifest is registered at the server for it
		byte[] cert = Files.readAllBytes(Paths.get(System.getProperty("magic.host.keystore")).resolveSibling("server.cer"));
		// The package's signature becomes the certificate registered below, so the signature the
		// app reads and the one the server knows agree.
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		info.signatures = new Signature[] {new Signature(cert)};
		server = HostServer.handler("api.map.example");
		server.registerApp("YOUR_LBS_KEY", app.getPackageName(), cert);

		// the device has been up a while; a SIM on 460-01 in one LTE cell, Wi-Fi on with two access points in reach
		ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
		TelephonyManager tm = app.getSystemService(TelephonyManager.class);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		// Operator 46001 is MCC 460 with MNC 01; the first test sees these in the bt parameter as
		// 460,1 followed by the cell's TAC 4566 and CI 12345.
		shadowOf(tm).setNetworkOperator("46001");
		shadowOf(tm).setAllCellInfo(Arrays.<CellInfo>asList(CellInfoLteBuilder.newBuilder().setRegistered(true)
				.setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("460").setMnc("01").setTac(4566).setCi(12345).build())
				.build()));
		WifiManager wm = app.getSystemService(WifiManager.class);
		wm.setWifiEnabled(true);
		// Two results at -50 and -60 dBm.
		shadowOf(wm).setScanResults(Arrays.asList(ap(AP1, -50), ap(AP2, -60)));

		// init comes before the first makeInstance; later tests that replace the manager call
		// makeInstance alone.
		QHLocationManager.init(app);
		manager = QHLocationManager.makeInstance(app);
	}

	@After
	public void tearDown() {
		// Tests that replace the manager destroy the old one themselves, so only the current one
		// is left to destroy here.
		manager.destroy();
	}

	private static ScanResult ap(String bssid, int level) {
		ScanResult r = new ScanResult();
		r.BSSID = bssid;
		r.SSID = "net";
		r.level = level;
		return r;
	}

	/**
	 * Interval 0 with an address asked for; every requestOnceLocation here uses it.
	 */
	private static QHLocationClientOption once() {
		QHLocationClientOption option = new QHLocationClientOption();
		option.setInterval(0);
		option.setNeedAddress(true);
		return option;
	}

	/**
	 * With no active network the manager cannot reach the server, which the offline and 20000
	 * cases rely on.
	 */
	private void noNetwork() {
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
	}

	/**
	 * Accuracy 5 m and both time stamps taken from the current clocks, so the fix is as fresh as
	 * the clocks allow.
	 */
	private Location gps(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	@Test
	public void onceLocation_knownScan_givesServerFixAndAddress_thenReusesIt() throws Exception {
		server.registerHotspot(AP1, 39.9087, 116.4605);
		server.registerHotspot(AP2, 39.9089, 116.4607);

		manager.requestOnceLocation(once(), listener, Looper.getMainLooper());
		listener.await(1);

		QHLocation fix = listener.fixes.get(0);
		assertEquals(QHLocation.eLocation_Type_Wifi, fix.getType());
		assertEquals("GCJ02", fix.getCoorType());
		// GCJ02 lies a few hundred metres off the WGS84 position
		float[] d = new float[1];
		// The reference point is the midpoint of the two hotspots: (39.9087 + 39.9089) / 2 =
		// 39.9088 and (116.4605 + 116.4607) / 2 = 116.4606.
		Location.distanceBetween(39.9088, 116.4606, fix.getLatitude(), fix.getLongitude(), d);
		assertTrue("offset " + d[0], d[0] > 100 && d[0] < 1000);
		assertEquals("国贸", fix.getAddress().getAddrDesc());
		assertEquals("朝阳区", fix.getAddress().getDistrict());
		// a fix written to a stream is read back whole
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The round trip through object streams checks that coordinates, type and address all
		// survive serialization.
		new ObjectOutputStream(bytes).writeObject(fix);
		QHLocation copy = (QHLocation) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(fix.getLatitude(), copy.getLatitude(), 0);
		assertEquals(fix.getLongitude(), copy.getLongitude(), 0);
		assertEquals(QHLocation.eLocation_Type_Wifi, copy.getType());
		assertEquals("国贸", copy.getAddress().getAddrDesc());
		assertEquals(1, server.seen.size());
		// The request carried the serving cell as MCC, MNC, TAC and CI, in that order.
		assertTrue(server.seen.get(0).get("bt").startsWith("460,1,4566,12345,"));

		// same scan: the cached fix comes back without a second request
		Listener second = new Listener();
		manager.requestOnceLocation(once(), second, Looper.getMainLooper());
		second.await(1);
		assertEquals(fix.getLatitude(), second.fixes.get(0).getLatitude(), 0);
		// Still one entry, so the second answer came without a request.
		assertEquals(1, server.seen.size());
	}

	@Test
	public void onceLocation_noNetwork_givesOfflineFixLearnedFromAnEarlierOne() throws Exception {
		server.registerHotspot(AP1, 31.2400, 121.4900);
		manager.requestOnceLocation(once(), listener, Looper.getMainLooper());
		listener.await(1);
		QHLocation online = listener.fixes.get(0);
		// The first manager is destroyed, yet the second one still answers from what the first
		// learned, with no second request.
		manager.destroy();

		noNetwork();
		manager = QHLocationManager.makeInstance(app);
		Listener offline = new Listener();
		manager.requestOnceLocation(once(), offline, Looper.getMainLooper());
		offline.await(1);

		QHLocation fix = offline.fixes.get(0);
		assertEquals(QHLocation.eLocation_Type_Offline, fix.getType());
		// Coordinates match within 1e-9 degrees and the address comes back too.
		assertEquals(online.getLatitude(), fix.getLatitude(), 1e-9);
		assertEquals(online.getLongitude(), fix.getLongitude(), 1e-9);
		assertEquals("外滩", fix.getAddress().getAddrDesc());
		assertEquals(1, server.seen.size());
	}

	@Test
	public void updates_withGps_giveTheGpsFixInGcj02() throws Exception {
		LocationManager lm = app.getSystemService(LocationManager.class);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		QHLocationClientOption option = new QHLocationClientOption();
		option.setInterval(5000);
		option.setOpenGps(true);

		manager.requestLocationUpdates(option, listener, Looper.getMainLooper());
		// Registration happens off the test thread, so this waits up to 500 rounds of 10 ms for a
		// GPS listener before simulating a fix; a fix simulated earlier would reach no one.
		for (int i = 0; i < 500 && shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(); i++) {
			Thread.sleep(10);
		}
		shadowOf(lm).simulateLocation(gps(39.915, 116.404));

		QHLocation fix = listener.awaitFix();
		assertTrue(fix.isGps());
		assertEquals("GCJ02", fix.getCoorType());
		// The GPS point 39.915, 116.404 comes out moved by about +0.0014 degrees of latitude and
		// +0.0062 degrees of longitude.
		assertEquals(39.91640428, fix.getLatitude(), 1e-6);
		assertEquals(116.41024450, fix.getLongitude(), 1e-6);
		manager.removeUpdates(listener);
	}

	@Test
	public void onceLocation_errors_noNetwork20000_noScanNoGps40000() throws Exception {
		noNetwork();
		manager.requestOnceLocation(once(), listener, Looper.getMainLooper());
		listener.await(1);
		// With no network the single answer is error 20000.
		assertEquals(Arrays.asList(20000), listener.errors);

		manager.destroy();
		// The network stays off, and with no cells and no scan results the answer is 40000 rather
		// than 20000.
		shadowOf(app.getSystemService(TelephonyManager.class)).setAllCellInfo(null);
		shadowOf(app.getSystemService(WifiManager.class)).setScanResults(new ArrayList<ScanResult>());
		manager = QHLocationManager.makeInstance(app);
		Listener none = new Listener();
		manager.requestOnceLocation(once(), none, Looper.getMainLooper());
		none.await(1);
		assertEquals(Arrays.asList(40000), none.errors);
	}

	@Test
	public void updates_everyInterval_untilRemoveUpdates() throws Exception {
		server.registerHotspot(AP1, 22.5147, 113.9450);
		QHLocationClientOption option = new QHLocationClientOption();
		// 10000 ms matches the 10 s steps of later below; minimum distance 0 lets every cycle
		// deliver even though the position never changes.
		option.setInterval(10000);
		option.setOpenGps(false);
		option.setMinDistance(0);

		manager.requestLocationUpdates(option, listener, Looper.getMainLooper());
		listener.await(1);
		later(10);
		listener.await(2);
		later(10);
		listener.await(3);

		manager.removeUpdates(listener);
		// Thirty more seconds would be three more intervals; the sleep and second idle let any
		// late cycle post, and the count must still be 3.
		ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS);
		Thread.sleep(100);
		ShadowLooper.idleMainLooper();
		assertEquals(3, listener.fixes.size());
	}

	@Test
	public void unknownHotspots_noResult30001_untilARecentGpsFixTeachesTheServer() throws Exception {
		manager.requestOnceLocation(once(), listener, Looper.getMainLooper());
		listener.await(1);
		// No hotspot is registered, so the server has no answer and the error is 30001.
		assertEquals(Arrays.asList(30001), listener.errors);

		// A recent GPS fix is now known; the second request sends it to the server, which then
		// knows the position and can answer.
		shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps(23.1066, 113.3245));
		Listener second = new Listener();
		manager.requestOnceLocation(once(), second, Looper.getMainLooper());
		second.await(1);
		assertEquals("23.1066,113.3245", server.seen.get(1).get("gps"));
		assertEquals("广州塔", second.fixes.get(0).getAddress().getAddrDesc());
	}

	@Test
	public void gpsFix_withForeignOperator_staysWgs84() throws Exception {
		// Operator 31026 has MCC 310, not 460, so the fix is handed on unconverted: the longitude
		// comes back exactly as given.
		shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperator("31026");
		LocationManager lm = app.getSystemService(LocationManager.class);
		QHLocationClientOption option = new QHLocationClientOption();
		option.setInterval(5000);

		manager.requestLocationUpdates(option, listener, Looper.getMainLooper());
		for (int i = 0; i < 500 && shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(); i++) {
			Thread.sleep(10);
		}
		shadowOf(lm).simulateLocation(gps(39.915, 116.404));
		QHLocation fix = listener.awaitFix();
		assertEquals("WGS84", fix.getCoorType());
		assertEquals(116.404, fix.getLongitude(), 0);
		manager.removeUpdates(listener);
	}

	/**
	 * After a fix, a scan sharing one of three access points (likeness 0.33) is "unchanged" under
	 * Battery_Saving's savingFactor 0.3 but not under Hight_Accuracy's savingFactorHigh 0.8.
	 */
	@Test
	public void updates_partlyChangedScan_reusesFixOnlyInBatterySaving() throws Exception {
		server.registerHotspot(AP1, 39.9841, 116.3070);
		assertEquals(1, requestsAfterScanChange(QHLocationClientOption.LocationMode.Battery_Saving));
		manager.destroy();
		// The count starts again from zero for the second mode.
		server.seen.clear();
		// The helper changed the scan, so the original two access points are put back before the
		// second run.
		shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Arrays.asList(ap(AP1, -50), ap(AP2, -60)));
		manager = QHLocationManager.makeInstance(app);
		assertEquals(2, requestsAfterScanChange(QHLocationClientOption.LocationMode.Hight_Accuracy));
	}

	private int requestsAfterScanChange(QHLocationClientOption.LocationMode mode) throws Exception {
		Listener l = new Listener();
		QHLocationClientOption option = new QHLocationClientOption();
		option.setInterval(10000);
		option.setOpenGps(false);
		option.setMinDistance(0);
		option.setLocationMode(mode);
		manager.requestLocationUpdates(option, l, Looper.getMainLooper());
		l.await(1);
		// The new scan keeps AP1 and swaps AP2 for a third access point.
		shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Arrays.asList(ap(AP1, -50), ap("aa:bb:cc:00:00:03", -60)));
		later(10);
		l.await(2);
		manager.removeUpdates(l);
		// Counts every request since the last clear: 1 means the second cycle reused the fix, 2
		// means it asked again.
		return server.seen.size();
	}
}
