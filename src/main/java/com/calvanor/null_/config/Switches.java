/*
 * Global flags; logEnabled and testEnabled can change at runtime, while isEmulator is computed
 * once, at class load, from the build fingerprint prefix.
 */
package com.calvanor.null_.config;

import android.os.Build;

public final class Switches {

    public static Boolean testEnabled = false;
    public static Boolean logEnabled = false;
    public static final Boolean isEmulator = Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("Android");
    public static final Boolean base64Enabled = true;

}
