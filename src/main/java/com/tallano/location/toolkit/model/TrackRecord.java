package com.tallano.location.toolkit.model;

/** A row of LocationDatabase's locations table. */
public class TrackRecord {
    public long timeStamp;
    public String track;
    public String sensor;
    public int count;

    public TrackRecord(long timeStamp, String track, String sensor, int count) {
        this.timeStamp = timeStamp;
        this.track = track;
        this.sensor = sensor;
        this.count = count;
    }
}
