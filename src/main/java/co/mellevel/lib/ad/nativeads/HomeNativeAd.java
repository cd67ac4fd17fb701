/*
 * Serves the app's own promotion as a native ad. loadAd picks the first promo_apps entry whose
 * package is not installed, copies its fields, then downloads the icon and cover through
 * loadImages; only once the downloads finish does the ad count as loaded and report onLoaded.
 * registerViewForInteraction gives one view at a time a click handler that opens the store page of
 * the chosen package and reports a click and an opened ad. destroy clears the loaded flag and
 * bitmaps, and HomeFullAd reuses all of this to show the promotion full screen.
 */
package co.mellevel.lib.ad.nativeads;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import co.mellevel.lib.ad.nativead.BaseNativeAd;
import co.mellevel.lib.ad.utils.AdUtils;
import co.mellevel.lib.stat.config.ConfigLoader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's own promotion: the first app of the online config's promo_apps
 * ({"apps": [{"package", "title", "description", "action", "icon", "image", "type"}]}) that is not
 * installed. It loads with its images; a click opens the app's store page.
 */
public class HomeNativeAd extends BaseNativeAd {
    private final String adId;
    private String packageName;
    private boolean loaded;
    private View registeredView;

    public HomeNativeAd(Context context, String adId) {
        this.context = context;
        this.adId = adId;
    }

    @Override
    public String getAdUnitId() {
        return adId;
    }

    @Override
    public String getAdType() {
        return "native_home";
    }

    @Override
    public boolean isAdLoaded() {
        return loaded;
    }

    @Override
    public void loadAd() {
        // Cleared first so isAdLoaded is false while the images download or when no app qualifies.
        loaded = false;
        AdUtils.logEvent(context, "sdk100_load_", getPlacement(), getAdType());
        JSONObject app = findApp();
        // No config, no apps array, or every listed app installed: the load fails with code 0 and
        // the ad stays unloaded.
        if (app == null) {
            notifyFailed(this, 0);
            return;
        }
        packageName = app.optString("package");
        title = app.optString("title");
        body = app.optString("description");
        callToAction = app.optString("action");
        iconUrl = app.optString("icon");
        coverUrl = app.optString("image");
        // A missing type defaults to 1, the icon-and-image layout.
        type = app.optInt("type", 1);
        // The runnable runs on the main thread after both downloads; a failed download leaves its
        // bitmap null, yet the ad still counts as loaded.
        loadImages(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) {
                    listener.onLoaded();
                }
                notifyLoaded(HomeNativeAd.this, -1L);
            }
        });
    }

    private JSONObject findApp() {
        JSONObject config = ConfigLoader.getConfig("promo_apps");
        JSONArray apps = config == null ? null : config.optJSONArray("apps");
        // A null apps array ends the loop at once, so a config without "apps" returns null.
        for (int i = 0; apps != null && i < apps.length(); i++) {
            JSONObject app = apps.optJSONObject(i);
            // Entries that are not objects are skipped; the array order decides which app is
            // promoted.
            if (app != null && !isInstalled(app.optString("package"))) {
                return app;
            }
        }
        return null;
    }

    private boolean isInstalled(String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package not on the device; flags 0
            // ask for no extra details.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void registerViewForInteraction(View view) {
        // Clears the handler of a previously registered view so only one view opens the store.
        unregisterView();
        registeredView = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                notifyClicked(HomeNativeAd.this);
                notifyOpened(HomeNativeAd.this);
            }
        });
    }

    @Override
    public void unregisterView() {
        if (registeredView != null) {
            registeredView.setOnClickListener(null);
            registeredView = null;
        }
    }

    @Override
    public void destroy() {
        // Drops the bitmaps along with the flag so a destroyed ad holds no images; the next loadAd
        // downloads them again.
        loaded = false;
        iconBitmap = null;
        coverBitmap = null;
    }
}
