/*
 * Runs the location SDK's client against a real LocationService instance and a stub HTTP server.
 * Robolectric shadows feed it Wi-Fi scans, GPS fixes and sensor events. setUp starts the stub,
 * points the location.server property at it, agrees to privacy, creates the service and registers
 * its binder so the client's bind reaches that instance; tearDown undoes these steps in reverse.
 * The shared listener appends every location, error code and fence event to thread-safe lists,
 * which tests poll with await while pumping the main looper. A few tests drive GnssTracker,
 * WifiController and OrientationController directly.
 */
package com.tallano.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;

import com.renlalio.stub.StubServer;
import com.tallano.location.toolkit.control.GeoFenceManager;
import com.tallano.location.toolkit.control.OrientationController;
import com.tallano.location.toolkit.control.WifiController;
import com.tallano.location.toolkit.gnss.GnssTracker;
import com.tallano.location.toolkit.model.GeoFence;
import com.tallano.location.toolkit.model.LocationMode;
import com.tallano.location.toolkit.model.LocationOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The location SDK through its client, hosting service and the positioning stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationSdkTest {
    private StubServer server;
    private Application app;
    private WzLocationClient client;
    private ServiceController<LocationService> serviceController;
    /**
     * Copy-on-write lists let callbacks add entries while the test thread reads and streams over
     * them.
     */
    private final List<WzLocation> locations = new CopyOnWriteArrayList<>();
    private final List<Integer> errors = new CopyOnWriteArrayList<>();
    private final List<Bundle> fences = new CopyOnWriteArrayList<>();
    private final WzLocationClient.Listener listener = new WzLocationClient.Listener() {
        public void onLocation(WzLocation location) { locations.add(location); }
        public void onError(int code) { errors.add(code); }
        // The fence event kind is stored in the bundle under "what" so tests can later filter the
        // collected bundles by it.
        public void onFence(int what, Bundle data) { data.putInt("what", what); fences.add(data); }
    };

    @Before
    public void setUp() throws Exception {
        // The stub starts first; its URL goes into the location.server property, which tearDown
        // clears.
        server = new StubServer(0).start();
        System.setProperty("location.server", server.url());
        app = RuntimeEnvironment.getApplication();
        // Privacy is agreed before the service and the client are created.
        WzLocationClient.setAgreePrivacy(app, true);
        serviceController = Robolectric.buildService(LocationService.class).create();
        LocationService service = serviceController.get();
        // Robolectric returns this binder for any bindService call to LocationService, so the
        // client talks to the service built here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class),
                service.onBind(new Intent()));
        client = new WzLocationClient(app);
    }

    @After
    public void tearDown() {
        // The client stops before the service is destroyed; the stub and the property are removed
        // last.
        client.stop();
        // The controllers stop before the next test, as when the service goes away
        serviceController.destroy();
        server.stop();
        System.clearProperty("location.server");
    }

    /**
     * Three access points, each at -55 dBm on 2412 MHz, which the shadow WifiManager returns as
     * scan results.
     */
    private void seeWifi() {
        List<ScanResult> results = new ArrayList<>();
        for (String bssid : new String[]{"02:1a:11:f0:00:01", "02:1a:11:f0:00:02", "66:55:44:33:22:11"}) {
            ScanResult r = new ScanResult();
            r.BSSID = bssid;
            r.SSID = "ap";
            r.level = -55;
            r.frequency = 2412;
            results.add(r);
        }
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(results);
    }

    /**
     * Only serviceMode differs between tests; every test shares the interval of 2000.
     */
    private static LocationOptions options(int serviceMode) {
        LocationOptions options = new LocationOptions();
        options.serviceMode = serviceMode;
        options.interval = 2000;
        return options;
    }

    /**
     * Polls every 50 ms until the condition holds or the time runs out, idling the main looper
     * each round so posted callbacks run. It never throws on timeout, so callers assert
     * afterwards. With a condition of false it simply pumps the looper for the whole period.
     */
    private static void await(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void modeZeroLocatesOnceWithAddressAndCity() throws Exception {
        seeWifi();
        LocationOptions options = options(0);
        options.isLocateOnce = true;
        client.start(options, listener);
        await(() -> !locations.isEmpty(), 15000);
        // Three more seconds pass after the first result, so any second location would break the
        // count of one.
        await(() -> false, 3000);
        assertEquals(1, locations.size());
        WzLocation l = locations.get(0);
        assertTrue(l.address, l.address.contains("天安门广场"));
        assertEquals("北京市", l.city);
        // The position must be within 0.001 degrees of 39.9088 and 116.3975.
        assertEquals(39.9088, l.latitude, 0.001);
        assertEquals(116.3975, l.longitude, 0.001);
    }

    @Test
    public void modeOneLocatesRepeatedlyAndReportsToTheBackend() throws Exception {
        seeWifi();
        long user = server.backend.addUser("13900000001");
        LocationOptions options = options(1);
        // Setting userId makes located positions report under this stub user.
        options.userId = String.valueOf(user);
        client.start(options, listener);
        // At least two results show that mode 1 keeps locating.
        await(() -> locations.size() >= 2, 20000);
        assertTrue(locations.size() >= 2);
        assertEquals("北京市", locations.get(1).city);

        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The window runs from one minute before now to one minute after, formatted as yyyy-MM-dd
        // HH:mm:ss and URL-encoded for the query.
        String range = "&start_time=" + URLEncoder.encode(f.format(new Date(System.currentTimeMillis() - 60000)), "UTF-8")
                + "&end_time=" + URLEncoder.encode(f.format(new Date(System.currentTimeMillis() + 60000)), "UTF-8");
        // The same user is passed as both user_id and fred_id. If the returned track contains the
        // address, reported positions reached the backend.
        try (InputStream in = new URL(server.url() + "/location/first/checkTrack?user_id=" + user + "&fred_id=" + user
                + range).openStream()) {
            String track = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(track, track.contains("天安门广场"));
        }
    }

    @Test
    public void modeTwoReportsEnteringAFenceAndRefusesOnePastTheLimit() throws Exception {
        seeWifi();
        client.start(options(2), listener);
        // i runs from 0 to MAX inclusive, so MAX_FENCE_COUNT + 1 fences are added. Only fence0
        // sits at the located coordinates; the rest sit elsewhere, all with radius 300.
        for (int i = 0; i <= GeoFenceManager.MAX_FENCE_COUNT; i++) {
            GeoFence fence = new GeoFence();
            fence.id = "fence" + i;
            fence.latitude = i == 0 ? 39.9088 : 31.2397;
            fence.longitude = i == 0 ? 116.3975 : 121.4997;
            fence.radius = 300;
            client.addFence(fence);
        }
        await(() -> fences.stream().anyMatch(b -> b.getInt("what") == 17), 20000);
        // The assertions need exactly MAX_FENCE_COUNT events with what 15 and one with what 16,
        // one for each fence added including the one past the limit.
        assertEquals(GeoFenceManager.MAX_FENCE_COUNT, fences.stream().filter(b -> b.getInt("what") == 15).count());
        assertEquals(1, fences.stream().filter(b -> b.getInt("what") == 16).count());
        Bundle entered = fences.stream().filter(b -> b.getInt("what") == 17).findFirst().get();
        // The what 17 event must name fence0 and carry FENCE_STATUS 1.
        assertEquals("fence0", entered.getString("BUNDLE_ADDFENCE_FENCEID"));
        assertEquals(1, entered.getInt("FENCE_STATUS"));
    }

    @Test
    public void noSourceGivesError1005() throws Exception {
        // No scan results are set and GPS stays off, so the client must report 1005 and produce no
        // location.
        client.start(options(1), listener);
        await(() -> errors.contains(1005), 15000);
        assertTrue(errors.toString(), errors.contains(1005));
        assertTrue(locations.isEmpty());
    }

    @Test
    public void deviceSensorsWithoutGnssGivesError1002() throws Exception {
        seeWifi();
        LocationOptions options = options(1);
        // With DEVICE_SENSORS and GPS off, neither the connected Wi-Fi nor the scans may yield a
        // location; error 1002 is expected instead.
        options.locationMode = LocationMode.DEVICE_SENSORS;
        WifiInfo connected = ShadowWifiInfo.newInstance();
        shadowOf(connected).setBSSID("02:1a:11:f0:00:01");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(connected);
        client.start(options, listener);
        await(() -> errors.contains(1002), 15000);
        assertTrue(errors.toString(), errors.contains(1002));
        assertTrue(locations.isEmpty());
    }

    @Test
    public void mockedGnssFixIsFlagged() throws Exception {
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        client.start(options(1), listener);
        // Each poll pushes a fresh mock GPS fix with the current time, so a fix arrives whenever
        // the client is listening, and the mock flag must lead to error 1006.
        await(() -> {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(39.9087);
            fix.setLongitude(116.3975);
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            fix.setMock(true);
            shadowOf(lm).simulateLocation(fix);
            return errors.contains(1006);
        }, 15000);
        assertTrue(errors.toString(), errors.contains(1006));
    }

    @Test
    public void afterAClientStopsScreenOffStopsLocatingAndScreenOnResumes() throws Exception {
        seeWifi();
        // A first client in mode 0 is started, allowed to locate and then stopped, so screen
        // handling is checked for a client started after another one stopped.
        client.start(options(0), listener);
        await(() -> !locations.isEmpty(), 15000);
        client.stop();
        locations.clear();
        client = new WzLocationClient(app);
        client.start(options(1), listener);
        await(() -> !locations.isEmpty(), 15000);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // One second lets any locating already under way finish before the count is taken.
        await(() -> false, 1000);
        int seen = locations.size();
        // No location may arrive during the next four seconds with the screen off.
        await(() -> false, 4000);
        assertEquals(seen, locations.size());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Turning the screen back on must bring new locations within 12 s.
        await(() -> locations.size() > seen, 12000);
        assertTrue(locations.size() > seen);
    }

    @Test
    public void gnssFixesArriveWhenGpsIsEnabledAfterAStartWithoutIt() throws Exception {
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // The tracker runs on the main looper, so await's idling delivers its fixes.
        GnssTracker tracker = new GnssTracker(app, Looper.getMainLooper());
        List<Location> fixes = new CopyOnWriteArrayList<>();
        tracker.setLocationListener(fixes::add);
        // The first start happens with GPS disabled; the second follows once GPS is enabled.
        tracker.startListening();
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        tracker.startListening();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9087);
        fix.setLongitude(116.3975);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        await(() -> !fixes.isEmpty(), 5000);
        tracker.stopListening();
        // One simulated location must give exactly one fix, so the two startListening calls leave
        // a single delivery path.
        assertEquals(1, fixes.size());
    }

    @Test
    public void aControllerStartsNoTimerThread() {
        // java.util.Timer names its threads Timer-N by default, so an equal count before and after
        // shows that building three WifiControllers starts no Timer.
        long before = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
        for (int i = 0; i < 3; i++) {
            new WifiController();
        }
        assertEquals(before, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count());
    }

    /**
     * Sends one flat accelerometer reading with gravity 9.81 on z. Then it sends one magnetic
     * reading per heading h, with horizontal field 20·sin h, 20·cos h and vertical -40; for
     * example, 90 gives about (20, 0, -40). Finally it runs process and returns isRotate.
     */
    private boolean rotates(float... headings) {
        OrientationController controller = OrientationController.getInstance();
        controller.init(app);
        controller.onSensorChanged(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER),
                new float[]{0, 0, 9.81f}).build());
        for (float heading : headings) {
            double r = Math.toRadians(heading);
            controller.onSensorChanged(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD),
                    new float[]{(float) (20 * Math.sin(r)), (float) (20 * Math.cos(r)), -40}).build());
        }
        controller.process();
        return controller.isRotate();
    }

    @Test
    public void aStillDeviceIsNotRotatingFacingEastOrSouthAndATurningOneIs() {
        assertFalse(rotates(90, 90, 90, 90, 90, 90, 90, 90, 90, 90));
        // These headings alternate across ±180 and are only 1 degree apart, so a still device
        // whose heading wraps must not count as turning.
        assertFalse(rotates(179.5f, -179.5f, 179.5f, -179.5f, 179.5f, -179.5f, 179.5f, -179.5f, 179.5f, -179.5f));
        // Ten steps of 10 degrees from 0 to 90 must count as turning.
        assertTrue(rotates(0, 10, 20, 30, 40, 50, 60, 70, 80, 90));
    }
}
