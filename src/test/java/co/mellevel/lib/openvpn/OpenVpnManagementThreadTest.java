/*
 * Drives OpenVpnManagementThread over its management socket, with ManagementClient taking
 * OpenVPN's side. start() builds the thread with a listener that records statuses and errors,
 * waits for the socket file, connects, sends the hold and reads the thread's four answering
 * commands. Tests then send management lines and check the commands that come back, the listener
 * calls, the traffic broadcasts and the static forward and bypass maps. Time rules are tested by
 * moving ShadowSystemClock. tearDown always ends the session and clears drop_p2p, so neither
 * carries into the next test.
 */
package co.mellevel.lib.openvpn;

import static co.mellevel.lib.VpnTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import co.mellevel.lib.stat.config.ConfigLoader;
import co.mellevel.lib.storage.BroadcastActions;
import co.mellevel.lib.storage.VpnPrefs;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.vpn.ManagementClient;

/**
 * The management rules, with the stand-in client's management end played by the test. The
 * package is instrumented so that the thread reads Robolectric's clock, which the test moves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "co.mellevel.lib.openvpn")
public class OpenVpnManagementThreadTest {
    private Application app;
    private OpenVpnService service;
    private OpenVpnManagementThread thread;
    private ManagementClient client;
    /**
     * Synchronized because the listener is called on the management thread while the test thread
     * reads these lists.
     */
    private final List<Integer> statuses = Collections.synchronizedList(new ArrayList<Integer>());
    private final List<String> errors = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Filled by the receiver as the main looper delivers traffic broadcasts.
     */
    private final List<Intent> traffic = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = VpnTestSupport.setUp();
        service = Robolectric.buildService(OpenVpnService.class).create().get();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                traffic.add(intent);
            }
        }, new IntentFilter(BroadcastActions.getTrafficAction(app)));
    }

    @After
    public void tearDown() throws Exception {
        end();
        FirebaseRemoteConfig.setRemoteValue("drop_p2p", null);
    }

    /** Starts the thread, connects as the client and takes the hold; returns the app's answer. */
    private List<String> start() throws Exception {
        // Builder is an inner class of the service, so it needs the service instance to be
        // created.
        thread = new OpenVpnManagementThread(service, service.new Builder(), new OpenVpnManagementThread.ManagementListener() {
            @Override
            public void onStatus(int state) {
                statuses.add(state);
            }

            @Override
            public void onError(int state, String error) {
                errors.add(error);
            }
        });
        thread.start();
        // Waiting for the socket file keeps the client from connecting before the thread is
        // listening.
        final File socket = new File(ManagementClient.socketName(new File(app.getCacheDir(), "mgmtsocket").getPath()));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return socket.exists();
            }
        });
        client = ManagementClient.connect(new File(app.getCacheDir(), "mgmtsocket").getPath());
        // The hold is what makes the thread answer. It sends four commands (hold release,
        // bytecount, state on, drop-ports), as the first test asserts, so exactly four are read.
        client.send(">HOLD:Waiting for hold release:0");
        List<String> commands = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            commands.add(client.readCommand());
        }
        return commands;
    }

    /** Ends the session and, as OpenVPN does, removes the socket. */
    private void end() throws Exception {
        // The null check makes end() a no-op when a test has already ended the session before
        // tearDown runs.
        if (thread != null) {
            thread.disconnect();
            thread.join(5000);
            client.close();
            // The socket file is removed so the next start() cannot see a stale file and connect
            // before the new thread listens.
            new File(ManagementClient.socketName(new File(app.getCacheDir(), "mgmtsocket").getPath())).delete();
            thread = null;
        }
    }

    private void waitForStatus(final int status) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return statuses.contains(status);
            }
        });
    }

    /**
     * Reloads the config so the next start() reads the value just published.
     */
    private void publishDropPorts(String config) {
        FirebaseRemoteConfig.setRemoteValue("drop_p2p", config);
        ConfigLoader.load(app, new HashMap<String, Object>());
    }

    @Test
    public void holdReleaseStartsTheCountsAndDropsThePortsOfTheOnlineConfig() throws Exception {
        publishDropPorts("{\"udp\":[6881,6889],\"tcp\":[6881,6999]}");
        // The drop-ports argument lists the udp ports first and then the tcp ports, each in config
        // order.
        assertEquals(Arrays.asList("hold release", "bytecount 2", "state on", "drop-ports 6881,6889,6881,6999"), start());
        end();

        // A VIP user keeps the ports unless include_vip says otherwise.
        VpnTestSupport.setStatic(co.mellevel.lib.storage.UserSession.class, "loggedIn", true);
        // Without include_vip, all four port slots are zero for this user.
        assertEquals("drop-ports 0,0,0,0", start().get(3));
        end();
        publishDropPorts("{\"include_vip\":true,\"udp\":[1,2],\"tcp\":[3,4]}");
        assertEquals("drop-ports 1,2,3,4", start().get(3));
    }

    @Test
    public void credentialsAreSentWithTheirArgumentsEscaped() throws Exception {
        VpnPrefs.getInstance().setVpnAccount("1001");
        // The password holds quotes, a space, a hash and backslashes, so it exercises each escape
        // rule.
        VpnPrefs.getInstance().setVpnPassword("{\"token\":\"a b#c\\\\d\"}");
        start();
        client.send(">PASSWORD:Need 'Auth' username/password");

        assertEquals("username 'Auth' 1001", client.readCommand());
        // Every quote and backslash gets a backslash in front, and the whole argument is wrapped
        // in double quotes; the plain username 1001 is sent unquoted.
        assertEquals("password 'Auth' \"{\\\"token\\\":\\\"a b#c\\\\\\\\d\\\"}\"", client.readCommand());
    }

    @Test
    public void linesAreSplitOnLineEndsAcrossReads() throws Exception {
        start();
        // The first write ends one line with CR LF and stops mid-line; the sleep makes the rest
        // arrive as a separate read, ended by a bare LF.
        client.sendRaw(">STATE:1,WAIT,,\r\n>STATE:1,AU");
        Thread.sleep(200);
        client.sendRaw("TH,,\n>STATE:1,GET_CONFIG,,\r\n");
        waitForStatus(7);

        // The 3 and 4 come from start(); the three state lines add 5, 6 and 7, with none lost or
        // doubled at the split.
        assertEquals(Arrays.asList(3, 4, 5, 6, 7), statuses);
    }

    @Test
    public void byteCountsGiveSpeedsAndTimeOut() throws Exception {
        start();
        // The clock moves 2 s past the hold release, so the speeds below are the counts divided by
        // 2.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        client.send(">BYTECOUNT:3000,1000");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return traffic.size() == 1;
            }
        });
        assertEquals(3000, traffic.get(0).getLongExtra("recv", 0));
        assertEquals(1000, traffic.get(0).getLongExtra("sent", 0));
        // Bytes per second over the 2 s since the hold release.
        assertEquals(1500, traffic.get(0).getLongExtra("down_speed", 0), 30);
        // The tolerance allows for the real time the thread takes beyond the 2 s.
        assertEquals(500, traffic.get(0).getLongExtra("upload_speed", 0), 10);

        // Nothing received for five minutes: the session ends.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        // The received count stays at 3000 while the sent count rises, and 6 minutes is past the
        // 5-minute limit.
        client.send(">BYTECOUNT:3000,1200");
        assertEquals("signal SIGINT", client.readCommand());
        // After the SIGINT the thread sends no further command, so the read gives null.
        assertNull(client.readCommand());
        assertEquals(Collections.singletonList("client_recv_timeout"), errors);
        end();

        // Nothing at all within 30 s of the hold release ends it too.
        start();
        // 31 s is just past the 30-second limit, and the count is still zero.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        client.send(">BYTECOUNT:0,0");
        assertEquals("signal SIGINT", client.readCommand());
        // Errors build up over the whole test, so this session's error is the second.
        assertEquals("client_init_timeout", errors.get(1));
    }

    @Test
    public void aStallIsFoundWhileTheCountsKeepComing() throws Exception {
        start();
        // 3000 bytes come in, then none for over five minutes while bytes go out, counted every
        // 2 s.
        for (int i = 0; i <= 151; i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            client.send(">BYTECOUNT:3000," + (1000 + i));
            // Waits for each count's broadcast before moving the clock again, so the thread
            // handles each count at its own time. The last count is not waited for because it
            // should end the session instead.
            while (i < 151 && traffic.size() == i) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
        }
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !errors.isEmpty();
            }
        });
        assertEquals(Collections.singletonList("client_recv_timeout"), errors);
        assertEquals("signal SIGINT", client.readCommand());
    }

    @SuppressWarnings("unchecked")
    private static Map<Integer, ForwardItem> items(String name) throws Exception {
        return (Map<Integer, ForwardItem>) VpnTestSupport.getStatic(OpenVpnManagementThread.class, name);
    }

    @Test
    public void forwardsAndBypassesAreKeptBySourcePort() throws Exception {
        start();
        client.send(">FORWARD:tcp,127.0.0.1:5000,192.0.2.10:80");
        client.send(">FORWARD:udp,127.0.0.1:5353,192.0.2.11:53");
        client.send(">BYPASS:tcp,127.0.0.1:6000,192.0.2.12:443");
        // An icmp forward and a bypass with no remote address are both expected to be dropped.
        client.send(">FORWARD:icmp,127.0.0.1:7000,192.0.2.13:1");
        client.send(">BYPASS:udp,127.0.0.1:7001");
        // Lines are handled in order, so status 5 from this WAIT shows that all the lines above
        // have been processed.
        client.send(">STATE:1,WAIT,,");
        waitForStatus(5);

        ForwardItem forward = items("tcpForwards").get(5000);
        assertEquals("192.0.2.10", forward.remoteIp);
        assertEquals(80, forward.remotePort);
        assertEquals(53, items("udpForwards").get(5353).remotePort);
        assertEquals("192.0.2.12", items("tcpBypasses").get(6000).remoteIp);
        assertFalse(items("tcpForwards").containsKey(7000));
        assertFalse(items("udpBypasses").containsKey(7001));
    }

    @Test
    public void reconnectingEndsTheSessionOnlyAfterAConnection() throws Exception {
        start();
        // RECONNECTING before any connection only reports status 9. After CONNECTED (status 8),
        // the same state makes the thread send SIGINT.
        client.send(">STATE:1,RECONNECTING,init,,");
        waitForStatus(9);
        client.send(">STATE:2,CONNECTED,SUCCESS,10.8.0.6,127.0.0.2");
        waitForStatus(8);
        client.send(">STATE:3,RECONNECTING,connection-reset,,");

        assertEquals("signal SIGINT", client.readCommand());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Collections.frequency(statuses, 9) == 2;
            }
        });
        // The second 9 must come after the 8, so it belongs to the reconnect that ended the
        // session.
        assertTrue(statuses.lastIndexOf(9) > statuses.indexOf(8));
    }
}
