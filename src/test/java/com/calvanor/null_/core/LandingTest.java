/*
 * Checks where a clicked ad sends the user. The click helper loads an html ad, posts
 * MSG_ID_AD_CLICKED through its holder and returns the next activity the application started, so
 * each test reads the landing intent directly. A web landing opens InnerWebLandingActivity with a
 * link extra, reports the click redirect and trackers, and tells the listener when the page is
 * dismissed. Deep links and store links open the app that handle registers for their URI. A deep
 * link that no app takes falls back to the inner page and is tracked as failed.
 */
package com.calvanor.null_.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.calvanor.null_.CtTestBase;
import com.calvanor.null_.enums.CTMsgEnum;
import com.calvanor.null_.view.InnerWebLandingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

public class LandingTest extends CtTestBase {

    private Intent click(String slot, final Recorder recorder) throws Exception {
        CTNative ad = loadHtml(CTService.getNative(app, slot, recorder), recorder);
        ad.holder.sendAdMsg(CTMsgEnum.MSG_ID_AD_CLICKED);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // peek only checks for an intent and leaves it in place, so the
                // getNextStartedActivity that follows returns that same intent and consumes it.
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void webLandingOpensInTheInnerPage() throws Exception {
        server.addSlot("web");
        CTService.init(app, "web");
        final Recorder recorder = new Recorder();
        Intent intent = click("web", recorder);
        assertEquals(InnerWebLandingActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(server.baseUrl() + "landing?slot=web", intent.getStringExtra("link"));
        assertTrue(recorder.events.contains("clicked"));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return hit("POST /android/v2/click_redirect") != null;
            }
        });
        // The POST body of the click redirect must carry "real":true.
        assertTrue(hit("POST /android/v2/click_redirect").contains("\"real\":true"));
        assertTrue(hit("GET /click?slot=web") != null && hit("/track/click?slot=web") != null && hit("/track/clk?slot=web") != null);

        ActivityController<InnerWebLandingActivity> landing = Robolectric.buildActivity(InnerWebLandingActivity.class, intent).setup();
        // The listener is told landing dismissed only when the landing activity is torn down;
        // landing itself was already reported when the page opened.
        landing.pause().stop().destroy();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return recorder.events.contains("landing dismissed");
            }
        });
        assertEquals("[succeed, clicked, landing, landing dismissed]", recorder.events.toString());
    }

    private void handle(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.example.app";
        info.activityInfo.name = "com.example.app.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    @Test
    public void deepLinkAndStoreLandingsOpenTheirApps() throws Exception {
        server.addSlot("app").deepLink = "exampleapp://open";
        server.addSlot("store").landing = "market://details?id=com.example.app";
        server.addSlot("gone").deepLink = "goneapp://open";
        handle("exampleapp://open");
        handle("market://details?id=com.example.app");
        CTService.init(app, "app");

        // Each click consumes its started intent, so the three calls read their own intents in
        // order.
        assertEquals(Uri.parse("exampleapp://open"), click("app", new Recorder()).getData());
        assertEquals(Uri.parse("market://details?id=com.example.app"), click("store", new Recorder()).getData());
        // a deep link no app takes falls back to the landing page
        assertEquals(InnerWebLandingActivity.class.getName(), click("gone", new Recorder()).getComponent().getClassName());
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Both trackers are polled because they are sent asynchronously after the clicks.
                return hit("/track/dl_succ?slot=app") != null && hit("/track/dl_fail?slot=gone") != null;
            }
        });
    }
}
