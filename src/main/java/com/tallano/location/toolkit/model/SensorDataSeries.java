package com.tallano.location.toolkit.model;

import java.util.List;

/** One sensor's samples: x, y, z triples scaled to integers by 10^precision. */
public class SensorDataSeries {
    public String name;
    public int frequency;
    public int precision;
    public long startTime;
    public long endTime;
    public List<Integer> values;
}
