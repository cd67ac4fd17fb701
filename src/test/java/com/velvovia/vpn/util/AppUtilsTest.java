/*
 * Checks AppUtils helpers under Robolectric with a plain Application: size text, the share intent,
 * flag lookup, and whether a VIP promotion shows. The promotion test changes shared state in a
 * fixed order: the AppPrefs singleton, the loaded config, UserSession.currentUser and the
 * telephony country. Each of its assertions therefore rests on the steps before it. The singleton
 * is cleared at the start and the end so other tests get fresh prefs.
 */
package com.velvovia.vpn.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import co.mellevel.lib.VpnTestSupport;
import co.mellevel.lib.model.Account;
import co.mellevel.lib.stat.config.ConfigLoader;
import co.mellevel.lib.storage.UserSession;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppUtilsTest {

    @Test
    public void sizesKeepTwoDecimalsUpToTenUnitsAndTruncateAbove() {
        // 1536 bytes is 1536/1024 = 1.5 KB, and the suffix follows the unit.
        assertEquals("1.5KB/s", AppUtils.formatSizeWithSuffix(1536, "/s"));
        // 1048576 bytes stays at 1024KB, so the move to the next unit happens only above 1024 of a
        // unit, not at it.
        assertEquals("1024KB", AppUtils.formatSizeWithSuffix(1024 * 1024, ""));
        assertEquals("5.0MB", AppUtils.formatSizeWithSuffix(5 * 1024 * 1024, ""));
        // 15 MB plus 1000 bytes is about 15.001 MB; at ten units or more the fraction is dropped.
        assertEquals("15MB", AppUtils.formatSizeWithSuffix(15 * 1024 * 1024 + 1000, ""));
        // The L keeps the product in long: 5*512*1024*1024 is 2684354560, which overflows int.
        assertEquals("2.5GB", AppUtils.formatSizeWithSuffix(5L * 512 * 1024 * 1024, ""));
        assertEquals("12TB", AppUtils.formatSizeWithSuffix(12L * 1024 * 1024 * 1024 * 1024, ""));
    }

    @Test
    public void theShareTextIsTheSubjectThenTheStoreLink() throws Exception {
        Application app = VpnTestSupport.setUp();
        Intent intent = AppUtils.getShareIntent(app);
        String subject = app.getString(com.velvovia.vpn.R.string.share_subject);
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals(subject, intent.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text is the subject, then CRLF, then the store link for this package.
        assertEquals(subject + "\r\nhttps://play.google.com/store/apps/details?id=com.velvovia.vpn",
                intent.getStringExtra(Intent.EXTRA_TEXT));
        // No flag drawable ships: names and codes fall back to 0.
        assertEquals(0, AppUtils.getFlagResIdByName(app, "US", "United States"));
        // An unknown code with an empty name also gives 0.
        assertEquals(0, AppUtils.getFlagResIdByName(app, "??", ""));
    }

    @Test
    public void aPromotionShowsAfterTwoConnectionsWithinItsLimitAndGap() throws Exception {
        Application app = VpnTestSupport.setUp();
        VpnTestSupport.setStatic(AppPrefs.class, "instance", null);
        AppPrefs prefs = AppPrefs.getInstance(app);
        // Config values are JSON strings under the vip_promotion_config key; this one allows at
        // most 2 showings.
        ConfigLoader.load(app, Collections.<String, Object>singletonMap("vip_promotion_config",
                "{\"promotion_name\": \"spring\", \"show_times_limit\": 2, \"status\": true, \"countries_excluded\": [\"IR\"]}"));
        // With no current user set and no connections counted, it does not show, even though
        // status is true.
        assertFalse(AppUtils.shouldShowPromotion(app));
        UserSession.currentUser = new Account();

        prefs.setConnectedCount(1);
        // One connection is below the threshold; two reaches it.
        assertFalse(AppUtils.shouldShowPromotion(app));
        prefs.setConnectedCount(2);
        assertTrue(AppUtils.shouldShowPromotion(app));

        // Two stored showings meet the limit of 2, so it is held back.
        prefs.setPromotionShowTimes(2);
        assertFalse(AppUtils.shouldShowPromotion(app));
        // A new promotion counts its showings afresh.
        ConfigLoader.load(app, Collections.<String, Object>singletonMap("vip_promotion_config",
                "{\"promotion_name\": \"summer\", \"status\": true, \"countries_excluded\": [\"IR\"]}"));
        // The summer config has no show_times_limit, and it shows while the stored showings are
        // still 2.
        assertTrue(AppUtils.shouldShowPromotion(app));
        // A showing stamped one hour (3600000 ms) ago still blocks it, so the required gap is
        // longer than an hour.
        prefs.setShowPromotionTimestamp(System.currentTimeMillis() - 3600000);
        assertFalse(AppUtils.shouldShowPromotion(app));
        // A stamp of 0 removes the gap, so the next check turns only on the country.
        prefs.setShowPromotionTimestamp(0);

        // An excluded country gets the opposite of the status.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("ir");
        assertFalse(AppUtils.shouldShowPromotion(app));
        // The singleton is cleared again so later tests do not see these counters.
        VpnTestSupport.setStatic(AppPrefs.class, "instance", null);
    }
}
