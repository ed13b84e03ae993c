/*
 * Reads rows of the "battery" table through the app's ContentResolver and rebuilds each as a
 * BatteryInfo, including its id and "tr" record time. Column names match the keys BatteryInfo
 * writes in toContentValues. An empty result gives an empty list. A failure is logged and returns
 * the rows read so far, and the cursor is always closed.
 */
package com.ralnevan.mobile;

import android.content.Context;
import android.database.Cursor;

import com.qihoo.magic.utils.IoUtils;
import com.ralnevan.mobile.core.IInfo;

import java.util.LinkedList;
import java.util.List;

public class BatteryStorage extends BaseStorage {

    @Override
    public String getTableName() {
        return "battery";
    }

    @Override
    public List<IInfo> query(String whereString) {
        Cursor cursor = null;
        List<IInfo> list = new LinkedList<>();
        try {
            Context context = ApmCore.getInstance().getConfig().appContext;
            // A null projection returns all columns. whereString is the selection, with no
            // arguments and no sort order.
            cursor = context.getContentResolver().query(getUri(), null, whereString, null, null);
            // moveToFirst is false for an empty result, so the method returns an empty list.
            if (cursor != null && cursor.moveToFirst()) {
                // Indexes are found once before the loop. getColumnIndex returns -1 for a column
                // the result lacks, and a read from that index ends the loop in the catch block.
                int idColumn = cursor.getColumnIndex("id");
                int timeColumn = cursor.getColumnIndex("tr");
                int upColumn = cursor.getColumnIndex("u_p");
                int batteryPercentColumn = cursor.getColumnIndex("percent");
                int cpucolumn = cursor.getColumnIndex("cpu_t");
                int gpscolumn = cursor.getColumnIndex("gps_t");
                int wificolumn = cursor.getColumnIndex("wifi_t");
                int wakeLockcolumn = cursor.getColumnIndex("wl_t");
                int cpufgcolumn = cursor.getColumnIndex("cpu_f_t");
                int wlcolumn = cursor.getColumnIndex("wl_t");
                int cameraColumn = cursor.getColumnIndex("cm_t");
                int flashlightColumn = cursor.getColumnIndex("fl_t");
                int mobileAlarmsColumn = cursor.getColumnIndex("mob_a");
                int mobileAlarmCountColumn = cursor.getColumnIndex("mob_a_c");
                int mobileSppColumn = cursor.getColumnIndex("mob_spp");
                int wifiTxPacketsColumn = cursor.getColumnIndex("wifi_s_pk");
                int wifiRxPacketsColumn = cursor.getColumnIndex("wifi_r_pk");
                int wifiRxBytesColumn = cursor.getColumnIndex("wifi_r_b");
                int wifiTxBytesColumn = cursor.getColumnIndex("wifi_s_b");
                int mobileRxPacketsColumn = cursor.getColumnIndex("mob_r_pk");
                int mobileTxPacketsColumn = cursor.getColumnIndex("mob_s_pk");
                int mobileRxBytesColumn = cursor.getColumnIndex("mob_r_b");
                int mobileTxBytesColumn = cursor.getColumnIndex("mob_s_b");
                int wifiPowerColumn = cursor.getColumnIndex("wifi_p");
                int cpuPowerColumn = cursor.getColumnIndex("cpu_p");
                int wakeLockPowerColumn = cursor.getColumnIndex("wl_p");
                int mobileRxPowerColumn = cursor.getColumnIndex("mob_r_p");
                int gpsPowerColumn = cursor.getColumnIndex("gps_p");
                int screenPowerColumn = cursor.getColumnIndex("ss_p");
                int cameraPowerColumn = cursor.getColumnIndex("cm_p");
                int flashlightPowerColumn = cursor.getColumnIndex("fl_p");
                do {
                    // The row id goes to the constructor, so the record keeps its stored identity.
                    BatteryInfo info = new BatteryInfo(cursor.getInt(idColumn));
                    // The "tr" column is the record time.
                    info.setRecordTime(cursor.getLong(timeColumn));
                    info.userPower = cursor.getDouble(upColumn);
                    info.batteryPercent = cursor.getDouble(batteryPercentColumn);
                    info.cpuTime = cursor.getLong(cpucolumn);
                    info.gpsTime = cursor.getLong(gpscolumn);
                    info.wifiTime = cursor.getLong(wificolumn);
                    info.wakeLockTime = cursor.getLong(wakeLockcolumn);
                    info.cpuFgTime = cursor.getLong(cpufgcolumn);
                    info.wakeLockTime = cursor.getLong(wlcolumn);
                    info.cameraTime = cursor.getLong(cameraColumn);
                    info.flashlightTime = cursor.getLong(flashlightColumn);
                    info.mobileAlarms = cursor.getLong(mobileAlarmsColumn);
                    info.mobileAlarmCount = cursor.getInt(mobileAlarmCountColumn);
                    info.mobileSpp = cursor.getDouble(mobileSppColumn);
                    // Packet counts are read as doubles and Wi-Fi byte counts as longs, matching
                    // the BatteryInfo field types.
                    info.wifiTxPackets = cursor.getDouble(wifiTxPacketsColumn);
                    info.wifiRxPackets = cursor.getDouble(wifiRxPacketsColumn);
                    info.wifiRxBytes = cursor.getLong(wifiRxBytesColumn);
                    info.wifiTxBytes = cursor.getLong(wifiTxBytesColumn);
                    info.mobileRxPackets = cursor.getDouble(mobileRxPacketsColumn);
                    info.mobileTxPackets = cursor.getDouble(mobileTxPacketsColumn);
                    info.mobileRxBytes = cursor.getDouble(mobileRxBytesColumn);
                    info.mobileTxBytes = cursor.getDouble(mobileTxBytesColumn);
                    info.wifiPower = cursor.getDouble(wifiPowerColumn);
                    info.cpuPower = cursor.getDouble(cpuPowerColumn);
                    info.wakeLockPower = cursor.getDouble(wakeLockPowerColumn);
                    info.mobileRxPower = cursor.getDouble(mobileRxPowerColumn);
                    info.gpsPower = cursor.getDouble(gpsPowerColumn);
                    info.screenPower = cursor.getDouble(screenPowerColumn);
                    info.cameraPower = cursor.getDouble(cameraPowerColumn);
                    info.flashlightPower = cursor.getDouble(flashlightPowerColumn);
                    // Each sample is added only after all of its columns are read, so a failure in
                    // the middle of a row leaves that row out.
                    list.add(info);
                } while (cursor.moveToNext());
            }
        } catch (Exception exception) {
            // The error is logged under the "apm_debug" and "TableStorage" labels with the table
            // name, and the method goes on to return the partial list.
            ApmLog.debug("apm_debug", "TableStorage", getTableName() + "; " + exception.toString());
        } finally {
            IoUtils.close(cursor);
        }
        // The list is returned even after an exception, so callers cannot tell a partial read from
        // a complete one.
        return list;
    }

}
