/*
 * Controller that records sensor data for a limited time and uploads it. start begins recording
 * through the shared SensorRecorder and notes the start time; beforeProcess stops the controller
 * once sensorMaxLength milliseconds have passed. stop ends recording and, if the controller was
 * running, calls process once more, which builds a track from the recorder and posts it as JSON
 * when its first series holds values.
 */
package com.tallano.location.toolkit.control;

import android.content.Context;

import com.tallano.location.toolkit.sensor.SensorRecorder;
import com.tallano.location.toolkit.util.Logger;
import com.tallano.location.toolkit.util.SensorTrackBuilder;
import com.tallano.location.toolkit.util.UrlUtils;
import com.tallano.location.toolkit.model.LocationOptions;
import com.tallano.location.toolkit.model.LocationTrack;
import com.tallano.location.toolkit.task.HttpTask;

public class SensorTrackController extends BaseController implements Controller
{
    private Context context;
    private SensorRecorder recorder;
    private long startTime = 0;

    /**
     * The recorder is a singleton, so the frequency given here only takes effect if no earlier
     * init has run.
     */
    public SensorTrackController(Context context, int frequency)
    {
        this.context = context;
        recorder = SensorRecorder.getInstance();
        recorder.init(context, frequency);
    }

    private boolean isTimedOut()
    {
        // Example: with sensorMaxLength 60000, the first beforeProcess more than a minute after
        // start stops recording.
        return System.currentTimeMillis() - startTime > locationOptions.sensorMaxLength;
    }

    @Override
    public void beforeProcess()
    {
        if (isTimedOut())
        {
            stop();
        }
    }

    @Override
    public void start(int interval, int delay, LocationOptions config)
    {
        Logger.e("CONTROL_SERVICE", "startSensor: ");
        // A second start while running is ignored, so the recording start time is not reset.
        if(running)
        {
            return;
        }

        // A null config is replaced by default options so that isTimedOut and process can read
        // their fields.
        this.locationOptions = config == null ? new LocationOptions() : config;
        startRecording();
        super.start(interval,delay,config);
        running = true;
    }

    private void startRecording()
    {
        recorder.registerListener();
        recorder.startRecord();
        startTime = System.currentTimeMillis();
    }

    @Override
    public void stop()
    {
        Logger.e("CONTROL_SERVICE", "stopSensor: ");
        if (recorder != null)
        {
            recorder.stopRecord();
            recorder.unRegisterListener();
        }
        // Only a running controller uploads on stop, so repeated stop or onDestroy calls send no
        // extra request.
        if(running)
        {
            process();
        }
        super.stop();
        running = false;

    }

    @Override
    public void onDestroy()
    {
        stop();
    }

    @Override
    public void process()
    {
        if (recorder != null)
        {
            LocationTrack track = SensorTrackBuilder.getSensorTrack(clientInfo, recorder, "5.4.0");
            Logger.e("DATASET", "Sensor: "+track.toJsonString());
            if (track.sensorDatas != null && track.sensorDatas.size() > 0 && track.sensorDatas.get(0).values != null && track.sensorDatas.get(0).values.size() > 0)
            {
                String locationUrl = UrlUtils.getTraceUrl(context, locationOptions.traceUrl) + "?access_key=" + clientInfo.apiKey;
                HttpTask task = new HttpTask(locationOptions.httpTimeout, clientInfo.userAgent, "POST", locationUrl, track.toJsonString(), true, null);
                task.execute();
            }
        }
    }
}
