/*
 * Connects a Play Billing client as soon as it is built and forwards every result to one
 * BillingClientListener. The constructor starts the connection, and a successful setup gathers the
 * owned subscription and in-app purchases and passes them with the code to onSetupFinished; a
 * failed setup passes null instead. connectionState moves to 1 when a connection starts, to 2 on a
 * successful setup, and back to 0 on a failed setup, a service disconnect or destroy. Purchase
 * flows are launched as subscriptions, and their results, including a launch the client refuses,
 * reach the listener through onPurchasesUpdated.
 */
package com.velvovia.vpn.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the Play Billing client for BillingAgent: connects at once, reports the setup with the
 * owned purchases, and passes purchase results on to the BillingClientListener.
 */
public class BillingClientHelper implements PurchasesUpdatedListener {
    /** Connection states: 0 disconnected, 1 connecting, 2 connected. */
    private int connectionState = 0;
    /**
     * Built once in the constructor and ended in destroy; this helper is its only owner.
     */
    private BillingClient billingClient;
    private BillingClientListener listener;

    public BillingClientHelper(Context context, BillingClientListener listener) {
        this.listener = listener;
        // The application context keeps the client from holding on to a passed Activity, and
        // registering this class as the listener routes every purchase update through
        // onPurchasesUpdated below.
        billingClient = BillingClient.newBuilder(context.getApplicationContext()).setListener(this).build();
        // Connecting from the constructor means the listener must already be assigned, which the
        // line above ensures, because the setup callback can arrive at any time afterwards.
        startConnection();
    }

    public void startConnection() {
        // The state is set to connecting before the asynchronous call, and the callback later
        // moves it to 2 or 0.
        connectionState = 1;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    connectionState = 2;
                    // Purchases are queried only after an OK setup because queryPurchases needs a
                    // connected client; the list it returns can be empty but is never null.
                    listener.onSetupFinished(responseCode, queryPurchases());
                } else {
                    connectionState = 0;
                    // A null list tells the listener that setup failed, as opposed to an empty
                    // list, which means setup worked and nothing is owned.
                    listener.onSetupFinished(responseCode, null);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Nothing reconnects here; a caller has to call startConnection again to leave
                // state 0.
                connectionState = 0;
            }
        });
    }

    /**
     * Subscriptions are queried first, then in-app products. A type whose result is not OK, or
     * whose list is null, is skipped, so a partial failure returns only the other type's
     * purchases.
     */
    private List<Purchase> queryPurchases() {
        List<Purchase> purchases = new ArrayList<>();
        for (String skuType : new String[]{BillingClient.SkuType.SUBS, BillingClient.SkuType.INAPP}) {
            Purchase.PurchasesResult result = billingClient.queryPurchases(skuType);
            if (result.getResponseCode() == BillingClient.BillingResponse.OK && result.getPurchasesList() != null) {
                purchases.addAll(result.getPurchasesList());
            }
        }
        return purchases;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public boolean isReady() {
        return billingClient.isReady();
    }

    /**
     * The query is asynchronous and its result goes straight to detailsListener, never to the
     * BillingClientListener.
     */
    public void querySkuDetails(String itemType, List<String> skuList, SkuDetailsResponseListener detailsListener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build();
        billingClient.querySkuDetailsAsync(params, detailsListener);
    }

    public void launchPurchase(Activity activity, String productId, String placement) {
        // A null oldSkus list means a plain purchase that replaces nothing.
        launchPurchaseReplacing(activity, productId, null, placement);
    }

    /**
     * oldSkus are the subscriptions that this purchase replaces; a launch the client refuses is
     * reported as a failed purchase.
     */
    public void launchPurchaseReplacing(Activity activity, String productId, List<String> oldSkus, String placement) {
        // The flow type is fixed to a subscription, whatever productId names.
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                .setSku(productId)
                .setType(BillingClient.SkuType.SUBS);
        if (oldSkus != null) {
            // setOldSkus takes an ArrayList, so the given list is copied into one.
            builder.setOldSkus(new ArrayList<>(oldSkus));
        }
        int responseCode = billingClient.launchBillingFlow(activity, builder.build());
        // A launch the client refuses reaches the listener on the same path as a failed purchase,
        // with a null purchase list.
        if (responseCode != BillingClient.BillingResponse.OK) {
            listener.onPurchasesUpdated(responseCode, null);
        }
    }

    public void destroy() {
        connectionState = 0;
        billingClient.endConnection();
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // Passes the code and list on unchanged; this forwarding is also the path that results
        // from launchBillingFlow take.
        listener.onPurchasesUpdated(responseCode, purchases);
    }
}
