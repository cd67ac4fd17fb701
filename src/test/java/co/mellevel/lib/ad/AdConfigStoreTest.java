/*
 * Exercises AdConfigStore with one config where two placements share the Facebook native ads fb1
 * and fb2, and a third uses an ad whose cached_mins is 0. Loads run on the main looper, so getAd
 * returns null until idle runs them. The tests cover how a handed-out ad stays held by its
 * placement, how releasing the hold differs from releasing the ad, how expired ads wait for the
 * next load, and how adsEnabled blocks both loading and handing out.
 */
package co.mellevel.lib.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import co.mellevel.lib.ad.base.AdBase;
import co.mellevel.lib.ad.nativeads.FacebookNativeAd;

import com.facebook.ads.AdSettings;
import com.facebook.ads.NativeAd;

import java.util.Arrays;

import org.junit.Test;

public class AdConfigStoreTest extends AdTestBase {
    private static final String CONFIG = "{'ad_placement': {'network_server': {'config': ['fb1', 'fb2']},"
            + "'other': {'config': ['fb1', 'fb2']}, 'stale': {'config': ['old']}},"
            + "'id_config': {'fb1': {'type': 'native_fb', 'id': 'fb1'}, 'fb2': {'type': 'native_fb', 'id': 'fb2'},"
            + "'old': {'type': 'native_fb', 'id': 'old', 'cached_mins': 0}}}";

    private static AdBase getAd(String placement) {
        return AdConfigStore.getAd(null, placement, false, false);
    }

    @Test
    public void placementLoadsItsAdsAndHoldsTheOneHandedOut() {
        start("ad_config_normal", CONFIG);
        load("network_server");
        assertTrue(AdConfigStore.configJson.contains("fb2"));
        assertNull(getAd("network_server"));
        idle();

        FacebookNativeAd first = (FacebookNativeAd) getAd("network_server");
        assertEquals("fb1", first.getAdUnitId());
        assertEquals("Placeholder ad fb1", first.title);
        assertSame(first, getAd("network_server"));
        // a placement sharing the ads takes one that no other placement holds
        assertEquals("fb2", getAd("other").getAdUnitId());

        NativeAd shown = first.getNativeAd();
        // Dropping only the hold keeps the loaded ad, so network_server gets the same object with
        // the same native ad.
        AdConfigStore.releaseAdHold("network_server");
        assertSame(first, getAd("network_server"));
        assertSame(shown, first.getNativeAd());

        // used up: it loads afresh
        AdConfigStore.release(app, "network_server");
        // Unlike releaseAdHold, release replaces the native ad and leaves the placement empty
        // until the looper runs the new load.
        assertNotSame(shown, first.getNativeAd());
        assertNull(getAd("network_server"));
        idle();
        assertSame(first, getAd("network_server"));

        AdBase second = getAd("other");
        AdConfigStore.removeAd(second);
        // After removeAd, other keeps only fb1, which network_server holds, so other gets nothing.
        assertEquals(Arrays.asList("FacebookNativeAd fb1"), ads(AdConfigStore.placements.get("other")));
        assertNull(getAd("other"));
    }

    @Test
    public void expiredAdsWaitForTheNextLoad() throws Exception {
        start("ad_config_normal", CONFIG);
        assertNull(AdConfigStore.getAd(app, "stale", true, false));
        idle();
        // The sleep lets the 0-minute cache time pass, so the plain getAd treats the ad as
        // expired.
        Thread.sleep(5);
        assertNull(getAd("stale"));
        // With the last flag true the expired ad is still handed back, and the next load replaces
        // its native ad.
        FacebookNativeAd ad = (FacebookNativeAd) AdConfigStore.getAd(null, "stale", false, true);
        NativeAd expired = ad.getNativeAd();
        load("stale");
        assertNotSame(expired, ad.getNativeAd());
    }

    @Test
    public void adsStayOffWhileDisabled() {
        start("ad_config_normal", CONFIG);
        AdManager.adsEnabled = false;
        load("network_server");
        idle();
        assertTrue(AdManager.cachedAds.isEmpty());
        assertNull(getAd("network_server"));

        AdManager.adsEnabled = true;
        load("network_server");
        idle();
        // Turned off after a successful load, the switch still stops both stores from handing out
        // the cached ad.
        AdManager.adsEnabled = false;
        assertNull(getAd("network_server"));
        assertNull(AdManager.getAd("network_server", "native_fb"));
    }

    @Test
    public void facebookRetriesAFailedLoadOnceWhenAsked() {
        FacebookNativeAd retrying = new FacebookNativeAd(app, "a", true);
        FacebookNativeAd giving = new FacebookNativeAd(app, "b", false);
        AdSettings.setLoadError(1001);
        retrying.loadAd();
        giving.loadAd();
        // Each runOneTask lets one ad's first load fail while error 1001 is set; once the error is
        // cleared, idle lets only the ad built with true load again.
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
        AdSettings.setLoadError(-1);
        idle();
        assertTrue(retrying.isAdLoaded());
        assertFalse(giving.isAdLoaded());
    }
}
