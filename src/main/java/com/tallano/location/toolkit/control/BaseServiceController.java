/*
 * Drives a periodic location cycle from Wi-Fi, cell, GNSS, passive and Bluetooth sources. On each
 * tick, process takes the latest Wi-Fi scan and removes repeated MACs. collectObservations then
 * gathers what the current LocationMode allows and sets the has* flags. Error 1005 is sent when
 * nothing was found; otherwise the observations go to the subclass's handleObservations once
 * privacy consent is given, and checkLocationMode turns the has* flags into 1002 errors.
 * requestPosition is the shared back end: it posts a sensor track to the positioning service,
 * parses the reply, optionally filters it through LocationProcessor, then caches it and pushes it
 * to the client.
 */
package com.tallano.location.toolkit.control;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.text.TextUtils;

import com.tallano.location.toolkit.filter.FusionModel;
import com.tallano.location.toolkit.filter.LocationProcessor;
import com.tallano.location.toolkit.filter.NoiseFilter;
import com.tallano.location.toolkit.filter.SmoothFilter;
import com.tallano.location.toolkit.gnss.GnssTracker;
import com.tallano.location.toolkit.gnss.PassiveLocationProvider;
import com.tallano.location.toolkit.sensor.MockDetector;
import com.tallano.location.toolkit.util.ClientMessenger;
import com.tallano.location.toolkit.util.CoordinateUtils;
import com.tallano.location.toolkit.util.LocationCache;
import com.tallano.location.toolkit.util.LocationConverter;
import com.tallano.location.toolkit.util.Logger;
import com.tallano.location.toolkit.util.ParamUtils;
import com.tallano.location.toolkit.util.PrivacyUtils;
import com.tallano.location.toolkit.util.SensorTrackBuilder;
import com.tallano.location.toolkit.util.UrlUtils;
import com.tallano.location.toolkit.model.BlueToothDevice;
import com.tallano.location.toolkit.model.CellInfo;
import com.tallano.location.toolkit.model.GeoPoint;
import com.tallano.location.toolkit.model.LocatedData;
import com.tallano.location.toolkit.model.LocationMode;
import com.tallano.location.toolkit.model.LocationOptions;
import com.tallano.location.toolkit.model.LocationRecord;
import com.tallano.location.toolkit.model.LocationResult;
import com.tallano.location.toolkit.model.LocationTrack;
import com.tallano.location.toolkit.model.Observations;
import com.tallano.location.toolkit.model.PositionInfo;
import com.tallano.location.toolkit.task.HttpClient;
import com.tallano.location.toolkit.task.HttpResponse;
import com.tallano.location.toolkit.telephony.CellInfoUtils;
import com.tallano.location.toolkit.telephony.DefaultTelephonyStatusMonitor;
import com.tallano.location.toolkit.telephony.TelephonyStatusMonitor;
import com.tallano.location.toolkit.wifi.WifiNetwork;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Implements FirstScanCallback so the Wi-Fi controller it owns can restart this controller's
 * schedule once the first scan result exists.
 */
public abstract class BaseServiceController extends BaseController implements Controller,
        WifiController.FirstScanCallback {
    protected Context context;
    protected WifiController wifiController;
    protected GnssTracker gnssProvider;
    protected PassiveLocationProvider passiveLocator;
    protected TelephonyStatusMonitor telephonyMonitor;
    protected BlueToothController blueToothController;
    protected boolean hasWifi = false;
    protected boolean hasGnss = false;
    protected boolean hasCell = false;
    protected boolean hasBlueTooth = false;
    protected volatile boolean extraFlag = false;
    /**
     * The interval passed to start, kept so onFirstScan can restart the schedule with the same
     * period.
     */
    protected int requestInterval = 0;
    /**
     * Set by the first onFirstScan after a start and cleared in stop, so each run restarts its
     * schedule at most once.
     */
    protected volatile boolean firstScanDone = false;
    /**
     * Holds the Bluetooth devices from the latest collectObservations pass; the same list instance
     * is refilled each pass and is what INDOORS_BE observations point to.
     */
    private List<BlueToothDevice> smoothedEntries = new ArrayList<>();

    private SmoothFilter coarseFilter;
    private SmoothFilter fineFilter;
    private NoiseFilter speedNoise;
    private NoiseFilter accelNoise;
    private FusionModel fusion;
    private LocationProcessor locationProcessor;

    public BaseServiceController(Context context, Looper looper) {
        this.context = context;
        wifiController = new WifiController();
        wifiController.init(context, this);
        if (gnssProvider == null) {
            gnssProvider = new GnssTracker(context.getApplicationContext(), looper);
        }
        if (telephonyMonitor == null) {
            telephonyMonitor = DefaultTelephonyStatusMonitor.getInstance(context.getApplicationContext());
        }
        // Until start supplies the caller's options, default options with a 5000 ms interval drive
        // the screen receiver, the Bluetooth controller and the Wi-Fi scanning that begins here.
        // Wi-Fi results can therefore already exist when start is called.
        locationOptions = new LocationOptions();
        locationOptions.interval = 5000;
        ScreenStateReceiver.getInstance().register(context, locationOptions);
        blueToothController = new BlueToothController(context, locationOptions);
        blueToothController.init(clientInfo);
        wifiController.start(500, 0, locationOptions);

        // Two smoothing filters and two noise filters are combined into one FusionModel inside the
        // LocationProcessor. applyLocationFilter runs each result through that processor, and stop
        // and resetOnWifiFix reset it.
        this.coarseFilter = new SmoothFilter(500, 35, 8);
        this.fineFilter = new SmoothFilter(50, 35, 4);
        this.speedNoise = new NoiseFilter(2,5,600);
        this.accelNoise = new NoiseFilter(0.1,5,600);
        this.fusion = new FusionModel(coarseFilter, fineFilter,speedNoise, accelNoise, 0.3,5);
        this.locationProcessor = new LocationProcessor(
                fusion, 500, 8);
        this.locationProcessor.setCascadeFilterParams(500, 8, 0.3, 5);
    }

    @Override
    public void start(int interval, int delay, LocationOptions locationOptions) {
        if (isRunning()) {
            return;
        }
        // The base schedule starts with a fixed 5000 ms first delay, which onFirstScan later
        // replaces with a zero delay. The listeners below are started even if the base start left
        // the controller stopped because the screen was off. An exception ends the remaining steps
        // without any report.
        try {
            requestInterval = interval;
            this.locationOptions = locationOptions;
            super.start(requestInterval, 5000, locationOptions);
            gnssProvider.startListening();
            telephonyMonitor.startListen();
            wifiController.start(500, 0, locationOptions);
            blueToothController.start(500, 0, locationOptions);
            resetOnWifiFix();
        } catch (Exception e) {
        }
    }

    @Override
    public void stop() {
        if (!isRunning()) {
            return;
        }
        try {
            // The base stop runs first so that no further tick calls process while the sources
            // below are torn down.
            super.stop();
            if (gnssProvider != null) {
                gnssProvider.stopListening();
            }
            if (wifiController != null) {
                wifiController.stop();
            }
            if (telephonyMonitor != null) {
                telephonyMonitor.stop();
            }

            if (blueToothController != null) {
                blueToothController.stop();
            }
            if (passiveLocator != null) {
                passiveLocator.stopListening();
            }
            if (locationProcessor != null) {
                locationProcessor.reset();
            }
            // Cleared so that the next start's first Wi-Fi scan triggers the zero-delay restart
            // again.
            firstScanDone = false;
        } catch (Exception e) {
        }

    }

    @Override
    public void onDestroy() {
        // The sub-controllers are destroyed here directly because stop below returns at once when
        // this controller is not running, and would then skip them.
        if (wifiController != null) {
            wifiController.onDestroy();
        }
        if (blueToothController != null) {
            blueToothController.onDestroy();
        }
        if (telephonyMonitor != null) {
            telephonyMonitor.stop();
        }
        stop();
        // The screen receiver registered in the constructor is released only here, not in stop.
        ScreenStateReceiver.getInstance().unregister(context);
    }

    @Override
    public void process() {
        if (!isRunning()) {
            return;
        }
        try {
            Vector<WifiNetwork> wifiNetworks = wifiController.getLastWifiNetworks();
            // The Vector returned is the Wi-Fi controller's stored scan list, so duplicates are
            // removed from that shared list in place.
            wifiNetworks = dedupeWifi(wifiNetworks);
            Observations observations = collectObservations(wifiNetworks);
            if (observations == null) {
                return;
            }
            // Error 1005 is sent when every source is empty: no Wi-Fi, no cell, GNSS without
            // coordinates and no Bluetooth entries. checkLocationMode is skipped in that case.
            if ((observations.wifiObservations == null || observations.wifiObservations.size() == 0)
                    && (observations.cellObservations == null || observations.cellObservations.size() == 0)
                    && (observations.gnss == null || observations.gnss.lngLat == null)
                    && (observations.blueToothObservations == null || observations.blueToothObservations.size() == 0)) {
                ClientMessenger.getInstance().sendErrorToClient(1005);
                return;
            }
            // Observations reach the subclass only after privacy consent, but checkLocationMode
            // still runs without it.
            if (PrivacyUtils.getIsAgree(context)) {
                handleObservations(wifiNetworks, observations);
            }
            checkLocationMode();
        } catch (Exception e) {
        }
    }

    /**
     * Reports 1002 when the sources the mode depends on were all absent in the last
     * collectObservations pass. For example, BATTERY_SAVING with neither Wi-Fi nor cell reports
     * 1002 even if GNSS is present.
     */
    private void checkLocationMode() {
        if (locationOptions.locationMode == LocationMode.HIGHT_ACCURACY && (!hasWifi && !hasCell && !hasGnss)) {
            ClientMessenger.getInstance().sendErrorToClient(1002);
        } else if (locationOptions.locationMode == LocationMode.BATTERY_SAVING && (!hasWifi && !hasCell)) {
            ClientMessenger.getInstance().sendErrorToClient(1002);
        } else if (locationOptions.locationMode == LocationMode.DEVICE_SENSORS && !hasGnss) {
            ClientMessenger.getInstance().sendErrorToClient(1002);
        } else if (locationOptions.locationMode == LocationMode.INDOORS_BE && !hasBlueTooth) {
            ClientMessenger.getInstance().sendErrorToClient(1002);
        }
        // One-shot requests stop after the first cycle that reaches this check.
        if (locationOptions != null && locationOptions.isLocateOnce) {
            stop();
        }
    }

    private Vector<WifiNetwork> dedupeWifi(Vector<WifiNetwork> wifiNetworks) {
        if (wifiNetworks == null) {
            return null;
        }
        removeDuplicateMacs(wifiNetworks);
        return wifiNetworks;
    }

    /**
     * Keeps the first network seen for each MAC and removes later ones through the iterator, so A,
     * B, A becomes A, B. A HashSet accepts one null, so a second null MAC is removed as well.
     */
    private void removeDuplicateMacs(Vector<WifiNetwork> wifiNetworks) {
        Set<String> macSeen = new HashSet<>();
        // 遍历并移除重复MAC的项
        for (Iterator<WifiNetwork> iterator = wifiNetworks.iterator(); iterator.hasNext(); ) {
            WifiNetwork wifi = iterator.next();
            if (!macSeen.add(wifi.getMACAddress())) { // 如果MAC已存在，则移除
                iterator.remove();
            }
        }
    }

    /**
     * Called by subclasses with collected observations. In DEVICE_SENSORS mode it never contacts
     * the server and answers from the last GNSS fix, using 404 as the error when there is no fix.
     */
    protected void requestPosition(Observations observations) {
        if (locationOptions != null && locationOptions.locationMode == LocationMode.DEVICE_SENSORS) {
            sendGnssFallback(404, "id");
            return;
        }
        LocationTrack track = SensorTrackBuilder.getLocationTrack(clientInfo, observations, "5.4.0");
        String url = "https://api.positioning.example/positioning/scenario/v1/scenarios";
        // serviceMode 0 or 2 replaces the default endpoint with the configured trace URL; any
        // other value keeps the default.
        if (locationOptions.serviceMode == 0 || locationOptions.serviceMode == 2) {
            url = UrlUtils.getTraceUrl(context, locationOptions.traceUrl);
        }

        url += "?access_key=" + clientInfo.apiKey;
        url = ParamUtils.getUrl(url, locationOptions, clientInfo);
        // The response comes back from this call, so the thread running requestPosition waits on
        // the network.
        HttpResponse result = HttpClient.request(url, "POST", 10000, track.toJsonString(),
                true);
        // A failed request forwards the HTTP status itself as the client error, so a code such as
        // 500 reaches the client unchanged.
        if (result.code != 200 || TextUtils.isEmpty(result.jsonData)) {
            ClientMessenger.getInstance().sendErrorToClient(result.code);
            return;
        }
        LocationResult wzLocationResult = ResponseParser.parse(result.jsonData, locationOptions, track);

        if (wzLocationResult == null || wzLocationResult.location == null || wzLocationResult.location.position == null
                || wzLocationResult.location.position.point == null) {
            ClientMessenger.getInstance().sendErrorToClient(404);
            return;
        }

        handleResult(wzLocationResult);

        // Only modes other than NORMAL_MODE go through the fusion filter, which may reject the
        // result and lead to the 404 below.
        if (locationOptions.locationMode != LocationMode.NORMAL_MODE) {
            Location gnssLocation = null;
            if (gnssProvider != null) {
                gnssLocation = gnssProvider.getLastKnownLocation();
            }
            wzLocationResult = applyLocationFilter(wzLocationResult, gnssLocation);
        }
        if (wzLocationResult == null) {
            ClientMessenger.getInstance().sendErrorToClient(404);
            return;
        }
        // The track id is cached only when isNeedLocationid is set; otherwise an empty id is
        // stored.
        LocationCache.cacheLastWzlocation(wzLocationResult.toJsonString(), locationOptions.isNeedLocationid ? track.id : "", context, "com.tallano.location.appkey");
        ClientMessenger.getInstance().sendLocationToClient(wzLocationResult);

        reportToServer();
    }


    /**
     * Recomputes the four has* flags from scratch on every call, so checkLocationMode in process
     * sees the latest pass. The mode decides what goes into the observations, while the flags
     * record what was available.
     */
    private Observations collectObservations(Vector<WifiNetwork> wifiNetworks) {
        hasWifi = false;
        hasGnss = false;
        hasCell = false;
        hasBlueTooth = false;
        boolean isMocking = false;
        boolean isGnssEnabledMode = isGnssEnabledMode();
        // hasGnss only needs a last known fix, in any mode. A mocked fix sends error 1006 but is
        // still used, and isMocking is passed on in the observations.
        if (gnssProvider != null && gnssProvider.getLastKnownLocation() != null) {
            hasGnss = true;
            isMocking = MockDetector.getIsMocking(gnssProvider.getLastKnownLocation(),context);
            if (MockDetector.getIsMocking(gnssProvider.getLastKnownLocation(),context)) {
                ClientMessenger.getInstance().sendErrorToClient(1006);
            }
        }
        if (wifiNetworks != null && wifiNetworks.size() > 0) {
            hasWifi = true;
        }
        List<CellInfo> cellInfos = CellInfoUtils.getAllCellInfo(context, telephonyMonitor);
        if (cellInfos != null && cellInfos.size() > 0) {
            hasCell = true;
        }

        String curConnectBssid = "";
        if (wifiController != null) {
            curConnectBssid = wifiController.getConnectingWifiMacAddress(wifiNetworks);
        }
        Location gnssLocation = null;
        // GNSS enters the observations only in GNSS modes and under 50 m accuracy. A 30 m fix is
        // included; an 80 m fix is dropped, though hasGnss stays true.
        if (isGnssEnabledMode && gnssProvider != null && gnssProvider.getLastKnownLocation() != null && gnssProvider
                .getLastKnownLocation().getAccuracy() < 50) {
            gnssLocation = gnssProvider.getLastKnownLocation();
        }
        Vector<WifiNetwork> filteredWifi = null;
        if (usesWifiMode() && hasWifi) {
            filteredWifi = wifiNetworks;
        }

        List<CellInfo> filteredCell = null;
        if (usesCellMode() && hasCell) {
            filteredCell = cellInfos;
        }

        // The Wi-Fi and cell lists are null here when the mode excludes them or they were empty.
        // wifiListMaxCount is handed to the Observations constructor.
        Observations observations = new Observations(gnssLocation, filteredWifi, filteredCell,
                locationOptions.wifiListMaxCount, curConnectBssid, isMocking);
        if (passiveLocator != null) {
            Location lastPassiveLocation = passiveLocator.getPassiveLastLocation();
            if (lastPassiveLocation != null) {
                // The passive fix is copied as raw latitude, longitude and altitude without any
                // coordinate conversion.
                observations.passive = new PositionInfo();
                observations.passive.point = new GeoPoint();
                observations.passive.point.latitude = lastPassiveLocation.getLatitude();
                observations.passive.point.longitude = lastPassiveLocation.getLongitude();
                observations.passive.point.altitude = lastPassiveLocation.getAltitude();
                observations.passive.source = "passive";
            }
        }
        if (blueToothController != null) {
            Map<String, BlueToothDevice> map = blueToothController.getSmoothMap();
            if (map != null && map.size() > 0) {
                hasBlueTooth = true;
                Iterator<Map.Entry<String, BlueToothDevice>> iterator = map.entrySet().iterator();
                smoothedEntries.clear();
                while (iterator.hasNext()) {
                    Map.Entry<String, BlueToothDevice> entry = iterator.next();
                    BlueToothDevice device = entry.getValue();
                    // Bluetooth entries 3000 ms or older are removed from the Bluetooth controller's map
                    // itself, not just skipped.
                    if ((System.currentTimeMillis() - device.timeStamp) >= 3000) {
                        iterator.remove();
                        continue;
                    }
                    smoothedEntries.add(device);
                }
            }
        }
        if (isIndoorsMode()) {
            // Bluetooth observations are attached only in INDOORS_BE; hasBlueTooth can still be
            // true in other modes.
            observations.blueToothObservations = smoothedEntries;
        }
        return observations;
    }

    @Override
    public void onFirstScan() {
        if (this.firstScanDone) {
            return;
        }
        Logger.e("CONTROL_SERVICE", "第一次扫描完成");
        this.firstScanDone = true;
        // Calls BaseController's stop and start directly, so only the schedule restarts while
        // sensors and listeners keep running. The restart uses a 0 ms delay instead of the 5000 ms
        // one from start, so the first observations are processed right after the first scan.
        // requestInterval is checked against the same 2000 and Integer.MAX_VALUE bounds that
        // BaseController.start passes to getValidValue.
        if (ParamUtils.isValidValue(requestInterval, 2000, Integer.MAX_VALUE)) {
            // 停止并重新启动主定位以便立即上传新一轮观测
            super.stop();
            super.start(requestInterval, 0, locationOptions);
        }
    }

    /**
     * Builds a GNSS-sourced result from the last known fix when the server is skipped. It sends
     * errorCode when there is no provider or no fix.
     */
    private void sendGnssFallback(int errorCode, String locationId) {
        if (gnssProvider == null) {
            ClientMessenger.getInstance().sendErrorToClient(errorCode);
            return;
        }
        Location lastKnownLocation = gnssProvider.getLastKnownLocation();
        if (lastKnownLocation == null) {
            ClientMessenger.getInstance().sendErrorToClient(errorCode);
            return;
        }

        LocationResult result = new LocationResult(null,
                locationId);
        result.location = new LocatedData();
        result.location.position = new PositionInfo();
        result.location.position.source = "gnss";
        result.location.position.point = new GeoPoint();
        result.source = "gnss";
        // 默认返回 wgs84，因此需要进行转换
        Double[] conversion = CoordinateUtils.wgs84ToGcj02(lastKnownLocation.getLongitude(),
                lastKnownLocation.getLatitude());
        // The converter returns longitude first and latitude second, and both pass through
        // floatValue before being stored.
        result.location.position.point.longitude = conversion[0].floatValue();
        result.location.position.point.latitude = conversion[1].floatValue();
        result.location.position.timestamp = lastKnownLocation.getTime();
        result.location.position.velocity = lastKnownLocation.getSpeed();
        result.location.position.accuracy = lastKnownLocation.getAccuracy();
        result.location.position.spatialReference = "gcj02";
        // Unlike requestPosition, this path sends to the client before caching and does not call
        // reportToServer.
        ClientMessenger.getInstance().sendLocationToClient(result);
        LocationCache.cacheLastWzlocation(result.toJsonString(), !locationOptions.isNeedLocationid ? "" : locationId, context, "com.tallano.location.appkey");
    }

    /**
     * 处理定位回调，对定位请求的回调结果进行处理
     *
     * @param result   定位回调给客户端的结果
     * @param location 当前设备gps定位速度以及经纬度
     * @return 当前定位回调结果，滤波无效时为 null
     */

    private LocationResult applyLocationFilter(LocationResult result, Location location) {
        // Runs before conversion, so a reset triggered by an accurate GNSS fix after a Wi-Fi
        // result clears the processor before this record enters it.
        resetOnWifiFix();
        // 传递给模型以生成融合输出
        LocationRecord locationRecord = LocationConverter.getLocation(result, location);
        locationRecord = locationProcessor.processLocationRecord(locationRecord);
        // A record is accepted when FLAG_FILTERED is unset or m_error is 0; any other record makes
        // the method return null.
        if (locationRecord != null && ((!locationRecord.isValid(LocationRecord.FLAG_FILTERED)) || locationRecord.m_error == 0)) {
            result.location.position.point.longitude = locationRecord.m_lon;
            result.location.position.point.latitude = locationRecord.m_lat;
            // m_time is multiplied by 1000 and truncated, so 12.5 becomes 12500.
            result.location.position.timestamp = (long) (locationRecord.m_time * 1000L);
            // 仅当来源为gnss时才更新速度
            if ("gnss".equals(result.location.position.source)) {
                result.location.position.velocity = locationRecord.m_speed;
            }
            result.location.position.heading = locationRecord.m_heading;
            result.location.position.accuracy = locationRecord.m_pos_acc;
        } else {
            return null;
        }
        return result;
    }

    /**
     * GNSS fixes enter observations in HIGHT_ACCURACY, DEVICE_SENSORS and NORMAL_MODE;
     * BATTERY_SAVING and INDOORS_BE never include them.
     */
    private boolean isGnssEnabledMode() {
        return locationOptions.locationMode == LocationMode.HIGHT_ACCURACY
                || locationOptions.locationMode == LocationMode.DEVICE_SENSORS
                || locationOptions.locationMode == LocationMode.NORMAL_MODE;
    }

    /**
     * Cell data is used in BATTERY_SAVING, HIGHT_ACCURACY and NORMAL_MODE, so DEVICE_SENSORS and
     * INDOORS_BE send none.
     */
    private boolean usesCellMode() {
        return locationOptions.locationMode == LocationMode.BATTERY_SAVING
                || locationOptions.locationMode == LocationMode.HIGHT_ACCURACY
                || locationOptions.locationMode == LocationMode.NORMAL_MODE;
    }

    /**
     * Wi-Fi needs one of the three listed modes and allowWifiScan together. With allowWifiScan
     * false, hasWifi can be true while no Wi-Fi is sent.
     */
    private boolean usesWifiMode() {
        return (locationOptions.locationMode == LocationMode.HIGHT_ACCURACY
                || locationOptions.locationMode == LocationMode.NORMAL_MODE
                || locationOptions.locationMode == LocationMode.BATTERY_SAVING)
                && locationOptions.allowWifiScan;
    }

    private boolean isIndoorsMode() {
        return locationOptions.locationMode == LocationMode.INDOORS_BE;
    }

    private void reportToServer() {
        String reportUrl = UrlUtils.getReportUrls(context, locationOptions.reportUrls);
        if (!TextUtils.isEmpty(reportUrl)) {
            ClientMessenger.getInstance().sendLocationToServer(clientInfo, reportUrl);
        }
    }

    /**
     * Receives each cycle's deduplicated Wi-Fi list and its observations after privacy consent;
     * requestPosition is the protected path available to subclasses for contacting the server.
     */
    protected abstract void handleObservations(Vector<WifiNetwork> wifiNetworks, Observations observations);

    /**
     * Called by requestPosition with the parsed result before filtering; the boolean it returns is
     * not used there.
     */
    protected abstract boolean handleResult(LocationResult wzLocationResult);

    /**
     * 上次结果来自wifi且当前gnss精度小于50米时，重置融合处理器。
     */
    private void resetOnWifiFix() {
        // Called from start and at the top of applyLocationFilter. It needs a previous client
        // result with a position whose source is exactly wifi.
        LocationResult lastLocation = ClientMessenger.getInstance().getLastLocation();
        if (lastLocation != null && lastLocation.location != null && lastLocation.location.position != null) {
            Location gnssLocation = null;
            if (gnssProvider != null) {
                gnssLocation = gnssProvider.getLastKnownLocation();
            }
            if (lastLocation.location.position.source.equals("wifi")) {
                if (gnssLocation != null && gnssLocation.getAccuracy() < 50) {
                    locationProcessor.reset();
                }
            }
        }
    }
}
