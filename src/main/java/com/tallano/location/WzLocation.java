/*
 * A plain holder filled field by field in WzLocationClient.onReply from a what=4 reply; missing
 * keys leave 0 or null.
 */
package com.tallano.location;

/** A location as the app gets it from WzLocationClient (GCJ-02 degrees, time in ms). */
public class WzLocation {
    public double latitude;
    public double longitude;
    public String address;
    public String city;
    public long time;
}
