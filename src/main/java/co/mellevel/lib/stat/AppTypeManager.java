/*
 * Reads the integer app_type from the app's manifest meta-data when init runs and keeps the
 * matching AppType in a static field for getAppType; before init runs the value is NotFound.
 */
package co.mellevel.lib.stat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AppTypeManager {

    private static AppType appType = AppType.NotFound;

    public static void init(Context context) {
        loadAppType(context.getApplicationContext());
    }

    public static AppType getAppType() {
        return appType;
    }

    private static void loadAppType(Context context) {
        appType = AppType.fromCode(readAppTypeCode(context));
    }

    /**
     * Returns -1 on any failure, including an app with no meta-data at all; a missing key inside
     * existing meta-data gives Bundle's default of 0, which maps to NotFound.
     */
    private static int readAppTypeCode(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return appInfo.metaData.getInt("app_type");
        } catch (Throwable e) {
            //ignore
        }
        return -1;
    }

    public enum AppType {
        NotFound(0),
        Master(101),
        Pro(102),
        Snap(103),
        Turbo(104),
        Robot(105),
        Monster(107);


        private int code = -1;

        AppType(int code) {
            this.code = code;
        }

        /**
         * Codes not listed here, including the -1 from a failed read, map to Master rather than
         * NotFound.
         */
        public static AppType fromCode(int code) {

            switch (code) {
                case 0:
                    return NotFound;
                case 101:
                    return Master;
                case 102:
                    return Pro;
                case 103:
                    return Snap;
                case 104:
                    return Turbo;
                case 105:
                    return Robot;
                case 107:
                    return Monster;
            }
            return Master;
        }
    }

}
