/*
 * End-to-end tests of VpnManager against the VpnApiServer test server and a VPN client binary
 * placed in stubs/bin. setUp resets the SDK's statics, activates an account, fetches and reloads
 * the server list, grants VPN consent, registers the RecordingListener, and records every status
 * broadcast in statuses. Each test starts a connect and then polls with waitFor, which runs the
 * main looper and hosts the service, until a listener event, a status sequence or a notification
 * change appears. tearDown disconnects, waits for the service to stop, and puts the server back to
 * responding with its ports open for the next test.
 */
package co.mellevel.lib;

import static co.mellevel.lib.VpnTestSupport.activate;
import static co.mellevel.lib.VpnTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import co.mellevel.lib.model.Account;
import co.mellevel.lib.model.ServerEntry;
import co.mellevel.lib.model.ServerGroup;
import co.mellevel.lib.net.ServerListFetcher;
import co.mellevel.lib.net.UserInfoApi;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.storage.BroadcastActions;
import co.mellevel.lib.storage.UserSession;
import co.mellevel.lib.storage.VpnPrefs;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import stubs.shadows.ShadowVpnServiceBuilder;
import stubs.vpn.VpnApiServer;

/** The VPN end to end: the SDK, the stand-in OpenVPN client and the stand-in VPN servers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VpnConnectTest {
    /**
     * 24 × 3600 × 1000 = 86,400,000 ms. The L suffix makes the product a long.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private Application app;
    private VpnApiServer server;
    private VpnManager manager;
    private final RecordingListener listener = new RecordingListener();
    /**
     * Status extras in the order they arrive, with -1 for a broadcast that has none.
     */
    private final List<Integer> statuses = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = VpnTestSupport.setUp();
        server = VpnApiServer.get();
        activate(app);
        // The fetch runs synchronously on the test thread, so the list is saved before
        // reloadServers below reads it.
        new ServerListFetcher(app).run();
        // The user gave the VPN consent; the client is in the native library dir.
        ShadowVpnService.setPrepareResult(null);
        app.getApplicationInfo().nativeLibraryDir = new File("stubs/bin").getAbsolutePath();
        manager = VpnManager.getInstance(app);
        manager.addListener(listener);
        VpnTestSupport.reloadServers(manager);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getIntExtra("status", -1));
            }
        }, new IntentFilter(BroadcastActions.getStatusAction(app)));
    }

    @After
    public void tearDown() throws Exception {
        // Disconnecting and then waiting for the service to stop keeps a service started by this
        // test out of the next one.
        manager.disconnect();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !OpenVpnService.isRunning();
            }
        });
        server.setResponding(true);
        server.reopenPorts();
    }

    /**
     * Linear search by host. It returns null when the host is absent, for example a VIP host
     * before the VIP servers have been fetched.
     */
    private ServerGroup group(String host) {
        for (ServerGroup group : UserSession.serverList) {
            if (group.host.equals(host)) {
                return group;
            }
        }
        return null;
    }

    private void waitForEvent(final String event) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return listener.heard(event);
            }
        });
    }

    private Notification notification() {
        // The notification that the service posts under this id; it is null once it has been
        // cancelled.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0x3E8);
    }

    @Test
    public void connectCountsTrafficShowsTheStateAndDisconnects() throws Exception {
        manager.connectTo(group("127.0.0.2"));
        waitForEvent("connected 127.0.0.2");
        assertTrue(listener.heard("connecting 127.0.0.2"));
        // Traffic counts are polled separately because they can arrive after the connected event.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return listener.sent > 0 && listener.received > 0;
            }
        });
        assertTrue(manager.isConnected());

        // The tunnel took the settings that the server pushed.
        ShadowVpnServiceBuilder tunnel = ShadowVpnServiceBuilder.established;
        assertEquals("OpenVPN", tunnel.session);
        assertEquals(1500, tunnel.mtu);
        // Comparing the lists' toString output checks both their contents and their length.
        assertEquals("[10.8.0.6/30]", tunnel.addresses.toString());
        assertEquals("[0.0.0.0/0]", tunnel.routes.toString());
        assertEquals("[10.8.0.1]", tunnel.dnsServers.toString());

        assertEquals("Connected", shadowOf(notification()).getContentTitle());
        // The byte count follows the traffic broadcast into the notification.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The content text changes to the traffic form, which starts with this character,
                // only after a traffic update.
                return shadowOf(notification()).getContentText().toString().startsWith("\u2193");
            }
        });

        manager.disconnect();
        waitForEvent("disconnected");
        assertFalse(manager.isConnected());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return notification() == null;
            }
        });
        // The last status broadcast after a disconnect must be 0.
        assertEquals(Integer.valueOf(0), statuses.get(statuses.size() - 1));
    }

    @Test
    public void failoverTriesTheNextPortThenTheNextGroup() throws Exception {
        ServerGroup first = group("127.0.0.2");
        // Every port of the first group is closed, so each attempt on it fails.
        for (ServerEntry entry : first.getPorts()) {
            server.closePort(entry.protocol, entry.port);
        }
        manager.connectTo(first);

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // toArray takes a copy under the list's lock, so this loop does not race the
                // listener's writes, and any group that connects ends the wait.
                for (String event : listener.events.toArray(new String[0])) {
                    if (event.startsWith("connected ")) {
                        return true;
                    }
                }
                return false;
            }
        });
        assertFalse(listener.heard("connected 127.0.0.2"));
        // Each port of the first group failed once, then the next group connected.
        assertEquals(first.getPorts().size(), Collections.frequency(statuses, 0));
        // Moving on to another group is not reported to the listener as a disconnect.
        assertFalse(listener.heard("disconnected"));
    }

    @Test
    public void refusedCredentialsWithError2001ClearTheVipState() throws Exception {
        final int userId = UserSession.currentUser.userId;
        // The server grants VIP until a day from now, and UserInfoApi reloads the user so the SDK
        // sees it.
        server.grantVip(userId, System.currentTimeMillis() + DAY, 0);
        new UserInfoApi(app).run();
        // Now VIP, the manager fetches the VIP servers too.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait also covers the fetcher finishing, so serverList no longer changes
                // under the connect below.
                return group("127.0.0.4") != null && !ServerListFetcher.isRunning();
            }
        });
        // The subscription ended on the server's side only.
        server.grantVip(userId, System.currentTimeMillis() - DAY, 0);

        manager.connectTo(group("127.0.0.4"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The flag turns before the user is written.
                Account saved = UserSession.loadUser(app);
                // The poll ends only when the in-memory login flag and the saved account both show
                // the VIP state as cleared.
                return !UserSession.isLoggedIn() && saved != null && !saved.isVip();
            }
        });

        assertEquals(0, UserSession.currentUser.getVipInfo().getExpireTime());
        // Both the expiry and the user-info update time go back to 0, and no group in the list is
        // premium afterwards.
        assertEquals(0, VpnPrefs.getInstance().getUpdateUserInfoTime());
        for (ServerGroup group : UserSession.serverList) {
            assertFalse(group.premium);
        }
        assertFalse(listener.heard("connected 127.0.0.4"));
    }

    @Test
    public void aConnectThatDoesNotFinishInTimeStopsTheService() throws Exception {
        // With the server not responding, the connect can only end through the timeout.
        server.setResponding(false);
        long start = System.currentTimeMillis();
        manager.connectTo(group("127.0.0.2"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for a status 6 that is followed later by a 0.
                return statuses.contains(6) && statuses.lastIndexOf(0) > statuses.indexOf(6);
            }
        });
        // At least 20,000 ms must pass before the timeout stops the service.
        assertTrue(System.currentTimeMillis() - start >= 20000);
        assertFalse(statuses.contains(8));
    }

    @Test
    public void aLostNetworkStopsTheVpnAfterTheDelay() throws Exception {
        // A lasting stats session sends events to Flurry's log, where the assertions below look
        // for them.
        VpnTestSupport.openStatSession(app);
        manager.connectTo(group("127.0.0.2"));
        waitForEvent("connected 127.0.0.2");
        // The stop delay is set to 2, and the assertion below expects at least 2000 ms between
        // losing the network and the disconnect.
        OpenVpnService.setStopTimeAfterNetworkLost(2);
        try {
            ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // No active network, together with the connectivity broadcast, is how the lost network
            // is simulated.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            long lost = System.currentTimeMillis();
            waitForEvent("disconnected");
            assertTrue(System.currentTimeMillis() - lost >= 2000);
            assertTrue(VpnTestSupport.logged("vpn_5_unactive_disconnect"));
            assertTrue(FlurryAgent.getLoggedEvents().toString().contains("reason=no_network"));
        } finally {
            // The delay is a static that outlives the test, so it is set back to 300 even if an
            // assertion fails.
            OpenVpnService.setStopTimeAfterNetworkLost(300);
        }
    }
}
