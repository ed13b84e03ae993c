/*
 * Checks that values written through Pref while OtherProcess is entered reach the provider's
 * SharedPreferences file and read back the same through Pref, a new IpcPrefImpl and the file
 * itself. Each test starts the provider first and calls OtherProcess.leave at the end.
 * providerFile opens the file straight from the Robolectric application without going through
 * Pref, so a match there shows the write reached that file.
 */
package com.qihoo360.mobilesafe.ipcpref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefTest {
	/**
	 * The file name the tests expect Pref to use when no name is given; the second test compares a
	 * null-name write against it.
	 */
	private static final String DEFAULT = "com.qihoo.magic.saferide_preferences";

	@Before
	public void startProvider() {
		OtherProcess.startProvider();
	}

	@After
	public void backToProviderProcess() {
		// JUnit runs this even when a test fails, so a test that called enter() does not leave the
		// next test inside the other process.
		OtherProcess.leave();
	}

	private static SharedPreferences providerFile(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	@Test
	public void valueSetThroughTheProviderIsReadBackByANewFace() {
		// Every Pref call after this runs as the other process.
		OtherProcess.enter();

		Pref.setString("user_nick", "Ann");
		Pref.setInt("launch_time", 2);
		// Mixes the typed setters with a plain editor commit, so both write paths must reach the
		// same file.
		Pref.getDefaultSharedPreferences().edit().putLong("user_stat_report_timestamp", 42L).commit();

		assertEquals("Ann", Pref.getString("user_nick", null));
		assertEquals(2, Pref.getInt("launch_time", 0));
		// An instance built here with a null first argument did not make the writes above, so
		// reading 42 from it shows the value lives behind the provider and not in the writing
		// instance.
		IIpcPref fresh = new IpcPrefImpl(null, DEFAULT);
		assertEquals(42L, fresh.getLong("user_stat_report_timestamp", 0));
		assertEquals("Ann", providerFile(DEFAULT).getString("user_nick", null));
	}

	@Test
	public void nullNameIsTheDefaultFileAndRemoteEditsRemoveAndClear() {
		// Written before enter(), so from the provider side, and read below from the other side to
		// show both sides share one file.
		Pref.setBoolean("first_in_sos", false);
		OtherProcess.enter();
		// A null name must resolve to DEFAULT; the qh_cid check against providerFile(DEFAULT) two
		// lines down depends on the same mapping.
		assertFalse(Pref.getSharedPreferences(null).getBoolean("first_in_sos", true));
		Pref.getSharedPreferences(null).edit().putInt("qh_cid", 7).commit();
		assertEquals(7, providerFile(DEFAULT).getInt("qh_cid", -1));

		Pref.remove("first_in_sos");
		assertTrue(Pref.getBoolean("first_in_sos", true));
		Pref.getSharedPreferences("acc").edit().putString("login_account_id", "x").commit();
		// A null value in a batch is expected to remove that key, while the other put in the same
		// commit still applies.
		Pref.getSharedPreferences("acc").edit().putString("login_account_id", null).putString("k", "v").commit();
		assertFalse(Pref.getSharedPreferences("acc").contains("login_account_id"));
		Pref.getSharedPreferences("acc").edit().clear().commit();
		// "k" was written in the same batch as the removal, so its absence from the file shows
		// clear() reached the file itself.
		assertNull(providerFile("acc").getString("k", null));
		// Clearing "acc" must leave the default file alone: qh_cid written earlier is still 7.
		assertEquals(7, Pref.getInt("qh_cid", -1));
	}
}
