/*
 * A synchronized front for FusionModel, so concurrent callers can't interleave updates of its
 * state. A rejected record is returned as the caller's own object, marked, instead of as null, so
 * every input yields a record.
 */
package com.tallano.location.toolkit.filter;

import com.tallano.location.toolkit.model.LocationRecord;

/**
 * Runs each located record through the fusion model. The record returned carries
 * LocationRecord.FLAG_FILTERED; m_error is 0 when it was accepted (with the fused values) and 1 when
 * it was rejected as an outlier.
 */
public class LocationProcessor {
    private final FusionModel fusion;

    public LocationProcessor(FusionModel fusion, double maxJump, int windowSize) {
        this.fusion = fusion;
        // The constructor applies maxJump and windowSize but keeps the blend and maxRejects that
        // the FusionModel was built with.
        fusion.setParams(maxJump, windowSize, fusion.blend, fusion.maxRejects);
    }

    /** The coarse filter's jump limit and window, and the fusion's blend and rejection limit. */
    public void setCascadeFilterParams(double maxJump, int windowSize, double blend, int maxRejects) {
        fusion.setParams(maxJump, windowSize, blend, maxRejects);
    }

    public synchronized LocationRecord processLocationRecord(LocationRecord record) {
        if (record == null) {
            // A null input is passed through without touching the fusion state.
            return null;
        }
        LocationRecord out = fusion.update(record);
        if (out == null) {
            record.m_flags |= LocationRecord.FLAG_FILTERED;
            // The input itself is changed in place, so the caller's reference carries the flag and
            // the error too.
            record.m_error = 1;
            return record;
        }
        out.m_flags |= LocationRecord.FLAG_FILTERED;
        out.m_error = 0;
        return out;
    }

    public synchronized void reset() {
        fusion.reset();
    }
}
