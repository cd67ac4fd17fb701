/*
 * Keeps the application context in a static field for the SDK's helpers; getGlobalAppContext
 * returns null until init has run.
 */
package com.calvanor.null_.utils;

import android.content.Context;

/**
 * The application context, set by CTService's init.
 */
public final class ContextHolder {
    private static Context appContext;

    public static void init(Context context) {
        // Storing the application context, not the caller's, avoids holding on to an Activity.
        appContext = context.getApplicationContext();
    }

    public static Context getGlobalAppContext() {
        return appContext;
    }
}
