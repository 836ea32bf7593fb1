/*
 * Schedules Wi-Fi scan requests on BaseController's timer and keeps the latest result for other
 * controllers. On each tick, process calls requestScan, which skips the request while fewer than
 * scanIntervalMs have passed since the last one. In serviceMode 1 it requests a scan only for the
 * first scan or while the battery-saving manager is active. Results arrive in onWifiScanComplete,
 * which stores them with their time and fires FirstScanCallback on the first one after a start.
 * init must run before start, since start uses the Wi-Fi manager that init creates.
 */
package com.tallano.location.toolkit.control;

import android.content.Context;
import android.os.Build;

import com.tallano.location.toolkit.model.LocationOptions;
import com.tallano.location.toolkit.wifi.AndroidWifiManager;
import com.tallano.location.toolkit.wifi.WifiManager;
import com.tallano.location.toolkit.wifi.WifiNetwork;
import com.tallano.location.toolkit.wifi.WifiScanListener;

import java.util.Vector;

public class WifiController extends BaseController implements Controller, WifiScanListener {
    private FirstScanCallback scanCallback;
    /**
     * True from each start until the first scan result arrives; requestScan uses it to allow that
     * first scan in serviceMode 1.
     */
    private boolean firstScan = true;
    private volatile long lastScanTime = 0;
    private volatile long lastRequestTime = 0;
    private volatile int scanIntervalMs = 0;
    private WifiManager wifiManager;
    private BatterySavingManager batterySaving;
    private volatile Vector<WifiNetwork> lastNetworks;
    private Context context;

    public void init(Context context, FirstScanCallback callback) {
        this.scanCallback = callback;
        this.context = context;
        batterySaving = SensorMotionController.getInstance(); // 电池管理实例
        batterySaving.init(context);
        if (wifiManager == null) { // 初始化WiFi管理器
            wifiManager = new AndroidWifiManager(context);
        }
    }

    /**
     * Ignores -1 and 0. On Android P and later, any interval below 40000 ms is raised to 40000, so
     * 15000 becomes 40000 while 60000 is kept; older versions take any other value as given.
     */
    synchronized void setScanInterval(int interval) {
        // 若扫描间隔不是有效数值，直接返回
        if (interval == -1 || interval == 0) {
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && interval < 40000) {
                interval = 40000;
            }
            scanIntervalMs = interval;
        } catch (Exception ex) {
        }
    }

    @Override
    public void start(int interval, int delay, LocationOptions locationOptions) {
        this.firstScan = true;
        try {
            this.locationOptions = locationOptions;
            if (isRunning()) {
                return;
            }
            super.start(interval, delay, locationOptions);
            wifiManager.register();
            wifiManager.setWifiChangeListener(this);

            // These defaults replace any interval set earlier through setScanInterval on every
            // start that gets this far.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                scanIntervalMs = 40000;
            } else {
                scanIntervalMs = 10000;
            }
            running = true;
        } catch (Exception e) {
        }
    }

    @Override
    public void stop() {
        try {
            if (!isRunning()) {
                return;
            }
            super.stop();
            wifiManager.deregister();
        } catch (Exception e) {

        }
    }

    @Override
    public void onDestroy() {
        try {
            stop();
            if (wifiManager != null) {
                wifiManager.cancelWifiScan();
                wifiManager.deregister();
            }
        } catch (Exception e) {

        }

    }

    @Override
    public void process() {
        if (!isRunning()) {
            return;
        }
        requestScan();
    }

    public Vector<WifiNetwork> getLastWifiNetworks() {
        // Data counts as stale past 1.4 times the scan interval or past 60 s, whichever is
        // shorter: 56000 ms with a 40000 ms interval, 14000 ms with 10000 ms. Before any scan,
        // lastScanTime is 0, both checks are skipped, and the stored list, still null, is
        // returned. The Vector returned is the stored one itself.
        if ((lastScanTime > 0 && scanIntervalMs > 0 &&
                (System.currentTimeMillis() - lastScanTime) > (scanIntervalMs * 1.4))) {
            return null;
        }
        if ((lastScanTime > 0 && (System.currentTimeMillis() - lastScanTime) > 60 * 1000)) {
            return null;
        }
        return this.lastNetworks;
    }

    @Override
    public void onWifiScanComplete(Vector<WifiNetwork> wifiNetworks) {
        if (wifiNetworks != null) {
            this.lastNetworks = wifiNetworks;
            lastScanTime = System.currentTimeMillis();
        }
        // A null result still ends the first-scan phase and fires the callback, leaving the
        // previous networks and their time unchanged.
        if (firstScan && scanCallback != null) {
            this.scanCallback.onFirstScan();
        }
        firstScan = false;
    }

    private boolean isScanThrottled() {
        // 距上次扫描请求不足扫描间隔时跳过本次扫描
        long now = System.currentTimeMillis();
        long sinceLast = now - lastRequestTime;
        // The first request is not throttled, because lastRequestTime 0 makes sinceLast far larger
        // than the interval. A negative sinceLast from a clock moved backwards is also let
        // through. With 40000 ms, a request 10 s after the last one is skipped.
        return sinceLast > 0 && sinceLast < scanIntervalMs;
    }

    private void requestScan() {
        if (isScanThrottled()) {
            return;
        }
        try {
            if (locationOptions.serviceMode == 1) {
                if (firstScan) {
                    wifiManager.setWifiChangeListener(this);
                    wifiManager.requestWifiScan();
                } else if (wifiManager != null &&
                        batterySaving.isActive()) { // 非首次定位，且耗电策略激活，允许主动wifi扫描
                    wifiManager.setWifiChangeListener(this);
                    wifiManager.requestWifiScan();
                }
            } else// 其他模式
            {
                wifiManager.requestWifiScan();
            }
            // Recorded after either branch, including the serviceMode 1 case where no scan was
            // requested, so that tick also opens a new throttle window.
            lastRequestTime = System.currentTimeMillis();
        } catch (Exception e) {

        }
    }

    public String getConnectingWifiMacAddress(Vector<WifiNetwork> wifiData) {
        return wifiManager.getConnectingWifiMacAddress(wifiData);
    }

    /**
     * Moves lastScanTime to now without new data, which restarts the staleness window in
     * getLastWifiNetworks for the stored list.
     */
    public void extendTimeOut() {
        lastScanTime = System.currentTimeMillis();
    }

    public interface FirstScanCallback {
        void onFirstScan();
    }

    @Override
    public void beforeProcess() {

    }
}
