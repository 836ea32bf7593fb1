/*
 * Buffers location tracks and serialized geofences in a SQLite file named location.db. The
 * constructor opens the writable database at once and keeps it in a field that every read and
 * write uses. Each method returns an empty list, false or 0 when that handle is unavailable or a
 * step fails, rather than throwing. Track rows are keyed by insertion time in milliseconds and
 * read oldest first. Each failed delivery bumps a per-row timeout counter, and a row is removed on
 * its fourth. A schema version change in either direction drops and recreates only the locations
 * table.
 */
package com.tallano.location.toolkit.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.tallano.location.toolkit.utils.ErrorLogger;
import com.tallano.location.toolkit.util.Logger;
import com.tallano.location.toolkit.utils.PackageUtils;
import com.tallano.location.toolkit.utils.SerializeUtils;
import com.tallano.location.toolkit.model.GeoFence;
import com.tallano.location.toolkit.model.LocationTrack;
import com.tallano.location.toolkit.model.TrackRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocationDatabase extends SQLiteOpenHelper {

    private static final String TAG = "TAG_SQL";

    /**
     * Static and shared by all instances; counts every resetDb call made by any of them.
     */
    public static int resetCount = 0;

    private Context context = null;

    private SQLiteDatabase database;

    /**
     * Version 4 is the schema version; openDatabase runs here, so the onCreate, onUpgrade and
     * onDowngrade callbacks fire during construction.
     */
    public LocationDatabase(Context ctx) {
        super(ctx, "location.db", null, 4);
        this.context = ctx;
        openDatabase();
    }

    /**
     * Returns early if the handle is open. Otherwise it goes through this class's
     * getWritableDatabase, caps the file at 10 * 1024 * 1024 = 10,485,760 bytes and runs the
     * create statements. Any failure is swallowed, which leaves the field null or closed so that
     * callers see the store as unavailable.
     */
    private void openDatabase() {
        try {
            if (database != null && database.isOpen()) {
                return;
            }
            database = getWritableDatabase();
            // Once the file reaches this cap, inserts fail and writeToDB returns false.
            database.setMaximumSize(10 * 1024 * 1024);
            createTables(database);
        } catch (Throwable e) {
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    /**
     * Each statement has its own try block, so a failure on one table does not skip the other. "if
     * not exists" leaves existing tables and rows in place, which lets this run on every open.
     */
    private void createTables(SQLiteDatabase database) {
        try {
            if (database != null && database.isOpen()) {
                // timestamp is the primary key, so a second insert in the same millisecond
                // conflicts and insert returns -1.
                database.execSQL("create table if not exists locations (timestamp INTEGER PRIMARY KEY,location BLOB,sensor BLOB,TYPE TEXT,timeoutcount INTEGER)");
            }
        } catch (Throwable e) {
            ErrorLogger.writeException2File(e);
        }

        try {
            if (database != null && database.isOpen()) {
                // Despite its name, the json column holds the serialized bytes written by
                // addGeoFence.
                database.execSQL("create table if not exists geofence (id TEXT PRIMARY KEY,json TEXT)");
            }
        } catch (Throwable e1) {
            ErrorLogger.writeException2File(e1);
        }
    }

    @Override
    public void close() {
        // super.close closes the helper's cached database; the field is then closed as well if it
        // is still open.
        super.close();
        if (database != null && database.isOpen()) {
            database.close();
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.e(TAG, "sqlite onDowngrade oldVersion:" + oldVersion + " newVersion:" + newVersion);
        // Called while the constructor opens the store, before the field is set.
        database = db;
        resetDb();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.e(TAG, "sqlite onUpgrade oldVersion:" + oldVersion + " newVersion:" + newVersion);
        // No migration happens: resetDb uses the field, so the field is set first. Buffered tracks
        // are lost, while the geofence table is kept because dropTables only drops locations.
        database = db;
        resetDb();
    }

    private void dropTables(SQLiteDatabase database) {
        try {
            if (database != null && database.isOpen()) {
                // Without "if exists", this throws when the table is missing; the error is caught
                // and logged.
                database.execSQL("DROP TABLE locations");
            }
        } catch (Throwable e) {
            ErrorLogger.writeException2File(e);
        }
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        try {
            String packageId = PackageUtils.getPackageId(context);
            String tmpPath = context.getFilesDir().getPath() + "/" + packageId + "/databases/main";
            File file = new File(tmpPath);
            file.mkdirs();
            if (file.exists()) {
                super.getWritableDatabase().execSQL("PRAGMA temp_store_directory='" + tmpPath + "'");
            }
        } catch (Throwable e) {
            ErrorLogger.writeException2File(e);
        }
        return super.getWritableDatabase();
    }

    /**
     * Reopens the store if needed. The location is stored as JSON in the location column with TYPE
     * "json" and timeoutcount 0, and the sensor column is left null. It returns true only when
     * insert returns a row id; a null location or any error gives false.
     */
    public boolean writeToDB(LocationTrack location) {
        if (location != null) {
            try {
                if (database == null || !database.isOpen()) {
                    openDatabase();
                }
                if (database != null && database.isOpen()) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("timestamp", System.currentTimeMillis());
                    contentValues.put("location", location.toJsonString());
                    contentValues.put("TYPE", "json");
                    contentValues.put("timeoutcount", 0);
                    long result = database.insert("locations", "timestamp", contentValues);
                    if (result != -1) {
                        return true;
                    }
                }
            } catch (Throwable e) {
            }
        }
        return false;
    }

    /**
     * Counts by fetching every row and reading the cursor size; the result is 0 if the store is
     * unavailable or the query throws.
     */
    public long getRowCount() {
        long count = 0;
        Cursor cursor = null;
        try {
            if (database != null && database.isOpen()) {
                cursor = database.query("locations",
                        new String[]{"timestamp", "location"},
                        null,
                        null,
                        null,
                        null,
                        null,
                        null);
            }
        } catch (Throwable e) {
        }

        if (cursor != null) {
            try {
                count = cursor.getCount();
            } catch (Throwable e) {
            }
            try {
                cursor.close();
            } catch (Throwable e) {
            }
        }
        return count;
    }

    /**
     * Rows are ordered by timestamp ascending and capped at limit, so limit 50 returns the 50
     * oldest. sensor is null for rows from writeToDB. An error during iteration is logged, and the
     * rows collected so far are returned.
     */
    public List<TrackRecord> readFromDb(int limit) {
        List<TrackRecord> tracks = new ArrayList<TrackRecord>();
        Cursor cursor = null;
        try {
            if (database != null && database.isOpen()) {
                cursor = database.query("locations",
                        new String[]{"timestamp", "location", "sensor", "timeoutcount"},
                        null,
                        null,
                        null,
                        null,
                        "timestamp",
                        String.valueOf(limit));
            }
        } catch (Throwable e) {
        }
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        long timeStamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                        String track = cursor.getString(cursor.getColumnIndex("location"));
                        String sensor = cursor.getString(cursor.getColumnIndex("sensor"));
                        int count = cursor.getInt(cursor.getColumnIndex("timeoutcount"));
                        tracks.add(new TrackRecord(timeStamp, track,sensor,count));
                    }
                }
            } catch (Throwable e) {
                ErrorLogger.writeException2File(e);
            }
            try {
                cursor.close();
            } catch (Throwable e) {
            }
        }
        return tracks;
    }

    /**
     * tracks must not be null. An empty list returns 0 without touching the store. Otherwise the
     * result is the total number of rows deleted by timestamp inside one transaction.
     */
    public int deleteTrackFromDb(List<TrackRecord> tracks) {
        int result = 0;

        if (tracks.size() > 0) {
            try {
                database.beginTransaction();
                for (TrackRecord trackRecord : tracks) {
                    result = result + database.delete("locations",
                            "timestamp =? ", new String[]{String.valueOf(trackRecord.timeStamp)});

                }
                database.setTransactionSuccessful();
            } catch (Throwable e) {
                // The transaction is rolled back, so none of the deletes stay.
                result = 0;
            }
            try {
                // endTransaction runs in its own try block, so it is reached after a failure too;
                // it commits only if setTransactionSuccessful was called.
                database.endTransaction();
            } catch (Throwable e) {
            }
        }

        return result;
    }

    /**
     * Operates on the field, so callers must set it first, as onUpgrade and onDowngrade do. Only
     * the locations table is dropped and recreated.
     */
    public void resetDb() {
        resetCount = resetCount + 1;
        Logger.e(TAG, "resetDb");
        dropTables(database);
        createTables(database);
    }

    public void destroy() {
        close();
    }

    /**
     * Uses each record's count as read, not a fresh value from the store. A record read with count
     * 2 is updated to 3, while one read with count 3 reaches 4 and is deleted. All changes share
     * one transaction, so an exception before setTransactionSuccessful rolls every change back.
     */
    public void updateTimeoutCount(List<TrackRecord> tracks) {

        if (tracks != null && tracks.size() > 0) {
            try {
                database.beginTransaction();
                for (TrackRecord trackRecord : tracks) {
                    if ((trackRecord.count + 1) >= 4) {
                        database.delete("locations",
                                "timestamp =? ", new String[]{String.valueOf(trackRecord.timeStamp)});
                    } else {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("timeoutcount", trackRecord.count + 1);
                        database.update("locations", contentValues, "timestamp =? ",
                                new String[]{String.valueOf(trackRecord.timeStamp)});
                    }
                }
                database.setTransactionSuccessful();
            } catch (Throwable e) {
            }
            try {
                database.endTransaction();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Stores the serialized fence under fence.id and returns false if serialization gives null or
     * no bytes. A duplicate id makes insert return -1, which logs a failure message and returns
     * false. Unlike writeToDB, this never reopens the store.
     */
    public boolean addGeoFence(GeoFence fence) {
        byte[] result = SerializeUtils.toSerializable(fence);
        if (result == null || result.length <= 0) {
            return false;
        }

        if (database != null && database.isOpen()) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("id", fence.id);
            contentValues.put("json", result);

            long rowId = database.insert("geofence", null, contentValues);
            if (rowId != -1) {
                return true;
            } else {
                Logger.e(TAG,"生成geofence失败");
            }
        }
        return false;

    }


    /**
     * Returns true whenever the store is open, even if no row matched fenceID.
     */
    public boolean deleteGeoFence(String fenceID) {
        if (database != null && database.isOpen()) {
            database.delete("geofence", "id=?", new String[]{fenceID});
            Logger.e(TAG,"删除fence成功");
            return true;
        }
        return false;
    }

    public boolean deleteAllGeoFence() {
        if (database != null && database.isOpen()) {
            database.delete("geofence", null, null);
            return true;
        }
        return false;
    }


    /**
     * Counts fences by fetching every id and reading the cursor size; 0 when unavailable or the
     * query fails.
     */
    public long getGeoFenceCount() {
        long count = 0;
        Cursor cursor = null;
        try {
            if (database != null && database.isOpen()) {
                cursor = database.query("geofence",
                        new String[]{"id"},
                        null,
                        null,
                        null,
                        null,
                        null,
                        null);
            }
        } catch (Throwable e) {
        }

        if (cursor != null) {
            try {
                count = cursor.getCount();
            } catch (Throwable e) {
            }
            try {
                cursor.close();
            } catch (Throwable e) {
            }
        }
        return count;
    }

    /**
     * Returns at most 100 fences in no specified order; rows whose bytes do not deserialize are
     * skipped.
     */
    public List<GeoFence> getAllGeoFence() {
        List<GeoFence> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            if (database != null && database.isOpen()) {

                cursor = database.query("geofence",
                        new String[]{"json"},
                        null,
                        null,
                        null,
                        null,
                        null,
                        String.valueOf(100));
            }
        } catch (Throwable e) {
            Logger.e(TAG, Log.getStackTraceString(e));
        }

        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {

                        // Index 0 is the json column, because it is the only column in the
                        // projection.
                        byte[] fence = cursor.getBlob(0);

                        GeoFence geoFence = SerializeUtils.getFromSerializableBytes(fence,GeoFence.class);
                        if (geoFence != null) {
                            list.add(geoFence);
                        }

                    }
                }
            } catch (Throwable e) {
                ErrorLogger.writeException2File(e);
            }
            try {
                cursor.close();
            } catch (Throwable e) {
            }
        }
        return list;
    }
}
