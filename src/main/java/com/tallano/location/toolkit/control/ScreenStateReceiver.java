/*
 * Singleton broadcast receiver that stops registered controllers while the screen is off and
 * starts them again when it comes back on. register stores the location options and subscribes to
 * screen on and off broadcasts; addController records each controller with the interval and delay
 * it is restarted with. Broadcasts are ignored while no options are stored, when the options'
 * isCanLockLocation is set, or when no controller has been added. unregister clears the options
 * and the controllers, so register must be called again before broadcasts have any effect.
 */
package com.tallano.location.toolkit.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tallano.location.toolkit.model.ControllerSettings;
import com.tallano.location.toolkit.model.LocationOptions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ScreenStateReceiver extends BroadcastReceiver
{
    /**
     * Starts true and only changes on a broadcast that passes every guard in onReceive, so it can
     * differ from the real screen state.
     */
    private volatile boolean screenOn = true;
    private static ScreenStateReceiver sInstance = new ScreenStateReceiver();
    private LocationOptions config;
    /**
     * A concurrent map lets addController add entries while onReceive iterates over the values
     * without a ConcurrentModificationException.
     */
    private Map<String, ControllerSettings> controllers = new ConcurrentHashMap<>();

    private ScreenStateReceiver()
    {
    }

    public static ScreenStateReceiver getInstance()
    {
        return sInstance;
    }

    boolean isScreenOn()
    {
        return screenOn;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        try
        {
            if (intent.getAction() == null)
            {
                return;
            }
            if (config == null || config.isCanLockLocation)
            {
                return;
            }
            if (controllers == null)
            {
                return;
            }
            if (controllers.size() == 0)
            {
                return;
            }
            switch (intent.getAction())
            {
                case Intent.ACTION_SCREEN_ON:
                    screenOn = true;
                    for (ControllerSettings cs : controllers.values())
                    {
                        if (cs.controller == null)
                        {
                            continue;
                        }
                        // Each controller restarts with the interval and delay given to
                        // addController and the options stored at the time of the broadcast.
                        cs.controller.start(cs.interval, cs.delay, config);
                    }
                    screenOn = true;
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    screenOn = false;
                    for (ControllerSettings cs : controllers.values())
                    {
                        if (cs.controller == null)
                        {
                            continue;
                        }
                        // Stopped controllers stay in the map, so the next screen-on broadcast
                        // starts them again.
                        cs.controller.stop();
                    }
                    break;
            }
        }
        catch (Throwable t)
        {
        }
    }

    /**
     * Only the first call after an unregister stores the options and registers the receiver; later
     * calls change nothing, so use setConfig to replace the options.
     */
    public void register(Context context, LocationOptions locationOptions)
    {
        if (config == null)
        {
            config = locationOptions;
            try
            {
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                if (context != null)
                {
                    // Without a context the options are still stored, so later register calls
                    // return early and no receiver gets registered until unregister runs.
                    context.registerReceiver(this, filter);
                }
            }
            catch (Throwable e)
            {
            }
        }
    }

    public void setConfig(LocationOptions locationOptions)
    {
        if (locationOptions != null)
        {
            config = locationOptions;
        }
    }

    public void unregister(Context context)
    {
        config = null;
        controllers.clear();
        if (context != null)
        {
            try
            {
                // Unregistering a receiver that was never registered throws; that exception is
                // ignored here.
                context.unregisterReceiver(this);
            }
            catch (Throwable e)
            {
            }
        }
    }

    /**
     * Controllers are keyed by class name, so a second controller of the same class replaces the
     * first one.
     */
    public void addController(Controller controller, int interval, int delay)
    {
        try
        {
            ControllerSettings settings = new ControllerSettings();
            settings.isControllerNeedToContinueAfterScreenOn = false;
            settings.controller = controller;
            settings.interval = interval;
            settings.delay = delay;
            // A null controller throws on getClass and the exception is swallowed, so nothing is
            // added.
            controllers.put(controller.getClass().getName(), settings);
        }
        catch (Throwable e)
        {
        }
    }
}
