/*
 * A plain coordinate holder; LocationResult writes all three fields into its point object.
 */
package com.tallano.location.toolkit.model;

public class GeoPoint {
    public double latitude;
    public double longitude;
    public double altitude;
}
