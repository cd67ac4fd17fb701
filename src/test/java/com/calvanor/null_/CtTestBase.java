/*
 * Sets up each ad SDK test and gives it shared helpers. await polls the main looper, moving its
 * clock by a step, until a condition holds or 500 rounds pass. loadHtml waits for an html ad's
 * view, finishes its page load by hand and waits for the first callback. hit and hits search the
 * request lines the server recorded. Recorder turns SDK callbacks into plain strings for tests to
 * compare. Static SDK fields are reset by reflection in startServer, because they outlive the
 * application each test gets.
 */
package com.calvanor.null_;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.calvanor.adserver.AdServer;
import com.calvanor.null_.callback.EmptyCTAdEventListener;
import com.calvanor.null_.config.UrlConfig;
import com.calvanor.null_.core.CTNative;
import com.calvanor.null_.debug.DebugSwitch;
import com.calvanor.null_.utils.gps.GpsHelper;
import com.calvanor.null_.view.CTAdWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Each test gets its own ad server stand-in, the SDK pointed at it and Google Play services
 * installed (so there is an advertising id).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class CtTestBase {
    protected Application app;
    protected AdServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = AdServer.start();
        UrlConfig.setBaseUrl(server.baseUrl());
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        // SDK state that outlives a test's application
        setStatic(GpsHelper.class, "advertisingId", null);
        setStatic(DebugSwitch.class, "registered", false);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Sets a static field by reflection, so the target object is null; it works even when the
     * field is private.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper, letting its clock go on by step, until the condition holds. */
    protected static void await(long stepMillis, Callable<Boolean> condition) throws Exception {
        // At most 500 rounds, each idling the main looper and sleeping 10 ms, so the wait lasts at
        // least about 5 s before failing. With a step of 0, only tasks already due run and the
        // clock stays put.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper(stepMillis, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return;
            }
            // The sleep lets background SDK threads make progress between polls.
            Thread.sleep(10);
        }
        fail("timed out");
    }

    protected static void await(Callable<Boolean> condition) throws Exception {
        await(0, condition);
    }

    /** An html ad, its page finished as a WebView would (Robolectric loads none). */
    protected CTNative loadHtml(final CTNative ad, final Recorder recorder) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ad.holder.getAdView() != null;
            }
        });
        // The view is cast to CTAdWebView, so this helper is only for html ads.
        CTAdWebView webView = (CTAdWebView) ad.holder.getAdView();
        // Calls the WebView client that the shadow kept, as a real WebView would once the page
        // loaded.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "");
        // Waits for the first callback, success or failure, so tests can check recorder.events
        // right away.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !recorder.events.isEmpty();
            }
        });
        return ad;
    }

    /**
     * Returns the first recorded request containing the text, or null if none does.
     */
    protected String hit(String part) {
        for (String hit : server.hits()) {
            if (hit.contains(part)) {
                return hit;
            }
        }
        return null;
    }

    protected int hits(String part) {
        int count = 0;
        for (String hit : server.hits()) {
            count += hit.contains(part) ? 1 : 0;
        }
        return count;
    }

    /** Records what the SDK tells the app. */
    public static class Recorder extends EmptyCTAdEventListener {
        /**
         * A CopyOnWriteArrayList, with ad volatile, because callbacks can come from SDK threads
         * while the test reads.
         */
        public final List<String> events = new CopyOnWriteArrayList<>();
        public volatile CTNative ad;

        @Override
        public void onAdviewGotAdSucceed(CTNative ctNative) {
            ad = ctNative;
            events.add("succeed");
        }

        @Override
        public void onAdviewGotAdFail(CTNative ctNative) {
            ad = ctNative;
            // The SDK's error message is included so tests can assert why loading failed.
            events.add("fail " + ctNative.getErrorsMsg());
        }

        @Override
        public void onAdviewClicked(CTNative ctNative) {
            events.add("clicked");
        }

        @Override
        public void onAdviewIntoLandpage(CTNative ctNative) {
            events.add("landing");
        }

        @Override
        public void onAdviewDismissedLandpage(CTNative ctNative) {
            events.add("landing dismissed");
        }

        @Override
        public void onInterstitialLoadSucceed(CTNative ctNative) {
            events.add("interstitial");
        }

        @Override
        public void onAdviewClosed(CTNative ctNative) {
            events.add("closed");
        }

        @Override
        public void onAdviewDestroyed(CTNative ctNative) {
            events.add("destroyed");
        }
    }
}
