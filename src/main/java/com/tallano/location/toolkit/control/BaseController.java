/*
 * Supplies the shared scheduling lifecycle for controllers: start registers the controller with
 * ScreenStateReceiver when the options allow it and, if the screen is on, runs a ControllerTask
 * for this controller at a fixed rate on a single-thread scheduler. stop cancels that task and
 * shuts the scheduler down. The running flag ties the two together: start does nothing while it is
 * set, and stop does nothing while it is clear, so repeated calls have no further effect.
 */
package com.tallano.location.toolkit.control;

import com.tallano.location.toolkit.util.ParamUtils;
import com.tallano.location.toolkit.model.ClientInfo;
import com.tallano.location.toolkit.model.LocationOptions;

import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public abstract class BaseController implements Controller {
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> scheduledTask;
    protected ClientInfo clientInfo;
    protected LocationOptions locationOptions;
    volatile boolean running = false;
    // Left unset: a Timer starts its own thread, and nothing here schedules on it.
    private volatile Timer timer;

    @Override
    public void init(ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
    }

    @Override
    public void start(int interval, int delay, LocationOptions locationOptions) {
        interval = ParamUtils.getValidValue(interval, 2000, Integer.MAX_VALUE);
        if (running) {
            return;
        }
        // 单次定位的 OnceController 不注册到屏幕状态监听
        boolean isOnceLocate = this instanceof OnceController && locationOptions != null
                && locationOptions.isLocateOnce;
        // Registration happens before the screen check, so a controller started with the screen
        // off is still registered with ScreenStateReceiver. One-shot OnceController runs and
        // options with isCanLockLocation set are never registered.
        if (!isOnceLocate && locationOptions != null && !locationOptions.isCanLockLocation) {
            ScreenStateReceiver.getInstance().addController(this, interval, delay);
        }
        if (!ScreenStateReceiver.getInstance().isScreenOn()) {
            running = false;
            return;
        }
        // A fresh executor is created on each successful start because stop shuts down and
        // discards the previous one.
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduledTask = scheduler.scheduleAtFixedRate(new ControllerTask(this), delay, interval,
                TimeUnit.MILLISECONDS);
        running = true;
    }

    @Override
    public void stop() {
        if (!running) {
            return;
        }
        if (scheduledTask != null) {
            scheduledTask.cancel(true);
            scheduledTask = null;
        }
        if (scheduler != null) {
            scheduler.shutdown();
        }
        scheduler = null;
        running = false;
    }

    public abstract void beforeProcess();

    @Override
    public boolean isRunning() {
        return running;
    }
}
