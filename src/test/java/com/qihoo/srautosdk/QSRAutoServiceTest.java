/*
 * Drives QSRAutoService under Robolectric on the device SRAutoTests builds, and checks what it
 * does from outside: the services, jobs and alarms it starts, the broadcasts it sends, the rows it
 * writes to QSRAutoHistory and the calls it makes to QSRAutoManager listeners. Each test first
 * builds the device and may seed history with stay. It then starts the service through start and
 * feeds it accelerometer windows and Wi-Fi scans. Finally it pumps the main looper with await
 * until the expected broadcasts arrive. The one service controller is kept in a field so that
 * tearDown can destroy it before the process state is reset.
 */
package com.qihoo.srautosdk;

import static com.qihoo.srautosdk.SRAutoTests.HOME;
import static com.qihoo.srautosdk.SRAutoTests.OFFICE;
import static com.qihoo.srautosdk.SRAutoTests.OFFICE_AP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.location.Location;
import android.os.Parcelable;

import com.qihoo.activityrecog.QDetectedResult;
import com.qihoo.activityrecog.QFavoritePlace;
import com.qihoo.activityrecog.QMotionActivity;
import com.qihoo.activityrecog.QUserPlace;
import com.qihoo.magic.host.HostServer;
import com.qihoo.magic.host.LocationHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class QSRAutoServiceTest {

	/**
	 * Controller of the service the current test started; null when none is running, so tearDown
	 * only destroys a live one.
	 */
	private ServiceController<QSRAutoService> service;

	@After
	public void tearDown() throws Exception {
		// The service is destroyed before SRAutoTests.tearDown drops the SDK's singletons, so its
		// onDestroy runs while they still exist.
		if (service != null) {
			service.destroy();
		}
		SRAutoTests.tearDown();
	}

	private QSRAutoService start(Intent intent) {
		// Creates the service and delivers the intent once, with flags 0 and start id 1; the
		// destination test later sends a second intent to the same controller with id 2.
		service = Robolectric.buildService(QSRAutoService.class, intent).create().startCommand(0, 1);
		return service.get();
	}

	private static Location at(double[] position) {
		// A location with an empty provider name and 30 m accuracy, at latitude position[0] and
		// longitude position[1].
		Location location = new Location("");
		location.setLatitude(position[0]);
		location.setLongitude(position[1]);
		location.setAccuracy(30);
		return location;
	}

	/** A stay recorded in the history: its enter and exit rows, days ago, from hour to hour (local). */
	private static void stay(Application app, int type, double[] position, int daysAgo, int fromHour, int toHour) {
		// Local date daysAgo days back at fromHour:00, in the zone that clock set; seconds and
		// milliseconds are left as they are now.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, -daysAgo);
		c.set(Calendar.HOUR_OF_DAY, fromHour);
		c.set(Calendar.MINUTE, 0);
		// Both rows carry confidence 85 and the same position; only their status and time differ.
		QUserPlace enter = new QUserPlace(type, 85, c.getTimeInMillis(), at(position));
		enter.setStatus(QUserPlace.kStatusEnter);
		// Stays wrap past midnight: 20 to 8 gives 24 + 8 - 20 = 12 hours, so the exit falls the
		// next morning, while 9 to 13 gives 4 hours; equal hours give 24.
		c.add(Calendar.HOUR_OF_DAY, toHour > fromHour ? toHour - fromHour : 24 + toHour - fromHour);
		QUserPlace exit = new QUserPlace(type, 85, c.getTimeInMillis(), at(position));
		exit.setStatus(QUserPlace.kStatusExit);
		// Written through the history singleton, which freshProcess drops between tests.
		QSRAutoHistory.getInstance(app).addRecord(enter);
		QSRAutoHistory.getInstance(app).addRecord(exit);
	}

	private static double metres(Location location, double[] position) {
		// Distance from location to position as BasicRec.getDistance computes it; the tests
		// compare it with 50 and 1.
		return BasicRec.getDistance(location, at(position));
	}

	@Test
	public void bootCompletedAndTheJob_startTheServiceWithItsSavedConfiguration() throws Exception {
		// Local now is Wednesday 14:15.
		Application app = SRAutoTests.device(Calendar.WEDNESDAY, 14);
		// Configuration extras the service is expected to keep; confidence 75 and debug are
		// checked again after the restart.
		start(new Intent(app, QSRAutoService.class).putExtra(QSRAutoService.CONFIG_MIN_ALLOWED_CONFIDENCE, 75)
				.putExtra(QSRAutoService.CONFIG_DEBUG, true));
		// Nulled so that tearDown does not destroy this controller a second time.
		service.destroy();
		service = null;
		// the device restarts
		SRAutoTests.freshProcess();
		// Cleared so that the assertTrue below can only pass if the restarted service set debug
		// again from its saved configuration.
		UrlSigner.debug = false;
		// Forgets the first start, so getNextStartedService returns the start caused by the boot
		// broadcast.
		shadowOf(app).clearStartedServices();

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The boot receiver runs only when the main looper is idled.
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(QSRAutoService.class.getName(), started.getComponent().getClassName());
		// Starts the service with the exact intent the receiver sent, on a new controller.
		start(started);
		assertEquals(75, QSRAutoManager.getInstance(app).getAllowedMinConfidence());
		assertTrue(UrlSigner.debug);

		// the running service keeps its job scheduled, and the job starts it again
		JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(0);
		// The running service must have a pending job under id 0 that targets QSRAutoJobService.
		assertEquals(QSRAutoJobService.class.getName(), job.getService().getClassName());
		// onStartJob is called directly with null parameters; the job service must then start
		// QSRAutoService again.
		Robolectric.buildService(QSRAutoJobService.class).create().get().onStartJob(null);
		assertEquals(QSRAutoService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void repeatingAlarm_startsTheServiceAgain() throws Exception {
		Application app = SRAutoTests.device(Calendar.WEDNESDAY, 14);
		// CONFIG_ALARM makes the service schedule the alarm that is fired below.
		start(new Intent(app, QSRAutoService.class).putExtra(QSRAutoService.CONFIG_ALARM, true));
		shadowOf(app).clearStartedServices();

		AlarmManager alarms = app.getSystemService(AlarmManager.class);
		// Fires the earliest scheduled alarm right away instead of advancing the clock.
		shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull("the alarm started no service", started);
		assertEquals(QSRAutoService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void activityChange_writesAHistoryRow_broadcastsToTheApp_andTellsListeners() throws Exception {
		Application app = SRAutoTests.device(Calendar.WEDNESDAY, 14);
		// The receiver is registered before the service starts, so the first broadcast cannot be
		// missed.
		List<Intent> updates = SRAutoTests.receive(app, QSRAutoService.ACTIVITY_UPDATE);
		start(new Intent(app, QSRAutoService.class));
		// A CopyOnWriteArrayList is used because the listener may be called on another thread
		// while await polls the list.
		final List<QMotionActivity> changed = new CopyOnWriteArrayList<>();
		QSRAutoManager.getInstance(app).registerListener(new QSRAutoManager.QSRAutoListener() {
			@Override
			public void onUserActivityChanged(QMotionActivity activity, int state, int substate) {
				changed.add(activity);
			}

			@Override
			public void onUserActivityUpdated(List<QMotionActivity> activities) {
			}

			@Override
			public void onUserPlaceChanged(QUserPlace place) {
			}
		});

		// Four walking windows are 804 samples, about 16 s, which must be enough for exactly one
		// activity change.
		SRAutoTests.move(app, true, 4);
		SRAutoTests.await("activity broadcast and listener", () -> !updates.isEmpty() && !changed.isEmpty());

		Intent update = updates.get(0);
		// The broadcast is addressed to the app's own package.
		assertEquals(app.getPackageName(), update.getPackage());
		QMotionActivity walking = update.getParcelableExtra(QSRAutoService.ACTIVITY_STATE);
		assertEquals(QMotionActivity.kActivityWalking, walking.getType());
		// located by the server from the Wi-Fi in reach, with the nearest named place's address
		assertTrue(metres(walking.getLocation(), HOME) < 50);
		assertEquals("人民广场", walking.getAddress().getAddrDesc());
		assertEquals(1, changed.size());
		// queryRecords(0) must hold exactly one row: the walking activity, timed the same as the
		// broadcast.
		List<QDetectedResult> rows = QSRAutoHistory.getInstance(app).queryRecords(0);
		assertEquals(1, rows.size());
		assertEquals(QMotionActivity.kActivityWalking, rows.get(0).getType());
		assertEquals(walking.getTime(), rows.get(0).getTime());
	}

	@Test
	public void serverRefusingTheKey_activityIsStillRecordedAndBroadcast_withoutALocation() throws Exception {
		Application app = SRAutoTests.device(Calendar.WEDNESDAY, 14);
		// Resets the server after device() registered the app's key there, so the location lookup
		// is refused and only the activity itself can come through.
		HostServer.reset();
		List<Intent> updates = SRAutoTests.receive(app, QSRAutoService.ACTIVITY_UPDATE);
		start(new Intent(app, QSRAutoService.class));

		SRAutoTests.move(app, true, 4);
		SRAutoTests.await("activity broadcast", () -> !updates.isEmpty());
		QMotionActivity walking = updates.get(0).getParcelableExtra(QSRAutoService.ACTIVITY_STATE);
		assertEquals(QMotionActivity.kActivityWalking, walking.getType());
		// The activity is still broadcast, with no location.
		assertEquals(null, walking.getLocation());
		assertEquals(1, QSRAutoHistory.getInstance(app).queryRecords(0).size());
	}

	@Test
	public void enteringAndLeavingAFavoritePlace_writesRowsAndBroadcasts() throws Exception {
		Application app = SRAutoTests.device(Calendar.WEDNESDAY, 14);
		// Two nights at home, 3 and 2 days back, from 20:00 to 08:00, so the history already knows
		// home before the walk on home Wi-Fi.
		stay(app, QUserPlace.kPlaceHome, HOME, 3, 20, 8);
		stay(app, QUserPlace.kPlaceHome, HOME, 2, 20, 8);
		List<Intent> places = SRAutoTests.receive(app, QSRAutoService.USER_PLACE_UPDATE);
		start(new Intent(app, QSRAutoService.class));

		// Home Wi-Fi from device() is still in reach, so walking here must report entering home.
		SRAutoTests.move(app, true, 4);
		SRAutoTests.await("enter broadcast", () -> places.size() == 1);
		QUserPlace entered = places.get(0).getParcelableExtra(QSRAutoService.USER_PLACE);
		assertEquals(QUserPlace.kPlaceHome, entered.getType());
		assertEquals(QUserPlace.kStatusEnter, entered.getStatus());

		// off to the office: other Wi-Fi once the scan is renewed, and the user stands still there
		SRAutoTests.wifi(app, OFFICE_AP);
		ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
		// Five still windows, about 20 s, on office Wi-Fi; the home exit must be placed within 50
		// m of OFFICE.
		SRAutoTests.move(app, false, 5);
		SRAutoTests.await("exit broadcast", () -> places.size() == 2);
		QUserPlace left = places.get(1).getParcelableExtra(QSRAutoService.USER_PLACE);
		assertEquals(QUserPlace.kPlaceHome, left.getType());
		assertEquals(QUserPlace.kStatusExit, left.getStatus());
		assertTrue(metres(left.getLocation(), OFFICE) < 50);

		// Six rows: the four seeded ones plus the new enter and exit; the newest, the exit, comes
		// first, followed by the enter of home.
		List<QDetectedResult> rows = QSRAutoHistory.getInstance(app).queryRecords(1);
		assertEquals(6, rows.size());
		assertEquals(QUserPlace.kStatusExit, rows.get(0).getStatus());
		assertEquals(QUserPlace.kStatusEnter, rows.get(1).getStatus());
		assertEquals(QUserPlace.kPlaceHome, rows.get(1).getType());
	}

	@Test
	public void queryFavoritePlaces_mergesTheHistoryWithTheServersOftenVisitedPlaces() throws Exception {
		Application app = SRAutoTests.device(Calendar.WEDNESDAY, 14);
		stay(app, QUserPlace.kPlaceHome, HOME, 3, 20, 8);
		stay(app, QUserPlace.kPlaceHome, HOME, 2, 20, 8);
		// the location server saw this device at home by night and at the office by day
		LocationHandler server = HostServer.handler("api.map.example");
		// The server keys its positions by the MD5 of the device id that device() gave the
		// telephony manager.
		String device = UrlSigner.md5("860000000000017");
		// Adds three home positions at 02:00, one to three days back, about 11 m north of HOME
		// (0.0001° of latitude), and three office positions at 11:00 on Monday, Tuesday and
		// Wednesday of the calendar week holding the date four days back.
		for (int day = 1; day <= 3; day++) {
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_YEAR, -day);
			c.set(Calendar.HOUR_OF_DAY, 2);
			server.registerFix(device, c.getTimeInMillis(), HOME[0] + 0.0001, HOME[1]);
			c.add(Calendar.DAY_OF_YEAR, -4 + day);
			c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY + day - 1);
			c.set(Calendar.HOUR_OF_DAY, 11);
			server.registerFix(device, c.getTimeInMillis(), OFFICE[0], OFFICE[1]);
		}
		List<Intent> results = SRAutoTests.receive(app, QSRAutoService.FAVORITE_PLACE_RESPONSE);

		// The start intent carries the REQUEST_FAVORITE_PLACE action.
		QSRAutoService running = start(new Intent(QSRAutoService.REQUEST_FAVORITE_PLACE).setClass(app, QSRAutoService.class));
		// the service answers a second later, once the server's list has come
		SRAutoTests.await("often visited places came", () -> !ReflectionHelpers.<List<?>>getField(running, "favoritePlaces").isEmpty());
		assertTrue(server.oftenLocAsked.contains(device));
		// Advances the main looper by one second so the delayed answer is posted.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		SRAutoTests.await("favorite places", () -> !results.isEmpty());

		Parcelable[] answer = results.get(0).getParcelableArrayExtra(QSRAutoService.FAVORITE_PLACE);
		// The default read is true, so false proves the service put false in the extra.
		assertFalse(results.get(0).getBooleanExtra(QSRAutoService.VALUE_HAS_CAR, true));
		assertEquals(2, answer.length);
		QFavoritePlace home = (QFavoritePlace) answer[0];
		QFavoritePlace office = (QFavoritePlace) answer[1];
		// home: the history's stays, named and placed by the server, confidence 60 * 0.7 + 50 * 0.3
		assertEquals(QUserPlace.kPlaceHome, home.getPlace().getType());
		assertEquals("人民广场", home.getName());
		assertEquals(2, home.getStayedTime().size());
		assertEquals(57, home.getPlace().getConfidence());
		// office: only the server knows it, at a third of its score
		assertEquals(QUserPlace.kPlaceOffice, office.getPlace().getType());
		assertEquals("外滩", office.getName());
		assertEquals(16, office.getPlace().getConfidence());
		// The office is placed at the server's position, within 1 m of OFFICE.
		assertTrue(metres(office.getPlace().getLocation(), OFFICE) < 1);
	}

	@Test
	public void estimatedDestination_isTheUsualNextPlaceAfterTheOffice() throws Exception {
		Application app = SRAutoTests.device(Calendar.WEDNESDAY, 14);
		// On each of the last two days the office (9 to 13) is followed by home (18 to 8), so home
		// is twice the next place after the office.
		for (int daysAgo = 1; daysAgo <= 2; daysAgo++) {
			stay(app, QUserPlace.kPlaceOffice, OFFICE, daysAgo, 9, 13);
			stay(app, QUserPlace.kPlaceHome, HOME, daysAgo, 18, 8);
		}
		List<Intent> results = SRAutoTests.receive(app, QSRAutoService.ESTIMATED_DESTINATION_RESPONSE);
		List<Intent> places = SRAutoTests.receive(app, QSRAutoService.USER_PLACE_UPDATE);
		start(new Intent(app, QSRAutoService.class));
		// at the office on Wednesday afternoon: the activity is reported, then the office entered
		SRAutoTests.wifi(app, OFFICE_AP);
		SRAutoTests.move(app, true, 4);
		SRAutoTests.await("office entered", () -> !places.isEmpty());

		// A second intent goes to the same running service, with start id 2.
		service.withIntent(new Intent(QSRAutoService.REQUEST_ESTIMATED_DESTINATION).setClass(app, QSRAutoService.class)).startCommand(0, 2);
		SRAutoTests.await("destination", () -> !results.isEmpty());
		QFavoritePlace destination = results.get(0).getParcelableExtra(QSRAutoService.ESTIMATED_DESTINATION);
		assertEquals(QUserPlace.kPlaceHome, destination.getPlace().getType());
		// The estimate is backed by both seeded home stays.
		assertEquals(2, destination.getStayedTime().size());
	}
}
