/*
 * Collects the package names of installed apps that lack FLAG_SYSTEM on a worker thread and joins
 * them with commas into one static string. It then sends MSG_ID_LOAD_APPLIST_FINISHED to the
 * holder, which can read the string through getAppListParam.
 */
package com.calvanor.null_.manager;

import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.calvanor.null_.core.RequestHolder;
import com.calvanor.null_.enums.CTMsgEnum;
import com.calvanor.null_.utils.ContextHolder;
import com.calvanor.null_.utils.ThreadPoolProxy;

import java.util.ArrayList;
import java.util.List;

/**
 * The apps the user installed, sent with an ad request as ctbf.
 */
public final class AppListManager {
    /**
     * Holds "" until the first scan finishes; each later scan replaces the whole string.
     */
    private static String appListParam = "";

    public static void loadAppList(final RequestHolder holder) {
        ThreadPoolProxy.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                List<String> packages = new ArrayList<>();
                for (ApplicationInfo app : ContextHolder.getGlobalAppContext().getPackageManager().getInstalledApplications(0)) {
                    // Updated system apps still carry FLAG_SYSTEM, so they are skipped as well.
                    if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                        packages.add(app.packageName);
                    }
                }
                appListParam = TextUtils.join(",", packages);
                holder.sendAdMsg(CTMsgEnum.MSG_ID_LOAD_APPLIST_FINISHED);
            }
        });
    }

    /**
     * Read this after the finished message; before it, the value is "" or the list from an earlier
     * scan.
     */
    public static String getAppListParam() {
        return appListParam;
    }
}
