/*
 * Checks how StatAgent routes events through the Room table stat_cache, FlurryAgent and Amplitude.
 * setUp clears the StatRoomDatabase singleton by reflection and starts the agent again, so each
 * test gets a fresh database and an empty Flurry log. Events logged before a session are written
 * to the table by a worker and reach Flurry only once startSession runs. The other tests cover
 * resumes that meet a worker that is quitting, and debug mode, where events go to Amplitude
 * through a filter and not to Flurry.
 */
package co.mellevel.lib.stat;

import static co.mellevel.lib.VpnTestSupport.setStatic;
import static co.mellevel.lib.VpnTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import co.mellevel.lib.VpnTestSupport;

import com.amplitude.api.Amplitude;
import com.flurry.android.FlurryAgent;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StatAgentTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = VpnTestSupport.setUp();
        // Cleared so that getInstance builds a new database for this test's application.
        setStatic(StatRoomDatabase.class, "instance", null);
        StatAgent.init(app);
        FlurryAgent.getLoggedEvents().clear();
    }

    /** Rows of stat_cache with the event, read off the main thread as Room wants. */
    private int rows(final String event) throws Exception {
        final int[] count = new int[1];
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                for (StatItem item : StatRoomDatabase.getInstance(null).getDao().queryRecent(100000)) {
                    if (item.eventId.equals(event)) {
                        count[0]++;
                    }
                }
            }
        });
        reader.start();
        reader.join();
        return count[0];
    }

    private int flurryCount(String event) {
        return Collections.frequency(FlurryAgent.getLoggedEvents(), event);
    }

    @Test
    public void queuedEventsWaitInTheTableUntilASessionSendsThem() throws Exception {
        // A backlog larger than one batch of 500.
        Thread writer = new Thread(new Runnable() {
            @Override
            public void run() {
                // Inserted straight through the DAO, so these rows never pass through the worker.
                StatItem[] items = new StatItem[600];
                for (int i = 0; i < items.length; i++) {
                    items[i] = new StatItem();
                    items[i].eventId = "backlog_event";
                }
                StatRoomDatabase.getInstance(null).getDao().insert(items);
            }
        });
        writer.start();
        writer.join();

        StatAgent.logEventWithParamPair(app, "queued_event", "k", "v");
        // The worker writes a burst 4 s after its last event.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        // Both the queued event and the 600 inserted rows must be in the table before anything is
        // checked.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return rows("queued_event") == 1 && rows("backlog_event") == 600;
            }
        });
        // Before a session starts, nothing reaches Flurry.
        assertEquals(0, flurryCount("queued_event {k=v}"));

        // The session must send all 601 rows, more than one batch, and leave the table empty. The
        // queued event reaches Flurry with its parameter pair shown as {k=v}.
        StatAgent.startSession(app, "flurry-key");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return rows("queued_event") + rows("backlog_event") == 0;
            }
        });
        assertEquals(600, flurryCount("backlog_event"));
        assertEquals(1, flurryCount("queued_event {k=v}"));
    }

    @Test
    public void aResumeFlushesWhileTheWorkerOfTheLastFlushQuits() throws Exception {
        VpnTestSupport.openStatSession(app);
        // The flush of the session start has ended its worker.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The worker field is read by reflection; null means the flush has ended it.
                return VpnTestSupport.getStatic(StatAgent.class, "worker") == null;
            }
        });
        // Each resume flushes and each flush ends its worker, so resumes meet a worker that quits.
        for (int i = 0; i < 20000; i++) {
            StatAgent.onResume(app);
        }
    }

    @Test
    public void debugModeSendsToAmplitudeThroughItsFilter() throws Exception {
        // Marks the app debuggable and starts the agent again so that it picks debug mode; finally
        // restores the flag and starts it again so later tests run in the normal mode.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        try {
            StatAgent.init(app);
            StatAgent.logEvent(app, "vpn_debug_event");
            StatAgent.logEvent(app, "sdk101_remote_config_json_empty");
            StatAgent.logEventWithParamPair(app, "vpn_x_server_api_exception", "k", "v");
        } finally {
            app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
            StatAgent.init(app);
        }

        List<String> sent = Amplitude.getInstance().getLoggedEvents();
        assertTrue(sent.contains("vpn_debug_event"));
        // The sdk101 and exception events are filtered out, and in debug mode nothing goes to
        // Flurry.
        assertFalse(sent.toString().contains("sdk101"));
        assertFalse(sent.toString().contains("exception"));
        assertEquals(0, FlurryAgent.getLoggedEvents().size());
    }
}
