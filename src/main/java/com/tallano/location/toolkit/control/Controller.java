/*
 * Expected order: init, then start with the tick interval and delay, then process once per tick
 * through ControllerTask, then stop, and finally onDestroy. isRunning lets start and stop ignore
 * repeats.
 */
package com.tallano.location.toolkit.control;

import com.tallano.location.toolkit.model.ClientInfo;
import com.tallano.location.toolkit.model.LocationOptions;

/** A part of the service that runs on a schedule: started, ticked (process), stopped, destroyed. */
public interface Controller {
    void init(ClientInfo clientInfo);

    void start(int interval, int delay, LocationOptions locationOptions);

    void stop();

    boolean isRunning();

    void process();

    void onDestroy();
}
