/*
 * Builds a repeatable Robolectric device for the SDK's tests and resets it afterwards. device is
 * the entry point. It first drops static state with freshProcess, shifts the default zone with
 * clock, and resets the host server. It then registers the app's certificate and the two access
 * points there, and gives the device an id, an accelerometer and Wi-Fi. Tests drive it with wifi
 * and move, collect broadcasts with receive and pump the main looper with await; tearDown restores
 * the zone and drops the singletons again.
 */
package com.qihoo.srautosdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.norbelix.mobile.lbs.location.QHLocationManager;
import com.qihoo.activityrecog.QActivityRecognition;
import com.qihoo.magic.host.HostServer;
import com.qihoo.magic.host.LocationHandler;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/**
 * The device of the scene SDK's tests: the app's signing certificate known to the location
 * server, an accelerometer, Wi-Fi access points the server knows, a clock on a chosen local day
 * and hour, and a fresh process (the SDK's singletons dropped).
 */
final class SRAutoTests {
    /** Access points at home (People's Square) and at the office (the Bund), 1.9 km apart. */
    static final String HOME_AP = "aa:bb:cc:00:01:01", OFFICE_AP = "aa:bb:cc:00:02:01";
    /**
     * Latitude and longitude in degrees, read as [0] and [1].
     */
    static final double[] HOME = {31.2304, 121.4737}, OFFICE = {31.2400, 121.4900};

    /**
     * The JVM's zone when this class loads, put back by tearDown.
     */
    private static final TimeZone DEVICE_ZONE = TimeZone.getDefault();
    /**
     * Sensor timestamp in nanoseconds, shared by all tests and never reset, so readings keep
     * rising from one test to the next.
     */
    private static long sensorTime = 0;

    private SRAutoTests() {
    }

    /** The device on the given local day and hour. */
    static Application device(int dayOfWeek, int hour) throws Exception {
        // Singletons are dropped first, so nothing built below sees the previous test's state.
        freshProcess();
        clock(dayOfWeek, hour);
        HostServer.start();
        // The server is reset before the registrations below, so only this test's app and hotspots
        // are known.
        HostServer.reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE);
        // The certificate is the file server.cer beside the keystore named by the system property
        // magic.host.keystore; reading throws if either is missing.
        byte[] cert = Files.readAllBytes(Paths.get(System.getProperty("magic.host.keystore")).resolveSibling("server.cer"));
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // These bytes become the app's only signature and are registered with the key below, so
        // the two match.
        info.signatures = new Signature[] {new Signature(cert)};
        LocationHandler server = HostServer.handler("api.map.example");
        server.registerApp("YOUR_LBS_KEY", app.getPackageName(), cert);
        server.registerHotspot(HOME_AP, HOME[0], HOME[1]);
        server.registerHotspot(OFFICE_AP, OFFICE[0], OFFICE[1]);
        // The same id appears hashed in the favorite places test.
        shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setDeviceId("860000000000017");
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        app.getSystemService(WifiManager.class).setWifiEnabled(true);
        // By default only the home access point is in reach.
        wifi(app, HOME_AP);
        return app;
    }

    /** Sets the device's zone so that now is the given day of week and hour (and 15 minutes), local time. */
    static void clock(int dayOfWeek, int hour) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Minutes since Sunday 00:00 UTC: Monday 10:00 gives ((2 - 1) * 24 + 10) * 60 = 2040.
        int nowMinutes = ((utc.get(Calendar.DAY_OF_WEEK) - 1) * 24 + utc.get(Calendar.HOUR_OF_DAY)) * 60 + utc.get(Calendar.MINUTE);
        // Wednesday 14:15 is ((4 - 1) * 24 + 14) * 60 + 15 = 5175, so the offset is 3135 minutes
        // (52 h 15 m); it is negative when the target lies earlier in the week.
        int offset = ((dayOfWeek - 1) * 24 + hour) * 60 + 15 - nowMinutes;
        // Minutes become milliseconds, and local now is UTC plus this offset.
        TimeZone.setDefault(new SimpleTimeZone(offset * 60000, "device"));
    }

    /** Leaves the JVM as it was for the next tests: the zone and no SDK singletons. */
    static void tearDown() throws Exception {
        TimeZone.setDefault(DEVICE_ZONE);
        freshProcess();
    }

    /** The access points in reach. */
    static void wifi(Context context, String... bssids) {
        // Each call replaces the whole scan list; passing no BSSIDs leaves an empty scan.
        List<ScanResult> results = new ArrayList<>();
        for (String bssid : bssids) {
            ScanResult r = new ScanResult();
            r.BSSID = bssid;
            r.SSID = "net";
            r.level = -50;
            results.add(r);
        }
        shadowOf(context.getSystemService(WifiManager.class)).setScanResults(results);
    }

    /** A process start: the SDK's (and the location SDK's) static state is gone. */
    static void freshProcess() throws Exception {
        set(QSRAutoManager.class, "instance", null, null);
        set(QSRAutoHistory.class, "instance", null, null);
        set(QActivityRecognition.class, "instance", null, null);
        set(QHLocationManager.class, "instance", null, null);
        set(QHLocationManager.class, "lastKnownLocation", null, null);
        set(QHLocationManager.class, "lastAddressLocation", null, null);
        set(UrlSigner.class, "initialized", null, false);
        set(UrlSigner.class, "appKey", UrlSigner.instance, null);
        set(UrlSigner.class, "signature", UrlSigner.instance, null);
        set(QLocRec.class, "lastLocType", null, QLocRec.LocType.Unknow);
        // locHistory is a static collection, emptied in place after the static fields above are
        // set back.
        QLocRec.locHistory.clear();
    }

    static void set(Class<?> cls, String name, Object target, Object value) throws Exception {
        // getDeclaredField finds only fields that cls itself declares; static fields take a null
        // target, and UrlSigner's appKey and signature are set on UrlSigner.instance.
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /**
     * Windows of 4 s of accelerometer readings at 50 Hz: walking (steps at 1.8 Hz) or still.
     */
    static void move(Context context, boolean walking, int windows) {
        SensorManager sm = context.getSystemService(SensorManager.class);
        Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Each window is 201 samples of 20 ms, 4.02 s in all, so 4 windows are 804 samples, about
        // 16 s.
        for (int i = 0; i < windows * 201; i++) {
            sensorTime += 20000000L;
            double t = sensorTime / 1e9;
            // Only the z axis moves: gravity plus a 1.8 Hz sine with a peak of 2.5 m/s² when
            // walking and 0.02 when still; x and y stay fixed.
            float z = (float) (9.81 + (walking ? 2.5 : 0.02) * Math.sin(2 * Math.PI * 1.8 * t));
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensor).setValues(new float[] {0.3f, 0.2f, z}).setTimestamp(sensorTime).build());
        }
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of idling plus a 10 ms sleep, about 10 s; the sleep lets threads off
        // the looper progress.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // The condition is checked once more, so one met during the last round still passes.
        assertTrue(what, condition.getAsBoolean());
    }

    /** Collects the app's broadcasts of these actions. */
    static List<Intent> receive(Context context, String... actions) {
        // Filled by onReceive on the main looper and read by tests between idles.
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList(actions)) {
            filter.addAction(action);
        }
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }
}
