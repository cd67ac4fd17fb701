/*
 * Routes analytics events by state. In debug mode, events that pass shouldLog go only to
 * Amplitude; while a session is active they go straight to Flurry; otherwise they are queued on a
 * worker thread and written to the stat_cache table 4 s after the last one. When a Flurry session
 * starts or the app resumes, queued and cached events are sent in batches. lastSessionTime holds
 * the session state, lock guards starting and quitting the worker, and pendingEvents is touched
 * only by tasks on the worker.
 */
package co.mellevel.lib.stat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import co.mellevel.lib.stat.util.AppVersionUtils;
import co.mellevel.lib.stat.util.DebugLog;

import com.amplitude.api.Amplitude;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class StatAgent {

    /**
     * Guards each check-then-change of worker: in startWorker, quitTask, enqueueEvent and
     * flushEvents.
     */
    private static final Object lock = new Object();

    /**
     * Null while no thread runs; set by startWorker and cleared by quitTask or by a failed start.
     */
    private static StatWorkerThread worker = null;
    /**
     * Read and changed only inside tasks posted to the worker, so it needs no lock of its own.
     */
    private static List<StatItem> pendingEvents = new ArrayList<>();
    /**
     * -1 means no session yet, 0 means active with no time limit, and any other value is the
     * moment a 10 s active window began.
     */
    private static long lastSessionTime = -1L;
    private static boolean debugMode = false;

    private static String amplitudeApiKey;
    private static volatile boolean amplitudeInitialized = false;
    /**
     * Read when a Flurry session starts: true selects the open-ended 0 instead of a timestamp.
     * onResume sets it true and onPause sets it false.
     */
    private static boolean paused = false;

    public static void init(Context context) {
        // Debug mode follows the SDK's debug switch.
        DebugLog.init(context);
        debugMode = DebugLog.isEnabled();
        AppTypeManager.init(context);
        StatRoomDatabase.init(context);
    }

    /**
     * Posted 10 s after a write. startWorker and every task cancel it, so the thread ends only
     * after 10 s with nothing to do; a task posted since it was taken keeps the thread running.
     */
    private static final Runnable quitTask = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                if (worker != null && !worker.hasPendingTasks()) {
                    worker.quit();
                    worker = null;
                }
            }
        }
    };

    /**
     * Callers already hold lock; Java locks are reentrant, so nesting here is allowed. A failed
     * start leaves worker null, which every caller checks before posting, and reusing a live
     * thread cancels its pending quit.
     */
    private static void startWorker() {
        synchronized (lock) {
            if (worker == null) {
                worker = new StatWorkerThread("StatAgent");

                try {
                    worker.start();
                } catch (OutOfMemoryError e) {
                    AppVersionUtils.reportError(e);
                    worker = null;
                }
            } else {
                worker.removeCallbacks(quitTask);
            }
        }
    }

    public static void startSession(final Context context, String flurryApiKey) {
        FlurryAgent.Builder builder = new FlurryAgent.Builder();
        builder.a(false);
        builder.b(false);
        // On session start the session becomes active, open-ended if paused is set, else for 10 s;
        // outside debug mode queued and cached events are then sent at once.
        builder.withListener(new FlurryAgentListener() {
            @Override
            public void onSessionStarted() {
                if (paused) {
                    lastSessionTime = 0;
                } else {
                    lastSessionTime = System.currentTimeMillis();
                }

                if (!debugMode) {
                    flushEvents(context.getApplicationContext());
                }
            }
        });
        builder.build(context.getApplicationContext(), flurryApiKey);
    }

    // Active while lastSessionTime is 0 or less than 10 seconds old
    private synchronized static boolean isSessionActive() {
        // Example: set at t, a check at t + 9 999 ms is active and one at t + 10 000 ms is not;
        // the initial -1 is inactive because the difference is huge.
        return lastSessionTime == 0 || System.currentTimeMillis() - lastSessionTime < 10000;
    }

    private static void sendEvent(String key, Map<String, String> map) {
    }

    private static void sendAmplitudeEvent(Context context, String key, Map<String, String> map) {
        // The key is read from manifest meta-data on first use and cached; when the entry is
        // absent nothing is cached, so the next call reads the meta-data again.
        if (TextUtils.isEmpty(amplitudeApiKey)) {
            try {
                PackageManager pm = context.getPackageManager();
                ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (appInfo.metaData.get("amplitude_api_key") != null) {
                    amplitudeApiKey = appInfo.metaData.getString("amplitude_api_key");
                } else {
                    return;
                }
            } catch (Exception e) {
                //ignore
                return;
            }
        }

        if (TextUtils.isEmpty(amplitudeApiKey)) {
            return;
        }
        // Amplitude is initialised on the first event that has a key; later calls only log.
        if (!amplitudeInitialized) {
            Amplitude.getInstance().initialize(context, amplitudeApiKey).a();
            amplitudeInitialized = true;
        }

        // A null or empty map logs the event without properties; otherwise the map becomes the
        // JSON property object.
        if (map != null && !map.isEmpty()) {
            JSONObject property = new JSONObject(map);
            Amplitude.getInstance().logEvent(key, property);
        } else {
            Amplitude.getInstance().logEvent(key);
        }
    }

    public static void onResume(final Context context) {
        // Only a live session is touched: it is flushed if more than 2 s passed since
        // lastSessionTime, then made open-ended. Example: paused at t, a resume at t + 1 s skips
        // the flush, at t + 5 s flushes, and at t + 11 s the session has lapsed, so nothing
        // changes and events keep queuing until Flurry starts a session. When lastSessionTime is
        // already 0 the difference exceeds 2 s, so resuming flushes.
        if (isSessionActive()) {
            if (!debugMode && System.currentTimeMillis() - lastSessionTime > 2000) {
                flushEvents(context);
            }
            lastSessionTime = 0;
        }

        paused = true;
    }

    public static void onPause(Context context) {
        // A live session gets a fresh 10 s window from now, so events logged just after pausing
        // still go straight to Flurry.
        if (isSessionActive()) {
            lastSessionTime = System.currentTimeMillis();
        }

        paused = false;
    }

    /**
     * Writes all queued events to stat_cache in one insert. The list is cleared even if the insert
     * throws, so those events are dropped, not retried; with no database they stay queued. The 10
     * s quit timer then restarts.
     */
    private static final Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            if (worker == null) {
                return;
            }

            worker.removeCallbacks(quitTask);

            StatRoomDatabase database = StatRoomDatabase.getInstance(null);

            if (!pendingEvents.isEmpty() && database != null) {
                try {
                    StatItem[] items = new StatItem[pendingEvents.size()];
                    items = pendingEvents.toArray(items);
                    database.getDao().insert(items);
                } catch (Throwable e) {
                    //ignore
                }
                pendingEvents.clear();
            }
            if (worker != null) {
                worker.postDelayed(quitTask, 10000);
            }
        }
    };

    private static void enqueueEvent(Context context, StatItem event) {
        StatRoomDatabase.init(context);
        // Under the lock, so the worker cannot quit between the start and the posts.
        synchronized (lock) {
            startWorker();

            if (worker == null) {
                return;
            }

            try {
                // Each new event cancels and reposts flushTask, so a burst is written once, 4 s
                // after its last event. Example: events at 0, 1 and 3 s are written together at 7
                // s.
                worker.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            pendingEvents.add(event);
                        } catch (OutOfMemoryError e) {
                            // Out of memory drops the whole queue, earlier events included.
                            pendingEvents.clear();
                        }
                    }
                });

                worker.removeCallbacks(flushTask);
                worker.postDelayed(flushTask, 4000);
            } catch (java.lang.NullPointerException ignore) {
            }
        }
    }

    private static void flushEvents(Context context) {
        final StatWorkerThread current;
        synchronized (lock) {
            startWorker();
            current = worker;
        }
        if (current == null) {
            return;
        }

        // The delayed write is cancelled. Queued events are then sent and discarded
        // instead of being written to stat_cache.
        current.removeCallbacks(flushTask);
        current.post(new Runnable() {
            @Override
            public void run() {
                // This checks the static worker, not current; if quitTask has already cleared it,
                // the flush does nothing.
                if (worker == null) {
                    return;
                }

                worker.removeCallbacks(quitTask);

                // Events still in memory are sent first, then rows already in stat_cache.
                for (StatItem event : pendingEvents) {
                    event.send(context);
                }
                pendingEvents.clear();

                StatRoomDatabase database = StatRoomDatabase.getInstance(context);
                if (database != null) {
                    int expectSize = 500;
                    List<StatItem> items = null;

                    // Send cached events batch by batch, halving the batch size when memory runs out
                    while (true) {
                        // Each OutOfMemoryError halves the batch size: 500, 250, 125, 62, 31, 15,
                        // 7; at 10 or below no new query is made.
                        if (expectSize > 10) {
                            try {
                                items = database.getDao().queryRecent(expectSize);
                            } catch (OutOfMemoryError e) {
                                expectSize /= 2;
                                continue;
                            } catch (Exception e) {
                                // Any other query failure leaves items null, which ends the loop
                                // below.
                                items = null;
                            }
                        }

                        if (items != null && !items.isEmpty()) {
                            List<StatItem> sentItems = new ArrayList<>();
                            for (StatItem item : items) {
                                // If the session lapses mid-batch, the loop stops. Items already
                                // sent are still deleted.
                                if (!isSessionActive()) {
                                    items = null;
                                    break;
                                }
                                item.send(context);
                                sentItems.add(item);
                            }

                            // Only items actually sent are deleted, so a batch cut short by a
                            // lapsed session leaves the rest cached for the next flush.
                            if (!sentItems.isEmpty()) {
                                StatItem[] itemsArr = new StatItem[sentItems.size()];
                                itemsArr = sentItems.toArray(itemsArr);
                                try {
                                    database.getDao().delete(itemsArr);
                                } catch (Exception e) {
                                    items = null;
                                }
                            }
                        }

                        // A batch shorter than requested means the table is drained. Example: 1
                        // 200 cached rows are read as 500, 500 and 200, and the 200 ends the loop.
                        if (items == null || items.isEmpty() || items.size() != expectSize) {
                            break;
                        }
                    }
                }

                // Runs the quit check inline on the worker, so the thread ends right away if it
                // reports no pending tasks.
                quitTask.run();
            }
        });
    }

    public static void logEvent(Context context, String key) {
        // Debug mode never queues: keys rejected by shouldLog are dropped outright.
        if (debugMode) {
            if (shouldLog(key)) {
                sendAmplitudeEvent(context, key, null);
            }
        } else if (isSessionActive()) {
            FlurryAgent.logEvent(key);
            sendEvent(key, null);
        } else {
            StatItem event = new StatItem();
            event.eventId = key;
            enqueueEvent(context, event);
        }
    }

    public static void logEventWithParam(Context context, String key, String param) {
        if (debugMode) {
            if (shouldLog(key)) {
                // The single param is wrapped as a one-entry map under the key "params" in every
                // branch.
                HashMap<String, String> map = new HashMap<>();
                map.put("params", param);
                sendAmplitudeEvent(context, key, map);
            }
        } else if (isSessionActive()) {
            HashMap<String, String> map = new HashMap<>();
            map.put("params", param);
            FlurryAgent.logEvent(key, map);
            sendEvent(key, null);
        } else {
            HashMap<String, String> map = new HashMap<>();
            map.put("params", param);
            StatItem event = new StatItem();
            event.eventId = key;
            event.setParams(map);
            enqueueEvent(context, event);
        }
    }

    public static void logEventWithParamPair(Context context, String key, String paramKey, String paramValue) {
        // Builds a one-entry map and takes the same three paths as logEventWithParams.
        Map<String, String> map = new HashMap<>();
        map.put(paramKey, paramValue);
        logEventWithParams(context, key, map);
    }

    public static void logEventWithParams(Context context, String key, Map<String, String> map) {
        if (debugMode) {
            if (shouldLog(key)) {
                sendAmplitudeEvent(context, key, map);
            }
        } else if (isSessionActive()) {
            FlurryAgent.logEvent(key, map);
            sendEvent(key, map);
        } else {
            StatItem event = new StatItem();
            event.eventId = key;
            event.setParams(map);
            enqueueEvent(context, event);
        }
    }

    private static boolean shouldLog(String key) {
        // Case-sensitive substring tests. Example: "ad_sdk_load" and "fb_show_x" are dropped, as
        // are null and empty keys.
        return !TextUtils.isEmpty(key)
                && !key.contains("sdk")
                && !key.contains("exception")
                && !key.contains("fb_show");
    }

    public static void logEventWithValue(Context context, String key, Map<String, String> params, int value) {
        // The caller's map gets "_value" before any branch runs, so params must not be null and
        // the caller sees the added entry; value 5 stores "5".
        params.put("_value", String.valueOf(value));

        if (debugMode) {
            if (shouldLog(key)) {
                sendAmplitudeEvent(context, key, params);
            }
        } else if (isSessionActive()) {
            FlurryAgent.logEvent(key, params);
            sendEvent(key, params);
        } else {
            StatItem event = new StatItem();
            event.eventId = key;
            event.setParams(params);
            enqueueEvent(context, event);
        }
    }

}
