/*
 * Loads a network_server placement with one native ad of a given type, attaches click and event
 * listeners that log to events, and follows the ad from its texts and images through a click to
 * its release. The CT test uses the server: it answers the added slot, images arrive through the
 * image listener, and a click in a registered view opens a landing activity. The AdMob test
 * inflates the ad into a layout and checks that a load racing with destruction is dropped.
 */
package co.mellevel.lib.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.mellevel.lib.ad.base.AdBase;
import co.mellevel.lib.ad.base.AdImageListener;
import co.mellevel.lib.ad.nativead.AdClickListener;
import co.mellevel.lib.ad.nativead.AdEventListener;
import co.mellevel.lib.ad.nativead.BaseNativeAd;
import co.mellevel.lib.ad.nativeads.AdmobNativeAd;

import com.calvanor.null_.view.InnerWebLandingActivity;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NativeAdTest extends AdTestBase {
    private final List<String> events = new CopyOnWriteArrayList<>();

    private BaseNativeAd loadPlacement(String type, String id) throws Exception {
        start("ad_config_normal", "{'ad_placement': {'network_server': {'config': ['ad']}},"
                + "'id_config': {'ad': {'type': '" + type + "', 'id': '" + id + "'}}}");
        load("network_server");
        // Loading is asynchronous, so the test polls until the placement hands out an ad.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return AdConfigStore.getAd(app, "network_server", false, false) != null;
            }
        });
        BaseNativeAd ad = (BaseNativeAd) AdConfigStore.getAd(app, "network_server", false, false);
        ad.setClickListener(new AdClickListener() {
            @Override
            public void onAdClicked(AdBase clicked) {
                events.add("clicked");
            }
        });
        ad.setEventListener(new AdEventListener() {
            @Override
            public void onAdOpened(AdBase opened) {
                events.add("opened");
            }
        });
        return ad;
    }

    @Test
    public void ctNativeAdReachesItsView() throws Exception {
        // The server answers only slots added to it; the texts checked below name the slot.
        server.addSlot("ct-placeholder-slot");
        final BaseNativeAd ad = loadPlacement("native_ct", "ct-placeholder-slot");
        assertEquals("Ad of slot ct-placeholder-slot", ad.title);
        assertEquals("An ad served for slot ct-placeholder-slot", ad.body);
        assertEquals("Install", ad.callToAction);
        // The icon bitmap stays null until an image listener is set, and setting one fetches the
        // images.
        assertNull(ad.iconBitmap);
        ad.setImageListener(new AdImageListener() {
            @Override
            public void onImageLoaded(Drawable drawable) {
                events.add("image " + drawable.getIntrinsicWidth());
            }
        });
        await(new Callable<Boolean>() {
            public Boolean call() {
                return events.size() == 1;
            }
        });
        // One listener: it gets the cover, the first image.
        assertEquals("[image 950]", events.toString());
        // The icon, 100 pixels wide here, is kept on the ad rather than passed to the listener.
        assertEquals(100, ad.iconBitmap.getWidth());
        events.clear();

        Activity activity = Robolectric.setupActivity(Activity.class);
        LinearLayout view = new LinearLayout(activity);
        Button cta = new Button(activity);
        view.addView(cta);
        activity.setContentView(view);
        // Registering the view makes a click on its child, here the button, count as an ad click.
        ad.registerViewForInteraction(view);
        cta.performClick();
        // the click resolves the landing page, which opens the ad when it shows
        await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        // Building the landing activity from the started intent is what fires opened.
        Robolectric.buildActivity(InnerWebLandingActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return events.contains("opened");
            }
        });
        assertEquals("[clicked, opened]", events.toString());

        ad.unregisterView();
        ad.destroy();
        // After destroy the ad is unloaded and the placement has nothing to hand out.
        assertFalse(ad.isAdLoaded());
        assertNull(AdConfigStore.getAd(app, "network_server", false, false));
    }

    @Test
    public void admobNativeAdShowsInItsOwnView() throws Exception {
        AdmobNativeAd ad = (AdmobNativeAd) loadPlacement("native_advanced_admob", "admob");
        FrameLayout parent = new FrameLayout(app);
        // showAdView inflates the given layout into parent and fills its title and call-to-action
        // views.
        ad.showAdView(parent, R.layout.layout_admob_native_ad);
        TextView title = (TextView) parent.findViewById(R.id.title_view);
        assertEquals("Placeholder ad admob", title.getText().toString());
        assertEquals("Open", ((TextView) parent.findViewById(R.id.cta_view)).getText().toString());
        parent.findViewById(R.id.cta_view).performClick();
        // Here clicked and opened are reported at once, with no landing page.
        assertEquals("[clicked, opened]", events.toString());

        ad.destroyAdView();
        // destroyAdView removes the inflated view from the parent.
        assertEquals(0, parent.getChildCount());
        // a load that lands once the screen is gone is dropped
        ad.loadAd();
        // Marking the ad destroyed before the looper runs makes the pending load land on a gone
        // screen, so it is dropped.
        ad.setDestroyed(true);
        ad.destroy();
        idle();
        assertFalse(ad.isAdLoaded());
        // A later load succeeds and the placement hands the ad out again.
        ad.loadAd();
        idle();
        assertNotNull(AdConfigStore.getAd(app, "network_server", false, false));
        assertTrue(ad.isAdLoaded());
    }
}
