/*
 * Checks UserInfoApi and the VIP rules in ServerListApi. The first test runs the path from the
 * timer broadcast: with VpnManager created, that broadcast fetches the user info, and a
 * user-info-changed broadcast marks the end. It then waits for the server-list request that
 * follows, so no fetch is still running when the next test starts. The second test builds VipInfo
 * values from JSON relative to now and checks isVipActive and hasValidExpiry against expiry,
 * remaining time and auto-renewal.
 */
package co.mellevel.lib.net;

import static co.mellevel.lib.VpnTestSupport.activate;
import static co.mellevel.lib.VpnTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.VpnTestSupport;
import co.mellevel.lib.config.ServerListApi;
import co.mellevel.lib.model.Account;
import co.mellevel.lib.model.VipInfo;
import co.mellevel.lib.stat.util.JsonConverter;
import co.mellevel.lib.storage.BroadcastActions;
import co.mellevel.lib.storage.UserSession;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.vpn.VpnApiServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserInfoApiTest {
    /**
     * One day in milliseconds, used both for the VIP grant and for the expiry offsets.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Test
    public void theServiceTimerFetchesTheVipInfo() throws Exception {
        final Application app = VpnTestSupport.setUp();
        Account account = activate(app);
        VpnApiServer.get().grantVip(account.userId, System.currentTimeMillis() + DAY, 0);
        // An array so the anonymous receiver can count into it.
        final int[] changes = new int[1];
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changes[0]++;
            }
        }, new IntentFilter(BroadcastActions.getUserInfoChangedAction(app)));
        VpnManager.getInstance(app);
        // The count of list requests is taken once the manager exists, so the later wait can only
        // be met by a request made after the timer broadcast.
        final int fetches = VpnApiServer.get().getPosts("/v2/query/servers_list/").size();

        app.sendBroadcast(new Intent(BroadcastActions.getTimerTaskAction(app)));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return changes[0] == 1;
            }
        });

        assertTrue(UserSession.isLoggedIn());
        assertTrue(UserInfoApi.isRequested());
        assertTrue(UserSession.loadUser(app).isVip());
        // The tolerance of 60000 ms covers the time between the grant and this check.
        assertEquals(System.currentTimeMillis() + DAY, UserSession.currentUser.getVipInfo().getExpireTime(), 60000);
        // Now VIP, the manager fetches the servers again; that ends before the next test.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return VpnApiServer.get().getPosts("/v2/query/servers_list/").size() > fetches && !ServerListFetcher.isRunning();
            }
        });
    }

    /**
     * A positive expireAgo puts the expiry in the past and a negative one in the future; for
     * example, vip(-DAY, 0, false) expires one day from now. request_time is always now.
     */
    private static VipInfo vip(long expireAgo, long remain, boolean autoRenewing) {
        long now = System.currentTimeMillis();
        return JsonConverter.fromJson("{\"expire_time\":" + (now - expireAgo) + ",\"remain_time\":" + remain
                + ",\"auto_renewing\":" + autoRenewing + ",\"request_time\":" + now + "}", VipInfo.class);
    }

    @Test
    public void vipRulesWeighRemainingTimeRenewalAndExpiry() {
        // An expiry a day ahead is active on its own; a day past with nothing remaining is not.
        assertTrue(ServerListApi.isVipActive(vip(-DAY, 0, false)));
        assertFalse(ServerListApi.isVipActive(vip(DAY, 0, false)));
        // Remaining time counts, though the expiry has passed.
        assertTrue(ServerListApi.isVipActive(vip(DAY, 60000, false)));
        assertFalse(ServerListApi.hasValidExpiry(vip(DAY, 60000, false)));
        // An auto-renewing subscription has two days of grace.
        assertTrue(ServerListApi.hasValidExpiry(vip(DAY, 0, true)));
        // Three days past the expiry is beyond the two days of grace, even with auto-renewal.
        assertFalse(ServerListApi.isVipActive(vip(3 * DAY, 0, true)));
    }
}
