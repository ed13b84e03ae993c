/*
 * Drives StatusManager.scan with motion activities and optional GPS fixes while Robolectric's
 * clock is advanced. It checks that QLocRec learns places and then reports entering and leaving
 * them. One path learns home from a night stay and the office from a day stay by GPS. The other
 * learns home from repeated Wi-Fi scans and gets its position from the location server. Both
 * restart the process through SRAutoTests.freshProcess and check that the learned places come
 * back. tearDown resets the shared state SRAutoTests sets up.
 */
package com.qihoo.srautosdk;

import static com.qihoo.srautosdk.SRAutoTests.HOME;
import static com.qihoo.srautosdk.SRAutoTests.HOME_AP;
import static com.qihoo.srautosdk.SRAutoTests.OFFICE;
import static com.qihoo.srautosdk.SRAutoTests.OFFICE_AP;
import static org.junit.Assert.assertEquals;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.norbelix.mobile.lbs.location.QHLocationManager;
import com.qihoo.activityrecog.QMotionActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Calendar;

/**
 * The home and office recognizers, as the tracker drives them (StatusManager.scan). Their hours
 * pass on Robolectric's clock, which the SDK's package reads when it is instrumented.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.qihoo.srautosdk")
public class LocRecTest {

	/**
	 * Ordinals, because the scan record's action is an int.
	 */
	private static final int ENTER_HOME = QLocRec.LocAction.EnterHome.ordinal(), OUT_HOME = QLocRec.LocAction.OutHome.ordinal(),
			ENTER_OFFICE = QLocRec.LocAction.EnterOffice.ordinal(), OUT_OFFICE = QLocRec.LocAction.OutOffice.ordinal(),
			NONE = QLocRec.LocAction.None.ordinal();

	@After
	public void tearDown() throws Exception {
		SRAutoTests.tearDown();
	}

	/** The action in the scan record of an activity (walking or still) at a position; null: no fix. */
	private static int action(StatusManager monitor, boolean walking, double[] position) {
		Location location = null;
		if (position != null) {
			location = new Location("gps");
			location.setLatitude(position[0]);
			location.setLongitude(position[1]);
			// A 20 m accuracy marks the fix as precise.
			location.setAccuracy(20);
		}
		// The activity has confidence 80 and time 0; only the second argument of scan() is null.
		return monitor.scan(new QMotionActivity(walking ? QMotionActivity.kActivityWalking : QMotionActivity.kActivityStill,
				80, 0, location), null).action;
	}

	/** A bit over two hours about a place: a minute on foot, then nine still, each change tracked. */
	private static void stayAbout(StatusManager monitor, double[] position) {
		// 14 rounds of 1 + 9 minutes make 140 minutes. Every walking scan within the stay must
		// report None.
		for (int i = 0; i < 14; i++) {
			assertEquals(NONE, action(monitor, true, position));
			ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
			action(monitor, false, position);
			ShadowSystemClock.advanceBy(Duration.ofMinutes(9));
		}
	}

	@Test
	public void gps_learnsHomeByNightAndOfficeByDay_reportsComingAndGoing_afterARestartToo() throws Exception {
		// The device clock starts on a Wednesday at hour 2, so this first stay falls in the night.
		Application app = SRAutoTests.device(Calendar.WEDNESDAY, 2);
		SRAutoTests.wifi(app);
		StatusManager monitor = new StatusManager(app);
		// on the home network; a Bluetooth headset connecting is no Wi-Fi
		monitor.startMonitoring();
		WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("home-net");
		shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
		// The permission is needed for the headset's name; the home record must still be named
		// after the Wi-Fi.
		shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		shadowOf(headset).setName("Headset");
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
		ShadowLooper.idleMainLooper();

		stayAbout(monitor, HOME);
		// The learned home's name contains the SSID joined before the stay.
		assertTrue(QLocRec.locHistory.get(0).name, QLocRec.locHistory.get(0).name.contains("home-net"));
		// Once home is learned, a fix at the office reports leaving home, and a fix back home
		// reports entering it.
		assertEquals(OUT_HOME, action(monitor, true, OFFICE));
		assertEquals(ENTER_HOME, action(monitor, true, HOME));

		// Moving the clock to hour 13 makes the next stay a daytime one, which is learned as the
		// office.
		SRAutoTests.clock(Calendar.WEDNESDAY, 13);
		assertEquals(OUT_HOME, action(monitor, true, OFFICE));
		stayAbout(monitor, OFFICE);
		assertEquals(ENTER_HOME, action(monitor, true, HOME));
		assertEquals(ENTER_OFFICE, action(monitor, true, OFFICE));

		// the process starts again: the learned places come back from the preferences
		SRAutoTests.freshProcess();
		monitor = new StatusManager(app);
		// After the restart, the first scan at home reports nothing. Later moves report entering
		// the office and home, as before the restart.
		assertEquals(NONE, action(monitor, true, HOME));
		assertEquals(ENTER_OFFICE, action(monitor, true, OFFICE));
		assertEquals(ENTER_HOME, action(monitor, true, HOME));
	}

	@Test
	public void wifi_learnsHomeFromRepeatedScans_locatesIt_andReportsLeavingAndComingBack() throws Exception {
		Application app = SRAutoTests.device(Calendar.WEDNESDAY, 2);
		// Initialized, so the home learned from Wi-Fi alone can be given a position.
		QHLocationManager.init(app);
		StatusManager monitor = new StatusManager(app);
		// No fix at all: the stay is seen only through the Wi-Fi scans.
		stayAbout(monitor, null);
		// the recorded home got its position from the location server
		SRAutoTests.await("home located", () -> !QLocRec.locHistory.isEmpty() && QLocRec.locHistory.get(0).lat != 0);
		assertEquals(HOME[0], QLocRec.locHistory.get(0).lat, 0.01);
		assertEquals(QLocRec.LocType.Home, QLocRec.locHistory.get(0).locType);

		// Seeing the office access point a minute later reports leaving home, still without a fix.
		SRAutoTests.wifi(app, OFFICE_AP);
		ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
		assertEquals(OUT_HOME, action(monitor, true, null));

		SRAutoTests.freshProcess();
		monitor = new StatusManager(app);
		SRAutoTests.wifi(app, HOME_AP);
		ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
		// After a restart, the home access point reports nothing; the office access point then
		// reports leaving home.
		assertEquals(NONE, action(monitor, true, null));
		SRAutoTests.wifi(app, OFFICE_AP);
		ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
		assertEquals(OUT_HOME, action(monitor, true, null));
	}
}
