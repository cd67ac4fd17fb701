/*
 * Brokers in-app purchases for the app's activities through a single shared BillingClientHelper,
 * showing its dialogs on the most recently registered activity. Activities join through register
 * or getInstance, and the agent observes their lifecycles: on resume it restarts the connection
 * when the helper reports state 0, and on destroy it drops a finishing activity, destroying the
 * client and the singleton when none remain. startPurchaseWithExtras launches the purchase flow at
 * once when the client is ready; otherwise it stores the request in the pending fields and shows a
 * loading dialog. ClientListener replays that request after a successful setup or offers a retry
 * dialog after a failed one. Purchase results are cached and passed to every PurchaseListener,
 * logged as analytics events keyed by pageSource, and followed by a result dialog while `active`
 * holds.
 */
package com.velvovia.vpn.billing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import co.mellevel.lib.VpnManager;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.velvovia.vpn.R;
import com.velvovia.vpn.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BillingAgent implements LifecycleObserver {
    /**
     * Shared across activities; cleared in onDestroy once the last registered activity is gone.
     */
    private static BillingAgent instance;
    private BillingClientHelper client;
    /**
     * Raised by each purchase start and cleared by any observed onDestroy; the loading, retry and
     * result dialogs all require it.
     */
    private boolean active = false;
    /**
     * SKU of the latest purchase request, used to pick the matching purchase and to label
     * analytics events.
     */
    private String skuId;
    /**
     * The pending fields hold a request made before the client was ready; pendingTag carries its
     * recommendedSkuId.
     */
    private String pendingProductId;
    private String pendingTag;
    private String pendingPlacement;
    private AlertDialog retryDialog;
    private Dialog loadingDialog, progressDialog;
    /**
     * The last element is the activity used for dialogs, launches and events.
     */
    private LinkedList<FragmentActivity> activities = new LinkedList<>();
    /**
     * Latest list from setup or a purchase update; null until one arrives, and handed as is to
     * newly added listeners.
     */
    private List<Purchase> purchases;
    private List<PurchaseListener> purchaseListeners = new ArrayList<>();
    /**
     * -1 when no reason has been set; every onDestroy resets it.
     */
    private int failReason = -1;
    private String pageSource;

    private BillingAgent(final FragmentActivity activity) {
        BillingClientListener listener = new ClientListener();
        // The constructor registers its activity itself, so the check in register finds it and the
        // observer is not added twice.
        if (!activities.contains(activity)) {
            activities.addLast(activity);
            activity.getLifecycle().addObserver(this);
        }
        // The client is built once, with the first activity, and later activities share it.
        client = new BillingClientHelper(activity, listener);
    }

    public static void register(FragmentActivity activity) {
        if (instance == null) {
            instance = new BillingAgent(activity);
        }

        // Each activity is added once, at the end, so the newest registration becomes the dialog
        // host.
        if (!instance.activities.contains(activity)) {
            instance.activities.addLast(activity);
            activity.getLifecycle().addObserver(instance);
        }
    }

    public static BillingAgent getInstance(FragmentActivity activity) {
        register(activity);
        return instance;
    }

    public void addListener(PurchaseListener listener) {
        if (listener != null && !purchaseListeners.contains(listener)) {
            purchaseListeners.add(listener);
            // A new listener is told the cached list straight away, which may be null before setup
            // finishes.
            listener.onPurchasesUpdated(purchases);
        }
    }

    public void removeListener(PurchaseListener listener) {
        if (listener != null) {
            purchaseListeners.remove(listener);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        // Reconnects on every observed resume while the helper reports connection state 0.
        if (client != null && client.getConnectionState() == 0) {
            client.startConnection();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        // Any observed activity being destroyed clears `active`, not only the one that started the
        // purchase.
        active = false;
        // detach the first activity that is finishing
        if (!activities.isEmpty()) {
            for (FragmentActivity activity : activities) {
                if (activity != null && activity.isFinishing()) {
                    activity.getLifecycle().removeObserver(this);
                    activities.remove(activity);
                    break;
                }
            }
        }
        failReason = -1;

        // With no activities left, the client is destroyed and the singleton cleared, so the next
        // getInstance builds a fresh agent and client.
        if (activities.isEmpty()) {
            if (client != null) {
                client.destroy();
            }
            instance = null;
        }
    }

    public void querySkuDetails(String itemType, List<String> skuList, SkuDetailsResponseListener listener) {
        if (client != null) {
            client.querySkuDetails(itemType, skuList, listener);
        }
    }

    public void setFailReason(int reason) {
        failReason = reason;
    }

    @SuppressLint("InflateParams")
    private void showLoading() {
        if (activities.isEmpty()) {
            return;
        }

        final Activity activity = activities.getLast();
        if (!active || activity.isFinishing()) {
            return;
        }

        // Dialog work is posted to the activity's UI thread, where dialogs must be created and
        // shown.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Built lazily once and reused, tied to the activity that was last when it was
                // first created.
                if (loadingDialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setCancelable(true);
                    builder.setView(R.layout.layout_loading_indicator);
                    loadingDialog = builder.create();
                    loadingDialog.setCanceledOnTouchOutside(false);
                }

                try {
                    // Retry and progress dialogs are closed first so only the loading indicator is
                    // visible.
                    dismissRetryDialog();
                    dismissProgress();
                    loadingDialog.show();
                } catch (Exception e) {
                }
            }
        });
    }

    private void showPurchaseDialog() {
        // Returns when the loading dialog is already up, so repeated not-ready requests don't
        // stack dialogs.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            return;
        }
        if (activities.isEmpty()) {
            return;
        }
        final Activity activity = activities.getLast();
        if (activity.isFinishing() || !active) {
            return;
        }

        if (loadingDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(true);
            builder.setView(R.layout.layout_loading_indicator);
            loadingDialog = builder.create();
            loadingDialog.setCanceledOnTouchOutside(false);
        }

        try {
            dismissRetryDialog();
            dismissProgress();
            loadingDialog.show();
        } catch (Exception e) {
        }
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
        }

        // The reference is dropped even when the dialog was not showing.
        progressDialog = null;
    }

    private void dismissPending() {
        if (activities.isEmpty()) {
            return;
        }

        final Activity activity = activities.getLast();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked inside the runnable because the dialog may have closed by the time it
                // runs.
                if (loadingDialog == null || !loadingDialog.isShowing()) {
                    return;
                }

                try {
                    loadingDialog.dismiss();
                } catch (Exception e) {
                }
            }
        });
    }

    public void setPageSource(String source) {
        this.pageSource = source;
    }

    private void reportSuccess(String vipType) {
        // No event is logged when either value is empty, for example when no screen has called
        // setPageSource.
        if (TextUtils.isEmpty(pageSource) || TextUtils.isEmpty(vipType)) {
            return;
        }

        if (activities == null || activities.isEmpty()) {
            return;
        }
        Activity activity = activities.getLast();

        Map<String, String> params = new HashMap<>();
        params.put("vip_type", vipType);
        VpnManager vpnManager = VpnManager.getInstance(activity);
        params.put("vpn_connected", String.valueOf(vpnManager.isConnected()));
        // Sources not listed log nothing; the try, home, guide and promotion sources log without
        // parameters.
        switch (pageSource) {
            case "menu":
                AppUtils.logEventWithParams(activity, "vip_menu_page_succ", params);
                break;

            case "server":
                AppUtils.logEventWithParams(activity, "vip_server_page_succ", params);
                break;

            case "festival":
                AppUtils.logEventWithParams(activity, "vip_server_festival_page_succ", params);
                break;

            case "server_try":
                AppUtils.logEvent(activity, "vip_server_try_succ");
                break;

            case "festival_try":
                AppUtils.logEvent(activity, "vip_server_festival_try_succ");
                break;

            case "home_try":
                AppUtils.logEvent(activity, "vip_home_try_succ");
                break;

            case "home":
                AppUtils.logEvent(activity, "vip_home_page_succ");
                break;

            case "guide":
                AppUtils.logEvent(activity, "vip_guide_succ");
                break;

            case "second_guide":
                AppUtils.logEvent(activity, "vip_second_guide_succ");
                break;

            case "promotion":
                AppUtils.logEvent(activity, "vip_off_succ");
                break;
        }
    }

    private void reportFailure(String vipType, int reason) {
        if (TextUtils.isEmpty(pageSource) || TextUtils.isEmpty(vipType)) {
            return;
        }

        if (activities == null || activities.isEmpty()) {
            return;
        }
        Activity activity = activities.getLast();

        Map<String, String> params = new HashMap<>();
        params.put("vip_type", vipType);
        VpnManager vpnManager = VpnManager.getInstance(activity);
        params.put("vpn_connected", String.valueOf(vpnManager.isConnected()));
        // Reason is the billing response code passed in from onPurchasesUpdated.
        params.put("reason", String.valueOf(reason));
        // Only six sources log failures; the try and promotion sources log nothing here.
        switch (pageSource) {
            case "menu":
                AppUtils.logEventWithParams(activity, "vip_menu_page_fail", params);
                break;

            case "server":
                AppUtils.logEventWithParams(activity, "vip_server_page_fail", params);
                break;

            case "festival":
                AppUtils.logEventWithParams(activity, "vip_server_festival_page_fail", params);
                break;

            case "home":
                AppUtils.logEventWithParams(activity, "vip_home_page_fail", params);
                break;

            case "guide":
                AppUtils.logEventWithParams(activity, "vip_guide_fail", params);
                break;

            case "second_guide":
                AppUtils.logEventWithParams(activity, "vip_second_guide_fail", params);
                break;
        }
    }

    public void startPurchase(String productId, String placement) {
        startPurchaseWithExtras(productId, null, placement);
    }

    /**
     * A non-empty recommendedSkuId turns the launch into a replacement purchase with that SKU as
     * its list.
     */
    public void startPurchaseWithExtras(String productId, String recommendedSkuId, String placement) {
        if (activities.isEmpty()) {
            return;
        }
        Activity activity = activities.getLast();

        // Raised before the readiness check so the loading dialog and later result dialog are
        // allowed to show.
        active = true;
        skuId = productId;
        if (client != null && client.isReady()) {
            if (TextUtils.isEmpty(recommendedSkuId)) {
                client.launchPurchase(activity, productId, placement);
            } else {
                List<String> skus = new ArrayList<>();
                skus.add(recommendedSkuId);
                client.launchPurchaseReplacing(activity, productId, skus, placement);
            }

            // Cleared so a later onSetupFinished does not launch the same request again.
            pendingProductId = pendingPlacement = null;
        } else {
            // billing not ready yet: remember the request and wait
            pendingProductId = productId;
            pendingPlacement = placement;
            pendingTag = recommendedSkuId;
            // The loading dialog stays until setup replays the request, a retry dialog replaces
            // it, or a result closes it.
            showPurchaseDialog();
        }
    }

    private static boolean isConsumableSku(String productId) {
        return !TextUtils.equals(productId, "vpn_day_30")
                && !TextUtils.equals(productId, "vpn_day_180");
    }

    private void dismissRetryDialog() {
        if (retryDialog != null && retryDialog.isShowing()) {
            try {
                retryDialog.dismiss();
            } catch (Exception e) {
            }
            // The reference is dropped only when the dialog was showing; a hidden one is kept and
            // reused by showRetryDialog.
            retryDialog = null;
        }
    }

    private void showPurchaseResult(final Purchase purchase) {
        if (activities.isEmpty()) {
            return;
        }

        final Activity activity = activities.getLast();
        // No result dialog when the host activity is finishing or no purchase is active.
        if (activity.isFinishing() || !active) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (retryDialog != null) {
                    dismissRetryDialog();
                }
                dismissProgress();
                // dismissPending posts its own runnable, so the loading dialog closes just after
                // this one finishes.
                dismissPending();

                String message;
                // A null purchase means no purchase in the updated list matched skuId.
                if (purchase != null) {
                    message = activity.getString(R.string.billing_success_message);
                } else {
                    message = activity.getString(R.string.billing_failed_to_verify_message);
                }

                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton(R.string.got_it, null)
                        .show();
            }
        });
    }

    private void onPurchaseUpdated(final Purchase purchase) {
        if (activities.isEmpty()) {
            return;
        }

        final Activity activity = activities.getLast();
        // Posted to the UI thread; showPurchaseResult then posts again before building the dialog.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showPurchaseResult(purchase);
            }
        });
    }

    private void showRetryDialog() {
        if (retryDialog != null && retryDialog.isShowing()) {
            return;
        }

        if (activities.isEmpty()) {
            return;
        }

        final Activity activity = activities.getLast();
        if (!active || activity.isFinishing()) {
            return;
        }

        // Built once; its buttons read the pending fields at click time, so a retry replays
        // whatever request is pending then.
        if (retryDialog == null) {
            retryDialog = new AlertDialog.Builder(activity)
                    .setMessage(R.string.billing_retry_message)
                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // If the client is still not ready, the request is stored again and
                            // showPurchaseDialog returns early because the loading dialog is
                            // already up.
                            showLoading();
                            startPurchaseWithExtras(pendingProductId, pendingTag, pendingPlacement);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dropping the pending request stops a later successful setup from
                            // launching it.
                            pendingProductId = pendingPlacement = pendingTag = null;
                        }
                    })
                    .create();

            retryDialog.setCanceledOnTouchOutside(false);
        }

        try {
            dismissProgress();
            dismissPending();
            retryDialog.show();
        } catch (Exception e) {
        }
    }

    private class ClientListener implements BillingClientListener {

        @Override
        public void onSetupFinished(int responseCode, List<Purchase> purchaseList) {
            // 0: OK
            if (responseCode != 0) {
                // Only a waiting request gets a retry dialog; otherwise a failed setup passes
                // silently.
                if (!TextUtils.isEmpty(pendingProductId)) {
                    showRetryDialog();
                }
                return;
            }

            // The new list replaces the cache and is passed to every registered listener.
            purchases = purchaseList;
            for (PurchaseListener listener : purchaseListeners) {
                listener.onPurchasesUpdated(purchases);
            }

            if (!TextUtils.isEmpty(pendingProductId)) {
                // Now that the client is ready, this launches the stored request and clears it.
                startPurchaseWithExtras(pendingProductId, pendingTag, pendingPlacement);
            }
        }

        @Override
        public void onPurchasesUpdated(int responseCode, List<Purchase> purchaseList) {
            if (responseCode != 0) {
                // Failures are logged with the SKU and response code; progress and loading dialogs
                // close, and no result dialog is shown.
                reportFailure(skuId, responseCode);
                dismissProgress();
                dismissPending();
                return;
            }

            // Success is logged before the list is checked; a null or empty list notifies no
            // listener and shows no dialog.
            reportSuccess(skuId);
            purchases = purchaseList;
            if (purchases != null && !purchases.isEmpty()) {
                Purchase purchase = null;
                for (Purchase purchaseItem : purchases) {
                    // Takes the first purchase whose SKU equals skuId; if none matches, purchase
                    // stays null and the verify-failed message is shown.
                    if (TextUtils.equals(purchaseItem.getSku(), skuId)) {
                        purchase = purchaseItem;
                        break;
                    }
                }

                for (PurchaseListener listener : purchaseListeners) {
                    listener.onPurchasesUpdated(purchases);
                }

                if (active) {
                    onPurchaseUpdated(purchase);
                }
            }
        }
    }
}
