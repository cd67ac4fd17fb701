/*
 * Tests how AppContext starts up around GDPR consent, using VpnTestSupport and the VpnApiServer
 * for accounts and static resets. Consent starts initialisation. awaitInit polls until
 * initialisation has stopped and the server list has been fetched. Listeners queued during init
 * are then called with config, user and ads already set up, and listeners added afterwards are
 * called at once. The tests also cover ads following the user's VIP status through the user-info
 * broadcast, onCreate starting init only in the main process once consent is stored, and
 * isAppReady depending on the user info and server list having been requested and on the time
 * since consent.
 */
package com.velvovia.vpn.app;

import static co.mellevel.lib.VpnTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.VpnTestSupport;
import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.model.Account;
import co.mellevel.lib.net.ServerListFetcher;
import co.mellevel.lib.net.UserInfoApi;
import co.mellevel.lib.stat.config.ConfigLoader;
import co.mellevel.lib.storage.BroadcastActions;
import co.mellevel.lib.storage.UserSession;

import com.velvovia.vpn.listener.AppStateListener;
import com.velvovia.vpn.util.AppPrefs;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.vpn.VpnApiServer;

@RunWith(RobolectricTestRunner.class)
public class AppContextTest {
    private AppContext app;

    @Before
    public void setUp() throws Exception {
        VpnTestSupport.setUp();
        app = (AppContext) RuntimeEnvironment.getApplication();
        // The ad manager is cleared so each test starts uninitialised with ads off; the consent
        // test then expects init to turn ads on.
        VpnTestSupport.setStatic(AdManager.class, "instance", null);
        AdManager.setInitialized(false);
        AdManager.adsEnabled = false;
    }

    /** The prefs singleton would carry this test's consent into the next test's application. */
    @After
    public void tearDown() throws Exception {
        // Clearing the instance makes the next test build fresh prefs for its own application.
        VpnTestSupport.setStatic(AppPrefs.class, "instance", null);
    }

    /**
     * Waits for init to end and for the server list to be fetched with no fetch still running.
     */
    private void awaitInit() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !app.isInitializing() && ServerListFetcher.isFetched() && !ServerListFetcher.isRunning();
            }
        });
    }

    @Test
    public void consentStartsTheInitThreadInItsOrder() throws Exception {
        // Without consent, onCreate set nothing up.
        assertFalse(app.isGdprAgreed());
        assertFalse(app.isInitializing());
        assertNull(VpnTestSupport.getStatic(VpnManager.class, "instance"));
        final List<String> told = Collections.synchronizedList(new ArrayList<String>());
        // The account is created before consent, so init finds a logged-in user whose id shows up
        // in the listener's message.
        Account account = VpnTestSupport.activate(app);

        app.agreeToGdpr();
        AppStateListener first = new AppStateListener() {
            @Override
            public void onAppInitialized() {
                // Listeners hear of it after config, user and ads are set up.
                told.add(ConfigLoader.getConfig("close_ad_config") + " " + UserSession.currentUser.userId
                        + " " + AdManager.adsEnabled);
            }
        };
        app.addListener(first);
        // init is still running at this point, so first has been queued rather than called.
        assertTrue(app.isInitializing());
        awaitInit();

        assertEquals(1, told.size());
        // Only the user id and the ads flag are pinned here; the config value merely has to be
        // present in the message.
        assertTrue(told.get(0), told.get(0).endsWith(" " + account.userId + " true"));
        assertTrue(AdManager.isInitialized());
        assertFalse(VpnManager.getInstance(app).getLoading());
        assertTrue(UserSession.hasServers());
        assertTrue(AppPrefs.getInstance(app).getPrefs().getBoolean("agree_to_gdpr", false));
        // Init is done: a new listener is told at once.
        app.addListener(new AppStateListener() {
            @Override
            public void onAppInitialized() {
                told.add("late");
            }
        });
        assertEquals("late", told.get(1));
        // so is one that was queued during init
        app.addListener(first);
        // Adding the same listener again after init calls it again and gives the same message.
        assertEquals(told.get(0), told.get(2));

        // The user-updated broadcast leaves a free user's ads on and turns a VIP user's off.
        app.sendBroadcast(new Intent(BroadcastActions.getUserInfoChangedAction(app)));
        // Idling the main looper delivers the broadcast to its receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AdManager.adsEnabled);
        // VIP is granted until a day from now (86400000 ms); running UserInfoApi picks up the
        // grant, and idling lets the resulting update reach the app.
        VpnApiServer.get().grantVip(account.userId, System.currentTimeMillis() + 86400000L, 0);
        new UserInfoApi(app).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AdManager.adsEnabled);
    }

    @Test
    public void aLaterLaunchStartsAtOnceInTheMainProcessOnly() throws Exception {
        AppPrefs.getInstance(app).getPrefs().edit().putBoolean("agree_to_gdpr", true).apply();
        // A process named with the :ads suffix carries this test's pid, so onCreate sees itself
        // outside the main process and starts no init, even though consent is stored.
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName() + ":ads", Process.myPid(), null);
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setProcesses(Collections.singletonList(other));
        app.onCreate();
        assertFalse(app.isInitializing());

        // The same pid under the bare package name is the main process, where the stored consent
        // starts init immediately.
        ActivityManager.RunningAppProcessInfo main = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), Process.myPid(), null);
        shadowOf(activityManager).setProcesses(Collections.singletonList(main));
        app.onCreate();
        assertTrue(app.isGdprAgreed());
        assertTrue(app.isInitializing());
        awaitInit();
        assertTrue(AdManager.isInitialized());
    }

    @Test
    public void aVipUserStartsWithAdsOffAndIsReadyOnceItsInfoIsAskedFor() throws Exception {
        Account account = VpnTestSupport.activate(app);
        VpnApiServer.get().grantVip(account.userId, System.currentTimeMillis() + 86400000L, 0);
        // Fetching user info before consent logs the user in and marks the info as requested,
        // which isAppReady reads later.
        new UserInfoApi(app).run();
        assertTrue(UserSession.isLoggedIn());

        app.agreeToGdpr();
        awaitInit();
        assertFalse(AdManager.adsEnabled);
        // A VIP user at init leaves ads off, and the ad manager is never initialised.
        assertFalse(AdManager.isInitialized());
        assertTrue(app.isAppReady());

        // Neither the user info nor the server list asked for: not ready, and that sticks.
        VpnTestSupport.setStatic(UserInfoApi.class, "requested", false);
        VpnTestSupport.setStatic(ServerListFetcher.class, "fetched", false);
        assertFalse(app.isAppReady());
        VpnTestSupport.setStatic(ServerListFetcher.class, "fetched", true);
        assertFalse(app.isAppReady());
        // setReady(true) overrides the computed checks.
        app.setReady(true);
        assertTrue(app.isAppReady());

        // More than five seconds after consent the app does not count as ready.
        Field initStartTime = AppContext.class.getDeclaredField("initStartTime");
        initStartTime.setAccessible(true);
        initStartTime.set(app, System.currentTimeMillis() - 6000);
        assertFalse(app.isAppReady());
        // An explicit setReady still wins after the window has passed.
        app.setReady(true);
        assertTrue(app.isAppReady());
    }
}
