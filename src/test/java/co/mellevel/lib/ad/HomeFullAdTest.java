/*
 * Drives the home full ad, which promotes apps listed in the promo_apps config, through loading,
 * the activity that shows it, and closing. show loads the home_full placement, waits for the ad,
 * shows it, and builds HomeAdActivity from the intent that showAd started. The events list records
 * opened, shown and closed in the order they fire. Images come from the server's img path, which
 * takes the size in its query, while an icon query of missing gives an image that does not load.
 */
package co.mellevel.lib.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.ad.base.AdBase;
import co.mellevel.lib.ad.full.HomeFullAd;
import co.mellevel.lib.ad.nativead.AdEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeFullAdTest extends AdTestBase {
    private final List<String> events = new ArrayList<>();
    private HomeFullAd ad;

    /**
     * Builds one promo_apps entry for com.example.<name> with the given type and icon query; the
     * main image is always 500 by 250.
     */
    private String app(String name, int type, String icon) {
        String images = server.baseUrl() + "img?w=";
        return "{'package': 'com.example." + name + "', 'title': '" + name + "', 'description': 'The " + name + " app',"
                + "'action': 'Get " + name + "', 'icon': '" + images + icon + "', 'image': '" + images + "500&h=250', 'type': " + type + "}";
    }

    /** The placement's home full ad, loaded from the promoted apps and shown. */
    private HomeAdActivity show(String apps) throws Exception {
        start("ad_config_normal", "{'ad_placement': {'home_full': {'config': ['home']}},"
                + "'id_config': {'home': {'type': 'full_home', 'id': 'promo'}}}", "promo_apps", "{'apps': [" + apps + "]}");
        load("home_full");
        // Loading goes over the network, so the test polls until AdManager can hand out the ad.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return AdManager.getAd("home_full", "full_home") != null;
            }
        });
        ad = (HomeFullAd) AdManager.getAd("home_full", "full_home");
        ad.setEventListener(new AdEventListener() {
            @Override
            public void onAdOpened(AdBase opened) {
                events.add("opened");
            }

            @Override
            public void onAdShown() {
                events.add("shown");
            }

            @Override
            public void onAdClosed() {
                events.add("closed");
            }
        });
        assertTrue(ad.showAd());
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The intent names the placement so the activity can find its ad.
        assertEquals("home_full", intent.getStringExtra("ad_placement"));
        return Robolectric.buildActivity(HomeAdActivity.class, intent).setup().get();
    }

    private String text(HomeAdActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void promotionShowsAndClosesOnce() throws Exception {
        HomeAdActivity activity = show(app("one", 1, "100&h=100"));
        assertEquals("one", text(activity, R.id.textViewAppName));
        assertEquals("The one app", text(activity, R.id.textViewAppDesc));
        assertEquals("Get one", text(activity, R.id.textViewAction));
        assertNotNull(((ImageView) activity.findViewById(R.id.imageViewAdIcon)).getDrawable());
        assertNotNull(((ImageView) activity.findViewById(R.id.imageViewAdPic)).getDrawable());

        activity.findViewById(R.id.textViewAction).performClick();
        // The action opens the market page of the promoted package.
        assertEquals("market://details?id=com.example.one", shadowOf(app).getNextStartedActivity().getDataString());
        // Closing and then pressing back must finish the activity and report closed only once.
        activity.findViewById(R.id.closeAdImageView).performClick();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals("[shown, opened, closed]", events.toString());
        // released: it loads afresh
        assertFalse(ad.isAdLoaded());
    }

    @Test
    public void oneImagePromotionOfTheFirstAppNotInstalled() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.one";
        // With com.example.one installed, the promotion falls to the second app, and the activity
        // fills its single adImageView.
        shadowOf(app.getPackageManager()).installPackage(installed);
        HomeAdActivity activity = show(app("one", 1, "100&h=100") + "," + app("two", 3, "missing"));
        assertNotNull(((ImageView) activity.findViewById(R.id.adImageView)).getDrawable());
        activity.onBackPressed();
        assertEquals("[shown, closed]", events.toString());
    }

    @Test
    public void promotionWithoutItsImagesClosesAtOnce() throws Exception {
        HomeAdActivity activity = show(app("one", 1, "missing"));
        // When the images cannot be fetched, the activity finishes before showing and reports
        // nothing.
        assertTrue(activity.isFinishing());
        assertTrue(events.isEmpty());
    }
}
