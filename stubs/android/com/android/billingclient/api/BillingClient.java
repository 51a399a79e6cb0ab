package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play Billing 1.x's BillingClient. There is no store behind it: it answers unpaid,
 * lists no purchase and buys nothing. Only a test's own call to setOwnedItems records owned items;
 * then queryPurchases lists them and launchBillingFlow answers ITEM_ALREADY_OWNED for them.
 */
public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponse {
        public static final int OK = 0;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    private static final List<String> owned = new ArrayList<>();

    /** For tests only. */
    public static synchronized void setOwnedItems(String... skus) {
        owned.clear();
        for (String sku : skus) owned.add(sku);
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {

        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(BillingResponse.OK);
    }

    public void endConnection() {
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (String sku : owned) purchases.add(new Purchase(sku));
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, purchases);
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        synchronized (BillingClient.class) {
            return owned.contains(params.getSku()) ? BillingResponse.ITEM_ALREADY_OWNED : BillingResponse.BILLING_UNAVAILABLE;
        }
    }
}
