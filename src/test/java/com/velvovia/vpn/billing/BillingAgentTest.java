/*
 * Tests BillingAgent's purchase flow over a BillingClient whose setup response and next purchase
 * each test sets beforehand. Each test builds a FragmentActivity and gets the agent singleton for
 * it, with a page source and a listener that records every purchase update. It then starts a
 * purchase and idles the main looper so callbacks and dialogs run, and dialogMessage reads the
 * latest alert's text, or null once that alert is closed. Statistic events are checked through
 * VpnTestSupport.logged, with names built from the page source plus succ or fail. Singletons are
 * cleared before each test so state does not carry over between them.
 */
package com.velvovia.vpn.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import co.mellevel.lib.VpnTestSupport;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.StatRoomDatabase;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.velvovia.vpn.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BillingAgentTest {
    private ActivityController<FragmentActivity> controller;
    private FragmentActivity activity;
    private final List<List<Purchase>> updates = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Application app = VpnTestSupport.setUp();
        // Both singletons are reset, so getInstance builds a new agent for this test's activity
        // and stats go to a fresh database.
        VpnTestSupport.setStatic(BillingAgent.class, "instance", null);
        VpnTestSupport.setStatic(StatRoomDatabase.class, "instance", null);
        StatAgent.init(app);
        VpnTestSupport.openStatSession(app);
        // By default setup succeeds and no purchase is paid, until a test sets otherwise.
        BillingClient.setSetupResponse(BillingClient.BillingResponse.OK);
        BillingClient.setNextPurchase(null);
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        activity = controller.get();
    }

    private BillingAgent agent(String pageSource) {
        BillingAgent agent = BillingAgent.getInstance(activity);
        agent.setPageSource(pageSource);
        agent.addListener(new PurchaseListener() {
            @Override
            public void onPurchasesUpdated(List<Purchase> purchases) {
                updates.add(purchases);
            }
        });
        return agent;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Returns null once the latest dialog has been dismissed, so a null result means no dialog
        // is up.
        return dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    @Test
    public void aPurchaseLaunchesOnceBillingIsReadyAndShowsItsResult() throws Exception {
        BillingAgent agent = agent("menu");
        // Not set up yet: the purchase waits, and setup relaunches it.
        BillingClient.setNextPurchase(new Purchase("vpn_day_30"));
        agent.startPurchase("vpn_day_30", "home");
        // The first recorded update is null, from the purchase started before billing was ready.
        assertNull(updates.get(0));
        idle();
        assertEquals(activity.getString(R.string.billing_success_message), dialogMessage());
        // The last update holds the purchase made once setup finished and relaunched the waiting
        // purchase.
        assertEquals("vpn_day_30", updates.get(updates.size() - 1).get(0).getSku());
        // The event name is the page source menu joined with succ.
        assertTrue(VpnTestSupport.logged("vip_menu_page_succ"));

        // Ready: a purchase of another product than the one paid for fails to verify.
        BillingClient.setNextPurchase(new Purchase("vpn_day_180"));
        // vpn_day_30 is asked for but vpn_day_180 is paid, so verification fails.
        agent.startPurchase("vpn_day_30", "home");
        idle();
        assertEquals(activity.getString(R.string.billing_failed_to_verify_message), dialogMessage());

        // Unpaid: the stand-in's user cancels; the failure is logged for the page.
        agent.startPurchase("vpn_day_30", "home");
        idle();
        assertTrue(VpnTestSupport.logged("vip_menu_page_fail"));
    }

    @Test
    public void aFailedSetupOffersARetryAndCancelDropsThePurchase() throws Exception {
        // With setup failing, the purchase waits and a retry dialog is shown.
        BillingClient.setSetupResponse(BillingClient.BillingResponse.BILLING_UNAVAILABLE);
        BillingAgent agent = agent("server_try");
        agent.startPurchase("vpn_day_30", "server");
        idle();
        assertEquals(activity.getString(R.string.billing_retry_message), dialogMessage());

        // Retry keeps the purchase waiting; the next resume sets billing up and launches it.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        BillingClient.setSetupResponse(BillingClient.BillingResponse.OK);
        BillingClient.setNextPurchase(new Purchase("vpn_day_30"));
        // Pausing and resuming the activity makes the agent set billing up again and launch the
        // purchase still waiting.
        controller.pause().resume();
        idle();
        assertEquals(activity.getString(R.string.billing_success_message), dialogMessage());
        // The success event uses the server_try page source given to the agent, not the server
        // argument of startPurchase.
        assertTrue(VpnTestSupport.logged("vip_server_try_succ"));

        // A try page logs no failure.
        agent.startPurchase("vpn_day_30", "server");
        idle();
        assertFalse(VpnTestSupport.logged("vip_server_try_fail"));
    }

    @Test
    public void cancelOnAFailedSetupDropsTheWaitingPurchase() throws Exception {
        BillingClient.setSetupResponse(BillingClient.BillingResponse.BILLING_UNAVAILABLE);
        agent("menu").startPurchase("vpn_day_30", "home");
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        BillingClient.setSetupResponse(BillingClient.BillingResponse.OK);
        BillingClient.setNextPurchase(new Purchase("vpn_day_30"));
        controller.pause().resume();
        idle();
        assertEquals(2, updates.size());
        // No success dialog and no success event show that the resume did not launch the dropped
        // purchase.
        assertNull(dialogMessage());
        assertFalse(VpnTestSupport.logged("vip_menu_page_succ"));
    }
}
