/*
 * Stand-in for Play Billing's purchase (the library is not served here). Only a test's own call
 * makes one: the billing stand-in answers unpaid.
 */
package com.android.billingclient.api;

public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
