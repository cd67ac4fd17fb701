/*
 * Builds one JSON record and posts it through HttpClient. The record holds the current user's id,
 * the group's host, the chosen port's protocol and number when its index is in range, the outcome,
 * the whole seconds elapsed, and the device's country and network. Any failure, from JSON to
 * network, is only printed.
 */
package co.mellevel.lib.net;

import android.content.Context;

import co.mellevel.lib.model.ServerEntry;
import co.mellevel.lib.model.ServerGroup;
import co.mellevel.lib.storage.DeviceInfo;
import co.mellevel.lib.storage.ServerUrls;
import co.mellevel.lib.storage.UserSession;

import org.json.JSONObject;

/**
 * Posts one connection record to the conn_record API: the server entry, whether the VPN connected
 * or dropped, and the seconds since the attempt or connection began.
 */
public class ConnectionRecord implements Runnable {
    private final Context context;
    private final long startMillis;
    private final ServerGroup server;
    private final int serverIndex;
    private final boolean success;

    public ConnectionRecord(Context context, long startMillis, ServerGroup server, int serverIndex, boolean success) {
        this.context = context.getApplicationContext();
        this.startMillis = startMillis;
        this.server = server;
        this.serverIndex = serverIndex;
        this.success = success;
    }

    @Override
    public void run() {
        // Without a server group, nothing is built or sent.
        if (server == null) {
            return;
        }
        try {
            JSONObject data = new JSONObject();
            // With no current user, the record has no user_id field.
            if (UserSession.currentUser != null) {
                data.put("user_id", UserSession.currentUser.userId);
            }
            data.put("host", server.host);
            // An index of -1, or one at or past the list's end, leaves protocol and port out of
            // the record.
            if (serverIndex >= 0 && serverIndex < server.getPorts().size()) {
                ServerEntry entry = server.getPorts().get(serverIndex);
                data.put("protocol", entry.protocol);
                data.put("port", entry.port);
            }
            data.put("success", success);
            // Integer division truncates, so 2,999 ms since startMillis gives 2, and 999 ms gives
            // 0.
            data.put("duration", (System.currentTimeMillis() - startMillis) / 1000);
            data.put("country", DeviceInfo.getCountry(context));
            data.put("network", DeviceInfo.getNetworkType(context));
            HttpClient.getInstance().post(ServerUrls.getUrl(ServerUrls.ApiType.CONN_RECORD), data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
