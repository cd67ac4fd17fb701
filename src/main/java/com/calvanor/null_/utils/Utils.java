/*
 * Static helpers shared across the SDK: string checks, JSON path reading, URL building, tracking
 * hits, view sizing and traversal, and device facts read from a Context for ad requests. These
 * facts cover ids, screen, network, SIM, battery and the Play Store. Helpers without a Context
 * parameter use ContextHolder, so they need its init to have run first.
 */
package com.calvanor.null_.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.calvanor.null_.config.UrlConfig;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Utils {

    public static boolean isEmpty(String s) {
        return TextUtils.isEmpty(s);
    }

    public static boolean isValid(String s) {
        return !TextUtils.isEmpty(s);
    }

    /**
     * An id that is missing or all zeros (ad tracking limited) is not valid.
     */
    public static boolean isValidAdvertisingId(String id) {
        // A string made only of zeros and dashes matches the pattern and is rejected.
        return isValid(id) && !id.matches("[0-]+");
    }

    /**
     * Reads name[0].name[1]...; "" when any part is missing.
     */
    public static String optStringHelper(JSONObject jsonObject, String... name) {
        // Walks every name but the last as nested objects; for ("a","b","c") it reads a, then b,
        // then the string c. A missing object sets jsonObject to null, which stops the loop.
        for (int i = 0; i < name.length - 1 && jsonObject != null; i++) {
            jsonObject = jsonObject.optJSONObject(name[i]);
        }
        // At least one name is needed, since the last index is name.length - 1; with one name the
        // loop is skipped.
        return jsonObject == null ? "" : jsonObject.optString(name[name.length - 1], "");
    }

    /**
     * The template's tbk is where click redirects are reported.
     */
    public static void applyTbk(String tbk) {
        UrlConfig.setAltBaseUrl(tbk);
    }

    public static void appendUrlParameter(StringBuilder url, Map<String, String> params) {
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // The separator depends on whether the builder already holds a '?', so a base URL
                // with its own query gets '&'. Keys are appended unencoded, and null values become
                // "".
                url.append(url.indexOf("?") < 0 ? '?' : '&').append(param.getKey()).append('=');
                url.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
            }
        } catch (Exception e) {
            YeLog.w(e);
        }
    }

    /**
     * Hits a tracking link; the answer is not used.
     */
    public static void trackUrl(String url) {
        HttpRequester.executeAsync(url, new HttpRequester.Listener() {
            @Override
            public void onGetDataSucceed(byte[] data) {
            }

            @Override
            public void onGetDataFailed(String error) {
                YeLog.i("trackUrl failed: " + error);
            }
        });
    }

    public static String joinKeywords(List<String> keywords) {
        // A null list gives "", and an empty list also gives "".
        return keywords == null ? "" : TextUtils.join(",", keywords);
    }

    public static int generateViewId() {
        return View.generateViewId();
    }

    public static int toPixels(Context context, int dp) {
        // Rounds to the nearest pixel; for example, 16dp at density 2.75 is 44.0, which gives 44.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int dp2px(int dp) {
        return toPixels(ContextHolder.getGlobalAppContext(), dp);
    }

    public static Drawable getDrawable(int id) {
        return ContextHolder.getGlobalAppContext().getDrawable(id);
    }

    public static Drawable getCloseDrawable() {
        return getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
    }

    public static void removeFromParent(View view) {
        // Detaches the view only when its parent is a ViewGroup; null or unattached views are left
        // as they are.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * The view itself and every view below it.
     */
    public static List<View> getAllChildViews(View view) {
        List<View> views = new ArrayList<>();
        // The order is depth-first with each parent before its children, so index 0 is always the
        // view passed in.
        views.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                views.addAll(getAllChildViews(group.getChildAt(i)));
            }
        }
        return views;
    }

    public static String getProcessName(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The process list or the manager can be null. In that case, or when no process has the
        // pid, the package name is returned.
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == pid) {
                    return process.processName;
                }
            }
        }
        return context.getPackageName();
    }

    public static String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getUserAgent(Context context) {
        return System.getProperty("http.agent", "");
    }

    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // LARGE and XLARGE screen layouts both count as tablets.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixel size in the current orientation, so width and height swap on rotation.
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * The active network's type, -1 when offline.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Returns a ConnectivityManager.TYPE_* value.
        return info == null ? -1 : info.getType();
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getCountryIso(Context context) {
        String iso = telephony(context).getSimCountryIso();
        // Falls back to the locale's country when the SIM reports an empty code.
        return isValid(iso) ? iso : Locale.getDefault().getCountry();
    }

    public static String getMcc(Context context) {
        String operator = telephony(context).getSimOperator();
        // The SIM operator string is the MCC's three digits followed by the MNC; "310260" gives
        // "310" here and "260" in getMnc. A string of three characters or fewer gives "".
        return operator != null && operator.length() > 3 ? operator.substring(0, 3) : "";
    }

    public static String getMnc(Context context) {
        String operator = telephony(context).getSimOperator();
        return operator != null && operator.length() > 3 ? operator.substring(3) : "";
    }

    public static String getCarrierName(Context context) {
        return telephony(context).getSimOperatorName();
    }

    /**
     * The SIM's state (TelephonyManager.SIM_STATE_*).
     */
    public static int getSrnc(Context context) {
        return telephony(context).getSimState();
    }

    /**
     * The battery level, "" when unknown.
     */
    public static String getBast(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Registering a null receiver for this sticky broadcast returns the last battery intent
        // without registering anything. The raw level is returned without dividing by EXTRA_SCALE,
        // and a missing extra gives "-1".
        return battery == null ? "" : String.valueOf(battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
    }

    private static PackageInfo getPlayStore(Context context) {
        try {
            // NameNotFoundException, when the Play Store is not installed, becomes null.
            return context.getPackageManager().getPackageInfo("com.android.vending", 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isGooglePlayInstalled(Context context) {
        return getPlayStore(context) != null;
    }

    /**
     * The Play Store's version code, 0 without it.
     */
    public static int getMsv(Context context) {
        PackageInfo playStore = getPlayStore(context);
        return playStore == null ? 0 : playStore.versionCode;
    }
}
