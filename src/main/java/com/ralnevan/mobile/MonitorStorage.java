/*
 * Reads rows of the monitor table through the app's ContentResolver at getUri() and rebuilds each
 * row as a MonitorEntry, parsing the args column back from JSON text. The selection string is
 * passed through as given, with no selection arguments. Results come back as a LinkedList in
 * cursor order.
 */
package com.ralnevan.mobile;

import android.content.ContentResolver;
import android.database.Cursor;

import com.qihoo.magic.utils.IoUtils;
import com.ralnevan.mobile.core.IInfo;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;

public class MonitorStorage extends BaseStorage{
    private final String tag = "MonitorStorage";
    @Override
    public String getTableName() {
        return MonitorSchema.TABLE_NAME;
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
                    // Column indexes are looked up once, on the first row, and reused for every
                    // row.
                    int idColumnIndex = cursor.getColumnIndex("id");
                    int trColumnIndex = cursor.getColumnIndex("tr");
                    int srcColumnIndex = cursor.getColumnIndex(MonitorSchema.COLUMN_SRC);
                    int signColumnIndex = cursor.getColumnIndex(MonitorSchema.COLUMN_SIGN);
                    int stackColumnIndex = cursor.getColumnIndex(MonitorSchema.COLUMN_STACK);
                    int argsColumnIndex = cursor.getColumnIndex(MonitorSchema.COLUMN_ARGS);
                    do {
                        MonitorEntry entry = new MonitorEntry();
                        entry.id = cursor.getInt(idColumnIndex);
                        entry.setRecordTime(cursor.getLong(trColumnIndex));

                        entry.src = cursor.getString(srcColumnIndex);
                        entry.sign = cursor.getString(signColumnIndex);
                        entry.stack = cursor.getString(stackColumnIndex);
                        // A row whose args text is not a valid JSON array throws here and ends the
                        // loop; rows already added are still returned.
                        JSONArray array = new JSONArray(cursor.getString(argsColumnIndex));
                        entry.args = MonitorEntry.toArgArray(array);
                        resultList.add(entry);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            // Any exception from the lookup, the query or the parsing is only logged, so callers
            // get an empty or partial list rather than an exception.
            ApmLog.debug("apm_debug", tag, getTableName() + "; " + e.toString());
        } finally {
            // The cursor is closed whether the loop finished or threw.
            IoUtils.close(cursor);
        }
        return resultList;
    }
}
