/*
 * Turns a positioning answer into a LocationResult, with fixed defaults for the optional fields.
 * Bad JSON or a missing latitude or longitude yields null instead of an exception, so callers need
 * only a null check.
 */
package com.tallano.location.toolkit.control;

import com.tallano.location.toolkit.model.GeoPoint;
import com.tallano.location.toolkit.model.LocatedData;
import com.tallano.location.toolkit.model.LocationOptions;
import com.tallano.location.toolkit.model.LocationResult;
import com.tallano.location.toolkit.model.LocationTrack;
import com.tallano.location.toolkit.model.PositionInfo;

import org.json.JSONObject;

/**
 * Reads the positioning answer:
 * {"id", "location": {"address", "city", "position": {"point": {"latitude", "longitude"}, "accuracy",
 * "source", "timestamp", "spatialReference"}}}; null when it holds no position.
 */
public class ResponseParser {

    public static LocationResult parse(String json, LocationOptions options, LocationTrack track) {
        try {
            JSONObject root = new JSONObject(json);
            JSONObject loc = root.optJSONObject("location");
            // A missing location or position object also leaves point null, so all three cases end
            // in the same null result.
            JSONObject pos = loc == null ? null : loc.optJSONObject("position");
            JSONObject point = pos == null ? null : pos.optJSONObject("point");
            if (point == null) {
                return null;
            }
            LocationResult result = new LocationResult(new LocatedData(),
                    root.isNull("id") ? (track != null ? track.id : null) : root.getString("id"));
            result.location.address = loc.isNull("address") ? null : loc.getString("address");
            result.location.city = loc.isNull("city") ? null : loc.getString("city");
            PositionInfo p = new PositionInfo();
            p.point = new GeoPoint();
            // getDouble throws when latitude is missing or not numeric, and the catch turns that
            // into null.
            p.point.latitude = point.getDouble("latitude");
            p.point.longitude = point.getDouble("longitude");
            p.point.altitude = point.optDouble("altitude", 0);
            p.accuracy = pos.optDouble("accuracy", 0);
            // A missing source is taken as "wifi", and a missing spatialReference below as
            // "gcj02".
            p.source = pos.isNull("source") ? "wifi" : pos.getString("source");
            // A missing timestamp becomes the time of parsing, not the time of the fix.
            p.timestamp = pos.optLong("timestamp", System.currentTimeMillis());
            p.velocity = pos.optDouble("velocity", 0);
            p.heading = pos.optDouble("heading", 0);
            p.spatialReference = pos.isNull("spatialReference") ? "gcj02" : pos.getString("spatialReference");
            result.location.position = p;
            // result.source repeats the position's source, so callers need not reach into
            // location.position.
            result.source = p.source;
            return result;
        } catch (Exception e) {
            return null;
        }
    }
}
