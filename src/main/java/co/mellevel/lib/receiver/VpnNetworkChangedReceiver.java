/*
 * Keeps one registered receiver per listener in a static map, so a caller can unregister by
 * listener without holding the receiver. Register and unregister both lock the class. Each
 * receiver forwards every CONNECTIVITY_ACTION broadcast to its listener.
 */
package co.mellevel.lib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells a listener of each connectivity change, from registration until unregistration.
 */
public class VpnNetworkChangedReceiver extends BroadcastReceiver {
    /**
     * Keys use the listener's equals and hashCode; registering a listener already present does
     * nothing, so it gets one call per change.
     */
    private static final Map<NetworkChangeListener, VpnNetworkChangedReceiver> receivers = new HashMap<>();

    private final NetworkChangeListener listener;

    public interface NetworkChangeListener {
        void onChanged(Context context);
    }

    private VpnNetworkChangedReceiver(NetworkChangeListener listener) {
        this.listener = listener;
    }

    public static synchronized void register(Context context, NetworkChangeListener listener) {
        if (receivers.containsKey(listener)) {
            return;
        }
        VpnNetworkChangedReceiver receiver = new VpnNetworkChangedReceiver(listener);
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        receivers.put(listener, receiver);
    }

    public static synchronized void unregister(Context context, NetworkChangeListener listener) {
        // The entry leaves the map first, so a later register builds a fresh receiver even if the
        // system unregister below fails.
        VpnNetworkChangedReceiver receiver = receivers.remove(listener);
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onChanged(context);
    }
}
