package co.mellevel.lib.ad.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import co.mellevel.lib.stat.StatAgent;

public class AdUtils {

    /** A meta-data value of the app's manifest, or null. */
    public static String getStringValue(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object value = info.metaData == null ? null : info.metaData.get(name);
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Logs the event prefix + tag (the ad's placement) with the ad type. */
    public static void logEvent(Context context, String prefix, String tag, String type) {
        StatAgent.logEventWithParamPair(context, prefix + tag, "type", type);
    }
}
