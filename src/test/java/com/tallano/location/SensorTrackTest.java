/*
 * Checks that the sensor track posted when recording stops carries the values sent through the
 * linear-acceleration sensor. A stub server route keeps each posted body. An accelerometer and a
 * linear-acceleration sensor are registered on the shadow SensorManager before the service starts,
 * and the client is bound to that service. Forty events are sent between startSensorTrack and
 * stopSensorTrack, and the single posted body is then parsed for the scaled readings.
 */
package com.tallano.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.renlalio.stub.StubServer;
import com.tallano.location.toolkit.model.LocationOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The sensor track through the client. The recorder reads the device's sensors once per process, so
 * this class gets a sandbox of its own (its own instrumentation set), as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.tallano.location.toolkit.sensor")
public class SensorTrackTest {

    @Test
    public void theTrackPostedWhenItStopsCarriesTheLinearAccelerationSent() throws Exception {
        StubServer server = new StubServer(0).start();
        System.setProperty("location.server", server.url());
        List<String> posted = new CopyOnWriteArrayList<>();
        // This route's path matches the path of options.traceUrl; each body is kept and the reply
        // is "{}".
        server.route("/trace-test", call -> {
            posted.add(call.body);
            return "{}";
        });
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sm = app.getSystemService(SensorManager.class);
        // Both sensors are registered before the service is set up, since the recorder reads the
        // device's sensors once.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Sensor linear = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        shadowOf(sm).addSensor(linear);
        WzLocationClient.setAgreePrivacy(app, true);
        LocationService service = Robolectric.setupService(LocationService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class),
                service.onBind(new Intent()));
        WzLocationClient client = new WzLocationClient(app);
        LocationOptions options = new LocationOptions();
        options.traceUrl = "https://api.positioning.example/trace-test";
        client.start(options, location -> { });
        client.startSensorTrack();
        // Forty events 50 ms apart take about 2 s. x starts at 0.5 and rises by 0.1 each time, y
        // stays -0.2 and z stays 9.0, and the main looper is idled before each event.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(linear,
                    new float[]{0.5f + i * 0.1f, -0.2f, 9.0f}).build());
            Thread.sleep(50);
        }
        client.stopSensorTrack();
        // Waits up to 100 × 50 ms = 5 s for the post.
        for (int i = 0; i < 100 && posted.isEmpty(); i++) {
            Thread.sleep(50);
        }
        // Cleanup runs before the assertions, so a failed assertion still leaves the server
        // stopped and the property cleared.
        client.stop();
        server.stop();
        System.clearProperty("location.server");

        assertEquals(1, posted.size());
        List<Integer> values = new ArrayList<>();
        // Only the series named accelerometer is read, with its values taken as ints.
        for (JsonElement series : JsonParser.parseString(posted.get(0)).getAsJsonObject().getAsJsonArray("sensors")) {
            if (series.getAsJsonObject().get("name").getAsString().equals("accelerometer")) {
                series.getAsJsonObject().getAsJsonArray("values").forEach(v -> values.add(v.getAsInt()));
            }
        }
        // The expected values are cast toward zero: 9.0 × 10000 / 9.81 ≈ 9174.3 gives 9174, and
        // -0.2 × 10000 / 9.81 ≈ -203.9 gives -203.
        assertTrue(values.toString(), values.contains((int) (9.0f * 10000 / 9.81F)));
        assertTrue(values.toString(), values.contains((int) (-0.2f * 10000 / 9.81F)));
    }
}
