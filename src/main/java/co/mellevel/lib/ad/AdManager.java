/*
 * Builds ad objects for named placements from a remotely loaded JSON config, after one-time setup
 * of the ad SDKs and analytics user properties. init has to run first. It fixes the prefs file and
 * key, starts MobVista on its own thread when credentials exist and the device is not excluded,
 * starts CTService, records the first launch time, sets Firebase Analytics user properties and
 * then marks the manager initialized. loadPlacements then reads the product config and picks one
 * ad id per configured entry from the user's age and a per-process random bucket. It reuses or
 * creates ad objects through a shared static cache and groups them into AdPlacement objects. All
 * state is static, so every caller shares the same cache, bucket and flags.
 */
package co.mellevel.lib.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import co.mellevel.lib.ad.base.AdBase;
import co.mellevel.lib.ad.placement.AdPlacement;
import co.mellevel.lib.ad.full.AdmobFullAd;
import co.mellevel.lib.ad.full.FacebookFullAd;
import co.mellevel.lib.ad.full.HomeFullAd;
import co.mellevel.lib.ad.nativeads.AdmobNativeAd;
import co.mellevel.lib.ad.nativeads.CtNativeAd;
import co.mellevel.lib.ad.nativeads.DuNativeAd;
import co.mellevel.lib.ad.nativeads.FacebookNativeAd;
import co.mellevel.lib.ad.nativeads.HomeNativeAd;
import co.mellevel.lib.ad.utils.AdUtils;
import co.mellevel.lib.ad.reward.AdmobRewardedVideo;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.ConfigLoader;
import co.mellevel.lib.stat.util.AppVersionUtils;

import com.calvanor.null_.core.CTService;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mobvista.msdk.MobVistaConstans;
import com.mobvista.msdk.MobVistaSDK;
import com.mobvista.msdk.out.MobVistaSDKFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdManager {

    /**
     * Overwritten by each loadPlacements call with "newUser" or "oldUser", depending on whether
     * the first launch was less than four days earlier.
     */
    public static String userType = "newUser";
    /**
     * Defaults that init replaces when it is given non-empty values; loadPlacements reads the same
     * pair, so both methods use one stored first launch time.
     */
    private static String prefsName = "app.prefs";
    private static String firstLaunchKey = "first_launch_time";
    private static AdManager instance;
    /**
     * Set by loadPlacements and read by getPlacementKeys, so getPlacementKeys only works after
     * loadPlacements has stored a non-null config.
     */
    private static JSONObject remoteConfig;
    /**
     * Keyed by the chosen ad id, not by placement, so two placements that resolve to the same id
     * share one ad object across loadPlacements calls.
     */
    static HashMap<String, AdBase> cachedAds = new HashMap<>();
    /**
     * Gate checked by getAd; while false, getAd returns null even for loaded ads.
     */
    public static boolean adsEnabled = false;
    private static volatile boolean initialized = false;
    /**
     * A value from 0 to 99, drawn once when the class loads. Mix selection and placement ratio
     * bands both compare against it, so one process run gets the same choices on every reload.
     */
    private static int randomBucket = new Random(System.currentTimeMillis()).nextInt(100);

    /**
     * Lazily runs init with the default prefs names. Both methods lock on the class, so concurrent
     * first calls create only one instance.
     */
    static synchronized AdManager getInstance(Context context) {
        if (instance == null) {
            init(context);
        }
        return instance;
    }

    public static void init(Context context) {
        init(context, null, null);
    }

    /**
     * Only the first call does any work; later calls, including ones with other names, change
     * nothing. The instance is assigned before setup, so a repeat call during or after setup
     * returns at once.
     */
    public static synchronized void init(Context context, String prefsName, String firstLaunchKey) {
        if (instance == null) {
            instance = new AdManager();

            if (!TextUtils.isEmpty(prefsName)) {
                AdManager.prefsName = prefsName;
            }
            if (!TextUtils.isEmpty(firstLaunchKey)) {
                AdManager.firstLaunchKey = firstLaunchKey;
            }

            // The application context is used from here on, so the background thread and SDK
            // initializers do not keep the caller's context.
            context = context.getApplicationContext();

            final String appID = AdUtils.getStringValue(context, "mob_vista_app_id");
            final String apiKey = AdUtils.getStringValue(context, "mob_vista_api_key");

            // MobVista setup needs both resource strings and a device that shouldSkipMobVistaInit
            // does not exclude.
            if (!TextUtils.isEmpty(appID) && !TextUtils.isEmpty(apiKey) && !shouldSkipMobVistaInit()) {
                final Context appContext = context;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        MobVistaConstans.INIT_UA_IN = false;
                        MobVistaSDK sdk = MobVistaSDKFactory.getMobVistaSDK();
                        sdk.setUserPrivateInfoType(appContext, "authority_all_info", 1);
                        sdk.setUserPrivateInfoType(appContext, "authority_gps", 0);
                        Map<String, String> map = sdk.getMVConfigurationMap(appID, apiKey);
                        // The SDK is initialized on a thread that has its own Looper. Looper.loop
                        // then blocks, so this thread keeps running and handles messages posted to
                        // its looper instead of exiting.
                        Looper.prepare();
                        sdk.init(map, appContext);
                        Looper.loop();
                    }
                }).start();
            }

            final String ctSlotId = AdUtils.getStringValue(context, "ct_native_slot_id");
            // CTService is started only when a slot id exists and isBannedConfig does not exclude
            // this device for the "ct_ad_ban_config" rules.
            if (!TextUtils.isEmpty(ctSlotId) && !isBannedConfig("ct_ad_ban_config")) {
                CTService.init(context, ctSlotId);
            }

            SharedPreferences sp = context.getSharedPreferences(AdManager.prefsName, Context.MODE_PRIVATE);
            long firstLaunchTime = sp.getLong(AdManager.firstLaunchKey, 0);
            // A stored zero means no launch was recorded yet, so the current time is saved as the
            // first launch time.
            if (firstLaunchTime == 0) {
                firstLaunchTime = System.currentTimeMillis();
                context.getSharedPreferences(AdManager.prefsName, Context.MODE_PRIVATE).edit().putLong(AdManager.firstLaunchKey, firstLaunchTime).apply();
            }
            // The window is 24 * 3600 * 1000 * 4 = 345,600,000 ms, or four days. A first launch
            // three days ago counts as fresh, and one five days ago counts as old.
            boolean isNewUser = System.currentTimeMillis() - firstLaunchTime < 24 * 3600 * 1000L * 4;

            if (isNewUser) {
                FirebaseAnalytics.getInstance(context).setUserProperty("ad_user", "fresh");
            } else {
                FirebaseAnalytics.getInstance(context).setUserProperty("ad_user", "old");
            }

            FirebaseAnalytics.getInstance(context).setUserProperty("version_code", String.valueOf(AppVersionUtils.getVersionCode(context)));
            FirebaseAnalytics.getInstance(context).setUserProperty("os_sdk_int", String.valueOf(Build.VERSION.SDK_INT));

            // Set last, so loadPlacements returns an empty map until every step above has
            // finished.
            initialized = true;
        }
    }

    /**
     * Returns the key names of the "ad_placement" object in the stored config, or an empty list
     * when that object is absent.
     */
    private ArrayList<String> getPlacementKeys() {
        JSONObject placements = remoteConfig.optJSONObject("ad_placement");
        return getKeys(placements);
    }

    /**
     * Returns a new map from placement name to AdPlacement, or an empty map before init or when
     * the product config is absent. Each entry in a placement's "config" array names an object in
     * "id_config". That object supplies the ad type, several candidate ids, a mix ratio, a
     * placement ratio and cache minutes.
     */
    HashMap<String, AdPlacement> loadPlacements(Context context, String productName) {
        if (!initialized) return new HashMap<>();

        SharedPreferences sp = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        long firstLaunchTime = sp.getLong(firstLaunchKey, 0);
        // A first launch time of zero gives a huge difference here, so a missing record counts as
        // an old user.
        boolean isNewUser = System.currentTimeMillis() - firstLaunchTime < 24 * 3600 * 1000L * 4;
        userType = isNewUser ? "newUser" : "oldUser";

        HashMap<String, AdPlacement> placements = new HashMap<>();

        remoteConfig = ConfigLoader.getConfig(productName + ".json");
        if (remoteConfig == null) {
            StatAgent.logEvent(context, "sdk101_remote_config_json_empty");
            return placements;
        } else {
            // The raw config text is also stored in AdConfigStore.configJson for other readers.
            AdConfigStore.configJson = remoteConfig.toString();
        }

        JSONObject plcs = remoteConfig.optJSONObject("ad_placement");
        JSONObject ids = remoteConfig.optJSONObject("id_config");

        if (plcs == null || ids == null) {
            return placements;
        }
        // This reads the remoteConfig static assigned above, so it must not move before the config
        // load.
        ArrayList<String> plcKeys = getPlacementKeys();
        for (String key : plcKeys) {
            JSONObject plc = plcs.optJSONObject(key);

            if (plc == null) continue;

            ArrayList<AdBase> adBases = new ArrayList<>();
            AdPlacement placement = new AdPlacement();
            placement.setName(key);
            placement.setEnabled(plc.optBoolean("enable", true));
            try {
                JSONArray arrayIds = plc.optJSONArray("config");
                boolean autoReload = plc.optBoolean("auto_reload", false);

                // This continue belongs to the outer loop, so a placement with no "config" entries
                // is not added to the result at all.
                if (arrayIds == null || arrayIds.length() == 0) continue;

                // Running total for the placement ratio bands; -1 means a band already matched and
                // later non-100 entries are skipped.
                int placementRatio = 0;
                for (int i = 0; i < arrayIds.length(); i++) {
                    JSONObject id = ids.optJSONObject(arrayIds.getString(i));
                    if (id == null) continue;
                    String type = id.optString("type");
                    String fixedId = id.optString("id");
                    String freshId = id.optString("fresh_id");
                    String mixId = id.optString("mix_id");
                    String mixFreshId = id.optString("mix_fresh_id");
                    int mixRatio = id.optInt("mix_ratio", 0);
                    int cachedMins = id.optInt("cached_mins", -1);

                    // Users in the mix bucket get the mix ids, the others the regular ones
                    if (randomBucket < mixRatio && !TextUtils.isEmpty(mixId)) {
                        if (!TextUtils.isEmpty(mixFreshId)) {
                            freshId = mixFreshId;
                        } else {
                            freshId = mixId;
                        }

                    } else {
                        mixId = fixedId;
                    }
                    String adId = isNewUser && !TextUtils.isEmpty(freshId) ? freshId : mixId;

                    int ratio = id.optInt("placement_ratio", 100);
                    // Entries with a ratio below 100 form cumulative bands in config order. For
                    // ratios 40 and 60 with bucket 55, the first total is 40, and 55 > 40 skips it
                    // and evicts its cached ad. The next total is 100, so the second entry is
                    // chosen. Entries whose ratio is 100 are always kept.
                    if (ratio != 100) {
                        if (placementRatio == -1) {
                            continue;
                        }
                        placementRatio += ratio;
                        if (randomBucket > placementRatio) {
                            AdBase cached = cachedAds.remove(adId);
                            if (cached != null) {
                                AdConfigStore.removeAd(cached);
                            }
                            continue;
                        }
                        placementRatio = -1;
                    }
                    AdBase ad = null;
                    // Each case first reuses a cached ad for the id and otherwise constructs and
                    // caches one. A type with no case, or a banned network, leaves ad null and the
                    // entry is dropped.
                    switch (type) {
                        case "native_fb": {
                            boolean needRetry = id.optBoolean("need_retry_for_error", true);
                            ad = getCachedAd(adId);
                            if (ad == null) {
                                ad = new FacebookNativeAd(context, adId, needRetry);
                                cachedAds.put(adId, ad);
                            }
                            break;
                        }

                        case "full_fb": {
                            ad = getCachedAd(adId);
                            if (ad == null) {
                                ad = new FacebookFullAd(context, adId, autoReload);
                                cachedAds.put(adId, ad);
                            }
                            break;
                        }

                        case "full_admob": {
                            ad = getCachedAd(adId);
                            if (ad == null) {
                                ad = new AdmobFullAd(context, adId, autoReload);
                                cachedAds.put(adId, ad);
                            }
                            break;
                        }

                        case "native_du": {
                            if (isBannedConfig("du_ad_ban_config")) {
                                break;
                            }

                            ad = getCachedAd(adId);
                            if (ad == null) {
                                // A non-numeric id makes Integer.valueOf throw, and the catch
                                // below ends processing of the remaining entries for this
                                // placement.
                                ad = new DuNativeAd(context, Integer.valueOf(adId));
                                ((DuNativeAd) ad).setFbIds(id.optJSONArray("fbids"));
                                cachedAds.put(adId, ad);
                            }
                            break;
                        }

                        case "video_admob": {
                            ad = getCachedAd(adId);
                            if (ad == null) {
                                ad = new AdmobRewardedVideo(context, adId);
                                cachedAds.put(adId, ad);
                            }
                            break;
                        }

                        case "native_advanced_admob": {
                            ad = getCachedAd(adId);
                            if (ad == null) {
                                ad = new AdmobNativeAd(context, adId);
                                cachedAds.put(adId, ad);
                            }
                            break;
                        }

                        case "native_ct": {
                            if (isBannedConfig("ct_ad_ban_config")) {
                                break;
                            }
                            ad = getCachedAd(adId);
                            if (ad == null) {
                                ad = new CtNativeAd(context, adId);
                                cachedAds.put(adId, ad);
                            }
                            break;
                        }
                        case "native_home": {
                            ad = getCachedAd(adId);
                            if (ad == null) {
                                ad = new HomeNativeAd(context, adId);
                                cachedAds.put(adId, ad);
                            }
                            break;
                        }
                        case "full_home": {
                            ad = getCachedAd(adId);
                            if (ad == null) {
                                ad = new HomeFullAd(context, adId);
                                cachedAds.put(adId, ad);
                            }
                            break;
                        }
                    }
                    if (ad != null) {
                        ad.setCachedMins(cachedMins);
                        ad.setPlacementName(key);
                        adBases.add(ad);
                    }
                }
            } catch (Exception e) {
                StatAgent.logEvent(context, "sdk100_ad_config_json_exception");
            }

            placement.setAds(adBases);

            placements.put(key, placement);
        }

        return placements;
    }

    /**
     * The first loaded ad of the type in the placement that AdConfigStore built; null while ads
     * are off.
     */
    public static AdBase getAd(String placementName, String type) {
        AdPlacement placement = AdConfigStore.placements.get(placementName);
        if (!adsEnabled || placement == null) {
            return null;
        }
        // Scans in the placement's list order and returns the first ad whose type string matches
        // and whose isAdLoaded reports true.
        for (AdBase ad : placement.getAds()) {
            if (TextUtils.equals(type, ad.getAdType()) && ad.isAdLoaded()) {
                return ad;
            }
        }
        return null;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Lets callers clear or set the flag directly. Clearing it makes loadPlacements return empty
     * maps while the existing instance stays in place.
     */
    public static void setInitialized(boolean initialized) {
        AdManager.initialized = initialized;
    }

    private AdBase getCachedAd(String adId) {
        return cachedAds.get(adId);
    }

    /**
     * Returns an empty list for a null object, which lets getPlacementKeys run when "ad_placement"
     * is missing.
     */
    private ArrayList<String> getKeys(JSONObject object) {
        ArrayList<String> ary = new ArrayList<>();
        if (object == null) {
            return ary;
        }
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            ary.add(keys.next());
        }
        return ary;
    }

    // Checks built-in brand lists and the remote ban config for this device
    public static boolean isBannedConfig(String configName) {
        // Below API 21, the du and ct configs first check fixed brand lists using case-insensitive
        // equality with Build.BRAND.
        if (TextUtils.isEmpty(configName)) return false;
        final int sdk = Build.VERSION.SDK_INT;
        final String brand = Build.BRAND;

        if (sdk < Build.VERSION_CODES.LOLLIPOP) {
            if (TextUtils.equals(configName, "du_ad_ban_config")) {
                String[] brands = new String[]{"Xiaomi","HTC","Lenovo","alps","JYL","Huawei","Sony","Oppo","asus","Acer"};
                for (String b : brands) {
                    if (b.equalsIgnoreCase(brand)) return true;
                }
            } else if (TextUtils.equals(configName, "ct_ad_ban_config")) {
                String[] brands = new String[]{"Huawei","Lenovo","alps","Fly","Gigabyte","Acer"};
                for (String b : brands) {
                    if (b.equalsIgnoreCase(brand)) return true;
                }
            }
        }

        // The remote rules only apply when the current SDK level appears in "ban_sdk_versions".
        // Then either a brand equal to Build.BRAND or a model substring bans the device. For
        // example, model "ABC-X1 Pro" with ban_models ["x1"] matches "abc-x1 pro".
        JSONObject config = ConfigLoader.getConfig(configName);
        if (config != null) {
            try {
                JSONArray sdkVersions = config.getJSONArray("ban_sdk_versions");
                boolean sdkMatch = false;
                if (sdkVersions != null) {
                    for (int i = 0; i < sdkVersions.length(); i++) {
                        int version = sdkVersions.getInt(i);
                        if (sdk == version) {
                            sdkMatch = true;
                            break;
                        }
                    }
                }

                if (sdkMatch) {
                    JSONArray brands = config.optJSONArray("ban_brands");
                    if (brands != null) {
                        for (int i = 0; i < brands.length(); i++) {
                            String banBrand = brands.getString(i);
                            if (!TextUtils.isEmpty(banBrand) && banBrand.equalsIgnoreCase(brand)) {
                                return true;
                            }
                        }
                    }
                    String model = Build.MODEL;
                    if (!TextUtils.isEmpty(model)) {
                        model = model.toLowerCase(Locale.US);
                        JSONArray models = config.optJSONArray("ban_models");
                        if (models != null) {
                            for (int i = 0; i < models.length(); i++) {
                                String banModel = models.getString(i);
                                if (!TextUtils.isEmpty(banModel) && model.contains(banModel.toLowerCase(Locale.US))) {
                                    return true;
                                }
                            }
                        }
                    }
                }

            } catch (JSONException ignore) {}
        }

        return false;
    }

    /**
     * Shares the pre-Lollipop brand check with isMobVistaBlocked. On a remote SDK level match,
     * though, it returns the config's "ban_sdk_init" flag, which defaults to false.
     */
    private static boolean shouldSkipMobVistaInit() {
        final int sdk = Build.VERSION.SDK_INT;
        final String brand = Build.BRAND;

        if (sdk < Build.VERSION_CODES.LOLLIPOP) {
            String[] brands = new String[]{"Huawei","Lenovo","alps","Cherry","Hisense","Fly"};
            for (String b : brands) {
                if (b.equalsIgnoreCase(brand)) {
                    return true;
                }
            }
        }

        JSONObject config = ConfigLoader.getConfig("mobvista_ad_ban_config");
        if (config != null) {
            try {
                JSONArray sdkVersions = config.getJSONArray("ban_sdk_versions");
                if (sdkVersions != null) {
                    for (int i = 0; i < sdkVersions.length(); i++) {
                        int version = sdkVersions.getInt(i);
                        if (sdk == version) {
                            return config.optBoolean("ban_sdk_init", false);
                        }
                    }
                }
            } catch (JSONException ignore) {}
        }

        return false;
    }

    /**
     * Like shouldSkipMobVistaInit, except that any listed SDK level counts as blocked without
     * checking "ban_sdk_init". So a device can have its SDK init allowed and still be reported
     * here as blocked.
     */
    public static boolean isMobVistaBlocked() {
        final int sdk = Build.VERSION.SDK_INT;
        final String brand = Build.BRAND;

        if (sdk < Build.VERSION_CODES.LOLLIPOP) {
            String[] brands = new String[]{"Huawei","Lenovo","alps","Cherry","Hisense","Fly"};
            for (String b : brands) {
                if (b.equalsIgnoreCase(brand)) {
                    return true;
                }
            }
        }

        JSONObject config = ConfigLoader.getConfig("mobvista_ad_ban_config");
        if (config != null) {
            try {
                JSONArray sdkVersions = config.getJSONArray("ban_sdk_versions");
                if (sdkVersions != null) {
                    for (int i = 0; i < sdkVersions.length(); i++) {
                        int version = sdkVersions.getInt(i);
                        if (sdk == version) {
                            return true;
                        }
                    }
                }
            } catch (JSONException ignore) {}
        }

        return false;
    }
}
