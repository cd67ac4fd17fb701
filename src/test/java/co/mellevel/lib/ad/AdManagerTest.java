/*
 * Checks how AdManager turns the placement config into ad objects: which unit id each Facebook
 * entry gets from the random bucket and the user's age, which placement_ratio entry survives a
 * bucket draw, and which networks the ban configs drop. Each loadPlacements call builds the
 * placements afresh from the stored config, so a bucket or first launch time changed between calls
 * takes effect on the next call.
 */
package co.mellevel.lib.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.os.Build;

import co.mellevel.lib.ad.placement.AdPlacement;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;

public class AdManagerTest extends AdTestBase {
    private static final String CONFIG = "{'ad_placement': {"
            + "'network_server': {'config': ['fb', 'ct', 'du', 'admob', 'home', 'unknown']},"
            + "'connect': {'config': ['full_fb', 'full_admob', 'full_home', 'video'], 'enable': false}},"
            + "'id_config': {"
            + "'fb': {'type': 'native_fb', 'id': 'fb', 'fresh_id': 'fb-fresh', 'mix_id': 'fb-mix', 'mix_fresh_id': 'fb-mix-fresh', 'mix_ratio': 50},"
            + "'ct': {'type': 'native_ct', 'id': 'ct'}, 'du': {'type': 'native_du', 'id': '7', 'fbids': ['fb-du']},"
            + "'admob': {'type': 'native_advanced_admob', 'id': 'admob'}, 'home': {'type': 'native_home', 'id': 'home'},"
            + "'full_fb': {'type': 'full_fb', 'id': 'full-fb'}, 'full_admob': {'type': 'full_admob', 'id': 'full-admob'},"
            + "'full_home': {'type': 'full_home', 'id': 'full-home'}, 'video': {'type': 'video_admob', 'id': 'video'},"
            + "'unknown': {'type': 'banner', 'id': 'x'}}}";

    private HashMap<String, AdPlacement> placements() {
        return AdManager.getInstance(app).loadPlacements(app, "ad_config_normal");
    }

    private String firstAd() {
        return ads(placements().get("network_server")).get(0);
    }

    private void oldUser() {
        // Five days in milliseconds; stored as first_launch_time, it makes AdManager count the
        // user as oldUser.
        long fiveDays = 5 * 24 * 3600 * 1000L;
        app.getSharedPreferences("app.prefs", Context.MODE_PRIVATE).edit().putLong("first_launch_time", System.currentTimeMillis() - fiveDays).commit();
    }

    @Test
    public void placementsTakeTheirIdsByTypeUserAgeAndBucket() throws Exception {
        start("ad_config_normal", CONFIG);
        // With mix_ratio 50, bucket 70 lies outside the mix share, and with no first launch time
        // stored the user is new, so fb loads its fresh_id; the banner entry named unknown yields
        // no ad.
        bucket(70);
        HashMap<String, AdPlacement> placements = placements();
        assertEquals(Arrays.asList("FacebookNativeAd fb-fresh", "CtNativeAd ct", "DuNativeAd 7", "AdmobNativeAd admob",
                "HomeNativeAd home"), ads(placements.get("network_server")));
        assertEquals(Arrays.asList("FacebookFullAd full-fb", "AdmobFullAd full-admob", "HomeFullAd full-home",
                "AdmobRewardedVideo video"), ads(placements.get("connect")));
        assertFalse(placements.get("connect").isEnabled());
        assertEquals("newUser", AdManager.userType);
        // The stored config is the parsed config written out again, so it is compared with
        // JSONObject's own rendering.
        assertEquals(new JSONObject(json(CONFIG)).toString(), AdConfigStore.configJson);

        // Bucket 10 falls in the mix share: a new user gets mix_fresh_id and, after oldUser,
        // mix_id, while bucket 50 already lies outside it and gives the plain id.
        bucket(10);
        assertEquals("FacebookNativeAd fb-mix-fresh", firstAd());
        oldUser();
        assertEquals("FacebookNativeAd fb-mix", firstAd());
        assertEquals("oldUser", AdManager.userType);
        bucket(50);
        assertEquals("FacebookNativeAd fb", firstAd());
    }

    @Test
    public void placementRatioKeepsTheEntryWhoseShareHoldsTheBucket() throws Exception {
        start("ad_config_normal", "{'ad_placement': {'network_server': {'config': ['a', 'b', 'c', 'd']}},"
                + "'id_config': {'a': {'type': 'native_fb', 'id': 'a', 'placement_ratio': 30},"
                + "'b': {'type': 'native_fb', 'id': 'b', 'placement_ratio': 50},"
                + "'c': {'type': 'native_fb', 'id': 'c', 'placement_ratio': 20}, 'd': {'type': 'native_fb', 'id': 'd'}}}");
        // The shares add up: a holds buckets up to 30, b up to 80 and c up to 100, so 30 keeps a,
        // 65 keeps b and 99 keeps c, while d, with no ratio, stays each time.
        bucket(30);
        assertEquals(Arrays.asList("FacebookNativeAd a", "FacebookNativeAd d"), ads(placements().get("network_server")));
        // Storing these placements lets the next checks see how a later draw edits placements
        // built earlier.
        AdConfigStore.placements = placements();
        bucket(65);
        assertEquals(Arrays.asList("FacebookNativeAd b", "FacebookNativeAd d"), ads(placements().get("network_server")));
        // the entry not drawn is dropped from the cache and from the placements built before
        assertFalse(AdManager.cachedAds.containsKey("a"));
        assertEquals(Arrays.asList("FacebookNativeAd d"), ads(AdConfigStore.placements.get("network_server")));
        bucket(99);
        assertEquals(Arrays.asList("FacebookNativeAd c", "FacebookNativeAd d"), ads(placements().get("network_server")));
    }

    @Test
    public void banConfigsDropTheirNetworkOnTheListedSdkLevels() throws Exception {
        String ban = "{'ban_sdk_versions': [%d], 'ban_brands': ['%s'], 'ban_models': ['%s']}";
        // The model is given as Build.MODEL without its first letter and upper-cased.
        String model = Build.MODEL.substring(1).toUpperCase();
        // Listing the level just below the device's SDK_INT bans nothing, so all five known ads of
        // the six entries remain.
        start("ad_config_normal", CONFIG, "du_ad_ban_config", String.format(ban, Build.VERSION.SDK_INT - 1, Build.BRAND, ""),
                "ct_ad_ban_config", String.format(ban, Build.VERSION.SDK_INT - 1, "", model));
        assertEquals(5, placements().get("network_server").getAds().size());

        // Listing the device's own level drops the du and ct entries.
        start("ad_config_normal", CONFIG, "du_ad_ban_config", String.format(ban, Build.VERSION.SDK_INT, Build.BRAND, ""),
                "ct_ad_ban_config", String.format(ban, Build.VERSION.SDK_INT, "", model));
        assertEquals(Arrays.asList("FacebookNativeAd fb-fresh", "AdmobNativeAd admob", "HomeNativeAd home"),
                ads(placements().get("network_server")));
    }
}
