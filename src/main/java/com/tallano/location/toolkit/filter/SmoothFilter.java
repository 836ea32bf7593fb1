/*
 * Filters a stream of positions. isOutlier tests a new record against the newest record kept in
 * the window, and smooth adds a record to the window and returns a copy placed at the window's
 * weighted mean. Both methods share the window, so a caller checks isOutlier first and passes only
 * accepted records to smooth. reset empties the window, so the next record is never an outlier.
 */
package com.tallano.location.toolkit.filter;

import com.tallano.location.toolkit.model.LocationRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the last windowSize accepted positions. A new position is an outlier when it lies more
 * than maxJump metres from the last one and would need more than maxSpeed m/s to get there;
 * smoothing averages the window, weighting recent and precise positions more.
 */
public class SmoothFilter {
    private double maxJump;
    private final double maxSpeed;
    private int windowSize;
    private final List<LocationRecord> window = new ArrayList<>();

    public SmoothFilter(double maxJump, double maxSpeed, int windowSize) {
        this.maxJump = maxJump;
        this.maxSpeed = maxSpeed;
        this.windowSize = windowSize;
    }

    /**
     * The new values take effect on the next smooth call, and a smaller windowSize trims the
     * window only then.
     */
    void setParams(double maxJump, int windowSize) {
        this.maxJump = maxJump;
        this.windowSize = windowSize;
    }

    boolean isOutlier(LocationRecord r) {
        if (window.isEmpty()) {
            return false;
        }
        LocationRecord last = window.get(window.size() - 1);
        double d = distance(last, r);
        // The gap is clamped to at least one second, so records with equal timestamps do not
        // divide by zero. For example, 300 m in 0.2 s counts as 300 m in 1 s, which is 300 m/s.
        double dt = Math.max(1.0, Math.abs(r.m_time - last.m_time));
        // Both limits must be exceeded. A 500 m jump over 100 s is 5 m/s, so it is accepted
        // whenever maxSpeed is at least 5.
        return d > maxJump && d / dt > maxSpeed;
    }

    LocationRecord smooth(LocationRecord r) {
        // A copy is stored so that later changes to the caller's record do not move the window.
        window.add(copy(r));
        // A windowSize of zero or less still keeps one record.
        while (window.size() > Math.max(1, windowSize)) {
            window.remove(0);
        }
        double lat = 0, lon = 0, total = 0;
        for (int i = 0; i < window.size(); i++) {
            LocationRecord w = window.get(i);
            double acc = Math.max(1.0, w.m_pos_acc);
            // The weight rises with the position in the window, so the newest record counts most,
            // and falls with the square of the accuracy, which is clamped at 1 m. For example,
            // three records with accuracy 10, 10 and 5 weigh 0.01, 0.02 and 0.12.
            double weight = (i + 1) / (acc * acc);
            lat += w.m_lat * weight;
            lon += w.m_lon * weight;
            total += weight;
        }
        // Only latitude and longitude are replaced; time, speed, flags and the other fields come
        // from the new record.
        LocationRecord out = copy(r);
        out.m_lat = lat / total;
        out.m_lon = lon / total;
        return out;
    }

    void reset() {
        window.clear();
    }

    static LocationRecord copy(LocationRecord r) {
        LocationRecord c = new LocationRecord();
        c.m_lat = r.m_lat;
        c.m_lon = r.m_lon;
        c.m_time = r.m_time;
        c.m_speed = r.m_speed;
        c.m_heading = r.m_heading;
        c.m_pos_acc = r.m_pos_acc;
        c.m_error = r.m_error;
        c.m_flags = r.m_flags;
        return c;
    }

    /** metres between two positions (haversine) */
    static double distance(LocationRecord a, LocationRecord b) {
        double dLat = Math.toRadians(b.m_lat - a.m_lat);
        double dLon = Math.toRadians(b.m_lon - a.m_lon);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a.m_lat))
                * Math.cos(Math.toRadians(b.m_lat)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // The Earth radius used is 6371000 m. min stops rounding from pushing h above 1, which
        // would make asin return NaN.
        return 2 * 6371000.0 * Math.asin(Math.sqrt(Math.min(1.0, h)));
    }
}
