/*
 * Fetches the Google advertising ID on a background pool thread, keeps it in a static field and in
 * SharedPrefs, and reports when the fetch is done. fetchAdvertisingIdAsync starts a 500 ms
 * TimeoutTimer and then calls fetchAdvertisingIdIfAbsent, whose completion callback finishes the
 * timer early; either way the handler receives MSG_ID_GAID_GOT_FINISHED. The background task first
 * calls AdvertisingIdClient.getAdvertisingIdInfo by reflection and, if that throws or returns
 * null, tries the package's own AdvertisingIdClient. storeAdvertisingInfo reads getId and
 * isLimitAdTrackingEnabled from the result by reflection, and getAdvertisingId falls back to the
 * persisted value when the field is empty.
 */
package com.calvanor.null_.utils.gps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.calvanor.null_.config.Switches;
import com.calvanor.null_.core.AdRequestHandler;
import com.calvanor.null_.enums.CTMsgEnum;
import com.calvanor.null_.utils.ContextHolder;
import com.calvanor.null_.utils.SharedPrefs;
import com.calvanor.null_.utils.ThreadPoolProxy;
import com.calvanor.null_.utils.TimeoutTimer;
import com.calvanor.null_.utils.YeLog;

public class GpsHelper {
    /**
     * Completion callbacks are posted here so they run on the main thread, not on the pool thread
     * that did the lookup.
     */
    final static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only by storeAdvertisingInfo; null or empty means no ID has been fetched in this
     * process, and the next fetch call will try again.
     */
    private static String advertisingId;

    /**
     * Passes a null callback, so the fetch runs but nobody is notified when it ends.
     */
    public static void fetchAdvertisingId() {
        fetchAdvertisingIdIfAbsent(ContextHolder.getGlobalAppContext(), null);
    }

    /**
     * Both timer outcomes send the same message, so the handler learns only that waiting is over
     * and must call getAdvertisingId to see whether an ID arrived. When both lookups fail the
     * callback never runs, and the message comes from the timeout after 500 ms.
     */
    public static void fetchAdvertisingIdAsync(final AdRequestHandler handler) {
        // The timer is started before the fetch because, when the ID is already cached, onComplete
        // runs and finishes the timer before fetchAdvertisingIdIfAbsent returns.
        final TimeoutTimer timeoutTimer = new TimeoutTimer(500L);
        timeoutTimer.setCallback(new TimeoutTimer.Callback() {
            @Override
            public void onSuccess() {
                handler.sendMsg(CTMsgEnum.MSG_ID_GAID_GOT_FINISHED);
            }

            @Override
            public void onTimeout() {
                handler.sendMsg(CTMsgEnum.MSG_ID_GAID_GOT_FINISHED);
            }
        }).start();
        fetchAdvertisingIdIfAbsent(ContextHolder.getGlobalAppContext(), new AdIdCallback() {
            @Override
            public void onComplete() {
                timeoutTimer.finish(false);
            }
        });
    }

    /**
     * Returns a fixed value on emulators regardless of any fetched ID. Otherwise an empty field
     * falls back to the ID stored by an earlier run, so the result may predate this process.
     */
    @Keep
    public static String getAdvertisingId() {
        if (Switches.isEmulator) {
            return "GAID_EMULATOR";
        }
        if (TextUtils.isEmpty(advertisingId)) {
            return SharedPrefs.getString("advertisingId");
        }
        return advertisingId;
    }

    /**
     * A cached ID short-circuits: the callback runs at once on the caller's thread, or nothing
     * happens when there is none. Only an empty field schedules a lookup, even if SharedPrefs
     * already holds an ID.
     */
    private static void fetchAdvertisingIdIfAbsent(final Context context, final AdIdCallback callback) {
        if (TextUtils.isEmpty(advertisingId)) {
            YeLog.d("GpsHelper >> fetch GoogleAdvertisingInfo(GAID)");
        } else if (callback != null) {
            callback.onComplete();
            return;
        } else {
            return;
        }
        ThreadPoolProxy.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Static call of AdvertisingIdClient.getAdvertisingIdInfo(Context) via reflection
                    ReflectionUtils.MethodInvoker invoker = ReflectionFactory.forMethod(null, "getAdvertisingIdInfo");
                    Class<?> clientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                    // isStatic makes invoke pass a null receiver, which Method.invoke needs for a
                    // static method.
                    invoker.isStatic = true;
                    invoker.targetClass = clientClass;
                    invoker.parameterTypes.add(Context.class);
                    invoker.arguments.add(context);
                    // Any exception here, including ClassNotFoundException when the class is
                    // absent, is caught below and falls through to the second attempt.
                    Object adIdInfo = invoker.invoke();
                    // A null result also falls through to the second attempt; the return after
                    // posting keeps the second attempt from running after a success.
                    if (adIdInfo != null) {
                        storeAdvertisingInfo(adIdInfo);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onComplete();
                                }
                            }
                        });
                        return;
                    }
                } catch (Exception e) {
                    YeLog.d("Unable to obtain AdvertisingIdClient.getAdvertisingIdInfo()");
                }
                try {
                    // Second attempt, through the SDK's own AdvertisingIdClient.getAdvertisingIdInfo.
                    storeAdvertisingInfo(AdvertisingIdClient.getAdvertisingIdInfo(context));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onComplete();
                            }
                        }
                    });
                } catch (Exception e) {
                    // the advertising id stays unavailable
                }
            }
        });
    }

    /**
     * A failed getId stores the empty default, so prefs are overwritten with an empty ID and the
     * next fetch call retries. The flag is saved as a long, 1 for true and 0 for false.
     */
    public static void storeAdvertisingInfo(Object advertisingInfo) {
        advertisingId = readAdvertisingId(advertisingInfo, "");
        boolean limitAdTracking = readLimitAdTracking(advertisingInfo);
        SharedPrefs.putString("advertisingId", advertisingId);
        SharedPrefs.putLong("isLimitAdTrackingEnabled", limitAdTracking ? 1 : 0);
    }

    /**
     * Read by reflection so the info object's type need not be known at compile time; any failure,
     * including a failed String cast, returns defaultValue.
     */
    private static String readAdvertisingId(Object adInfo, String defaultValue) {
        try {
            return (String) ReflectionFactory.forMethod(adInfo, "getId").invoke();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * A null result or any reflection failure counts as tracking not limited.
     */
    private static boolean readLimitAdTracking(Object gpsInfo) {
        try {
            Boolean isLimitAdTrackingEnabled = (Boolean) ReflectionFactory.forMethod(gpsInfo, "isLimitAdTrackingEnabled").invoke();
            if (isLimitAdTrackingEnabled != null) {
                return isLimitAdTrackingEnabled.booleanValue();
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Called at most once per fetch call: on the main thread after a lookup, or on the caller's
     * thread when the ID was already cached.
     */
    public interface AdIdCallback {
        void onComplete();
    }
}
