/*
 * A mutable record passed between filters; SmoothFilter.copy copies every field.
 */
package com.tallano.location.toolkit.model;

/** A position as the filters see it: degrees, seconds, metres, m/s. */
public class LocationRecord {
    /** set once a LocationProcessor has judged the record; m_error then tells whether it was rejected */
    public static final int FLAG_FILTERED = 256;
    public double m_lat;
    public double m_lon;
    public double m_time;
    public double m_speed;
    public double m_heading;
    public double m_pos_acc;
    public int m_error;
    public int m_flags;

    /**
     * True when any bit of flag is set. With FLAG_FILTERED, it tells whether a processor has
     * already judged the record.
     */
    public boolean isValid(int flag) {
        return (m_flags & flag) != 0;
    }
}
