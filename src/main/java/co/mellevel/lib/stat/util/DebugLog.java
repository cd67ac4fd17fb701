package co.mellevel.lib.stat.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * The SDK's debug switch: on in a debuggable build of the app.
 */
public class DebugLog {
    private static volatile boolean enabled = false;

    public static void init(Context context) {
        enabled = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
