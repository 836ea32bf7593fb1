/*
 * Copies a LocationResult's position into a new LocationRecord, turning the timestamp from
 * milliseconds into seconds.
 */
package com.tallano.location.toolkit.util;

import android.location.Location;

import com.tallano.location.toolkit.model.LocationRecord;
import com.tallano.location.toolkit.model.LocationResult;
import com.tallano.location.toolkit.model.PositionInfo;

/** A located result as a filter record; speed and heading come from the GNSS fix when there is one. */
public class LocationConverter {
    public static LocationRecord getLocation(LocationResult result, Location gnss) {
        PositionInfo p = result.location.position;
        LocationRecord r = new LocationRecord();
        r.m_lat = p.point.latitude;
        r.m_lon = p.point.longitude;
        // A timestamp of zero or less falls back to the current clock; either way milliseconds
        // become fractional seconds, so 1500 ms gives 1.5.
        r.m_time = (p.timestamp > 0 ? p.timestamp : System.currentTimeMillis()) / 1000.0;
        r.m_pos_acc = p.accuracy;
        r.m_speed = p.velocity;
        r.m_heading = p.heading;
        // When a fix is given, its speed in metres per second and bearing in degrees replace the
        // values copied above.
        if (gnss != null) {
            r.m_speed = gnss.getSpeed();
            r.m_heading = gnss.getBearing();
        }
        return r;
    }
}
