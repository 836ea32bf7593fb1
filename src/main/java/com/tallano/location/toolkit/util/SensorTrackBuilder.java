/*
 * Both public builders start from newTrack, which stamps a fresh random id, the given version, the
 * current time and the client's device, tenant and product. getLocationTrack attaches the
 * observations as given. getSensorTrack copies each recorded series and then calls resetList on
 * the recorder, so each call hands over what was recorded since the previous one.
 */
package com.tallano.location.toolkit.util;

import com.tallano.location.toolkit.model.ClientInfo;
import com.tallano.location.toolkit.model.LocationTrack;
import com.tallano.location.toolkit.model.Observations;
import com.tallano.location.toolkit.model.SensorDataSeries;
import com.tallano.location.toolkit.sensor.SensorRecorder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Builds what is posted: observations for a position, or the sensor samples recorded so far. */
public class SensorTrackBuilder {

    private static LocationTrack newTrack(ClientInfo clientInfo, String version) {
        LocationTrack track = new LocationTrack();
        // A random UUID per track, so two tracks built in the same millisecond still get different
        // ids.
        track.id = UUID.randomUUID().toString();
        track.version = version;
        track.timestamp = System.currentTimeMillis();
        // With a null clientInfo the device, tenant and product fields stay unset.
        if (clientInfo != null) {
            track.deviceId = clientInfo.deviceId;
            track.tenant = clientInfo.tenant;
            track.product = clientInfo.product;
        }
        return track;
    }

    public static LocationTrack getLocationTrack(ClientInfo clientInfo, Observations observations, String version) {
        LocationTrack track = newTrack(clientInfo, version);
        track.observations = observations;
        return track;
    }

    /** Takes the samples recorded since the last call (copied) and starts a new window. */
    public static LocationTrack getSensorTrack(ClientInfo clientInfo, SensorRecorder recorder, String version) {
        LocationTrack track = newTrack(clientInfo, version);
        List<SensorDataSeries> data = recorder.getSensorData();
        // When the recorder returns null, sensorDatas stays unset and resetList is not called.
        if (data != null) {
            track.sensorDatas = new ArrayList<>();
            // The copy is taken while holding the SensorRecorder class monitor, so it cannot
            // interleave with other code that synchronizes on that class.
            synchronized (SensorRecorder.class) {
                for (SensorDataSeries s : data) {
                    SensorDataSeries copy = new SensorDataSeries();
                    copy.name = s.name;
                    copy.frequency = s.frequency;
                    copy.precision = s.precision;
                    copy.startTime = s.startTime;
                    copy.endTime = s.endTime;
                    // values gets its own list, so later changes to the recorder's list don't
                    // reach the track; the sample objects themselves are shared.
                    copy.values = new ArrayList<>(s.values);
                    track.sensorDatas.add(copy);
                }
            }
            recorder.resetList();
        }
        return track;
    }
}
