/*
 * Adds a simulated device to the API test base. Before each test it clears the static singletons a
 * new process would start without and moves the clock forward. placeDevice installs the app's
 * signing certificate and registers it with the location server, grants permissions, and sets up a
 * Wi-Fi scan that the server maps to the given coordinates. observe, last and startedService let
 * tests read what the app broadcast and which services it started.
 */
package com.qihoo.safetravel.location;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.norbelix.mobile.lbs.location.QHLocationManager;
import com.qihoo.magic.host.HostServer;
import com.qihoo.magic.saferide.PermissionRequester;
import com.qihoo.magic.host.LocationHandler;
import com.qihoo.safetravel.greendao.GreenDaoHelperTest;
import com.qihoo.safetravel.net.request.ApiTestBase;
import com.qihoo.safetravel.notification.NotificationCenter;
import com.qihoo.safetravel.push.ReceiverObservable;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A new process of the app on a device whose Wi-Fi sees one access point that the location server knows. */
public abstract class LocationTestBase extends ApiTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    /** Broadcasts seen by observe(). */
    protected final List<Intent> seen = Collections.synchronizedList(new ArrayList<Intent>());

    @Before
    public void newProcess() throws Exception {
        GreenDaoHelperTest.newProcess();
        // Nulling these statics makes the next access build fresh instances, so nothing built in
        // an earlier test carries over.
        ReflectionHelpers.setStaticField(NotificationCenter.class, "sInstance", null);
        for (String field : new String[] {"instance", "lastKnownLocation", "lastAddressLocation"}) {
            ReflectionHelpers.setStaticField(QHLocationManager.class, field, null);
        }
        ReflectionHelpers.setStaticField(PermissionRequester.class, "sInstance", null);
        // the device has been up a while
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
    }

    /**
     * Counts placeDevice calls so each placement uses a distinct BSSID, e.g. the first call uses
     * aa:bb:cc:00:00:01.
     */
    private int places;

    /** The device stands at lat, lng (WGS84): its app's key is registered and the access point it sees there known. */
    protected void placeDevice(double lat, double lng) throws Exception {
        String bssid = "aa:bb:cc:00:00:0" + (++places);
        // The certificate file sits beside the keystore named by the magic.host.keystore system
        // property. It becomes the app's package signature, so the server can match the registered
        // key to this package and certificate.
        byte[] cert = Files.readAllBytes(Paths.get(System.getProperty("magic.host.keystore")).resolveSibling("server.cer"));
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {new Signature(cert)};
        LocationHandler server = HostServer.handler("api.map.example");
        server.registerApp("YOUR_LBS_KEY", app.getPackageName(), cert);
        server.registerHotspot(bssid, lat, lng);
        // The location and Wi-Fi state permissions are granted so the app may read the scan
        // results set up below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE);
        WifiManager wm = app.getSystemService(WifiManager.class);
        wm.setWifiEnabled(true);
        ScanResult ap = new ScanResult();
        ap.BSSID = bssid;
        ap.SSID = "net";
        ap.level = -50;
        shadowOf(wm).setScanResults(Collections.singletonList(ap));
    }

    protected void observe(String action) {
        // Every intent ReceiverObservable hands to this observer for the action is appended to
        // seen, from whatever thread delivers it.
        ReceiverObservable.getReceiverObservable(app).addObserver(action, (o, data) -> seen.add((Intent) data));
    }

    /** The last broadcast seen of action, or null. */
    protected Intent last(String action) {
        synchronized (seen) {
            // Scanning from the end returns the newest matching broadcast.
            for (int i = seen.size() - 1; i >= 0; i--) {
                if (action.equals(seen.get(i).getAction())) {
                    return seen.get(i);
                }
            }
        }
        return null;
    }

    /** The next service the app started of cls (earlier ones of other classes are passed over). */
    protected Intent startedService(Class<?> cls) {
        // getNextStartedService consumes each entry, so services of other classes skipped here are
        // gone for later calls too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        return null;
    }
}
