/*
 * Callback contract through which the VPN manager reports connection stages, errors and byte
 * counts, and asks whether a fallback server group or a single server entry may be tried.
 */
package co.mellevel.lib;

import android.content.Intent;

import co.mellevel.lib.model.ServerGroup;

/**
 * VPN 状态及流量监听器
 */
public interface VpnListener {

    void onPrepare();
    void onVpnPermission(Intent intent);
    void onConnecting(ServerGroup server);
    void onConnected(ServerGroup server);
    void onDisconnected(ServerGroup server);
    void onError(int code, String message);
    void onTraffic(long sent, long received);

    boolean canConnectTo(ServerGroup server);
    boolean isServerAvailable(int id, String region);
}
