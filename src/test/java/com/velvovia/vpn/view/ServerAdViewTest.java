/*
 * Tests ServerAdView, a list header that binds a native ad. It builds on AdTestBase's helpers:
 * start for the ad config, server for slots, load, await and idle. The first test attaches the
 * header to a list and checks that the shown ad is held from another placement sharing its config,
 * until the close button removes the header and frees the ad. The second test loads an ad before
 * the view exists, then checks that the cover and icon bitmaps still reach their image views.
 */
package com.velvovia.vpn.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.ad.AdConfigStore;
import co.mellevel.lib.ad.AdTestBase;
import co.mellevel.lib.ad.nativead.BaseNativeAd;

import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.velvovia.vpn.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ServerAdViewTest extends AdTestBase {

    @Test
    public void theHeaderShowsThePlacementsNativeAdAndItsCloseButtonLetsItGo() throws Exception {
        // Both placements point at the same fb id, so they compete for one loaded ad.
        start("ad_config_normal", "{'ad_placement': {'network_server': {'config': ['fb']}, 'home': {'config': ['fb']}},"
                + " 'id_config': {'fb': {'type': 'native_fb', 'id': 'fb-1'}}}");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ObservableListView listView = new ObservableListView(activity);
        activity.setContentView(listView);
        ServerAdView adView = new ServerAdView(activity, activity.getLifecycle());
        listView.addHeaderView(adView);
        listView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[]{"server"}));
        // setListView is given the list the header was added to; closing is checked below by that
        // list losing its header.
        adView.setListView(listView);
        final ServerAdView header = adView;
        // The view looks for its ad every 300 ms until the ad has loaded.
        await(300, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return header.findViewById(R.id.title_view) != null;
            }
        });

        // Asking network_server for its ad gives the one the header shows, so its fields can be
        // compared with the views.
        BaseNativeAd ad = (BaseNativeAd) AdConfigStore.getAd(activity, "network_server", false, false);
        TextView title = adView.findViewById(R.id.title_view);
        assertEquals(ad.title, title.getText().toString());
        assertEquals(ad.callToAction, ((TextView) adView.findViewById(R.id.cta_view)).getText().toString());
        // The close button is found by type rather than by id; if several children matched, the
        // last would win.
        PerformClickImageView closeButton = null;
        for (int i = 0; i < adView.getChildCount(); i++) {
            if (adView.getChildAt(i) instanceof PerformClickImageView) {
                closeButton = (PerformClickImageView) adView.getChildAt(i);
            }
        }

        // The header holds the ad, so a placement sharing it gets none.
        assertNull(AdConfigStore.getAd(activity, "home", false, false));

        closeButton.performClick();
        // idle() runs the work the click posted before the header count and the release are
        // checked.
        idle();
        assertEquals(0, listView.getHeaderViewsCount());
        // The hold is released: the ad, still loaded, goes to the next placement that asks.
        assertSame(ad, AdConfigStore.getAd(activity, "home", false, false));
    }

    @Test
    public void aNativeAdBoundBeforeItsImagesLoadGetsTheCoverAndTheIconInTheirViews() throws Exception {
        // Without this slot, the server answers the ad request with an empty list and "no fill".
        server.addSlot("ct-slot");
        start("ad_config_normal", "{'ad_placement': {'network_server': {'config': ['ct']}},"
                + " 'id_config': {'ct': {'type': 'native_ct', 'id': 'ct-slot'}}}");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The placement is loaded directly, with no view yet, so the ad is in the store before the
        // header is created.
        load("network_server");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AdConfigStore.getAd(app, "network_server", false, false) != null;
            }
        });
        // The images land on the main looper, which the header's start does not run.
        final BaseNativeAd ad = (BaseNativeAd) AdConfigStore.getAd(app, "network_server", false, false);
        // The view is created after the ad is stored but possibly before its images arrive, which
        // is the order under test.
        ServerAdView adView = new ServerAdView(activity, activity.getLifecycle());
        // This wait lets the main looper deliver the image callbacks; the view must then fill its
        // image views from them.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ad.iconBitmap != null;
            }
        });

        ImageView cover = adView.findViewById(R.id.cover_view);
        ImageView icon = adView.findViewById(R.id.icon_view);
        // The server draws the icon at 100 by 100 and the image at the request's imgw (500 when
        // absent), so the 950 width comes from the imgw in the request.
        assertEquals(950, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
        assertEquals(100, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
    }
}
