package co.mellevel.lib.stat.util;

import android.content.Context;
import android.util.Log;

public class AppVersionUtils {

    /** The app's version code; 0 when it cannot be read. */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Logs an error that the SDK caught and goes on from. */
    public static void reportError(Throwable error) {
        Log.e("VPN", "Caught error", error);
    }
}
