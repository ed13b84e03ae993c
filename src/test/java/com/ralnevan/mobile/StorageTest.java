/*
 * Writes rows into the app-start, battery and monitor tables through their storage classes and
 * reads them back through ApmProvider, which each test creates first. Ids are assigned 1, 2 and so
 * on in insertion order per table, and query takes an SQL selection or null for all rows. Long,
 * double and object-array fields are checked after the round trip, and a selection naming an
 * unknown column yields an empty list.
 */
package com.ralnevan.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnevan.mobile.core.IInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The monitor's tables: rows written are read back through the provider. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(ApmProvider.class);
    }

    @Test
    public void appStartBatteryAndMonitorRowsAreReadBack() {
        AppStartStorage appStarts = new AppStartStorage();
        appStarts.insert(new AppStartInfo(1));
        appStarts.insert(new AppStartInfo(2));
        // The selection picks the row whose state column is 2, which is the second insert, so its
        // id is 2.
        List<IInfo> starts = appStarts.query(AppStartInfo.stateKey + " = 2");
        assertEquals(1, starts.size());
        assertEquals(2, starts.get(0).getId());
        assertEquals(2, ((AppStartInfo) starts.get(0)).getState());

        BatteryInfo sample = new BatteryInfo();
        sample.batteryPercent = 87.5;
        // 3000000000 is past the int range, so this checks the column holds a full long.
        sample.cpuTime = 3000000000L;
        sample.wakeLockTime = 2400000000L;
        sample.cameraTime = 1500L;
        sample.flashlightTime = 700L;
        sample.wifiRxBytes = 123456L;
        sample.gpsPower = 0.25;
        new BatteryStorage().insert(sample);
        List<IInfo> samples = new BatteryStorage().query(null);
        assertEquals(1, samples.size());
        BatteryInfo read = (BatteryInfo) samples.get(0);
        assertEquals(1, read.getId());
        assertEquals(87.5, read.batteryPercent, 0);
        assertEquals(3000000000L, read.cpuTime);
        assertEquals(2400000000L, read.wakeLockTime);
        assertEquals(1500L, read.cameraTime);
        assertEquals(700L, read.flashlightTime);
        assertEquals(123456L, read.wifiRxBytes);
        assertEquals(0.25, read.gpsPower, 0);

        MonitorEntry entry = new MonitorEntry();
        entry.src = "android.app.AlarmManager@1";
        entry.sign = "set";
        entry.args = new Object[] {0, 60000L, "ping"};
        entry.stack = "at com.qihoo.magic.DockerApplication.onCreate";
        MonitorStorage monitors = new MonitorStorage();
        // An empty entry goes in first, so the real one gets id 2.
        monitors.insert(new MonitorEntry());
        monitors.insert(entry);
        MonitorEntry back = (MonitorEntry) monitors.query("sign = 'set'").get(0);
        assertEquals(2, back.getId());
        assertEquals(entry.src, back.src);
        assertEquals(entry.stack, back.stack);
        // The long 60000L comes back as the Integer 60000, and assertArrayEquals compares with
        // equals, so the expected array uses an int.
        assertArrayEquals(new Object[] {0, 60000, "ping"}, back.args);
        // recordTime was never set by the test, yet it is positive after the round trip.
        assertTrue(back.recordTime > 0);
    }

    @Test
    public void aBadSelectionGivesNoRows() {
        new AppStartStorage().insert(new AppStartInfo(1));
        // A bad selection yields an empty list rather than an exception.
        assertTrue(new AppStartStorage().query("no_such_column = 1").isEmpty());
    }
}
