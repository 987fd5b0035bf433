/*
 * Passes tag and message straight to android.util.Log at info or debug level, adding nothing.
 */
package com.eltenix.core.utils.log;

import android.util.Log;

/**
 * The SDK's log, written to Android's log
 */
public final class CoreLog {

    private CoreLog() {
    }

    public static void i(final String tag, final String message) {
        Log.i(tag, message);
    }

    public static void d(final String tag, final String message) {
        Log.d(tag, message);
    }
}
