/*
 * Serializable request settings with these defaults: 2000 ms between locations, at most 30 Wi-Fi
 * entries, 20 sensor samples a second, tracks of up to ten minutes, and a 10 s HTTP timeout.
 */
package com.tallano.location.toolkit.model;

import java.io.Serializable;

/** What the client asks of the service; sent serialized as BUNDLE_OPTION with what=7. */
public class LocationOptions implements Serializable {
    private static final long serialVersionUID = 1L;
    /** 0 once (OnceController), 1 continuous (WifiLocationController), 2 fences (GeoFenceController) */
    public int serviceMode = 0;
    public LocationMode locationMode = LocationMode.HIGHT_ACCURACY;
    /** ms between locations */
    public int interval = 2000;
    public boolean isLocateOnce = false;
    public boolean isCanLockLocation = false;
    public boolean allowWifiScan = true;
    public boolean isNeedLocationid = false;
    public boolean isUsingSensor = false;
    /**
     * Observations treats zero or less as no limit on the Wi-Fi list.
     */
    public int wifiListMaxCount = 30;
    /** sensor samples a second */
    public int frequency = 20;
    /** ms a sensor track may run before it is posted */
    public long sensorMaxLength = 10 * 60 * 1000;
    public int httpTimeout = 10000;
    public String deviceId;
    public String userId;
    public String traceUrl;
    public String reportUrls;
}
