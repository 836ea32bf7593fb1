/*
 * One eagerly created instance holds the current LocationOptions. The field is volatile, so a
 * value set on one thread is seen by getters on others.
 */
package com.tallano.location.toolkit.utils;

import com.tallano.location.toolkit.model.LocationOptions;

/** The options of the running request. */
public class OptionHolder {
    private static final OptionHolder sInstance = new OptionHolder();
    private volatile LocationOptions option = new LocationOptions();

    public static OptionHolder getInstance() {
        return sInstance;
    }

    public void setOption(LocationOptions option) {
        // Null is ignored, so getOption never returns null and starts with a default
        // LocationOptions.
        if (option != null) {
            this.option = option;
        }
    }

    public LocationOptions getOption() {
        return option;
    }
}
