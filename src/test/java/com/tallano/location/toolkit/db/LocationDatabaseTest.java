/*
 * Robolectric tests that pin down what callers rely on from LocationDatabase. The first test
 * writes two tracks and reads back the oldest. It then reports timeouts until that track is
 * dropped, deletes the remaining track, and adds and removes geofences, checking row counts at
 * each step. The second test leaves a database file with an older schema version at the path the
 * class opens. It expects the class to rebuild that file, so a new track can be written and read
 * back with a zero timeout count.
 */
package com.tallano.location.toolkit.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.tallano.location.toolkit.model.GeoFence;
import com.tallano.location.toolkit.model.LocationTrack;
import com.tallano.location.toolkit.model.TrackRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LocationDatabaseTest {

    @Test
    public void storesReadsCountsDownAndDeletesTracksAndFences() throws Exception {
        LocationDatabase db = new LocationDatabase(RuntimeEnvironment.getApplication());
        for (String id : new String[]{"first", "second"}) {
            LocationTrack track = new LocationTrack();
            track.id = id;
            assertTrue(db.writeToDB(track));
            // The pause separates the two writes in time, and the checks below expect
            // readFromDb(1) to return "first", the earlier of the two.
            Thread.sleep(5);
        }
        assertEquals(2, db.getRowCount());
        List<TrackRecord> rows = db.readFromDb(1);
        assertEquals(1, rows.size());
        // The stored track text is expected to hold the id as a quoted string. Passing the text as
        // the assertion message prints it when the check fails.
        assertTrue(rows.get(0).track, rows.get(0).track.contains("\"first\""));

        // each timeout counts up; the fourth removes the track
        for (int i = 1; i <= 3; i++) {
            // Each pass reads the oldest row again and reports it as timed out, so the stored
            // count is expected to go 1, 2, 3.
            db.updateTimeoutCount(db.readFromDb(1));
            assertEquals(i, db.readFromDb(1).get(0).count);
        }
        // A fourth timeout on the same row is expected to delete it, leaving one row, "second".
        // readFromDb(5) returns just that row even though it asks for up to five.
        db.updateTimeoutCount(db.readFromDb(1));
        assertEquals(1, db.getRowCount());
        assertTrue(db.readFromDb(5).get(0).track.contains("\"second\""));
        // deleteTrackFromDb is expected to return how many rows it removed, here 1.
        assertEquals(1, db.deleteTrackFromDb(db.readFromDb(5)));
        assertEquals(0, db.getRowCount());

        for (String id : new String[]{"home", "school"}) {
            GeoFence fence = new GeoFence();
            fence.id = id;
            // Only latitude and radius are set. The radius check below uses a delta of 0, so 200
            // must come back exactly.
            fence.latitude = 39.9;
            fence.radius = 200;
            assertTrue(db.addGeoFence(fence));
        }
        assertEquals(2, db.getGeoFenceCount());
        assertEquals(200, db.getAllGeoFence().get(1).radius, 0);
        db.deleteGeoFence("home");
        // After "home" is deleted by id, "school" is expected to be the first fence returned.
        assertEquals("school", db.getAllGeoFence().get(0).id);
        db.deleteAllGeoFence();
        assertEquals(0, db.getGeoFenceCount());
    }

    @Test
    public void aStoreFromAnOlderVersionIsRecreatedOnOpen() {
        Application app = RuntimeEnvironment.getApplication();
        File file = app.getDatabasePath("location.db");
        // The databases folder may not exist yet in a fresh Robolectric app, so it is created
        // before the file is opened directly.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("create table locations (timestamp INTEGER PRIMARY KEY,location BLOB)");
        // An old-style locations table with user version 3 stands for a store from an earlier
        // schema. LocationDatabase is expected to rebuild it on open rather than fail on the
        // missing columns.
        old.setVersion(3);
        old.close();

        LocationDatabase db = new LocationDatabase(app);
        assertTrue(db.writeToDB(new LocationTrack()));
        // A count of 0 on the new row shows the rebuilt table has the timeout count column,
        // starting at zero.
        assertEquals(0, db.readFromDb(1).get(0).count);
    }
}
