/*
 * Loads a preloaded interstitial html ad, shows it, and drives InterstitialActivity from the
 * intent the application started. Calling show a second time while the first is open starts
 * nothing. Clicking the close child of the content root finishes the activity, and after destroy
 * the listener hears closed. A second activity built from the same intent finishes as soon as it
 * pauses.
 */
package com.calvanor.null_.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.calvanor.null_.CtTestBase;
import com.calvanor.null_.core.CTNative;
import com.calvanor.null_.core.CTService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

public class InterstitialActivityTest extends CtTestBase {

    @Test
    public void opensOnceAndClosesByButtonOrPause() throws Exception {
        server.addSlot("interstitial");
        CTService.init(app, "interstitial");
        final Recorder recorder = new Recorder();
        CTNative ad = loadHtml(CTService.preloadInterstitial(app, "interstitial", recorder), recorder);

        ad.showAdsInterstitial();
        // getNextStartedActivity consumes the intent, so the null read later proves that the
        // second show started nothing.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(InterstitialActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<InterstitialActivity> shown = Robolectric.buildActivity(InterstitialActivity.class, intent).setup();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return recorder.events.contains("interstitial");
            }
        });
        ad.showAdsInterstitial();
        assertNull(shadowOf(app).getNextStartedActivity());

        // The activity's own layout is the first child of the content frame, and its second child
        // is the close control clicked below.
        ViewGroup root = (ViewGroup) ((ViewGroup) shown.get().findViewById(android.R.id.content)).getChildAt(0);
        root.getChildAt(1).performClick();
        assertTrue(shown.get().isFinishing());
        shown.destroy();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return recorder.events.contains("closed");
            }
        });
        assertEquals("[succeed, interstitial, closed]", recorder.events.toString());

        ActivityController<InterstitialActivity> paused = Robolectric.buildActivity(InterstitialActivity.class, intent).setup();
        paused.pause();
        assertTrue(paused.get().isFinishing());
    }
}
