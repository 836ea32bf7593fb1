/*
 * Runs one processor through a short sequence of fixes and checks three outcomes. A 22 m step is
 * accepted and smoothed. A sudden 5 km jump is flagged with m_error 1. The same jump is accepted
 * at its raw position once it has been seen five times running.
 */
package com.tallano.location.toolkit.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tallano.location.toolkit.model.LocationRecord;

import org.junit.Test;

/** The filter chain as BaseServiceController builds it. */
public class LocationProcessorTest {

    private static LocationRecord at(double lat, double lon, double time) {
        LocationRecord r = new LocationRecord();
        r.m_lat = lat;
        r.m_lon = lon;
        r.m_time = time;
        // Every fix reports the same 30 m accuracy, so only position and time change between
        // calls.
        r.m_pos_acc = 30;
        return r;
    }

    @Test
    public void smoothsNearbyFixesRejectsJumpsAndFollowsAMoveThatPersists() {
        FusionModel fusion = new FusionModel(new SmoothFilter(500, 35, 8), new SmoothFilter(50, 35, 4),
                new NoiseFilter(2, 5, 600), new NoiseFilter(0.1, 5, 600), 0.3, 5);
        LocationProcessor processor = new LocationProcessor(fusion, 500, 8);
        processor.setCascadeFilterParams(500, 8, 0.3, 5);

        assertEquals(0, processor.processLocationRecord(at(39.9000, 116.4000, 0)).m_error);
        LocationRecord second = processor.processLocationRecord(at(39.9002, 116.4000, 10));
        assertEquals(0, second.m_error);
        assertTrue(second.isValid(LocationRecord.FLAG_FILTERED));
        // The filtered latitude lies strictly between the two raw fixes, about 0.0002° or 22 m
        // apart, which shows smoothing pulled the new point back toward the first.
        assertTrue(second.m_lat > 39.9000 && second.m_lat < 39.9002);

        // 5 km in one second: rejected, until it has been seen five times in a row
        for (int i = 1; i < 5; i++) {
            LocationRecord jump = processor.processLocationRecord(at(39.9450, 116.4000, 10 + i));
            assertEquals(1, jump.m_error);
            assertTrue(jump.isValid(LocationRecord.FLAG_FILTERED));
        }
        LocationRecord moved = processor.processLocationRecord(at(39.9450, 116.4000, 15));
        assertEquals(0, moved.m_error);
        // The fifth sighting keeps its raw latitude to within 1e-6, so the processor moved to the
        // new place instead of averaging across the 5 km gap.
        assertEquals(39.9450, moved.m_lat, 1e-6);
    }
}
