/*
 * Queries the net table through the app's ContentResolver and turns each row back into a
 * NetMetric. Status and error codes, byte counts, the wifi flag and times are copied straight into
 * its fields. Like MonitorStorage, it logs any exception, returns the rows read before it and
 * closes the cursor either way.
 */
package com.ralnevan.mobile;

import android.content.ContentResolver;
import android.database.Cursor;

import com.qihoo.magic.utils.IoUtils;
import com.ralnevan.mobile.core.IInfo;

import java.util.LinkedList;
import java.util.List;

public class NetStorage extends BaseStorage{
    private final String tag = "NetStorage";
    @Override
    public String getTableName() {
        return NetSchema.TABLE_NAME;
    }

    @Override
    public List<IInfo> query(String selection) {
        List<IInfo> resultList = new LinkedList<IInfo>();
        Cursor cursor = null;
        try {
            ContentResolver resolver = ApmCore.getInstance().getConfig().appContext.getContentResolver();
            cursor = resolver.query(getUri(), null, selection, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // All ten indexes are resolved once, before the loop, and reused for each row.
                    int idColumnIndex = cursor.getColumnIndex("id");
                    int trColumnIndex = cursor.getColumnIndex("tr");
                    int uColumnIndex = cursor.getColumnIndex(NetSchema.COLUMN_URL);
                    int scColumnIndex = cursor.getColumnIndex(NetSchema.COLUMN_SC);
                    int ecColumnIndex = cursor.getColumnIndex(NetSchema.COLUMN_EC);
                    int sbColumnIndex = cursor.getColumnIndex(NetSchema.COLUMN_SB);
                    int rbColumnIndex = cursor.getColumnIndex(NetSchema.COLUMN_RB);
                    int wColumnIndex = cursor.getColumnIndex(NetSchema.COLUMN_W);
                    int tColumnIndex = cursor.getColumnIndex(NetSchema.COLUMN_T);
                    int tcColumnIndex = cursor.getColumnIndex(NetSchema.COLUMN_TC);
                    do {
                        // The row id is passed as the int constructor argument.
                        NetMetric entry = new NetMetric(cursor.getInt(idColumnIndex));
                        entry.setRecordTime(cursor.getLong(trColumnIndex));
                        entry.url = cursor.getString(uColumnIndex);
                        entry.statusCode = cursor.getInt(scColumnIndex);
                        entry.errorCode = cursor.getInt(ecColumnIndex);
                        // sb goes to sentBytes and rb to receivedBytes. The indexes are looked up
                        // by name, so the column order in the schema does not matter here.
                        entry.sentBytes = cursor.getLong(sbColumnIndex);
                        entry.receivedBytes = cursor.getLong(rbColumnIndex);
                        // Only a stored 1 means wifi; 0 or any other number reads as false.
                        entry.wifi = cursor.getInt(wColumnIndex) == 1;
                        // t and tc are read as longs into time and timeCost with no unit
                        // conversion.
                        entry.time = cursor.getLong(tColumnIndex);
                        entry.timeCost = cursor.getLong(tcColumnIndex);
                        resultList.add(entry);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            // Logging is the only handling, so a failure partway through leaves the rows already
            // added in the returned list.
            ApmLog.debug("apm_debug", tag, getTableName() + "; " + e.toString());
        } finally {
            IoUtils.close(cursor);
        }
        return resultList;
    }
}
