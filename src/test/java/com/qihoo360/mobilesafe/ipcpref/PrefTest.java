package com.qihoo360.mobilesafe.ipcpref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrefTest {

	@Test
	public void defaultFileIsTheNullName() {
		Pref.setString("user_nick", "Ann");
		Pref.setInt("launch_time", 2);
		Pref.setBoolean("first_in_sos", false);
		assertEquals("Ann", Pref.getSharedPreferences(null).getString("user_nick", null));
		assertEquals(2, Pref.getInt("launch_time", 0));
		assertFalse(Pref.getBoolean("first_in_sos", true));
		Pref.remove("user_nick");
		assertNull(Pref.getString("user_nick", null));
		assertNull(Pref.getSharedPreferences("other").getString("launch_time", null));
	}
}
