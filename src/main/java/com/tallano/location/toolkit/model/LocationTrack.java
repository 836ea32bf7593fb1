/*
 * Builds the JSON body for one posting. The identity fields go at the top. When Observations is
 * present, each kind of observation becomes its own key: gnss, wifis, cells, passive, bluetooths
 * and mock. When sensor series are present, they become a sensors array. Either part may be
 * absent, so the same class carries a positioning request or a sensor track. A null list leaves
 * its key out entirely, while an empty list produces an empty array.
 */
package com.tallano.location.toolkit.model;

import com.tallano.location.toolkit.wifi.WifiNetwork;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/** What is posted to the positioning and trace addresses: observations to locate, or a sensor track. */
public class LocationTrack {
    public String id;
    public String version;
    public long timestamp;
    public String deviceId;
    public String tenant;
    public String product;
    public Observations observations;
    /**
     * Each series becomes one object holding its frequency, precision, time range and scaled
     * integer values.
     */
    public List<SensorDataSeries> sensorDatas;

    public String toJsonString() {
        try {
            JSONObject json = new JSONObject().put("id", id).put("version", version).put("timestamp", timestamp)
                    .put("deviceId", deviceId).put("tenant", tenant).put("product", product);
            Observations o = observations;
            if (o != null) {
                // Observations stores longitude first, so index 0 is longitude and index 1 is
                // latitude.
                if (o.gnss != null && o.gnss.lngLat != null) {
                    json.put("gnss", new JSONObject().put("longitude", o.gnss.lngLat[0]).put("latitude", o.gnss.lngLat[1])
                            .put("altitude", o.gnss.altitude).put("accuracy", o.gnss.accuracy).put("speed", o.gnss.speed)
                            .put("bearing", o.gnss.bearing).put("time", o.gnss.time));
                }
                if (o.wifiObservations != null) {
                    JSONArray wifis = new JSONArray();
                    for (WifiNetwork w : o.wifiObservations) {
                        // connected is true only for the entry whose MAC equals connectedBssid; an
                        // entry with a null MAC is never marked connected.
                        wifis.put(new JSONObject().put("macAddress", w.getMACAddress()).put("ssid", w.ssid)
                                .put("signalStrength", w.rssi).put("frequency", w.frequency)
                                .put("connected", w.getMACAddress() != null && w.getMACAddress().equals(o.connectedBssid)));
                    }
                    json.put("wifis", wifis);
                }
                if (o.cellObservations != null) {
                    JSONArray cells = new JSONArray();
                    for (CellInfo c : o.cellObservations) {
                        cells.put(new JSONObject().put("radioType", c.radioType).put("mcc", c.mcc).put("mnc", c.mnc)
                                .put("lac", c.lac).put("cellId", c.cellId).put("signalStrength", c.signalStrength)
                                .put("registered", c.registered));
                    }
                    json.put("cells", cells);
                }
                // The passive fix is sent only when it has a point, and only its latitude and
                // longitude are sent.
                if (o.passive != null && o.passive.point != null) {
                    json.put("passive", new JSONObject().put("latitude", o.passive.point.latitude)
                            .put("longitude", o.passive.point.longitude));
                }
                if (o.blueToothObservations != null) {
                    JSONArray bts = new JSONArray();
                    for (BlueToothDevice b : o.blueToothObservations) {
                        bts.put(new JSONObject().put("macAddress", b.mac).put("signalStrength", b.rssi));
                    }
                    json.put("bluetooths", bts);
                }
                // mock is always written when observations exist, including when it is false.
                json.put("mock", o.isMocking);
            }
            if (sensorDatas != null) {
                JSONArray sensors = new JSONArray();
                for (SensorDataSeries s : sensorDatas) {
                    sensors.put(new JSONObject().put("name", s.name).put("frequency", s.frequency)
                            .put("precision", s.precision).put("startTime", s.startTime).put("endTime", s.endTime)
                            .put("values", new JSONArray(s.values)));
                }
                json.put("sensors", sensors);
            }
            return json.toString();
        } catch (JSONException e) {
            // A NaN or infinite double anywhere, such as a GNSS accuracy, makes put throw. The
            // whole track then becomes "{}" and every observation is lost.
            return "{}";
        }
    }
}
