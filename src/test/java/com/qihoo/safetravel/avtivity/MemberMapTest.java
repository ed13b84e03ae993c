/*
 * Opens the member map screens under Robolectric against the ApiTestBase server. setUp signs in
 * two accounts, makes them family, reports the member's position and stores two reminder places.
 * Each test then builds a screen from an intent that carries a starting position.
 * showsTheLastPosition is the shared check: the map starts at the intent's point and, once given a
 * surface, moves to the reported one. The other tests drive the server (reports, the member's
 * queue) and the emulated network, wait for the screen to follow, and tearDown restores the shared
 * SignatureUtil key that the screens change.
 */
package com.qihoo.safetravel.avtivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norbelix.mobile.lbs.location.SignatureUtil;
import com.norbelix.mobile.lbs.map.CameraPosition;
import com.norbelix.mobile.lbs.map.MapCtrl;
import com.norbelix.mobile.lbs.map.MapView;
import com.norbelix.mobile.lbs.map.MapViewTest;
import com.qihoo.magic.R;
import com.qihoo.safetravel.net.request.ApiTestBase;
import com.qihoo.safetravel.push.ReceiverObservable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The family member's map screens (ChatMapViewActivity, ContactMainActivity): each opens for a member
 * and shows the member's last position from getContactLoc.
 */
public class MemberMapTest extends ApiTestBase {
	/**
	 * Id that signIn returned for the family member whose position the screens show; set in setUp
	 * and used by every test.
	 */
	private String member;

	/**
	 * Builds a reminder place as the server stores one, with both coordinates as decimal strings;
	 * place(39.9087, 116.4605) gives latitude "39.9087" and longitude "116.4605".
	 */
	private static JsonObject place(double lat, double lng) {
		JsonObject at = new JsonObject();
		at.addProperty("latitude", String.valueOf(lat));
		at.addProperty("longitude", String.valueOf(lng));
		return at;
	}

	/** Me and a family member who has set work and home and reported a position. */
	@Before
	public void setUp() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The app's signing certificate is replaced by server.cer, read from the directory of the
		// keystore named by the magic.host.keystore property. Code that reads the package's
		// signatures then sees that certificate.
		byte[] cert = Files.readAllBytes(Paths.get(System.getProperty("magic.host.keystore")).resolveSibling("server.cer"));
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		info.signatures = new Signature[] {new Signature(cert)};
		member = signIn("13900000002");
		String me = signIn("13900000001");
		// reported before the two are family, so no position push moves the screens' maps
		api.report(member, 39.9965, 116.4803, "望京东路8号");
		api.user(me).family.add(member);
		api.user(member).family.add(me);
		// Two stored places under the keys "1" and "2"; they only need to exist for the screens,
		// and no test here reads them back.
		api.user(member).reminds.put("1", place(39.9087, 116.4605));
		api.user(member).reminds.put("2", place(40.0701, 116.4183));
	}

	@After
	public void tearDown() {
		// the screens re-key the shared SignatureUtil; the next run of the app starts with the manifest's key
		SignatureUtil.instance.init(RuntimeEnvironment.getApplication(), "YOUR_LBS_KEY");
	}

	/** The map opens at the intent's position; once the device gives it a surface it goes to the member. */
	private void showsTheLastPosition(Activity activity, int mapId) throws Exception {
		MapCtrl map = ((MapView) activity.findViewById(mapId)).getMap();
		// The intent passed lon 116.40, so before any surface the camera must still be there; the
		// 1e-5 tolerance absorbs float conversion.
		assertEquals(116.40, map.getCameraPosition().targetLng, 1e-5);
		MapViewTest.giveSurfaces(activity.getWindow().getDecorView());
		// Waiting for a move of more than 1e-3 from the start, rather than for a fixed time, lets
		// the position request finish at its own pace; the reported 116.4803 is 0.0803 away, well
		// past that.
		waitFor(() -> Math.abs(map.getCameraPosition().targetLng - 116.40) > 1e-3);
		CameraPosition at = map.getCameraPosition();
		// The tolerance is tight: the camera must sit on the reported point itself, not merely
		// near it.
		assertEquals(116.4803, at.targetLng, 1e-9);
		assertEquals(39.9965, at.targetLat, 1e-9);
		assertNotNull(map.getMyLocationMarker());
	}

	/**
	 * Shared by three tests; the nickname and address extras are what the title and address views
	 * show before any server reply.
	 */
	private ContactMainActivity openContactMain() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactMainActivity.class).putExtra("qid", member)
				.putExtra("nickName", "Mum").putExtra("lon", 116.40).putExtra("lat", 39.90).putExtra("address", "望京东路8号");
		return Robolectric.buildActivity(ContactMainActivity.class, intent).setup().get();
	}

	@Test
	public void chatMapViewShowsTheMembersLastPosition() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatMapViewActivity.class)
				.putExtra("qid", member).putExtra("lon", 116.40).putExtra("lat", 39.90);
		showsTheLastPosition(Robolectric.buildActivity(ChatMapViewActivity.class, intent).setup().get(), R.id.mv_contant_mapview);
	}

	@Test
	public void contactMainShowsTheMembersLastPosition() throws Exception {
		ContactMainActivity activity = openContactMain();
		assertEquals("Mum", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
		assertEquals("望京东路8号", ((TextView) activity.findViewById(R.id.address)).getText().toString());
		showsTheLastPosition(activity, R.id.mapview);
	}

	@Test
	public void contactMainShowsTheMembersNewAddressAndNotAnotherMembers() throws Exception {
		// A second family member of mine, whose later report must not reach this member's screen.
		String other = signIn("13900000003");
		String me = signIn("13900000001");
		api.user(me).family.add(other);
		api.user(other).family.add(me);
		ContactMainActivity activity = openContactMain();
		TextView address = (TextView) activity.findViewById(R.id.address);
		api.report(member, 39.9841, 116.3070, "中关村大街1号");
		// The address view follows the member's new report without the screen being reopened.
		waitFor(() -> "中关村大街1号".equals(address.getText().toString()));

		List<Intent> pushed = new ArrayList<>();
		// Captures each type-9 push delivered to this screen's observable. Waiting below until the
		// other member's push has arrived means the final check runs after that push, so it cannot
		// pass merely because the push came late.
		ReceiverObservable.getReceiverObservable(activity).addObserver("safe_trip_push_type_9", (o, arg) -> pushed.add((Intent) arg));
		api.report(other, 39.9055, 116.3976, "天安门广场");
		waitFor(() -> !pushed.isEmpty());
		assertEquals("中关村大街1号", address.getText().toString());
	}

	@Test
	public void contactMainRefreshAsksTheMemberOnlyWhenOnline() throws Exception {
		ContactMainActivity activity = openContactMain();
		// Counted after the screen has opened, so anything queued on opening is excluded; one tap
		// must then add exactly one entry.
		int queued = api.user(member).queue.size();
		activity.findViewById(R.id.refresh).performClick();
		waitFor(() -> api.user(member).queue.size() == queued + 1);

		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Every network is marked disconnected, not only the active one, so the screen finds no
		// connection whichever network it checks.
		for (NetworkInfo network : cm.getAllNetworkInfo()) {
			shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		}
		activity.findViewById(R.id.refresh).performClick();
		assertEquals("网络未连接", ShadowToast.getTextOfLatestToast());
		// Offline, the tap only shows the toast and queues nothing for the member.
		assertEquals(queued + 1, api.user(member).queue.size());
	}
}
