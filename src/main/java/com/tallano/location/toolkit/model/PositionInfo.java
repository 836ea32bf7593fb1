package com.tallano.location.toolkit.model;

public class PositionInfo {
    public GeoPoint point;
    public String source;
    public long timestamp;
    public double velocity;
    public double accuracy;
    public double heading;
    public String spatialReference;
}
