// Stand-in for Google Play Billing (com.android.billingclient:billing 3.x), which is not served here.
// Only the members the app calls; see stubs/README section in the project README.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String sku;
    private final String orderId;
    private final String purchaseToken;
    private final int purchaseState;
    boolean acknowledged;

    /** purchaseState: 0 unspecified, 1 purchased, 2 pending. */
    public Purchase(String sku, String orderId, String purchaseToken, int purchaseState) {
        this.sku = sku;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    /**
     * The library's Purchase has no such public setter and reads its acknowledged flag from the
     * purchase JSON; here the flag starts false and only this call sets it.
     */
    public void setAcknowledged() {
        acknowledged = true;
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        public PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public BillingResult getBillingResult() {
            return billingResult;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
