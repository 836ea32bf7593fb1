/*
 * LocationProcessor feeds it one LocationRecord at a time. Its state is the last fused output and
 * the count of rejections in a row; reset clears both and all four filters. setParams changes only
 * the coarse filter's jump limit and window, never the fine filter's.
 */
package com.tallano.location.toolkit.filter;

import com.tallano.location.toolkit.model.LocationRecord;

/**
 * Joins the filters: rejects jumps (coarse for every position, fine as well for positions better
 * than 50 m), smooths the position with the filter that fits its accuracy, blends it with the last
 * output (blend is the last output's weight) and derives speed and heading. After maxRejects
 * rejections in a row the device is taken to have moved and the state starts again.
 */
public class FusionModel {
    private final SmoothFilter coarse;
    private final SmoothFilter fine;
    private final NoiseFilter speedNoise;
    private final NoiseFilter accelNoise;
    /**
     * Package-private so LocationProcessor can pass the current blend and maxRejects back through
     * setParams.
     */
    double blend;
    int maxRejects;
    private LocationRecord last;
    private int rejects = 0;

    public FusionModel(SmoothFilter coarse, SmoothFilter fine, NoiseFilter speedNoise, NoiseFilter accelNoise,
                       double blend, int maxRejects) {
        this.coarse = coarse;
        this.fine = fine;
        this.speedNoise = speedNoise;
        this.accelNoise = accelNoise;
        this.blend = blend;
        this.maxRejects = maxRejects;
    }

    void setParams(double maxJump, int windowSize, double blend, int maxRejects) {
        coarse.setParams(maxJump, windowSize);
        this.blend = blend;
        this.maxRejects = maxRejects;
    }

    /** The fused record, or null when r is rejected as an outlier. */
    LocationRecord update(LocationRecord r) {
        // An accuracy of 0 or below counts as unknown and gets only the coarse check, as does
        // anything worse than 50 m.
        boolean precise = r.m_pos_acc > 0 && r.m_pos_acc <= 50;
        if (coarse.isOutlier(r) || (precise && fine.isOutlier(r))) {
            // Example with maxRejects 3: the first two outliers in a row return null and the third
            // resets the state and is accepted. With maxRejects 1 or less, every outlier resets at
            // once.
            if (++rejects < maxRejects) {
                return null;
            }
            reset();
        }
        rejects = 0;
        // Smoothing uses the same filter that judged precision, so coarse and fine keep separate
        // windows.
        LocationRecord out = (precise ? fine : coarse).smooth(r);
        if (last != null) {
            // Example with blend 0.3, last latitude 30.0 and smoothed 30.001: 0.3·30.0 +
            // 0.7·30.001 = 30.0007.
            out.m_lat = blend * last.m_lat + (1 - blend) * out.m_lat;
            out.m_lon = blend * last.m_lon + (1 - blend) * out.m_lon;
            // When dt is 0 or negative (duplicate or out-of-order times), the speed is left as
            // smoothing produced it.
            double dt = r.m_time - last.m_time;
            double d = SmoothFilter.distance(last, out);
            if (dt > 0) {
                // A reported speed is preferred, and distance over time is used only when none is
                // given. The change in speed is then limited by accelNoise before speedNoise
                // limits the speed itself, and the speed is floored at 0.
                double speed = r.m_speed > 0 ? r.m_speed : d / dt;
                double accel = accelNoise.filter((speed - last.m_speed) / dt, r.m_time);
                out.m_speed = Math.max(0, speedNoise.filter(last.m_speed + accel * dt, r.m_time));
            }
            // Below a distance of 1 the bearing would be mostly noise, so the heading is left as
            // smoothing produced it.
            if (d > 1) {
                double y = Math.sin(Math.toRadians(out.m_lon - last.m_lon)) * Math.cos(Math.toRadians(out.m_lat));
                double x = Math.cos(Math.toRadians(last.m_lat)) * Math.sin(Math.toRadians(out.m_lat))
                        - Math.sin(Math.toRadians(last.m_lat)) * Math.cos(Math.toRadians(out.m_lat))
                        * Math.cos(Math.toRadians(out.m_lon - last.m_lon));
                // This is the initial bearing from the last output to this one, in degrees
                // clockwise from north; +360 and % 360 turn atan2's -180..180 into 0..360.
                out.m_heading = (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
            }
        } else {
            // After a reset, or on the first record, there is no previous point, so only the
            // reported speed, floored at 0, seeds the speed filter.
            out.m_speed = speedNoise.filter(Math.max(0, r.m_speed), r.m_time);
        }
        last = out;
        return SmoothFilter.copy(out);
    }

    void reset() {
        coarse.reset();
        fine.reset();
        speedNoise.reset();
        accelNoise.reset();
        last = null;
        rejects = 0;
    }
}
