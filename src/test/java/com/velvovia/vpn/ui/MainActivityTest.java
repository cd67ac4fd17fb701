/*
 * Drives the main screen end to end under Robolectric and checks the state it shows. The test
 * resets the AdManager state, starts a local AdServer, points UrlConfig at it and then builds
 * MainActivity. It accepts the first dialog and waits until the list has server rows past its
 * header and the header shows an ad title. It then connects and disconnects while a
 * RecordingListener logs each VPN callback. tearDown stops the server and clears the AppPrefs
 * singleton, so state from this run does not reach later tests.
 */
package com.velvovia.vpn.ui;

import static co.mellevel.lib.VpnTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import co.mellevel.lib.RecordingListener;
import co.mellevel.lib.VpnManager;
import co.mellevel.lib.VpnTestSupport;
import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.model.ServerGroup;
import co.mellevel.lib.openvpn.OpenVpnService;

import com.calvanor.adserver.AdServer;
import com.calvanor.null_.config.UrlConfig;
import com.velvovia.vpn.R;
import com.velvovia.vpn.util.AppPrefs;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The app's start, in Robolectric as its host, with the stand-ins of stubs/ running: it launches
 * the screen, consents as a user would, waits for the server list and its ad header, connects,
 * prints each VPN event with the traffic, and disconnects. README: mvn -q test -Dtest=MainActivityTest
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept in a field so tearDown can stop the server after the test ends, whether the test passes
     * or fails.
     */
    private AdServer adServer;

    @After
    public void tearDown() throws Exception {
        adServer.stop();
        // Nulling the static instance makes the next AppPrefs.getInstance build prefs anew rather
        // than reuse this test's counters.
        VpnTestSupport.setStatic(AppPrefs.class, "instance", null);
    }

    @Test
    public void theScreenConsentsListsServersConnectsAndDisconnects() throws Exception {
        // This Application is the context later passed to VpnManager and used for the notification
        // lookup.
        final android.app.Application app = VpnTestSupport.setUp();
        // Both the AdManager singleton and its initialised flag are reset, so the activity built
        // below starts its ads afresh.
        VpnTestSupport.setStatic(AdManager.class, "instance", null);
        AdManager.setInitialized(false);
        adServer = AdServer.start();
        UrlConfig.setBaseUrl(adServer.baseUrl());
        // The relative path resolves against the directory the tests run from, so the app's native
        // library directory becomes that stubs/bin folder.
        app.getApplicationInfo().nativeLibraryDir = new File("stubs/bin").getAbsolutePath();

        // setup() runs the activity through create, start, resume and visible, so the views looked
        // up next exist.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final TextView state = activity.findViewById(R.id.vpn_state);
        final ListView servers = activity.findViewById(R.id.server_list);
        System.out.println("screen: " + state.getText());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        System.out.println("consent given");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The ad header comes first.
                return servers.getAdapter() != null && servers.getAdapter().getCount() > servers.getHeaderViewsCount();
            }
        });
        // The loop starts past the header rows, so only servers print; with one header and three
        // servers, i runs from 1 to 3.
        for (int i = servers.getHeaderViewsCount(); i < servers.getAdapter().getCount(); i++) {
            System.out.println("server: " + servers.getAdapter().getItem(i));
        }
        // A free user's list header shows the placement's native ad.
        final View header = servers.getAdapter().getView(0, null, servers);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The lookup is repeated on each poll because it gives null until a title view is
                // in the header.
                return header.findViewById(R.id.title_view) != null;
            }
        });
        System.out.println("ad: " + ((TextView) header.findViewById(R.id.title_view)).getText());

        // Each override calls super first, so the counters and event names that the waits and
        // asserts read are still recorded.
        final RecordingListener events = new RecordingListener() {
            @Override
            public void onConnecting(ServerGroup server) {
                super.onConnecting(server);
                System.out.println("VPN connecting to " + server.host);
            }

            @Override
            public void onConnected(ServerGroup server) {
                super.onConnected(server);
                System.out.println("VPN connected to " + server.host);
            }

            @Override
            public void onDisconnected(ServerGroup server) {
                super.onDisconnected(server);
                System.out.println("VPN disconnected");
            }

            @Override
            public void onError(int code, String message) {
                super.onError(code, message);
                System.out.println("VPN error " + code + ": " + message);
            }

            @Override
            public void onTraffic(long sent, long received) {
                super.onTraffic(sent, received);
                System.out.println("VPN traffic: " + sent + " bytes sent, " + received + " bytes received");
            }
        };
        // The listener is added before the connect click, so no early event is missed.
        VpnManager.getInstance(app).addListener(events);

        activity.findViewById(R.id.connect_button).performClick();
        // The system asks for the VPN consent; the host grants it.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek leaves the request queued, so the get below can still take it.
                return shadowOf(activity).peekNextStartedActivityForResult() != null;
            }
        });
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // With a null prepare result, VpnService.prepare reports consent as already given, so a
        // second check does not ask again.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait needs at least one received byte as well as the connected flag, so
                // onTraffic has fired before the asserts.
                return OpenVpnService.isConnected() && events.received > 0;
            }
        });
        assertEquals(activity.getString(R.string.state_connected), state.getText().toString());
        // The state notification opens this screen.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0x3E8);
        // The notification's PendingIntent must target MainActivity, so tapping it opens this
        // screen.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // The same button that connected now disconnects.
        activity.findViewById(R.id.connect_button).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The service must also have stopped running, not only reported the disconnect.
                return events.heard("disconnected") && !OpenVpnService.isRunning();
            }
        });
        assertEquals(activity.getString(R.string.state_disconnected), state.getText().toString());
        // The sent counter is checked only after the disconnect, so traffic from the whole session
        // counts.
        assertTrue(events.sent > 0);
    }
}
