/*
 * Stand-in for Play Billing's client (the library is not served here). It answers unpaid: setup
 * succeeds, no purchases are owned, and a purchase flow ends as cancelled by the user. Only a
 * test's own call changes that (setSetupResponse, setNextPurchase).
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    private static int setupResponse = BillingResponse.OK;
    private static final List<Purchase> ownedPurchases = new ArrayList<>();
    private static Purchase nextPurchase;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** For tests: the response code that the next setups answer with. */
    public static void setSetupResponse(int responseCode) {
        setupResponse = responseCode;
    }

    /** For tests: the next purchase flow ends paid with this purchase. */
    public static void setNextPurchase(Purchase purchase) {
        nextPurchase = purchase;
    }

    /**
     * Unlike the library, which binds to the Play service, this stub posts the stored setup code
     * to the main looper and never calls onBillingServiceDisconnected.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ready = setupResponse == BillingResponse.OK;
                stateListener.onBillingSetupFinished(setupResponse);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<>(ownedPurchases));
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<SkuDetails> details = new ArrayList<>();
                for (String sku : params.getSkusList()) {
                    details.add(new SkuDetails(sku));
                }
                detailsListener.onSkuDetailsResponse(ready ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED, details);
            }
        });
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        final Purchase purchase = nextPurchase;
        nextPurchase = null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (purchase != null) {
                    ownedPurchases.add(purchase);
                    listener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(purchase));
                } else {
                    listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
                }
            }
        });
        return BillingResponse.OK;
    }

    /**
     * The library defines more response codes; this stub declares only these four, with the
     * library's values.
     */
    public interface BillingResponse {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The library's build throws when no listener was set; this stub builds anyway.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
