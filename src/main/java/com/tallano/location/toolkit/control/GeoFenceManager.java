/*
 * A process-wide singleton shared by LocationService and GeoFenceController; all public methods
 * are synchronized on it. init binds a LocationDatabase, tryOfflineCreateFence adds fences to it,
 * and checkLocation, run on each position, compares the position with every stored fence. The
 * in-or-out state per fence lives only in memory.
 */
package com.tallano.location.toolkit.control;

import android.content.Context;
import android.text.TextUtils;

import com.tallano.location.toolkit.db.LocationDatabase;
import com.tallano.location.toolkit.model.GeoFence;
import com.tallano.location.toolkit.model.GeoPoint;
import com.tallano.location.toolkit.model.LocationResult;
import com.tallano.location.toolkit.util.ClientMessenger;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fences kept in LocationDatabase's geofence table, at most MAX_FENCE_COUNT of them. Each position
 * is checked against them; entering (1) or leaving (2) a fence is reported to the client (what=17).
 */
public class GeoFenceManager {
    public static final int MAX_FENCE_COUNT = 10;
    private static final GeoFenceManager sInstance = new GeoFenceManager();
    private LocationDatabase database;
    private Context context;
    /**
     * The last known in/out state per fence id. It is cleared whenever the database is replaced,
     * so after a rebuild the first check starts fresh.
     */
    private final Map<String, Boolean> inside = new ConcurrentHashMap<>();

    public static GeoFenceManager getInstance() {
        return sInstance;
    }

    public synchronized void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Repeated calls with the same application context keep the database and fence states; a
        // different context starts over.
        if (database == null || this.context != app) {
            this.context = app;
            database = new LocationDatabase(app);
            inside.clear();
        }
    }

    /** The fence's id, or null when the fence cannot be kept (too many fences). */
    public synchronized String tryOfflineCreateFence(GeoFence fence) {
        // With 10 fences already stored the new one is refused; a fence before init is refused as
        // well.
        if (database == null || database.getGeoFenceCount() >= MAX_FENCE_COUNT) {
            return null;
        }
        if (TextUtils.isEmpty(fence.id)) {
            // The caller's fence object gets the id, so it can match later what=17 events to it.
            fence.id = UUID.randomUUID().toString();
        }
        return database.addGeoFence(fence) ? fence.id : null;
    }

    public synchronized void checkLocation(LocationResult result) {
        if (database == null || result == null || result.location == null || result.location.position == null
                || result.location.position.point == null) {
            return;
        }
        GeoPoint p = result.location.position.point;
        for (GeoFence fence : database.getAllGeoFence()) {
            // The distance is in metres, and being exactly on the radius counts as inside.
            boolean in = distance(p.latitude, p.longitude, fence.latitude, fence.longitude) <= fence.radius;
            Boolean was = inside.put(fence.id, in);
            // The first time a fence is checked, only being inside is reported, as 1; being
            // outside is recorded silently. After that only a change is reported, for example out,
            // out, in sends one event with 1.
            if (was == null ? in : was != in) {
                ClientMessenger.getInstance().sendFenceEventToClient(fence.id, in ? 1 : 2);
            }
        }
    }

    /**
     * This is the haversine great-circle distance on a 6371000 m sphere; min(1.0, h) keeps
     * rounding from pushing asin's argument above 1. Example: 0.001° of latitude gives about 111
     * m.
     */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000.0 * Math.asin(Math.sqrt(Math.min(1.0, h)));
    }
}
