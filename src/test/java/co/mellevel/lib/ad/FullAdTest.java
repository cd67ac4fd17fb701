/*
 * Loads a connect placement of two interstitials and an AdMob rewarded video with auto_reload on,
 * logs each ad's loaded, shown and closed events by ad type, and checks their order. Listeners are
 * set before idle, so the first loaded events are logged too. Showing and closing happen within
 * showAd, while the reloads wait for the next idle.
 */
package co.mellevel.lib.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import co.mellevel.lib.ad.base.AdBase;
import co.mellevel.lib.ad.nativead.AdEventListener;
import co.mellevel.lib.ad.reward.AdmobRewardedVideo;

import com.google.android.gms.ads.reward.RewardItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class FullAdTest extends AdTestBase {
    private final List<String> events = new ArrayList<>();

    private List<AdBase> loadPlacement() {
        start("ad_config_normal", "{'ad_placement': {'connect': {'config': ['fb', 'admob', 'video'], 'auto_reload': true}},"
                + "'id_config': {'fb': {'type': 'full_fb', 'id': 'fb'}, 'admob': {'type': 'full_admob', 'id': 'admob'},"
                + "'video': {'type': 'video_admob', 'id': 'video'}}}");
        load("connect");
        List<AdBase> ads = AdConfigStore.placements.get("connect").getAds();
        for (final AdBase ad : ads) {
            ad.setEventListener(new AdEventListener() {
                @Override
                public void onLoaded() {
                    events.add(ad.getAdType() + " loaded");
                }

                @Override
                public void onAdShown() {
                    events.add(ad.getAdType() + " shown");
                }

                @Override
                public void onAdClosed() {
                    events.add(ad.getAdType() + " closed");
                }
            });
        }
        idle();
        return ads;
    }

    @Test
    public void interstitialsShowAndReloadOnceClosed() {
        List<AdBase> ads = loadPlacement();
        // The first two ads are the interstitials; the video at index 2 is checked in its own
        // test.
        for (AdBase ad : ads.subList(0, 2)) {
            assertTrue(ad.isInterstitial());
            assertTrue(ad.showAd());
            // A shown ad is used up, so a second showAd returns false until it reloads.
            assertFalse(ad.showAd());
        }
        idle();
        assertEquals("[full_fb loaded, full_admob loaded, video_admob loaded, full_fb shown, full_fb closed,"
                + " full_admob shown, full_admob closed, full_fb loaded, full_admob loaded]", events.toString());
        assertTrue(ads.get(0).isAdLoaded() && ads.get(1).isAdLoaded());
    }

    @Test
    public void rewardedVideoReportsTheRewardAndReloads() {
        AdmobRewardedVideo video = (AdmobRewardedVideo) loadPlacement().get(2);
        video.setRewardCallback(new AdmobRewardedVideo.RewardCallback() {
            @Override
            public void onRewardItem(RewardItem rewardItem) {
                events.add("reward " + rewardItem.getAmount() + " " + rewardItem.getType());
            }

            @Override
            public void onAdClosed(boolean isCompleted) {
                events.add("completed " + isCompleted);
            }
        });
        // Drops the events of the first load so that only the show's events are compared.
        events.clear();
        assertTrue(video.showAd());
        // Showing consumes the video at once; the reward, the close and the reload arrive when the
        // looper runs.
        assertFalse(video.isAdLoaded());
        idle();
        assertEquals("[reward 1 coins, completed true, video_admob loaded]", events.toString());
        assertTrue(video.isAdLoaded());
    }
}
