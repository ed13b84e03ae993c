/*
 * Reads app-start rows from the "appstart" table through the app's ContentResolver and rebuilds
 * each row as an AppStartInfo. An empty result or any failure leaves the list with the rows read
 * so far, and the cursor is always closed.
 */
package com.ralnevan.mobile;

import android.content.Context;
import android.database.Cursor;

import com.qihoo.magic.utils.IoUtils;
import com.ralnevan.mobile.core.IInfo;

import java.util.LinkedList;
import java.util.List;

public class AppStartStorage extends BaseStorage {

    private final String storageName = "AppStartStorage";

    @Override
    public String getTableName() {
        return "appstart";
    }

    @Override
    public List<IInfo> query(String whereString) {
        Cursor cursor = null;
        List<IInfo> appstarts = new LinkedList<>();
        try {
            Context context = ApmCore.getInstance().getConfig().appContext;
            // A null projection returns all columns. whereString is passed as the selection, with
            // no selection arguments and no sort order.
            cursor = context.getContentResolver().query(getUri(), null, whereString, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int idColumn = cursor.getColumnIndex("id");
                // Column indexes are looked up once before the loop, because every row has the
                // same layout.
                int stateColumn = cursor.getColumnIndex(AppStartInfo.stateKey);
                int timeColumn = cursor.getColumnIndex("tr");
                do {
                    // Each row supplies the id, the "tr" record time and the "st" state, in the
                    // order the three-argument constructor expects.
                    AppStartInfo info = new AppStartInfo(cursor.getInt(idColumn), cursor.getLong(timeColumn), cursor.getInt(stateColumn));
                    appstarts.add(info);
                } while (cursor.moveToNext());
            }
        } catch (Exception exception) {
            // return the rows read so far
        } finally {
            // Closing here covers the normal path, the empty path and the exception path.
            IoUtils.close(cursor);
        }
        return appstarts;
    }
}
