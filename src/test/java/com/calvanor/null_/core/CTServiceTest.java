/*
 * Runs the plain native ad service end to end against the test server: requesting, parsing,
 * rendering and reporting failures. An html slot's ad is loaded through loadHtml and inspected in
 * its web view, and its destroy and impression events are checked. The logged /v3/ad/get query is
 * then read for its token, advertising id and type parameters. An image slot must render a
 * CTImageView holding a drawable. The failure helper makes a request and returns the first event
 * the Recorder saw, which lets errorsReachTheListener compare error strings for a closed slot, an
 * unknown slot, no fill and an unreachable server.
 */
package com.calvanor.null_.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.calvanor.null_.CtTestBase;
import com.calvanor.null_.utils.gps.GpsHelper;
import com.calvanor.null_.view.CTAdWebView;
import com.calvanor.null_.view.CTImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

public class CTServiceTest extends CtTestBase {

    @Test
    public void nativeAdIsRequestedParsedAndRendered() throws Exception {
        server.addSlot("html");
        server.addSlot("image").creative = "image";
        CTService.init(app, "html");

        final Recorder html = new Recorder();
        final CTNative htmlAd = loadHtml(CTService.getNative(app, "html", html), html);
        CTAdWebView webView = (CTAdWebView) htmlAd.holder.getAdView();
        // The html creative is handed to the web view with loadDataWithBaseURL, and the page it is
        // given carries the slot's title text.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.matches("<html>.*Ad of slot html.*</html>"));
        assertEquals("[succeed]", html.events.toString());
        assertSame(htmlAd, html.ad);
        assertSame(htmlAd, webView.getParent().getParent());
        // Calling the holder's client listener directly appends destroyed after succeed on the
        // same recorder.
        htmlAd.holder.getClientEventListener().onAdviewDestroyed(htmlAd);
        assertEquals("[succeed, destroyed]", html.events.toString());
        // a view made for the request, shown, sends the request's impression
        Activity activity = Robolectric.setupActivity(Activity.class);
        activity.setContentView(new CTNative(activity, htmlAd.getRequestId(), htmlAd.holder.getCtRequest()));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return hits("/track/imp?slot=html") == 1;
            }
        });

        // hit returns the logged request text, so the query parameters can be matched as
        // substrings; the gaid must equal the id GpsHelper resolved.
        String request = hit("/v3/ad/get");
        assertTrue(request, request.contains("token=html") && request.contains("gaid=" + GpsHelper.getAdvertisingId())
                && request.contains("adtype=0") && request.contains("creativetype=html"));

        final Recorder image = new Recorder();
        final CTNative imageAd = CTService.getNative(app, "image", image);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !image.events.isEmpty();
            }
        });
        assertEquals("[succeed]", image.events.toString());
        assertTrue(imageAd.holder.getAdView() instanceof CTImageView);
        assertNotNull(((CTImageView) imageAd.holder.getAdView()).getDrawable());
    }

    /**
     * stepMillis goes to the await overload: the advertising id test passes 100, where the lookup
     * has to time out, and the others pass 0. Only the first recorded event is returned, so a fail
     * event must come before any other.
     */
    private String failure(String slot, long stepMillis) throws Exception {
        final Recorder recorder = new Recorder();
        CTService.getNative(app, slot, recorder);
        await(stepMillis, new Callable<Boolean>() {
            public Boolean call() {
                return !recorder.events.isEmpty();
            }
        });
        return recorder.events.get(0);
    }

    @Test
    public void errorsReachTheListener() throws Exception {
        // active set to "0" marks the slot closed, and a null creative gives no fill; one init
        // serves all the requests that follow.
        server.addSlot("closed").active = "0";
        server.addSlot("unfilled").creative = null;
        CTService.init(app, "closed");
        assertEquals("fail [ERR_018_SlotID Closed]", failure("closed", 0));
        // The unknown slot was never added to the server, so no template exists for it.
        assertEquals("fail [ERR_019_No Corresponding Template]", failure("unknown", 0));
        assertEquals("fail [ERR_999_Unknown Error: no fill]", failure("unfilled", 0));

        server.stop();
        // Once the server is stopped, the same unfilled slot fails earlier, when its config cannot
        // be fetched, instead of with no fill.
        assertEquals("fail [ERR_016_Obtain Config Failed]", failure("unfilled", 0));
    }

    @Test
    public void noAdvertisingIdFailsTheRequest() throws Exception {
        // without Google Play services the advertising id lookup times out
        shadowOf(app.getPackageManager()).deletePackage("com.google.android.gms");
        server.addSlot("html");
        CTService.init(app, "html");
        assertEquals("fail [ERR_015_No Google Play Service）]", failure("html", 100));
        // The failure comes before any ad request is sent, so the server never logged /v3/ad/get.
        assertNull(hit("/v3/ad/get"));
    }
}
