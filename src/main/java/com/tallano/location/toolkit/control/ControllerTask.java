/*
 * Wraps a Controller as a Runnable for whatever schedule runs its ticks.
 */
package com.tallano.location.toolkit.control;

import com.tallano.location.toolkit.utils.ErrorLogger;

/** One scheduled tick of a controller; a failure is logged so the schedule goes on. */
public class ControllerTask implements Runnable {
    private final Controller controller;

    public ControllerTask(Controller controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        try {
            // Only BaseController subclasses get the beforeProcess hook; other Controller
            // implementations go straight to process.
            if (controller instanceof BaseController) {
                ((BaseController) controller).beforeProcess();
            }
            controller.process();
        } catch (Throwable t) {
            ErrorLogger.writeException2File(t);
        }
    }
}
