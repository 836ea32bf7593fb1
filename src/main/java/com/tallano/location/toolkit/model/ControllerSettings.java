/*
 * A plain holder that pairs a controller with its interval and delay, and says whether it resumes
 * once the screen is on.
 */
package com.tallano.location.toolkit.model;

import com.tallano.location.toolkit.control.Controller;

/** A controller registered with the screen state receiver, with the schedule it restarts with. */
public class ControllerSettings {
    public Controller controller;
    public int interval;
    public int delay;
    public boolean isControllerNeedToContinueAfterScreenOn;
}
