/*
 * Every table access turns the uri's last path segment into one of the TABLES names and runs the
 * statement on a single database file, apm.db, at version 1. The database is made on the first
 * get*Database() call, when each schema's create statement runs in array order. query, insert,
 * update and delete hand their selection arguments straight to SQLite.
 */
package com.ralnevan.mobile;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The monitor's database, one table per schema, at content://PACKAGE.apm/TABLE. Android creates it
 * when the app's process starts, so it also hands the application context to ApmCore.
 */
public class ApmProvider extends ContentProvider {
    /**
     * onCreate of the helper runs only when apm.db does not yet exist and onUpgrade does nothing,
     * so a schema added to this array gets no table in a database made earlier.
     */
    private static final TableSchema[] TABLES = {
            new NetSchema(), new MonitorSchema(), new AppStartTable(), new BatteryTable()};

    private SQLiteOpenHelper helper;

    public static Uri getContentUri(String tableName) {
        return Uri.parse("content://" + ApmCore.getContext().getPackageName() + ".apm/" + tableName);
    }

    @Override
    public boolean onCreate() {
        // A ContentProvider's onCreate runs before Application.onCreate, so the context is in
        // place before the app's own start-up code uses the monitor.
        ApmCore.getInstance().getConfig().appContext = getContext().getApplicationContext();
        helper = new SQLiteOpenHelper(getContext(), "apm.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (TableSchema table : TABLES) {
                    db.execSQL(table.createTableSql());
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The table a uri names; one that no schema creates is refused. */
    private static String table(Uri uri) {
        String name = uri.getLastPathSegment();
        for (TableSchema table : TABLES) {
            if (table.getTableName().equals(name)) {
                return name;
            }
        }
        throw new IllegalArgumentException("no table " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** Stamps the record time (tr) of a row that has none. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        // A tr the caller supplied is kept; only a missing one gets the current time in
        // milliseconds.
        if (!row.containsKey("tr")) {
            row.put("tr", System.currentTimeMillis());
        }
        long id = helper.getWritableDatabase().insert(table(uri), null, row);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
