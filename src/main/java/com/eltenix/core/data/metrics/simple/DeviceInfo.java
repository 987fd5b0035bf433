/*
 * Records maker, model and OS release from Build and the configuration's locale string, such as
 * en_US, under the code deviceInfo; all are read once, at construction.
 */
package com.eltenix.core.data.metrics.simple;

import android.content.Context;
import android.os.Build;

import com.eltenix.core.data.metrics.Metric;

/**
 * The device's maker, model, OS version and locale
 */
public final class DeviceInfo extends Metric {

    private static final long serialVersionUID = 1L;

    public DeviceInfo(final Context context) {
        super("deviceInfo");
        put("manufacturer", Build.MANUFACTURER);
        put("model", Build.MODEL);
        put("osVersion", Build.VERSION.RELEASE);
        put("locale", context.getResources().getConfiguration().locale.toString());
    }
}
