/*
 * Persists detected motion activities and user places in SQLite and derives favorite places from
 * them. Write methods add, replace or delete history rows keyed by their timestamp. Read methods
 * run a selection and turn each row back into a QMotionActivity or QUserPlace according to its
 * category column. queryFavoritePlaces serves favorites from a cached table and, when that cache
 * is empty or looks stale, rebuilds it from the last 30 days of history through BasicRec. The
 * rebuilt table is rewritten in one transaction. Synchronized methods serialize database access on
 * the shared instance, while unsynchronized entry points chain several of them.
 */
package com.qihoo.srautosdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.text.format.DateUtils;

import com.qihoo.activityrecog.QDetectedResult;
import com.qihoo.activityrecog.QFavoritePlace;
import com.qihoo.activityrecog.QMotionActivity;
import com.qihoo.activityrecog.QUserPlace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Process-wide store over history_sr.db: raw detections go in srauto_history, derived places go in
 * favorite_place. Every call opens the database and closes it again, one call at a time: the
 * service's thread and the location worker's share the helper's one database object.
 */
public class QSRAutoHistory {
    // To avoid from calculating favorite places frequently, set an interval
    private static final int UPDATE_FAVORITE_INTERVAL = 6 * 60 * 60 * 1000;
    /**
     * Created on the first getInstance call. The Context passed in that call is the one DbHelper
     * keeps.
     */
    private static QSRAutoHistory instance = null;
    private QSRAutoHistory.DbHelper dbHelper = null;
    /**
     * Epoch millis compared against UPDATE_FAVORITE_INTERVAL. It starts at 0, and
     * queryFavoritePlaces overwrites it from the cache before each check.
     */
    private long lastFavoriteUpdate = 0;

    private QSRAutoHistory(Context context) {
        dbHelper = new QSRAutoHistory.DbHelper(context);
    }

    public static QSRAutoHistory getInstance(Context context) {
        if (instance == null) {
            instance = new QSRAutoHistory(context);
        }
        return instance;
    }

    /**
     * Writes one history row. With no Location, longitude and latitude stay NULL, which getRecord
     * later reads back as a null Location. A missing address is stored as "" rather than NULL.
     */
    public synchronized void addRecord(QDetectedResult r) {
        SQLiteDatabase db = null;
        Location location = r.getLocation();
        try {
            // A failure to open is printed, and the record is dropped without any error reaching
            // the caller.
            db = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (db != null) {
            try{
                ContentValues values = new ContentValues();
                values.put("category", r.getCategory());
                values.put("type", r.getType());
                values.put("status", r.getStatus());
                values.put("confidence", r.getConfidence());
                if (location != null) {
                    values.put("longitude", location.getLongitude());
                    values.put("latitude", location.getLatitude());
                }
                String addr = "";
                if (r.getAddress() != null) {
                    addr = r.getAddress().toJson().toString();
                }
                values.put("address", addr);
                values.put("indoor_loc", r.getIndoorLocation());
                values.put("indoor_poi", r.getIndoorPOI());
                values.put("timestamp", r.getTime());
                // timestamp is the only key the other methods use to find this row. Two records
                // with the same time cannot be told apart later.
                db.insert("srauto_history", null, values);
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rewrites every history row whose timestamp equals result.getTime(). A result with no
     * matching row changes nothing.
     */
    public synchronized void updateRecord(QDetectedResult result) {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (db != null) {
            try{
                Location loc = result.getLocation();
                ContentValues values = new ContentValues();
                values.put("category", result.getCategory());
                values.put("type", result.getType());
                values.put("status", result.getStatus());
                values.put("confidence", result.getConfidence());
                // Without a Location the coordinate columns are left out of values, so update()
                // keeps their stored values.
                if(loc != null) {
                    values.put("longitude", loc.getLongitude());
                    values.put("latitude", loc.getLatitude());
                }
                String addr = "";
                if (result.getAddress() != null) {
                    addr = result.getAddress().toJson().toString();
                }
                values.put("address", addr);
                values.put("indoor_loc", result.getIndoorLocation());
                values.put("indoor_poi", result.getIndoorPOI());
                values.put("timestamp", result.getTime());
                // The long is concatenated straight into the WHERE clause. Being numeric, it needs
                // no quoting or bound arguments.
                db.update("srauto_history", values, "timestamp=" + result.getTime(), null);
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void delRecord(long timestamp) {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (db != null) {
            try {
                // Removes every row whose timestamp is exactly this value.
                db.delete("srauto_history", "timestamp=" + timestamp, null);
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void delAllRecord() {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (db != null) {
            // A null WHERE clause deletes all rows, but the table itself remains.
            db.delete("srauto_history", null, null);
            db.close();
        }
    }

    public synchronized void dropHistoryTable() {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (db != null) {
            // DbHelper creates this table only for a new database file or on an upgrade from
            // version 1 or 2.
            db.execSQL("DROP TABLE IF EXISTS srauto_history");
            db.close();
        }
    }

    /**
     * Returns the first row with exactly this timestamp. It returns null when no row matches or
     * the read fails.
     */
    public synchronized QDetectedResult queryRecords(long timestamp) {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getReadableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (db == null) {
            return null;
        }
        String[] columns = {"category", "type", "status", "confidence", "longitude", "latitude", "address", "indoor_loc", "indoor_poi", "timestamp"};
        String selection = "timestamp=" + timestamp;
        QDetectedResult r = null;
        try {
            Cursor res = db.query("srauto_history", columns, selection, null, null, null, "timestamp DESC");
            if (res.moveToFirst()) {
                r = getRecord(res);
            }
            res.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return r;
    }

    public List<QDetectedResult> queryRecords(int category) {
        // getRecord maps category 0 to QMotionActivity and category 1 to QUserPlace.
        return queryRecords("category=" + category, "timestamp DESC");
    }

    public List<QDetectedResult> queryRecords() {
        return queryRecords(null, "timestamp DESC");
    }

    /**
     * @return 今日10点前是否有type为21的记录
     */
    public boolean isUserAwakeToday() {
        // Both bounds use the device's default time zone. The same Calendar is set to today
        // 00:00:00.000 and then moved to 10:00:00.000.
        Calendar todayMinDateTime = Calendar.getInstance();
        todayMinDateTime.set(Calendar.HOUR_OF_DAY, 0);
        todayMinDateTime.set(Calendar.MINUTE, 0);
        todayMinDateTime.set(Calendar.SECOND, 0);
        todayMinDateTime.set(Calendar.MILLISECOND, 0);
        long todayMinMills = todayMinDateTime.getTimeInMillis();
        todayMinDateTime.set(Calendar.HOUR_OF_DAY, 10);
        long todayMaxMills = todayMinDateTime.getTimeInMillis();
        // Both bounds are exclusive and no category is filtered. A type-21 row stamped exactly at
        // midnight or at 10:00 therefore does not count.
        String selections = "type=" + 21 + " AND timestamp>" + todayMinMills;
        List<QDetectedResult> results = queryRecords(selections + " AND timestamp<" + todayMaxMills, null);
        return !results.isEmpty();
    }

    /**
     * @return 24小时内最近一次地点记录，若不是进入状态则返回null
     */
    public QUserPlace getLastPlace() {
        // 24 * 60 * 60 * 1000 = 86,400,000 fits in an int, so the window is the last 24 hours
        // counted back from now.
        long todayMinMills = System.currentTimeMillis() - 24 * 60 * 60 * 1000;
        List<QDetectedResult> results = queryRecordsSince(todayMinMills);
        // Rows arrive newest first and motion rows are skipped, so only the newest category-1 row
        // decides. That row is returned if its status is kStatusEnter; otherwise the result is
        // null, even when an older entered place exists.
        for (QDetectedResult result : results) {
            if (result.getCategory() == 1) {
                if (result.getStatus() != QUserPlace.kStatusEnter) {
                    return null;
                }
                // getRecord builds a QUserPlace for every category-1 row, and this cast relies on
                // that.
                return (QUserPlace)result;
            }
        }
        return null;
    }

    /**
     * Both bounds are exclusive and no ORDER BY is given, so rows come back in whatever order
     * SQLite returns them.
     */
    public List<QDetectedResult> queryRecordsBetween(long startTime, long endTime) {
        String selection = "timestamp>" + startTime;
        return queryRecords(selection + " AND timestamp<" + endTime, null);
    }

    private List<QDetectedResult> queryRecordsSince(long timestamp) {
        return queryRecords("timestamp>" + timestamp, "timestamp DESC");
    }

    /**
     * A null selection returns every row. A failure to open gives an empty list, and an exception
     * mid-scan gives the rows read so far. A null from getRecord, for a category other than 0 or
     * 1, is added as it is.
     */
    private synchronized List<QDetectedResult> queryRecords(String selection, String orderBy) {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getReadableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        List<QDetectedResult> mRes = new ArrayList<>();
        if (db == null) {
            return mRes;
        } else {
            String[] columns = {"category", "type", "status", "confidence", "longitude", "latitude", "address", "indoor_loc", "indoor_poi", "timestamp"};
            try {
                Cursor res = db.query("srauto_history", columns, selection, null, null, null, orderBy);
                // moveToFirst handles the first row and moveToNext continues from there. On an
                // empty cursor both return false, so nothing is added.
                if (res.moveToFirst()) {
                    mRes.add(getRecord(res));
                }
                while (res.moveToNext()) {
                    mRes.add(getRecord(res));
                }
                res.close();
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mRes;
        }
    }

    private QDetectedResult getRecord(Cursor res) {
        QDetectedResult record = null;
        try {
            int category = res.getInt(res.getColumnIndexOrThrow("category"));
            int type = res.getInt(res.getColumnIndexOrThrow("type"));
            int status = res.getInt(res.getColumnIndexOrThrow("status"));
            int confidence = res.getInt(res.getColumnIndexOrThrow("confidence"));
            double longitude = res.getDouble(res.getColumnIndexOrThrow("longitude"));
            double latitude = res.getDouble(res.getColumnIndexOrThrow("latitude"));
            String addr = res.getString(res.getColumnIndexOrThrow("address"));
            String indoorLoc = res.getString(res.getColumnIndexOrThrow("indoor_loc"));
            String indoorPOI = res.getString(res.getColumnIndexOrThrow("indoor_poi"));
            long timestamp = res.getLong(res.getColumnIndexOrThrow("timestamp"));
            Location loc = null;
            // getDouble reads NULL as 0.0, so these isNull checks are what tell a missing location
            // from one at 0,0.
            if (!res.isNull(res.getColumnIndexOrThrow("longitude")) && !res.isNull(res.getColumnIndexOrThrow("latitude"))) {
                loc = new Location("");
                loc.setLongitude(longitude);
                loc.setLatitude(latitude);
            }
            if (category == 0) {
                record = new QMotionActivity(type, confidence, timestamp, loc, addr, indoorLoc, indoorPOI);
            }
            else if (category == 1) {
                // Only places get their stored status back. For motion rows the status column is
                // read but not applied.
                record = new QUserPlace(type, confidence, timestamp, loc, addr, indoorLoc, indoorPOI);
                ((QUserPlace) record).setStatus(status);
            }
        } catch (Throwable e) {
            // Any Throwable during mapping yields a null record.
            e.printStackTrace();
            record = null;
        }
        return record;
    }

    public List<QDetectedResult> queryPlaces() {
        // The window is 30 days back, computed in long because DAY_IN_MILLIS is a long. Nothing
        // here is written to favorite_place.
        List<QDetectedResult> results = queryRecordsSince(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS * 30);
        List<QDetectedResult> list = BasicRec.placeRecords(results);
        BasicRec.favoritePlaces(list);
        return list;
    }

    public List<QFavoritePlace> queryFavoritePlaces() {
        List<QFavoritePlace> results = queryFavoritePlacesFromDB();
        // Cached rows come newest timestamp first, so the check below measures from the newest
        // cached place's time.
        if (results.size() > 0) {
            lastFavoriteUpdate = results.get(0).getPlace().getTime();
        }
        long nowTime = System.currentTimeMillis();
        // Example: the newest cached place is at 08:00 and it is now 15:00. That gap is 7 h, which
        // is more than 6 h, so the cache is rebuilt and reread. An empty cache is always rebuilt.
        // If the rebuild yields no places, resetFavoritePlaces keeps the old rows, so the reread
        // can return them.
        if (nowTime - lastFavoriteUpdate > UPDATE_FAVORITE_INTERVAL || results == null || results.isEmpty()) {
            updateFavoritePlaces();
            results = queryFavoritePlacesFromDB();
            // This value is replaced from the newest place time again at the start of the next
            // call, before that call's check.
            lastFavoriteUpdate = nowTime;
        }
        return results;
    }

    /**
     * Reads the cached favorites newest first. Rows that fail to map are skipped here, unlike in
     * the history queries. Any failure returns the rows read so far.
     */
    private synchronized List<QFavoritePlace> queryFavoritePlacesFromDB() {
        List<QFavoritePlace> list = new ArrayList<>();
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String[] cols = {"type", "confidence", "status", "longitude", "latitude", "address", "indoor_loc", "indoor_poi", "stayed_time", "timestamp"};
            Cursor cursor = db.query("favorite_place", cols, null, null, null, null, "timestamp DESC");
            if (cursor.moveToFirst()) {
                QFavoritePlace record = getFavoritePlace(cursor);
                if (record != null) {
                    list.add(record);
                }
            }
            while (cursor.moveToNext()) {
                QFavoritePlace record = getFavoritePlace(cursor);
                if (record != null) {
                    list.add(record);
                }
            }
            cursor.close();
            db.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return list;
    }

    private QFavoritePlace getFavoritePlace(Cursor cursor) {
        QFavoritePlace record = null;
        try {
            int type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
            int confidence = cursor.getInt(cursor.getColumnIndexOrThrow("confidence"));
            int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
            double longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
            double latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
            String addr = cursor.getString(cursor.getColumnIndexOrThrow("address"));
            String indoorLoc = cursor.getString(cursor.getColumnIndexOrThrow("indoor_loc"));
            String indoorPOI = cursor.getString(cursor.getColumnIndexOrThrow("indoor_poi"));
            long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
            // stayed_time holds a Java-serialized List<QTimeRange>. A NULL or empty blob gives a null
            // list, and a blob that does not deserialize drops the whole record.
            byte[] stayedByte = cursor.getBlob(cursor.getColumnIndexOrThrow("stayed_time"));
            // The location is always set, so NULL coordinates come back as 0.0 rather than as a
            // null Location.
            Location loc = new Location("");
            loc.setLongitude(longitude);
            loc.setLatitude(latitude);
            List<QFavoritePlace.QTimeRange> stayedList = null;
            if (stayedByte != null && stayedByte.length != 0) {
                try {
                    ByteArrayInputStream byteArr = new ByteArrayInputStream(stayedByte);
                    ObjectInputStream objStream = new ObjectInputStream(byteArr);
                    stayedList = (List<QFavoritePlace.QTimeRange>) objStream.readObject();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            QUserPlace record1 = new QUserPlace(type, confidence, timestamp, loc, addr, indoorLoc, indoorPOI);
            record1.setStatus(status);
            record = new QFavoritePlace(record1, stayedList);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return record;
    }

    /**
     * Not synchronized: the history read and the table rewrite each take the lock separately, so
     * another write can run between them.
     */
    private void updateFavoritePlaces() {
        // 1000L makes the product a long. 30 days is 2,592,000,000 ms, which would overflow an
        // int.
        List<QDetectedResult> places = queryRecordsSince(System.currentTimeMillis() - 1000L * 3600 * 24 * 30);
        places = BasicRec.placeRecords(places);
        List<QFavoritePlace> favoritePlaces = BasicRec.favoritePlaces(places);
        resetFavoritePlaces(favoritePlaces);
    }

    private synchronized void resetFavoritePlaces(List<QFavoritePlace> favoritePlaces) {
        // An empty or null result leaves the existing favorites untouched instead of clearing
        // them.
        if (favoritePlaces == null || favoritePlaces.size() == 0){
            return;
        }
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (db == null) {
            return;
        }
        // The delete-all and every insert commit together. An exception skips
        // setTransactionSuccessful, so endTransaction rolls back and the previous favorites
        // survive.
        db.beginTransaction();
        try {
            db.delete("favorite_place", null, null);
            for (QFavoritePlace place : favoritePlaces) {
                ContentValues values = new ContentValues();
                values.put("type", place.getPlace().getType());
                values.put("confidence", place.getPlace().getConfidence());
                values.put("status", place.getPlace().getStatus());
                values.put("address", place.getPlace().getAddrJSONString());
                values.put("indoor_loc", place.getPlace().getIndoorLocation());
                values.put("indoor_poi", place.getPlace().getIndoorPOI());
                values.put("timestamp", place.getPlace().getTime());
                Location loc = place.getPlace().getLocation();
                // Without a Location the coordinates stay NULL, which getFavoritePlace reads back
                // as 0.0.
                if(loc != null) {
                    values.put("longitude", loc.getLongitude());
                    values.put("latitude", loc.getLatitude());
                }
                try {
                    ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
                    ObjectOutputStream objOutStream = new ObjectOutputStream(byteOutStream);
                    objOutStream.writeObject(place.getStayedTime());
                    objOutStream.flush();
                    byte[] stayedByte = byteOutStream.toByteArray();
                    values.put("stayed_time", stayedByte);
                    objOutStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                db.insert("favorite_place", null, values);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    final class DbHelper extends SQLiteOpenHelper {
        private static final String DB_NAME = "history_sr.db";
        private static final String HISTORY_TABLE_NAME = "srauto_history";
        private static final String FAVORITE_PLACE_NAME = "favorite_place";
        /**
         * Raising VERSION makes SQLiteOpenHelper call onUpgrade with the stored version on the
         * next open.
         */
        private static final int VERSION = 3;

        public DbHelper(Context context) {
            super(context, DB_NAME, null, VERSION);
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            // A fresh database gets both tables at version 3 directly, so onUpgrade is reached
            // only from older files.
            String sql = "CREATE TABLE " + HISTORY_TABLE_NAME + " (_id INTEGER PRIMARY KEY,category INTEGER,type INTEGER,status INTEGER,confidence INTEGER,longitude REAL,latitude REAL,address TEXT,indoor_loc TEXT,indoor_poi TEXT,timestamp INTEGER)";
            db.execSQL(sql);
            String sql2 = "CREATE TABLE " + FAVORITE_PLACE_NAME + " (_id INTEGER PRIMARY KEY,type INTEGER,confidence INTEGER,status INTEGER,longitude REAL,latitude REAL,address TEXT,indoor_loc TEXT,indoor_poi TEXT,stayed_time BLOB,timestamp INTEGER)";
            db.execSQL(sql2);
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Versions 1 and 2 share one path: add status to history and create favorite_place. On
            // a throw, the break inside the try is skipped and control falls into default, which
            // also ends the switch. The added column goes at the end of the table, which reads
            // tolerate because every column is looked up by name.
            switch (oldVersion) {
                case 1:
                case 2:
                    try {
                        db.execSQL("ALTER TABLE " + HISTORY_TABLE_NAME + " ADD COLUMN status INTEGER");
                        String sql = "CREATE TABLE " + FAVORITE_PLACE_NAME + " (_id INTEGER PRIMARY KEY,type INTEGER,confidence INTEGER,status INTEGER,longitude REAL,latitude REAL,address TEXT,indoor_loc TEXT,indoor_poi TEXT,stayed_time BLOB,timestamp INTEGER)";
                        db.execSQL(sql);
                        break;
                    } catch (Throwable e){
                        e.printStackTrace();
                    }
                default:
                    break;
            }
        }
    }
}
