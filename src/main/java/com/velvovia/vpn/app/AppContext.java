/*
 * Runs the app's one-time startup in the main process, and only once GDPR consent is stored,
 * either from a previous launch or from agreeToGdpr. startInit raises `initializing` and starts
 * InitThread, which sets up Firebase, Crashlytics and stats, loads the saved user, fills configMap
 * with bundled JSON asset defaults, loads the online config over them and decides whether ads run.
 * While `initializing` is true, listeners passed to addListener are queued under stateLock and are
 * called once when the thread finishes; reportStats and ensureCrashlytics do nothing until then.
 * isAppReady combines a five-second timeout after consent with the user and server-list loading
 * state.
 */
package com.velvovia.vpn.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.net.ServerListFetcher;
import co.mellevel.lib.net.UserInfoApi;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.ConfigLoader;
import co.mellevel.lib.stat.util.AppVersionUtils;
import co.mellevel.lib.storage.BroadcastActions;
import co.mellevel.lib.storage.DeviceInfo;
import co.mellevel.lib.storage.UserSession;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.velvovia.vpn.listener.AppStateListener;
import com.velvovia.vpn.util.AppPrefs;
import com.velvovia.vpn.util.AppUtils;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.InitializationCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class AppContext extends MultiDexApplication {
    /**
     * Static lock guarding pendingListeners between callers of addListener/removeListener and the
     * init thread's notification loop.
     */
    private static final Object stateLock = new Object();
    /**
     * Starts true; isAppReady can only lower it, and only setReady raises it again.
     */
    private boolean ready = true;
    private Map<String, Object> configMap = new HashMap<>();
    /**
     * True from startInit until InitThread has finished; it decides whether listeners are queued
     * or called at once.
     */
    private volatile AtomicBoolean initializing = new AtomicBoolean(false);
    /**
     * Time of the last stats push, used as the start of reportStats' five-minute throttle.
     */
    private long lastStatTime = 0;
    private List<AppStateListener> pendingListeners = new ArrayList<>();
    private boolean gdprAgreed = false;
    /**
     * Set only by agreeToGdpr, so the isAppReady timeout applies only on the launch where consent
     * was just given; zero turns the check off.
     */
    private long initStartTime = 0;
    /**
     * True while a Fabric setup started by initCrashlytics has not called back, so
     * ensureCrashlytics won't start a second one.
     */
    private AtomicBoolean crashlyticsInitializing = new AtomicBoolean(false);

    @Override
    public void onCreate() {
        super.onCreate();

        // Application.onCreate runs in every process of the app; only the process named after the
        // package goes on to initialize.
        int pid = android.os.Process.myPid();
        String processName = AppUtils.getProcessName(this, pid);
        boolean mainProcess = TextUtils.equals(processName, getPackageName());
        if (!mainProcess) {
            return;
        }

        // Without stored consent nothing starts here; agreeToGdpr starts it later.
        gdprAgreed = AppPrefs.getInstance(this).getPrefs().getBoolean("agree_to_gdpr", false);
        if (!gdprAgreed) {
            return;
        }

        startInit();
    }

    public void agreeToGdpr() {
        // Start of the window that isAppReady measures against.
        initStartTime = System.currentTimeMillis();
        gdprAgreed = true;
        AppPrefs.getInstance(this).getPrefs().edit().putBoolean("agree_to_gdpr", gdprAgreed).apply();
        startInit();
    }

    public boolean isGdprAgreed() {
        return gdprAgreed;
    }

    private void initCrashlytics(Context context) {
        // Raised before building so a concurrent ensureCrashlytics call sees the setup as pending.
        crashlyticsInitializing.set(true);
        Crashlytics crashlyticsKit = new Crashlytics.Builder().core(new CrashlyticsCore.Builder().disabled(false).build()).build();
        Fabric.with(new Fabric.Builder(context).initializationCallback(new InitializationCallback<Fabric>() {
            @Override
            public void success(Fabric result) {
                crashlyticsInitializing.set(false);
            }

            @Override
            public void failure(Exception exception) {
                crashlyticsInitializing.set(false);
            }
        }).kits(crashlyticsKit).build());
    }

    public void ensureCrashlytics(Context context) {
        // Skipped during startup because InitThread calls initCrashlytics itself, and skipped when
        // Fabric is already up or a setup is still pending.
        if (!initializing.get() && !Fabric.isInitialized() && !crashlyticsInitializing.get()) {
            initCrashlytics(context);
        }
    }

    public boolean isInitializing() {
        return initializing.get();
    }

    public void addListener(AppStateListener listener) {
        synchronized (stateLock) {
            // Null and duplicate listeners are ignored; a listener added after startup is called
            // right away on the caller's thread while stateLock is held.
            if (listener != null && !pendingListeners.contains(listener)) {
                if (initializing.get()) {
                    pendingListeners.add(listener);
                } else {
                    listener.onAppInitialized();
                }
            }
        }
    }

    public void removeListener(AppStateListener listener) {
        if (listener != null) {
            synchronized (stateLock) {
                pendingListeners.remove(listener);
            }
        }
    }

    public void reportStats() {
        if (initializing.get()) {
            return;
        }
        // 5 * 60 * 1000 = 300000 ms; with a last push at time t, a call at t + 200000 does nothing
        // and one at t + 300001 pushes again.
        if (System.currentTimeMillis() - lastStatTime > 5 * 60 * 1000) {
            setUserProperties();
            // The online config is reloaded with configMap as its local defaults.
            ConfigLoader.load(this, configMap);
            lastStatTime = System.currentTimeMillis();
        }
    }

    private void startInit() {
        // Raised before the thread starts so any addListener from here on is queued rather than
        // called early.
        initializing.set(true);

        VpnManager.getInstance(this);

        // All remaining startup work runs off the calling thread.
        new InitThread(this).start();
    }

    private void setUserProperties() {
        FirebaseAnalytics.getInstance(this).setUserProperty("version_code", String.valueOf(AppVersionUtils.getVersionCode(this)));
        FirebaseAnalytics.getInstance(this).setUserProperty("os_sdk_int", String.valueOf(Build.VERSION.SDK_INT));
    }

    public boolean isAppReady() {
        // With consent at time t, a call at t + 6000 logs the event and returns false whatever
        // `ready` holds; it keeps doing so on every call until setReady clears initStartTime.
        boolean timeOut = initStartTime != 0 && (System.currentTimeMillis() - initStartTime) > 5000;
        if (timeOut) {
            StatAgent.logEvent(this, "too_long_to_init_app");
            return false;
        }

        // Only a logged-in user whose info request and server-list fetch have both not started
        // makes this false, and `ready` then stays false.
        boolean userLoaded = !UserSession.isLoggedIn() || UserInfoApi.isRequesting() || UserInfoApi.isRequested()
                || ServerListFetcher.isRunning() || ServerListFetcher.isFetched();
        if (!userLoaded) {
            ready = false;
        }

        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
        // Clearing initStartTime also disables the timeout branch of isAppReady.
        this.initStartTime = 0;
    }

    private class InitThread extends Thread {
        private AppContext app;

        private InitThread(AppContext context) {
            this.app = context;
        }

        @Override
        public void run() {
            super.run();

            // Firebase is set up first because the analytics calls below use it.
            FirebaseApp.initializeApp(app);

            initCrashlytics(app);

            StatAgent.init(app);

            // Loaded before the isLoggedIn checks further down, which decide the ad setup.
            UserSession.currentUser = UserSession.loadUser(app);

            StatAgent.startSession(app, AppUtils.getMetaData(app, "flurry_api_key"));

            String config = DeviceInfo.readAsset(app, "online_config_defaults.json");
            if (!TextUtils.isEmpty(config)) {
                try {
                    JSONObject jsonObject = new JSONObject(config);
                    Iterator<String> iterator = jsonObject.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        // Each value is stored as its string form, so numbers and nested objects
                        // become text; a parse error keeps the entries already stored.
                        configMap.put(key, jsonObject.get(key).toString());
                    }
                } catch (Exception e) {
                }
            }

            // Exactly one of the two ad config assets is read, chosen by this flag.
            boolean noProxy = AppUtils.useAdmobConfig(app);
            if (noProxy) {
                String adAdmob = DeviceInfo.readAsset(app, "ad_config_admob.json");
                if (!TextUtils.isEmpty(adAdmob)) {
                    configMap.put("ad_config_admob", adAdmob);
                }

            } else {
                String adNormal = DeviceInfo.readAsset(app, "ad_config_normal.json");
                if (!TextUtils.isEmpty(adNormal)) {
                    configMap.put("ad_config_normal", adNormal);
                }
            }

            String promoApps = DeviceInfo.readAsset(app, "promoting_apps.json");
            if (!TextUtils.isEmpty(promoApps)) {
                configMap.put("promo_apps", promoApps);
            }

            String ratingConfig = DeviceInfo.readAsset(app, "rating_config.json");
            if (!TextUtils.isEmpty(ratingConfig)) {
                configMap.put("rating_config", ratingConfig);
            }

            String backupServers = DeviceInfo.readAsset(app, "api_backup_servers.json");
            if (!TextUtils.isEmpty(backupServers)) {
                configMap.put("api_backup_servers", backupServers);
            }

            //save some user properties
            setUserProperties();

            if (AppUtils.isRestrictedCountry(app)) { //true -> block!
                FirebaseAnalytics.getInstance(app).setUserProperty("country_tag", "blocked");
            } else {
                FirebaseAnalytics.getInstance(app).setUserProperty("country_tag", "normal");
            }

            //load online config with the local defaults
            ConfigLoader.load(app, configMap);

            // Non-VIP users get ads, plus a receiver that turns ads off when a user-updated
            // broadcast shows a VIP user; VIP users get ads disabled here.
            if (!UserSession.isLoggedIn()) {
                // Ads are initialized only for users who are not logged in at startup.
                AdManager.init(app);
                AdManager.adsEnabled = true;

                IntentFilter filter = new IntentFilter();
                filter.addAction(BroadcastActions.getUserInfoChangedAction(app));
                // The receiver is registered only on this path, so users logged in at startup
                // never get one.
                registerReceiver(new UserUpdatedReceiver(), filter);
            } else {
                // Properties are set a second time on this path; ads stay off.
                setUserProperties();
                AdManager.adsEnabled = false;
            }

            // Starts the throttle window at the end of startup, so a reportStats call within five
            // minutes of it does nothing.
            lastStatTime = System.currentTimeMillis();
            // Cleared before draining under stateLock: an addListener that got the lock first was
            // queued and is called below, one that gets it later is called directly, so each is
            // called exactly once.
            initializing.set(false);
            synchronized (stateLock) {
                for (AppStateListener listener : pendingListeners) {
                    // Queued listeners run on this background thread, not the main thread.
                    listener.onAppInitialized();
                }
                pendingListeners.clear();
            }

            // Servers are reloaded only after every queued listener has been told startup
            // finished.
            VpnManager.getInstance(app).reloadServers();
        }
    }

    private class UserUpdatedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null action fails the equals check and leaves ads unchanged.
            String action = intent.getAction();
            // Turns ads off once the updated user is VIP.
            if (BroadcastActions.getUserInfoChangedAction(context).equals(action) && UserSession.isLoggedIn()) {
                AdManager.adsEnabled = false;
            }
        }
    }
}
