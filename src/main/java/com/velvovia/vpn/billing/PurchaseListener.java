package com.velvovia.vpn.billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Told the user's purchases; null until billing setup has succeeded.
 */
public interface PurchaseListener {
    void onPurchasesUpdated(List<Purchase> purchases);
}
