/*
 * Static helpers for the clock in whole Unix seconds, the device's ANDROID_ID and the advertising
 * id that SDKClient fetches in the background.
 */
package com.eltenix.core.utils;

import android.content.Context;
import android.provider.Settings;

/**
 * Device ids and time
 */
public final class DeviceUtils {

    /**
     * The advertising id, once SDKClient has fetched it; null until then
     */
    public static volatile String CurrentAdId;

    private DeviceUtils() {
    }

    public static long getCurrentUnixTime() {
        // Integer division truncates, so 1999 ms reads as 1 s.
        return System.currentTimeMillis() / 1000;
    }

    public static String getDeviceId(final Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getAdvertiserID() {
        return CurrentAdId;
    }
}
