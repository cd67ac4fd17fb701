/*
 * Exercises the advanced native ad path against the CtTestBase ad server: a slot is registered,
 * the service is initialised for it, and an ad is requested with a Recorder whose event list the
 * tests poll through await. The first test checks the parsed text and image fields. It also checks
 * that no impression is tracked until the ad view is shown, and that a click on a view inside the
 * added layout reaches both the listener and the click tracker. The second test flags the pending
 * request as preloaded and checks that each image URL is fetched exactly once before success is
 * reported.
 */
package com.calvanor.null_.core;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.calvanor.null_.CtTestBase;
import com.calvanor.null_.enums.CTImageRatioType;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

public class CTAdvanceNativeTest extends CtTestBase {

    @Test
    public void fieldsImpressionAndClicks() throws Exception {
        server.addSlot("native");
        CTService.init(app, "native");
        final Recorder recorder = new Recorder();
        // RATIO_19_TO_10 fits the 950x500 image URL asserted below, since 950 / 500 = 1.9.
        CTService.getAdvanceNative(app, "native", CTImageRatioType.RATIO_19_TO_10, recorder);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !recorder.events.isEmpty();
            }
        });
        assertEquals("[succeed]", recorder.events.toString());
        CTAdvanceNative ad = (CTAdvanceNative) recorder.ad;
        assertEquals("Ad of slot native", ad.getTitle());
        assertEquals("An ad served for slot native", ad.getDesc());
        assertEquals("Install", ad.getButtonStr());
        assertEquals("4.5", ad.getRate());
        assertEquals(server.baseUrl() + "img?w=100&h=100", ad.getIconUrl());
        assertEquals(server.baseUrl() + "img?w=950&h=500", ad.getImageUrl());
        // While the ad is only loaded and not attached to a window, the impression tracker has no
        // hit.
        assertEquals(0, hits("/track/imp?"));

        // shown, hidden and shown again: one impression
        Activity activity = Robolectric.setupActivity(Activity.class);
        LinearLayout layout = new LinearLayout(activity);
        Button button = new Button(activity);
        layout.addView(button);
        ad.addADLayoutToADContainer(layout);
        activity.setContentView(ad);
        activity.setContentView(new View(activity));
        activity.setContentView(ad);

        // a view inside the click area clicks
        button.performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return recorder.events.contains("clicked") && hit("/track/click?slot=native") != null;
            }
        });
        // This is read only after the click has been waited for, so the impression request has had
        // time to arrive; a count of one shows that the second show did not send it again.
        assertEquals(1, hits("/track/imp?slot=native"));
    }

    @Test
    public void aPreloadedNativeAdSucceedsOnceItsImagesAreFetched() throws Exception {
        server.addSlot("native");
        CTService.init(app, "native");
        final Recorder recorder = new Recorder();
        CTService.getAdvanceNative(app, "native", CTImageRatioType.RATIO_19_TO_10, recorder);
        // Ids come from requestIdCounter, so the request just made holds the counter's value minus
        // one; its request object is marked preloaded while the response is pending.
        RequestCache.getRequest(CTService.requestIdCounter.get() - 1).getCtRequest().preloadFlag = true;
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !recorder.events.isEmpty();
            }
        });
        assertEquals("[succeed]", recorder.events.toString());
        // Each image URL must be fetched exactly once for the preloaded ad to report success.
        assertEquals(1, hits("/img?w=100&h=100"));
        assertEquals(1, hits("/img?w=950&h=500"));
    }
}
