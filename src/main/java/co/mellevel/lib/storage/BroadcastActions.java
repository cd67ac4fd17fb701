/*
 * Builds the intent action strings used for status, traffic, activation, binding, user-info,
 * server-refresh and timer broadcasts, each by handing a fixed suffix to DeviceInfo.getAction.
 * Senders and receivers must both use these getters so their action strings match; UserSession,
 * for one, sends the user-info action after saving an account.
 */
package co.mellevel.lib.storage;

import android.content.Context;

public class BroadcastActions {

    public static String getStatusAction(Context context) {
        return DeviceInfo.getAction(context, "openvpn_broadcast_status");
    }

    public static String getTrafficAction(Context context) {
        return DeviceInfo.getAction(context, "openvpn_broadcast_traffic");
    }

    public static String getActivateAction(Context context) {
        return DeviceInfo.getAction(context, "openvpn_activate");
    }

    public static String getBindServiceAction(Context context) {
        return DeviceInfo.getAction(context, "openvpn_bind_service");
    }

    public static String getUserInfoChangedAction(Context context) {
        return DeviceInfo.getAction(context, "user_info_changed");
    }

    public static String getServersRefreshedAction(Context context) {
        return DeviceInfo.getAction(context, "servers_refreshed");
    }

    public static String getTimerTaskAction(Context context) {
        return DeviceInfo.getAction(context, "timer_task");
    }
}
