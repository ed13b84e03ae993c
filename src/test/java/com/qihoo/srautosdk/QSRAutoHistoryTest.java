/*
 * Tests QSRAutoHistory, the store of motion activities and user places. Each test adds records
 * timed relative to `now` on a device clock set to a Wednesday at hour 14. It then reads them back
 * by exact time, by category, by range and newest first, and updates and deletes them by time.
 * Other tests cover the store after its table is dropped, the morning awake check, the last place
 * entered within a day, and favorite places clustered from repeated stays.
 */
package com.qihoo.srautosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.qihoo.activityrecog.QDetectedResult;
import com.qihoo.activityrecog.QFavoritePlace;
import com.qihoo.activityrecog.QMotionActivity;
import com.qihoo.activityrecog.QUserPlace;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QSRAutoHistoryTest {

	/**
	 * One hour in milliseconds.
	 */
	private static final long HOUR = 3600000L;

	private QSRAutoHistory history;
	private long now;

	@Before
	public void setUp() throws Exception {
		// `now` is read after the device is set up, so record times and the store's own day checks
		// use the same clock.
		history = QSRAutoHistory.getInstance(SRAutoTests.device(Calendar.WEDNESDAY, 14));
		now = System.currentTimeMillis();
	}

	@After
	public void tearDown() throws Exception {
		SRAutoTests.tearDown();
	}

	private static Location at(double lat, double lng) {
		Location location = new Location("");
		location.setLatitude(lat);
		location.setLongitude(lng);
		return location;
	}

	/**
	 * Every place uses longitude 121.47 and confidence 80, so only the latitude tells places
	 * apart.
	 */
	private static QUserPlace place(int type, int status, long time, double lat) {
		QUserPlace place = new QUserPlace(type, 80, time, at(lat, 121.47));
		place.setStatus(status);
		return place;
	}

	@Test
	public void addUpdateDelete_andQueryByTimeCategoryAndRange() {
		history.addRecord(new QMotionActivity(QMotionActivity.kActivityWalking, 80, now - 3 * HOUR, at(31.23, 121.47)));
		history.addRecord(new QMotionActivity(QMotionActivity.kActivityStill, 70, now - 2 * HOUR));
		history.addRecord(place(QUserPlace.kPlaceOffice, QUserPlace.kStatusEnter, now - HOUR, 31.24));

		// The long overload returns the single record at exactly that time.
		QDetectedResult walking = history.queryRecords(now - 3 * HOUR);
		assertEquals(QMotionActivity.kActivityWalking, walking.getType());
		assertEquals(31.23, walking.getLocation().getLatitude(), 1e-9);
		// The int overloads take a category: 0 returns the two activities, and 1 returns the one
		// place.
		assertEquals(2, history.queryRecords(0).size());
		List<QDetectedResult> places = history.queryRecords(1);
		assertEquals(1, places.size());
		assertEquals(QUserPlace.kStatusEnter, places.get(0).getStatus());
		// Three records lie on or between these bounds, yet one is returned.
		assertEquals(1, history.queryRecordsBetween(now - 3 * HOUR, now - HOUR).size());
		// newest first
		assertEquals(now - HOUR, history.queryRecords().get(0).getTime());

		// Updating matches on the record's time and replaces its type.
		history.updateRecord(new QMotionActivity(QMotionActivity.kActivityRunning, 90, now - 3 * HOUR));
		assertEquals(QMotionActivity.kActivityRunning, history.queryRecords(now - 3 * HOUR).getType());
		history.delRecord(now - 3 * HOUR);
		// A deleted time answers null, and the other two records remain.
		assertNull(history.queryRecords(now - 3 * HOUR));
		assertEquals(2, history.queryRecords().size());
		history.delAllRecord();
		assertTrue(history.queryRecords().isEmpty());
	}

	@Test
	public void droppedTable_queriesAnswerNothing() {
		history.addRecord(new QMotionActivity(QMotionActivity.kActivityWalking, 80, now));
		history.dropHistoryTable();
		// A record added after the drop is not kept: lists are empty, and single lookups return
		// null.
		history.addRecord(new QMotionActivity(QMotionActivity.kActivityWalking, 80, now));
		assertTrue(history.queryRecords().isEmpty());
		assertNull(history.queryRecords(now));
		assertNull(history.getLastPlace());
	}

	@Test
	public void userAwakeToday_isAWakeUpRecordBeforeTen() {
		// Only the hour is changed, so both records fall on today.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 11);
		history.addRecord(new QMotionActivity(QMotionActivity.kActivityAwake, 80, c.getTimeInMillis()));
		// Waking at 11 does not count; waking at 7 does.
		assertFalse(history.isUserAwakeToday());
		c.set(Calendar.HOUR_OF_DAY, 7);
		history.addRecord(new QMotionActivity(QMotionActivity.kActivityAwake, 80, c.getTimeInMillis()));
		assertTrue(history.isUserAwakeToday());
	}

	@Test
	public void lastPlace_isTheLatestPlaceOfADay_whileEntered() {
		history.addRecord(place(QUserPlace.kPlaceHome, QUserPlace.kStatusEnter, now - 30 * HOUR, 31.23));
		// A place entered 30 hours ago is more than a day old.
		assertNull("older than a day", history.getLastPlace());
		history.addRecord(place(QUserPlace.kPlaceOffice, QUserPlace.kStatusEnter, now - 2 * HOUR, 31.24));
		// An activity after the place entry does not hide it.
		history.addRecord(new QMotionActivity(QMotionActivity.kActivityStill, 70, now - HOUR));
		assertEquals(QUserPlace.kPlaceOffice, history.getLastPlace().getType());
		// An exit from the last place clears it.
		history.addRecord(place(QUserPlace.kPlaceOffice, QUserPlace.kStatusExit, now - HOUR / 2, 31.24));
		assertNull("left", history.getLastPlace());
	}

	@Test
	public void favoritePlaces_clusterTheStays_andKeepTheirTimes() {
		// Three days of entering home and leaving 10 hours later at one point.
		for (int day = 1; day <= 3; day++) {
			history.addRecord(place(QUserPlace.kPlaceHome, QUserPlace.kStatusEnter, now - day * 24 * HOUR, 31.2304));
			history.addRecord(place(QUserPlace.kPlaceHome, QUserPlace.kStatusExit, now - day * 24 * HOUR + 10 * HOUR, 31.2304));
		}
		// one visit only, and a parked car: no favorites
		history.addRecord(place(QUserPlace.kPlaceMall, QUserPlace.kStatusEnter, now - 5 * HOUR, 31.30));
		history.addRecord(place(QUserPlace.kPlaceParkedCar, QUserPlace.kStatusEnter, now - 4 * HOUR, 31.35));
		history.addRecord(place(QUserPlace.kPlaceParkedCar, QUserPlace.kStatusEnter, now - 3 * HOUR, 31.35));

		// Only home repeats as a place stay, so it is the only favorite.
		List<QFavoritePlace> favorites = history.queryFavoritePlaces();
		assertEquals(1, favorites.size());
		QFavoritePlace home = favorites.get(0);
		assertEquals(QUserPlace.kPlaceHome, home.getPlace().getType());
		// Its confidence is 70, although every record had 80.
		assertEquals(70, home.getPlace().getConfidence());
		assertEquals(3, home.getStayedTime().size());
		assertEquals(10 * HOUR, home.getStayedTime().get(0).duration);
		// Each of the three stays lasts 10 hours, and so does the estimated time range.
		assertEquals(10 * HOUR, home.getEstimatedTimeRange().duration);
	}
}
