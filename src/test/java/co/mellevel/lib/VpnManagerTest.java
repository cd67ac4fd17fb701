/*
 * Unit tests of VpnManager's server ordering after a reload, its choice of the next server, and
 * its connection records. Each test resets the SDK's statics through VpnTestSupport.setUp and
 * registers a RecordingListener. The group helper builds a ServerGroup with a single udp port,
 * 1194. The tests set the list directly or save servers to the device, change the manager's server
 * type and auto-select setting, and run the main looper so that posted callbacks fire.
 */
package co.mellevel.lib;

import static co.mellevel.lib.VpnTestSupport.activate;
import static co.mellevel.lib.VpnTestSupport.setStatic;
import static co.mellevel.lib.VpnTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import co.mellevel.lib.model.ServerEntry;
import co.mellevel.lib.model.ServerGroup;
import co.mellevel.lib.model.ServerPort;
import co.mellevel.lib.model.ServerType;
import co.mellevel.lib.net.ServerListFetcher;
import co.mellevel.lib.storage.BroadcastActions;
import co.mellevel.lib.storage.DeviceInfo;
import co.mellevel.lib.storage.UserSession;
import co.mellevel.lib.storage.VpnPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.vpn.VpnApiServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VpnManagerTest {
    private Application app;
    private VpnManager manager;
    private RecordingListener listener = new RecordingListener();

    @Before
    public void setUp() throws Exception {
        app = VpnTestSupport.setUp();
        manager = VpnManager.getInstance(app);
        manager.addListener(listener);
    }

    /**
     * FREE groups get the country "US" and every other type gets "JP", so free1 and free2 share a
     * location, which the auto-select check below relies on.
     */
    static ServerGroup group(String host, ServerType type, boolean premium, int pingTime) {
        ServerGroup group = new ServerGroup(type == ServerType.FREE ? "US" : "JP");
        group.host = host;
        group.type = type;
        group.premium = premium;
        group.pingTime = pingTime;
        List<ServerEntry> ports = new ArrayList<>();
        ports.add(new ServerPort(host, "udp", 1194));
        // One port makes a group eligible. disabledVip below, with no ports, is never chosen.
        group.setPorts(ports);
        return group;
    }

    @Test
    public void reloadServersServesTheParkedConnect() throws Exception {
        // The first group is FREE but premium. Pings are 50, 20 and 10 ms.
        ServerGroup flagged = group("127.0.0.2", ServerType.FREE, true, 50);
        ServerGroup free = group("127.0.0.3", ServerType.FREE, false, 20);
        ServerGroup vip = group("127.0.0.4", ServerType.VIP, true, 10);
        DeviceInfo.saveServers(app, Arrays.asList(flagged, free, vip));
        // Pinged and listed today: no fetch follows.
        VpnPrefs.getInstance().setPingServerTime(System.currentTimeMillis());
        VpnPrefs.getInstance().setServerListTime(System.currentTimeMillis());

        // The connect is issued while the server list is still empty, and it is served once the
        // reload below has run.
        manager.connect();
        VpnTestSupport.reloadServers(manager);
        shadowOf(Looper.getMainLooper()).idle();

        List<ServerGroup> servers = UserSession.serverList;
        // The expected order matches the pings sorted from lowest to highest: 10, 20, 50.
        assertEquals(Arrays.asList("127.0.0.4", "127.0.0.3", "127.0.0.2"),
                Arrays.asList(servers.get(0).host, servers.get(1).host, servers.get(2).host));
        // The premium group that was saved as FREE comes back typed VIP.
        assertEquals(ServerType.VIP, servers.get(2).type);
        assertFalse(manager.getLoading());
        // The parked connect took the first free group and asked for the VPN consent.
        assertEquals("127.0.0.3", manager.getCurrentServer().host);
        assertTrue(listener.heard("permission"));
        assertTrue(listener.heard("prepare"));
    }

    @Test
    public void serverChoiceFollowsTheServerType() throws Exception {
        ServerGroup free1 = group("h1", ServerType.FREE, false, 1);
        ServerGroup free2 = group("h2", ServerType.FREE, false, 2);
        ServerGroup vip = group("h3", ServerType.VIP, true, 3);
        ServerGroup custom = group("h4", ServerType.CUSTOM, true, 4);
        ServerGroup disabledVip = group("h5", ServerType.VIP, true, 5);
        disabledVip.setPorts(new ArrayList<ServerEntry>());
        UserSession.serverList = new ArrayList<>(Arrays.asList(free1, free2, vip, custom, disabledVip));
        // The fetcher is marked as running for the test and cleared in finally, since the flag is
        // a static.
        setStatic(ServerListFetcher.class, "running", true);
        try {
            manager.setServerType(ServerType.FREE);
            assertSame(free1, manager.findNextServer(null));
            assertSame(free2, manager.findNextServer(free1));
            // After free2 no later FREE group is usable, so the result is null, while a search
            // that starts from disabledVip wraps round to free1.
            assertNull(manager.findNextServer(free2));
            // From the end of the list it wraps to the first eligible group.
            assertSame(free1, manager.findNextServer(disabledVip));

            manager.setServerType(ServerType.VIP);
            assertSame(vip, manager.findNextServer(null));
            // h3 is the only VIP group with ports, so nothing comes after it.
            assertNull(manager.findNextServer(vip));
            manager.setServerType(ServerType.CUSTOM);
            assertSame(custom, manager.findNextServer(null));
            manager.setServerType(ServerType.UNIFIED);
            assertSame(vip, manager.findNextServer(free1));

            // Without auto selection the search stays in the group's location and type.
            manager.setAutoSelect(false);
            // With auto-select off, free1 and free2 (both FREE, both US) lead to each other in
            // both directions.
            assertSame(free2, manager.findNextServer(free1));
            assertSame(free1, manager.findNextServer(free2));
        } finally {
            setStatic(ServerListFetcher.class, "running", false);
        }
    }

    @Test
    public void connectionsAreRecordedOnConnectAndDrop() throws Exception {
        // Gives the session a user from the API server before connecting.
        activate(app);
        final VpnApiServer server = VpnApiServer.get();
        // The baseline count leaves out posts from earlier tests, so only this test's two records
        // are examined.
        final int before = server.getPosts("/service/conn_record/").size();
        ServerGroup group = group("127.0.0.2", ServerType.FREE, false, 1);
        manager.connectTo(group);

        // Statuses 3, 8 and 0 are broadcast in that order, and the test expects exactly two
        // records from them.
        for (int status : new int[]{3, 8, 0}) {
            app.sendBroadcast(new Intent(BroadcastActions.getStatusAction(app)).putExtra("status", status));
        }
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.getPosts("/service/conn_record/").size() == before + 2;
            }
        });

        List<Boolean> outcomes = new ArrayList<>();
        for (JSONObject record : server.getPosts("/service/conn_record/").subList(before, before + 2)) {
            assertEquals("127.0.0.2", record.getString("host"));
            assertEquals(1194, record.getInt("port"));
            outcomes.add(record.getBoolean("success"));
        }
        // One record is a success and one is not; their order is not checked.
        assertTrue(outcomes.contains(true) && outcomes.contains(false));
        assertTrue(listener.heard("connected 127.0.0.2"));
        assertTrue(listener.heard("disconnected"));
    }
}
