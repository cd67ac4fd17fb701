package com.velvovia.vpn.billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Results of BillingClientHelper; response code 0 is OK.
 */
public interface BillingClientListener {
    void onSetupFinished(int responseCode, List<Purchase> purchaseList);

    void onPurchasesUpdated(int responseCode, List<Purchase> purchaseList);
}
