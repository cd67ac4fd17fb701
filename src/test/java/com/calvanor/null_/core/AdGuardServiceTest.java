/*
 * Tests AdGuardService and the SDK's debug broadcast. After CTService.init, the service it starts
 * must return START_STICKY from onStartCommand and schedule exactly one job. Two job starts in a
 * row must still lead to a single template request carrying the slot's token. The second test
 * checks that the debug broadcast changes Switches only for a sender holding DUMP.
 */
package com.calvanor.null_.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.app.job.JobScheduler;
import android.content.Intent;

import com.calvanor.null_.CtTestBase;
import com.calvanor.null_.config.Switches;
import com.calvanor.null_.utils.SharedPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

public class AdGuardServiceTest extends CtTestBase {

    @Test
    public void schedulesItsJobAndInitialisesTheSdkOnce() throws Exception {
        // Registers the slot on the server so the template request has an answer.
        server.addSlot("guard");
        CTService.init(app, "guard");
        // Uses the intent that init started, so the service is built as the SDK would start it.
        Intent intent = shadowOf(app).getNextStartedService();
        AdGuardService service = Robolectric.buildService(AdGuardService.class, intent).create().get();
        assertEquals(Service.START_STICKY, service.onStartCommand(intent, 0, 1));
        final JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return scheduler.getAllPendingJobs().size() == 1;
            }
        });

        // Two starts in a row; the SDK must still be initialised only once.
        service.onStartJob(null);
        service.onStartJob(null);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !SharedPrefs.getString("advertisingId").isEmpty() && hits("/v3/template/get?") > 0;
            }
        });
        // The pause gives a second template request time to arrive before exactly one is asserted.
        Thread.sleep(300);
        assertEquals(1, hits("/v3/template/get?"));
        assertTrue(hit("/v3/template/get?").contains("token=guard"));
    }

    @Test
    public void debugBroadcastTurnsTheSwitches() {
        CTService.init(app, "guard");
        // Switches are static, so finally resets them for later tests.
        try {
            // from a sender without DUMP, which adb's shell holds, nothing changes
            app.sendBroadcast(new Intent("com.calvanor.null.Debug").putExtra("LOG", true));
            // Idling delivers the broadcast before the switch is checked.
            ShadowLooper.idleMainLooper();
            assertFalse(Switches.logEnabled);
            shadowOf(app).grantPermissions(Manifest.permission.DUMP);
            app.sendBroadcast(new Intent("com.calvanor.null.Debug").putExtra("LOG", true));
            app.sendBroadcast(new Intent("com.calvanor.null.Debug").putExtra("TEST", true));
            ShadowLooper.idleMainLooper();
            assertTrue(Switches.logEnabled && Switches.testEnabled);
        } finally {
            Switches.logEnabled = false;
            Switches.testEnabled = false;
        }
    }
}
