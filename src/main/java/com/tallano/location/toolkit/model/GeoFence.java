/*
 * A serializable data holder with public, unvalidated fields, so nothing here stops a zero or
 * negative radius.
 */
package com.tallano.location.toolkit.model;

import java.io.Serializable;

/** A circular fence: entering or leaving it is reported to the client. */
public class GeoFence implements Serializable {
    private static final long serialVersionUID = 1L;
    public String id;
    public String name;
    public double latitude;
    public double longitude;
    /** metres */
    public double radius;
}
