/*
 * Exercises ServerListFetcher under Robolectric against the server from VpnApiServer.get(). The
 * tests cover first-run activation, a refused activation, a full refresh with pinging and caching,
 * and the order of fallbacks when the list request is refused. Each test starts from
 * VpnTestSupport.setUp with a stat session open, so the events checked with logged() come from the
 * run under test. Broadcasts are caught by receivers from listen() and are delivered on the main
 * looper, so tests idle that looper before reading the lists.
 */
package co.mellevel.lib.net;

import static co.mellevel.lib.VpnTestSupport.activate;
import static co.mellevel.lib.VpnTestSupport.logged;
import static co.mellevel.lib.VpnTestSupport.openStatSession;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import co.mellevel.lib.VpnTestSupport;
import co.mellevel.lib.model.Account;
import co.mellevel.lib.model.ObfuscatedPort;
import co.mellevel.lib.model.ServerEntry;
import co.mellevel.lib.model.ServerGroup;
import co.mellevel.lib.model.ServerType;
import co.mellevel.lib.stat.config.ConfigLoader;
import co.mellevel.lib.storage.BroadcastActions;
import co.mellevel.lib.storage.DeviceInfo;
import co.mellevel.lib.storage.FileUtils;
import co.mellevel.lib.storage.UserSession;

import com.flurry.android.FlurryAgent;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.vpn.VpnApiServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerListFetcherTest {
    private Application app;
    private VpnApiServer server;

    @Before
    public void setUp() throws Exception {
        app = VpnTestSupport.setUp();
        server = VpnApiServer.get();
        openStatSession(app);
    }

    /**
     * Registers a receiver for the action and returns the list it appends to; the list fills only
     * as the main looper delivers broadcasts, so callers read it after idling that looper.
     */
    private List<Intent> listen(String action) {
        final List<Intent> received = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    @Test
    public void firstRunActivatesAndSavesTheAccount() throws Exception {
        // No account is saved yet, so this run must activate one before anything else; the saved
        // copy must then match UserSession.currentUser in both id and token.
        new ServerListFetcher(app).run();

        Account saved = UserSession.loadUser(app);
        assertNotNull(saved);
        assertEquals(UserSession.currentUser.userId, saved.userId);
        assertEquals(UserSession.currentUser.token, saved.token);
        assertNotNull(saved.activatedAt);
        assertTrue(logged("vpn_1_active_start"));
        assertTrue(logged("vpn_1_active_succ"));
    }

    @Test
    public void illegalUserIsBroadcastAndNotSaved() throws Exception {
        List<Intent> activations = listen(BroadcastActions.getActivateAction(app));
        // The refusal flag is reset in finally so that a failing run cannot leave the shared
        // server refusing activations for later runs.
        server.setRefuseActivation(true);
        try {
            new ServerListFetcher(app).run();
        } finally {
            server.setRefuseActivation(false);
        }
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one activate broadcast is expected, flagged illegal_user, and nothing may be
        // saved or logged as a success.
        assertEquals(1, activations.size());
        assertTrue(activations.get(0).getBooleanExtra("illegal_user", false));
        assertNull(UserSession.loadUser(app));
        assertFalse(logged("vpn_1_active_succ"));
    }

    @Test
    public void refreshFetchesPingsAndSavesTheServers() throws Exception {
        Account account = activate(app);
        // Grants VIP for one day (86400000 ms) and runs UserInfoApi so the session holds the
        // user's VIP info before the list is fetched.
        server.grantVip(account.userId, System.currentTimeMillis() + 86400000L, 0);
        new UserInfoApi(app).run();
        // The second UDP port of the first group is down.
        int closed = server.getServerList().getJSONArray("servers").getJSONObject(0)
                .getJSONObject("config").getJSONObject("ports").getJSONArray("udp").getInt(1);
        // The closed port is read from the served list itself, so the check below follows whatever
        // that list holds.
        server.closePort("udp", closed);
        List<Intent> refreshed = listen(BroadcastActions.getServersRefreshedAction(app));

        new ServerListFetcher(app).run();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(logged("vpn_2_get_server_list_from_api"));
        String cached = FileUtils.readString(DeviceInfo.getFilePath(app, "server_list_opt.json"), "UTF-8");
        // Both sides go through JSONObject.toString, so the cache must hold the served list
        // exactly, not merely the same text.
        assertEquals(server.getServerList().toString(), new JSONObject(cached).toString());
        assertEquals(1, refreshed.size());

        List<ServerGroup> servers = UserSession.serverList;
        // Four groups are expected, each with a positive ping time and in ascending ping order;
        // byHost lets the checks below find groups whatever that order turns out to be.
        assertEquals(4, servers.size());
        HashMap<String, ServerGroup> byHost = new HashMap<>();
        for (int i = 0; i < servers.size(); i++) {
            byHost.put(servers.get(i).host, servers.get(i));
            assertTrue(servers.get(i).pingTime > 0);
            if (i > 0) {
                assertTrue(servers.get(i - 1).pingTime <= servers.get(i).pingTime);
            }
        }
        ServerGroup first = byHost.get("127.0.0.2");
        assertEquals(ServerType.FREE, first.type);
        assertEquals(2, first.getPorts().size());
        for (ServerEntry entry : first.getPorts()) {
            // No udp entry with the closed port may survive the pings.
            assertFalse(entry.port == closed && entry.protocol.equals("udp"));
        }
        ServerEntry obfuscated = byHost.get("127.0.0.3").getPorts().get(1);
        assertEquals("k3y", ((ObfuscatedPort) obfuscated).obscureKey);
        assertEquals(1200, ((ObfuscatedPort) obfuscated).mtu);
        assertEquals(ServerType.VIP, byHost.get("127.0.0.4").type);
        assertTrue(byHost.get("127.0.0.4").premium);
        assertEquals(ServerType.CUSTOM, byHost.get("127.0.0.5").type);
        assertEquals(20, byHost.get("127.0.0.5").load);
        assertEquals(4, DeviceInfo.loadServers(app).size());

        // Several ping reports may have been posted; only the last is checked, and it must list
        // all four groups as valid.
        List<JSONObject> reports = server.getPosts("/service/ping/");
        assertEquals(4, reports.get(reports.size() - 1).getJSONArray("valid").length());
    }

    @Test
    public void fallbacksComeInOrderWhenTheApiRefuses() throws Exception {
        // A wrong token makes the list request fail, which forces the fallbacks. The cache file
        // and the remote value are both seeded with the served list, so each fallback has data to
        // use.
        activate(app).token = "not-the-token";
        String served = server.getServerList().toString();
        FileUtils.writeString(DeviceInfo.getFilePath(app, "server_list_opt.json"), served, "UTF-8");
        FirebaseRemoteConfig.setRemoteValue("server_list_opt", served);
        // Reloads the remote config so the fetcher sees the value just set.
        ConfigLoader.load(app, new HashMap<String, Object>());

        new ServerListFetcher(app).run();
        assertTrue(logged("vpn_2_get_server_list_error"));
        assertTrue(logged("vpn_2_get_server_list_from_cache"));

        // With the cache file gone, the next run must fall to the remote copy. Clearing the logged
        // events keeps the earlier cache event from satisfying the next check.
        new File(DeviceInfo.getFilePath(app, "server_list_opt.json")).delete();
        FlurryAgent.getLoggedEvents().clear();
        new ServerListFetcher(app).run();
        assertTrue(logged("vpn_2_get_server_list_from_firebase"));

        // With the remote value gone as well, only the list bundled in the apk is left.
        FirebaseRemoteConfig.setRemoteValue("server_list_opt", null);
        ConfigLoader.load(app, new HashMap<String, Object>());
        FlurryAgent.getLoggedEvents().clear();
        new ServerListFetcher(app).run();
        assertTrue(logged("vpn_2_get_server_list_from_apk"));
    }
}
