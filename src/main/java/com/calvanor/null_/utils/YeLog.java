/*
 * Thin wrappers around android.util.Log that check Switches.logEnabled on every call, so a change
 * to the switch applies at once. Forms without a tag use "CTService".
 */
package com.calvanor.null_.utils;

import android.util.Log;

import com.calvanor.null_.config.Switches;

/**
 * The SDK's log: silent unless Switches.logEnabled (DebugSwitch turns it on).
 */
public final class YeLog {
    private static final String TAG = "CTService";

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (Switches.logEnabled) {
            Log.d(tag, msg);
        }
    }

    public static void dp(String format, Object... args) {
        // The message is formatted before d checks the switch, so formatting runs even when
        // logging is off.
        d(String.format(format, args));
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (Switches.logEnabled) {
            Log.i(tag, msg);
        }
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        if (Switches.logEnabled) {
            Log.e(tag, msg);
        }
    }

    public static void w(Throwable t) {
        if (Switches.logEnabled) {
            Log.w(TAG, t);
        }
    }
}
