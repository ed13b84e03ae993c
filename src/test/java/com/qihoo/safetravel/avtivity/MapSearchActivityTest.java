/*
 * Exercises MapSearchActivity in work-address mode (setType 1). setUp starts and resets
 * HostServer, sets the app's package signature to the server certificate and registers that
 * certificate with the map handler, so the screen's keyed search requests are accepted. One test
 * types a prefix, waits for the suggestion popup, takes the suggestion and confirms, then checks
 * the saved off-work address, its coordinates and the result; the other confirms an empty field.
 */
package com.qihoo.safetravel.avtivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.widget.AutoCompleteTextView;

import com.norbelix.mobile.lbs.map.MapViewTest;
import com.norbelix.mobile.lbs.location.SignatureUtil;
import com.qihoo.magic.R;
import com.qihoo.magic.host.HostServer;
import com.qihoo.magic.host.LocationHandler;
import com.qihoo.safetravel.location.RemindSettingConfig;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

/** Picking the work address on the map search screen, with suggestions from the stand-in search server. */
@RunWith(RobolectricTestRunner.class)
public class MapSearchActivityTest {
	private MapSearchActivity activity;
	private AutoCompleteTextView search;

	@Before
	public void setUp() throws Exception {
		HostServer.start();
		// Reset after start so handler state left by earlier tests does not leak into this one.
		HostServer.reset();
		Application app = RuntimeEnvironment.getApplication();
		byte[] cert = Files.readAllBytes(Paths.get(System.getProperty("magic.host.keystore")).resolveSibling("server.cer"));
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		// Replacing the package signature makes the signature the app sends match the certificate
		// registered on the next line.
		info.signatures = new Signature[] {new Signature(cert)};
		HostServer.<LocationHandler>handler("api.map.example").registerApp("YOUR_MAP_APP_KEY", app.getPackageName(), cert);
		Intent intent = new Intent(app, MapSearchActivity.class).putExtra("setType", 1);
		activity = Robolectric.buildActivity(MapSearchActivity.class, intent).setup().get();
		MapViewTest.giveSurfaces(activity.getWindow().getDecorView());
		search = (AutoCompleteTextView) activity.findViewById(R.id.search);
	}

	@After
	public void tearDown() {
		// the screens re-key the shared SignatureUtil; the next run of the app starts with the manifest's key
		SignatureUtil.instance.init(RuntimeEnvironment.getApplication(), "YOUR_LBS_KEY");
	}

	@Test
	public void typeANamePickASuggestionAndConfirm() throws Exception {
		search.setText("望京科");
		// Runs 500 ms of delayed main-looper work posted by the text change, then polls up to 1000
		// × 10 ms (about 10 s) for the popup.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		for (int i = 0; i < 1000 && !search.isPopupShowing(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		// The prefix must produce exactly one suggestion, which position 0 then selects.
		assertEquals(1, search.getAdapter().getCount());
		search.setListSelection(0);
		search.performCompletion();
		assertEquals("望京科技园", search.getText().toString());

		activity.findViewById(R.id.tv_select_confirm).performClick();
		assertEquals("望京科技园", RemindSettingConfig.getOffWorkRemindAddress());
		// Stored as "longitude,latitude": 116.4803 comes first.
		assertEquals("116.4803,39.9965", RemindSettingConfig.getOffWorkRemindAddressXY());
		// Confirming returns result code 2 and finishes the screen.
		assertEquals(2, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void confirmWithAnEmptyFieldSavesNothingAndStays() {
		activity.findViewById(R.id.tv_select_confirm).performClick();
		// An empty field only shows a toast; nothing is saved and the screen stays open.
		assertEquals("选择地址不能为空！", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}
}
