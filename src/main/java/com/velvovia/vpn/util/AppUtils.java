/*
 * Static helpers used across the app: reading package and manifest data, reading the network
 * country and connection state, building and launching intents for settings, stores, URLs and
 * social pages, formatting byte counts, resolving flag drawables, and deciding whether to log
 * analytics or show a promotion. No instance state is kept; stored state comes from AppPrefs and
 * remote settings from ConfigLoader. shouldShowPromotion ties these together, updating AppPrefs'
 * promotion name before reading its counters, then applying connection count, show limit, one-day
 * spacing and country rules in that order. Country checks all rest on getCountryCode, which yields
 * "??" when the network country is unknown.
 */
package com.velvovia.vpn.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;

import co.mellevel.lib.storage.DeviceInfo;
import co.mellevel.lib.storage.UserSession;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.ConfigLoader;

import com.velvovia.vpn.R;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppUtils {
    /**
     * Looks up a manifest meta-data value for this package and returns it as text; any failure,
     * including an application with no meta-data bundle, is printed and gives "", while a missing
     * key gives the string "null" because String.valueOf receives a null object.
     */
    @SuppressLint("WrongConstant")
    public static String getMetaData(Context context, String key) {
        try {
            Object value = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES).metaData.get(key);
            return String.valueOf(value);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return "";
    }

    public static String getAppVersionName(Context context) {
        return getPackageVersionName(context, context.getPackageName());
    }

    /**
     * A package that is not installed gives "1.0" instead of an exception.
     */
    public static String getPackageVersionName(Context context, String packageName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "1.0";
        }
    }

    /**
     * Returns null if the lookup fails.
     */
    public static String getAppPackageName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the code the telephony service reports for the current network, unchanged in case,
     * or "" when the context or the code is null; getCountryCode is the normalised form.
     */
    public static String getNetworkCountryIso(Context context) {
        if (context == null) return "";
        TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryIso = tel.getNetworkCountryIso();
        return countryIso == null ? "" : countryIso;
    }

    /**
     * Upper-cases a two-letter network country code, e.g. "us" becomes "US"; a null context, a
     * null code or any other length gives "??", which getFlagResId and the country checks treat as
     * unknown.
     */
    public static String getCountryCode(Context context) {
        if (context == null) {
            return "??";
        }

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = tm.getNetworkCountryIso();
        if (countryCode == null
                || countryCode.length() != 2) {
            return "??";
        }
        // Locale.US keeps the result stable under locales such as Turkish, where "i" upper-cases
        // to a different letter.
        return countryCode.toUpperCase(Locale.US);
    }

    /**
     * True only when an active network exists and reports connected; the context must not be null
     * here, unlike isWifiConnected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            return false;
        }
        return activeNetworkInfo.isConnected();
    }

    /**
     * Check if there is any connectivity to a Wifi network
     */
    public static boolean isWifiConnected(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            return false;
        }
        // Any active network other than Wi-Fi, such as mobile data, gives false even when
        // connected.
        int type = activeNetworkInfo.getType();
        if (type != ConnectivityManager.TYPE_WIFI) {
            return false;
        }
        return activeNetworkInfo.isConnected();
    }

    public static Intent getWifiSettingsIntent() {
        return new Intent(Settings.ACTION_WIFI_SETTINGS);
    }

    public static Intent getWirelessSettingsIntent() {
        return new Intent(Settings.ACTION_WIRELESS_SETTINGS);
    }

    /**
     * Scales by the display density and truncates, e.g. 10 dp at density 2.625 is 26.25 and
     * returns 26.
     */
    public static int dpToPx(Context context, int dp) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
        return (int) px;
    }

    /**
     * getLaunchIntentForPackage returns null for a package without a launchable activity; the
     * NullPointerException from setFlags is then caught along with any start failure and only
     * printed.
     */
    private static void launchApp(Context context, String packageName) {
        try {
            Intent launchIntent = context.getPackageManager()
                    .getLaunchIntentForPackage(packageName);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Launches the package if installed; otherwise opens the given store URL, or the store page
     * for the package when no URL is given.
     */
    public static void openAppOrStore(Context context, String packageName, String storeUrl) {
        if (isPackageInstalled(context, packageName)) {
            launchApp(context, packageName);
        } else {
            if (TextUtils.isEmpty(storeUrl)) {
                openMarket(context, packageName);
            } else {
                openUrl(context, storeUrl);
            }
        }
    }

    /**
     * Picks the largest unit the value reaches, showing whole numbers from ten units up and up to
     * two decimals below that, e.g. 1536 bytes gives "1.5KB", 5,242,880 gives "5.0MB" and 20 GiB
     * gives "20GB". The fractional branches need strictly more than one unit, so exactly 1,048,576
     * bytes reaches the KB branch and gives "1024KB".
     */
    private static String formatSize(long numBytes) {
        long tenKB = 10L * 1024;
        long tenMB = 10L * 1024 * 1024;
        long tenGB = 10L * 1024 * 1024 * 1024;
        long tenTB = 10L * 1024 * 1024 * 1024 * 1024;

        if (numBytes >= tenTB) {
            // Integer division truncates, so 15.9 TiB shows as "15TB".
            numBytes = numBytes / (1024 * 1024 * 1024L * 1024);
            return numBytes + "TB";
        }

        if (numBytes > 1024 * 1024 * 1024L * 1024) {
            return roundToTwoDecimals(numBytes / (float) (1024 * 1024 * 1024L * 1024)) + "TB";
        }

        if (numBytes >= tenGB) {
            numBytes = numBytes / (1024 * 1024 * 1024);
            return numBytes + "GB";
        }

        if (numBytes > 1024 * 1024 * 1024) {
            return roundToTwoDecimals(numBytes / (float) (1024 * 1024 * 1024)) + "GB";
        }

        if (numBytes >= tenMB) {
            numBytes = numBytes / (1024 * 1024);
            return numBytes + "MB";
        }

        if (numBytes > 1024 * 1024) {
            return roundToTwoDecimals(numBytes / (float) (1024 * 1024)) + "MB";
        }

        if (numBytes >= tenKB) {
            return numBytes / 1024 + "KB";
        }

        // Values under 10 KiB, including 0, end here, e.g. 0 gives "0.0KB" and 512 gives "0.5KB".
        return roundToTwoDecimals(numBytes / 1024f) + "KB";
    }

    public static String formatSizeWithSuffix(long numBytes, String suffix) {
        return formatSize(numBytes) + suffix;
    }

    /**
     * Rounds half up at the second decimal, e.g. 1.236 becomes 1.24, and 1.5 prints as "1.5" with
     * no padding zero.
     */
    private static float roundToTwoDecimals(float d) {
        return Math.round(d * 100.0f) / 100.0f;
    }

    /**
     * The body is the share_subject text, a CRLF, then the store link; FLAG_ACTIVITY_NEW_TASK lets
     * it be started from a non-Activity context.
     */
    public static Intent getShareIntent(Context context) {
        final String message = context.getString(R.string.share_subject);
        final String text = message + "\r\n" + getStoreLink(context);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, message);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static String getStoreLink(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    /**
     * When the Play Store app is installed the intent is pinned to it, so only that app is asked
     * to handle the URL; a start failure is caught and printed, and a null context returns at
     * once.
     */
    public static void openUrl(Context context, String url) {
        if (context == null) {
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (isPackageInstalled(context, "com.android.vending")) {
                intent.setPackage("com.android.vending");
            }
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openMarket(Context context, String packageName) {
        if (context == null) {
            return;
        }

        try {
            // Tries the market: scheme first, pinned to the Play Store app when present.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            if (isPackageInstalled(context, "com.android.vending")) {
                intent.setPackage("com.android.vending");
            }
            // A non-Activity context cannot start an activity without FLAG_ACTIVITY_NEW_TASK, so
            // the flag is set only then.
            if (!(context instanceof Activity)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
                if (!(context instanceof Activity)) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any failure of the lookup, including a missing package or a null context, gives false.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return info != null;
        } catch (Throwable e) {
            return false;
        }
    }

    public static Intent getFacebookIntent(Context context, String pageId) {
        if (isPackageInstalled(context, "com.facebook.katana")) {  // 客户端
            return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + pageId));
        } else {  // 网页
            return new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.facebook.com/" + pageId));
        }
    }

    /**
     * Maps a code to a drawable named "flag_" plus the lower-cased code, e.g. "US" to flag_us; an
     * empty code, "??" or a code with no such drawable gives 0.
     */
    public static int getFlagResId(Context context, String countryCode) {
        if (TextUtils.isEmpty(countryCode) || TextUtils.equals(countryCode, "??")) {
            return 0;
        }
        int resId = 0;
        try {
            resId = context.getResources().getIdentifier("flag_" + countryCode.toLowerCase(Locale.US), "drawable", context.getPackageName());
        } catch (Exception ignored) {
        }
        return resId;
    }

    /**
     * Tries a drawable derived from the display name before the code: names containing "netflix"
     * or "bbc" use those flags, others are lower-cased, trimmed and have spaces turned into
     * underscores, e.g. "United Kingdom" looks up flag_united_kingdom. An empty name or a lookup
     * giving 0 falls back to getFlagResId.
     */
    public static int getFlagResIdByName(Context context, String countryCode, String countryName) {
        if (TextUtils.isEmpty(countryName)) {
            return getFlagResId(context, countryCode);
        }
        try {
            String flagName;
            String name = countryName.toLowerCase(Locale.US);
            if (name.contains("netflix")) {
                flagName = "netflix";
            } else if (name.contains("bbc")) {
                flagName = "bbc";
            } else {
                flagName = name.trim().replace(' ', '_');
            }
            int resId = context.getResources().getIdentifier("flag_" + flagName, "drawable", context.getPackageName());
            if (resId != 0) {
                return resId;
            }
        } catch (Exception ignore) {
        }
        return getFlagResId(context, countryCode);
    }

    /**
     * Returns the name of the first running process with the given pid, or null when the service,
     * the process list or a match is absent.
     */
    public static String getProcessName(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return null;
        }
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        if (runningApps == null) {
            return null;
        }
        ActivityManager.RunningAppProcessInfo procInfo = null;
        for (ActivityManager.RunningAppProcessInfo processInfo : runningApps) {
            if (processInfo.pid == pid) {
                procInfo = processInfo;
                break;
            }
        }
        if (procInfo != null) {
            return procInfo.processName;
        }
        return null;
    }

    public static boolean isPowerSaveMode(Context context){
        boolean isPowerMode = false;
        // PowerManager.isPowerSaveMode exists only from API 21, so older devices report false.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            return false;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if(powerManager!=null){
            isPowerMode = powerManager.isPowerSaveMode();
        }
        return isPowerMode;
    }

    /**
     * True when the network country is YE, CN or IR; "??" never matches. isRestrictedRegion
     * applies the same list and check.
     */
    public static boolean isRestrictedCountry(Context context) {
        String[] restrictedCountries = {"YE", "CN", "IR"};
        String country = getCountryCode(context);
        for (String code : restrictedCountries) {
            if (TextUtils.equals(country, code)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isRestrictedRegion(Context context) {
        String[] restrictedCountries = {"YE", "CN", "IR"};
        String country = getCountryCode(context);
        for (String code : restrictedCountries) {
            if (TextUtils.equals(country, code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * AdMob's ad config is used only while the device sends its traffic through no proxy.
     */
    public static boolean useAdmobConfig(Context context) {
        return TextUtils.isEmpty(System.getProperty("http.proxyHost"));
    }

    public static void logEvent(Context context, String event) {
        logEventWithParams(context, event, null);
    }

    /**
     * Events are sent only while UserSession.isLoggedIn() is false. Each sent event gets "country"
     * and "network" entries, written into the caller's map when one is given, so values already
     * under those keys are replaced.
     */
    public static void logEventWithParams(Context context, String event, Map<String, String> params) {
        if (UserSession.isLoggedIn()) {
            return;
        }

        if (params == null) {
            params = new HashMap<>();
        }

        params.put("country", AppUtils.getCountryCode(context));
        params.put("network", DeviceInfo.getNetworkType(context));

        StatAgent.logEventWithParams(context, event, params);
    }

    /**
     * Gates the promotion in order: API 17 or newer, a current user who is not logged in, and a
     * vip_promotion_config entry; then at least two recorded connections, fewer shows than
     * show_times_limit (default 1) and at least a day since the last show. With the default limit
     * each promotion name shows once.
     */
    public static boolean shouldShowPromotion(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return false;
        }

        if (UserSession.currentUser == null) {
            return false;
        }

        if (UserSession.isLoggedIn()) {
            return false;
        }

        JSONObject config = ConfigLoader.getConfig("vip_promotion_config");
        if (config == null) {
            return false;
        }

        // Runs before the count checks so the show counter is read under the current promotion
        // name; a changed name removes the old counter, and an empty name clears the stored name
        // so the fallback key is used.
        AppPrefs.getInstance(context).setPromotionName(config.optString("promotion_name"));

        if (AppPrefs.getInstance(context).getConnectedCount() < 2) {
            return false;
        }

        int timesLimit = config.optInt("show_times_limit", 1);
        if (AppPrefs.getInstance(context).getPromotionShowTimes() >= timesLimit) {
            return false;
        }

        long lastShowTimestamp = AppPrefs.getInstance(context).getShowPromotionTimestamp();
        long currentTimestamp = System.currentTimeMillis();
        // A never-shown promotion passes because the stored timestamp starts at 0; a show 23 hours
        // ago returns false, 24 hours or more passes.
        if (currentTimestamp - lastShowTimestamp < DateUtils.DAY_IN_MILLIS) {
            return false;
        }

        // status defaults to true, so a config without it shows the promotion everywhere except in
        // excluded countries.
        boolean show = config.optBoolean("status", true);
        String country = getCountryCode(context);
        // An absent countries_excluded array leaves every country non-excluded; "??" matches only
        // if the array lists it.
        JSONArray excludedCountries = config.optJSONArray("countries_excluded");
        boolean excludedCountry = false;
        if (excludedCountries != null) {
            for (int i = 0; i < excludedCountries.length(); i++) {
                String code = excludedCountries.optString(i);
                if (TextUtils.equals(country, code)) {
                    excludedCountry = true;
                    break;
                }
            }
        }
        // excluded countries get the opposite of the configured status
        return excludedCountry ? !show : show;
    }
}
