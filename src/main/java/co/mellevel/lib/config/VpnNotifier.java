/*
 * Builds and posts the ongoing VPN status notification for a numeric connection state, and removes
 * it when the state is 0. show remembers the last status and ticker text so refresh can post them
 * again for a new state. Nothing is posted until setEnabled(true) has been called. Tapping the
 * notification opens the activity class registered through the static setActivityClass. When the
 * posting context is OpenVpnService, the same notification also puts that service in the
 * foreground. formatSize and getStateText are standalone helpers for traffic sizes and state
 * labels.
 */
package co.mellevel.lib.config;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.vpnsdk.R;

import java.util.Locale;

public class VpnNotifier {
    /**
     * Static, so one registration is shared by every instance; it has to be set before
     * notifications are built for the content intent to open anything.
     */
    private static Class activityClass;
    /**
     * Starts false, so show only records text until setEnabled(true) is called.
     */
    private boolean enabled;
    private String statusText;
    private String tickerText;

    public VpnNotifier() {
    }

    public void show(Context ctx, String status, String tickerText, int state) {
        // The text is stored before the enabled check, so a later refresh can show it once
        // notifications are enabled.
        statusText = status;
        this.tickerText = tickerText;
        if (enabled) {
            NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                if (state == 0) {
                    // State 0 cancels by the same ID that notify and startForeground use, so the
                    // single notification is updated or removed in place.
                    notificationManager.cancel(0x3E8);
                } else {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Android8.0以上设置渠道
                        String channelName = ctx.getString(R.string.channel_connection_status_name);
                        String channelDescription = ctx.getString(R.string.channel_connection_status_description);
                        String channelId = "VPN Service";
                        int importance = NotificationManager.IMPORTANCE_LOW;
                        // Android 8.0 and later require a channel; creating it again with the same
                        // ID on every call does not add a duplicate.
                        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
                        notificationChannel.setDescription(channelDescription);
                        notificationChannel.enableLights(false);
                        notificationChannel.enableVibration(false);
                        notificationManager.createNotificationChannel(notificationChannel);
                    }

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, "VPN Service");
                    applyStateStyle(ctx, builder, state);
                    builder.setContentText(status);
                    builder.setOnlyAlertOnce(true);
                    builder.setOngoing(true);
                    builder.setColor(ContextCompat.getColor(ctx, R.color.notification_bg_color));
                    builder.setContentIntent(createContentIntent(ctx));
                    builder.setWhen(0);
                    builder.setPriority(NotificationCompat.PRIORITY_LOW);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        applyServiceCategory(builder);
                    }
                    if (!TextUtils.isEmpty(tickerText)) {
                        builder.setTicker(tickerText);
                    }
                    Notification notification = builder.build();
                    notificationManager.notify(0x3E8, notification);
                    // Only the VPN service itself is promoted to the foreground; any other context
                    // just gets the posted notification.
                    if (ctx instanceof OpenVpnService) {
                        ((OpenVpnService) ctx).startForeground(0x3E8, notification);
                    }
                }
            }
        }
    }

    public void refresh(Context ctx, int state) {
        // Nothing is posted again until show has stored a non-empty status.
        if (!TextUtils.isEmpty(statusText)) {
            show(ctx, statusText, tickerText, state);
        }
    }

    public void setEnabled(boolean enable) {
        enabled = enable;
    }

    private PendingIntent createContentIntent(Context context) {
        try {
            Intent notificationIntent = new Intent(context, activityClass);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Any exception here makes the method return null, and the notification is then posted
            // without a tap action.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
            if (pendingIntent != null) {
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                return pendingIntent;
            }
        } catch (Exception ignored) {
        }

        return null;
    }

    public static void setActivityClass(Class clz) {
        activityClass = clz;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applyServiceCategory(NotificationCompat.Builder builder) {
        builder.setCategory(Notification.CATEGORY_SERVICE);
        builder.setLocalOnly(true);
    }

    private void applyStateStyle(Context ctx, NotificationCompat.Builder builder, int state) {
        int iconResId = 0;
        // There are only three looks: 8 is connected, 0 is disconnected, and every other state,
        // including those getStateText names separately, is shown as connecting.
        switch (state) {
            case 8:
                // Shown when connected
                builder.setContentTitle(ctx.getString(R.string.state_connected));
                iconResId = ctx.getResources().getIdentifier("icon_vpn_status_connected", "drawable", ctx.getPackageName());
                break;

            case 0:
                // Shown when disconnected
                builder.setContentTitle(ctx.getString(R.string.state_disconnected));
                iconResId = ctx.getResources().getIdentifier("icon_vpn_status_disconnected", "drawable", ctx.getPackageName());
                break;

            default:
                builder.setContentTitle(ctx.getString(R.string.state_connecting));
                iconResId = ctx.getResources().getIdentifier("icon_vpn_status_connecting", "drawable", ctx.getPackageName());
                break;
        }

        // An identifier of 0 means the drawable is missing, and then no icon is set. Before
        // Lollipop the state icon is the small icon; later versions show it as a large bitmap and
        // use a separate small status icon if one exists.
        if (iconResId > 0) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(iconResId);
            } else {
                Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(), iconResId);
                if (bitmap != null) {
                    builder.setLargeIcon(bitmap);
                }
                int smallIconResId = ctx.getResources().getIdentifier("icon_vpn_status_small", "drawable", ctx.getPackageName());
                if (smallIconResId > 0) {
                    builder.setSmallIcon(smallIconResId);
                }
            }
        }
    }

    public static String formatSize(long size, boolean inMb) {
        // In bit mode the size is multiplied by 8 and scaled by 1000; otherwise bytes are scaled
        // by 1024. Example: 1500 in byte mode gives exp 1 and 1500/1024 ≈ 1.46, so "1.5 KB"; 200
        // in bit mode gives 1600 bits and exp 1, so "1.6 kbit".
        long bytes = inMb ? size * 8 : size;
        long base = inMb ? 1000 : 1024;
        if (bytes < base) {
            return bytes + (inMb ? " bit" : " B");
        }
        // exp counts the whole base steps in the value and indexes the suffix string, from K at 1
        // up to E at 6.
        int exp = (int) (Math.log(bytes) / Math.log(base));
        String suffix = "" + (inMb ? "kMGTPE" : "KMGTPE").charAt(exp - 1);
        if (inMb) {
            // Uses the default locale, so the decimal separator follows the device settings.
            return String.format(Locale.getDefault(), "%.1f %sbit", bytes / Math.pow(base, exp), suffix);
        }
        return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(base, exp), suffix);
    }

    public String getStateText(Context ctx, int state) {
        switch (state) {
            case 8:
                return ctx.getString(R.string.state_connected);
            case 5:
                return ctx.getString(R.string.state_connecting);
            case 7:
                return ctx.getString(R.string.state_get_config);
            case 6:
                return ctx.getString(R.string.state_auth);
            case 10:
                return ctx.getString(R.string.state_wait);
            case 0:
                return ctx.getString(R.string.state_disconnected);
            default:
                // Codes not listed, such as 1 to 4 or 9, fall back to the starting text.
                return ctx.getString(R.string.state_starting);
        }
    }
}
