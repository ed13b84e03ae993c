/*
 * Opens a MapView in a Robolectric activity once QHAppFactory.init accepts the app key for the
 * app's certificate. It then checks the camera, overlays and bounds fitting through MapCtrl.
 * giveSurfaces does the window's job of handing surfaces to the holder callbacks, and the map is
 * checked as loaded only after that. The single test runs the whole lifecycle, from init and
 * onResume to onPause and onDestroy.
 */
package com.norbelix.mobile.lbs.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.norbelix.mobile.lbs.appfactory.QHAppFactory;
import com.norbelix.mobile.lbs.model.LatLng;
import com.norbelix.mobile.lbs.model.LatLngBounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/** A map screen as the app's map screens build it: MapView on the renderer stand-in, driven through MapCtrl. */
@RunWith(RobolectricTestRunner.class)
public class MapViewTest {

	/** The device's part: the window gives the map's surface to its holder's callbacks. */
	public static void giveSurfaces(android.view.View view) {
		// Walks the view tree depth-first. Only SurfaceViews receive surfaceCreated, and other
		// leaf views are passed over.
		if (view instanceof SurfaceView) {
			SurfaceHolder holder = ((SurfaceView) view).getHolder();
			// The callbacks are the ones registered on Robolectric's fake holder. Calling them
			// here does what the window would do when it creates the surface.
			for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
				callback.surfaceCreated(holder);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				giveSurfaces(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	@Test
	public void mapOpensMovesAddsMarkersAndFitsBounds() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		byte[] cert = Files.readAllBytes(Paths.get(System.getProperty("magic.host.keystore")).resolveSibling("server.cer"));
		PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
		// The package now reports the certificate beside the keystore as its signature, which
		// QHAppFactory.init checks the key against.
		info.signatures = new Signature[] {new Signature(cert)};
		assertTrue(QHAppFactory.init(activity, "YOUR_MAP_APP_KEY", null, null));

		MapView mapView = new MapView(activity);
		activity.setContentView(mapView);
		// TextureView is turned off, so the map draws on a SurfaceView that giveSurfaces can
		// reach.
		mapView.setTextureView(false);
		// init takes longitude before latitude, as the targetLng assert of 116.40 below confirms.
		mapView.init(activity, 116.40, 39.90, 15);
		MapCtrl map = mapView.getMap();
		map.setMyLocationEnabled(true);
		boolean[] loaded = {false};
		map.setOnMapLoadedListener(() -> loaded[0] = true);
		mapView.onResume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(116.40, map.getCameraPosition().targetLng, 1e-5);
		assertEquals(15, map.getCameraPosition().zoom, 0);
		giveSurfaces(activity.getWindow().getDecorView());
		// The load listener is checked only after the surfaces were handed over.
		assertTrue(loaded[0]);

		// the my-location marker is on the map; it and a marker move with their positions
		MyLocationMarker me = map.getMyLocationMarker();
		assertNotEquals(0, me.getOverlayID());
		// setPosition takes latitude then longitude, the reverse of init and moveTo. update
		// applies it, so the bound's northeast latitude becomes 39.95.
		me.setPosition(39.95, 116.45);
		me.update();
		assertEquals(39.95, me.getBound().northeastLat(), 1e-9);
		Marker home = new Marker();
		home.setPosition(LatLng.make(39.91, 116.31));
		home.setIcon(BitmapDescriptorFactory.fromAsset("app/home.png"));
		map.addOverlay(home);
		assertNotEquals(0, home.getOverlayID());
		// Each added overlay gets its own nonzero ID.
		assertNotEquals(me.getOverlayID(), home.getOverlayID());
		assertEquals(116.31, home.getBound().southwestLng(), 1e-9);

		// Longitude first. The camera target already equals the new point right after the call,
		// even with the third argument of 300.
		map.moveTo(116.45, 39.95, 300);
		assertEquals(116.45, map.getCameraPosition().targetLng, 1e-9);
		assertEquals(39.95, map.getCameraPosition().targetLat, 1e-9);

		// two points, latitude first as the screens give them, in either order: both shown, closely
		map.moveToBound(new LatLngBounds(39.99, 116.30, 39.90, 116.48), 0);
		// The corners span 0.18 of longitude and 0.09 of latitude.
		MapRectPoint shown = map.getCameraMapRect();
		assertTrue(map.isPtInScreen(116.30, 39.99) && map.isPtInScreen(116.48, 39.90));
		// The fit counts as close if at least one axis shows less than twice the points' span.
		assertTrue(shown.maxLon - shown.minLon < 2 * 0.18 || shown.maxLat - shown.minLat < 2 * 0.09);

		home.remove();
		// A removed marker has no bound left.
		assertEquals(null, home.getBound());
		mapView.onPause();
		mapView.onDestroy();
	}
}
