/*
 * A plain holder that LocationResult.toJsonString nests under the location key.
 */
package com.tallano.location.toolkit.model;

/** A located position with the place it is named after. */
public class LocatedData {
    public PositionInfo position;
    public String address;
    public String city;
}
