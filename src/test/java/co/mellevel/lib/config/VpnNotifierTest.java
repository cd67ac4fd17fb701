/*
 * Checks that VpnNotifier posts nothing until enabled, then posts an ongoing notification with the
 * given title and text, its status icon, a large icon, a content intent and its channel, retitles
 * it on refresh, and cancels it for state 0.
 */
package co.mellevel.lib.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VpnNotifierTest {

    @Test
    public void notificationFollowsTheStateAndStateZeroCancelsIt() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        VpnNotifier notifier = new VpnNotifier();
        VpnNotifier.setActivityClass(Activity.class);

        notifier.show(app, "Waiting", "Waiting", 3);
        // Before setEnabled(true), show posts nothing under the notifier's id.
        assertNull(shadowOf(manager).getNotification(0x3E8));

        notifier.setEnabled(true);
        notifier.show(app, "\u2193 2.0 KB", "Connected", 8);
        Notification notification = shadowOf(manager).getNotification(0x3E8);
        assertEquals("Connected", shadowOf(notification).getContentTitle());
        assertEquals("\u2193 2.0 KB", shadowOf(notification).getContentText());
        assertEquals(app.getResources().getIdentifier("icon_vpn_status_small", "drawable", app.getPackageName()),
                notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        assertNotNull(notification.contentIntent);
        assertTrue(shadowOf(notification).isOngoing());
        // Posting also leaves the VPN Service channel registered.
        assertNotNull(manager.getNotificationChannel("VPN Service"));

        notifier.refresh(app, 5);
        // Refresh with state 5 keeps the notification but retitles it Connecting.
        assertEquals("Connecting", shadowOf(shadowOf(manager).getNotification(0x3E8)).getContentTitle());

        notifier.show(app, "Disconnected", null, 0);
        // State 0 removes the notification rather than updating it.
        assertNull(shadowOf(manager).getNotification(0x3E8));
    }
}
