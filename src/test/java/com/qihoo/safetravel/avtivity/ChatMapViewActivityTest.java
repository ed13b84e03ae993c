package com.qihoo.safetravel.avtivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.google.gson.JsonObject;
import com.norbelix.mobile.lbs.map.CameraPosition;
import com.norbelix.mobile.lbs.map.MapCtrl;
import com.norbelix.mobile.lbs.map.MapView;
import com.norbelix.mobile.lbs.map.MapViewTest;
import com.norbelix.mobile.lbs.location.SignatureUtil;
import com.qihoo.magic.R;
import com.qihoo.safetravel.net.request.ApiTestBase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

/** The family member's map: it opens for a member and shows the member's last position from getContactLoc. */
public class ChatMapViewActivityTest extends ApiTestBase {

	private static JsonObject place(double lat, double lng) {
		JsonObject at = new JsonObject();
		at.addProperty("latitude", String.valueOf(lat));
		at.addProperty("longitude", String.valueOf(lng));
		return at;
	}

	@After
	public void tearDown() {
		// the screens re-key the shared SignatureUtil; the next run of the app starts with the manifest's key
		SignatureUtil.instance.init(RuntimeEnvironment.getApplication(), "YOUR_LBS_KEY");
	}

	@Test
	public void opensForAMemberAndShowsTheLastPosition() throws Exception {
		byte[] cert = Files.readAllBytes(Paths.get(System.getProperty("magic.host.keystore")).resolveSibling("server.cer"));
		PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
		info.signatures = new Signature[] {new Signature(cert)};
		String member = signIn("13900000002");
		String me = signIn("13900000001");
		api.user(me).family.add(member);
		api.user(member).family.add(me);
		api.user(member).reminds.put("1", place(39.9087, 116.4605));
		api.user(member).reminds.put("2", place(40.0701, 116.4183));
		api.report(member, 39.9965, 116.4803, "望京东路8号");

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatMapViewActivity.class)
				.putExtra("qid", member).putExtra("lon", 116.40).putExtra("lat", 39.90);
		ChatMapViewActivity activity = Robolectric.buildActivity(ChatMapViewActivity.class, intent).setup().get();
		MapCtrl map = ((MapView) activity.findViewById(R.id.mv_contant_mapview)).getMap();
		assertEquals(116.40, map.getCameraPosition().targetLng, 1e-5);
		MapViewTest.giveSurfaces(activity.getWindow().getDecorView());
		waitFor(() -> Math.abs(map.getCameraPosition().targetLng - 116.40) > 1e-3);
		CameraPosition at = map.getCameraPosition();
		assertEquals(116.4803, at.targetLng, 1e-9);
		assertEquals(39.9965, at.targetLat, 1e-9);
		assertNotNull(map.getMyLocationMarker());
	}
}
