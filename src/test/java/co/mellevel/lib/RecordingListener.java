/*
 * Test VpnListener that writes each callback as a short string into a list that tests poll with
 * heard, keeps the latest traffic counts, and approves every server. Callbacks can arrive on
 * threads other than the test's, which is why the list is synchronized and the counters are
 * volatile.
 */
package co.mellevel.lib;

import android.content.Intent;

import co.mellevel.lib.model.ServerGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A VPN listener that writes down what it hears and approves every failover. */
public class RecordingListener implements VpnListener {
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    public volatile long sent;
    public volatile long received;

    public boolean heard(String event) {
        return events.contains(event);
    }

    @Override
    public void onPrepare() {
        events.add("prepare");
    }

    @Override
    public void onVpnPermission(Intent intent) {
        events.add("permission");
    }

    @Override
    public void onConnecting(ServerGroup server) {
        events.add("connecting " + server.host);
    }

    @Override
    public void onConnected(ServerGroup server) {
        events.add("connected " + server.host);
    }

    @Override
    public void onDisconnected(ServerGroup server) {
        events.add("disconnected");
    }

    @Override
    public void onError(int code, String message) {
        events.add("error " + code);
    }

    @Override
    public void onTraffic(long sent, long received) {
        // Only the latest pair is kept, and each call overwrites both values.
        this.sent = sent;
        this.received = received;
    }

    @Override
    public boolean canConnectTo(ServerGroup server) {
        return true;
    }

    @Override
    public boolean isServerAvailable(int id, String region) {
        return true;
    }
}
