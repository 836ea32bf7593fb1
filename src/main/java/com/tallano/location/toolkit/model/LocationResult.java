/*
 * Holds one answered position with its request id and turns it into JSON whose nesting follows the
 * model. id and source sit at the top, location holds address and city, position sits inside
 * location, and point sits inside position.
 */
package com.tallano.location.toolkit.model;

import org.json.JSONException;
import org.json.JSONObject;

/** A position answered for one request (id), as delivered to the client and cached. */
public class LocationResult {
    public LocatedData location;
    public String id;
    public String source;

    /**
     * source is not set here and stays null until a caller assigns it. JSONObject.put leaves out
     * keys whose value is null.
     */
    public LocationResult(LocatedData location, String id) {
        this.location = location;
        this.id = id;
    }

    public String toJsonString() {
        try {
            JSONObject json = new JSONObject().put("id", id).put("source", source);
            // A missing location or position leaves that object out instead of failing.
            if (location != null) {
                JSONObject loc = new JSONObject().put("address", location.address).put("city", location.city);
                PositionInfo p = location.position;
                if (p != null) {
                    JSONObject pos = new JSONObject().put("source", p.source).put("timestamp", p.timestamp)
                            .put("velocity", p.velocity).put("accuracy", p.accuracy).put("heading", p.heading)
                            .put("spatialReference", p.spatialReference);
                    if (p.point != null) {
                        pos.put("point", new JSONObject().put("latitude", p.point.latitude)
                                .put("longitude", p.point.longitude).put("altitude", p.point.altitude));
                    }
                    loc.put("position", pos);
                }
                json.put("location", loc);
            }
            return json.toString();
        } catch (JSONException e) {
            // put throws when a double is NaN or infinite, for example an unset accuracy computed
            // as NaN. The whole result then becomes an empty object.
            return "{}";
        }
    }
}
