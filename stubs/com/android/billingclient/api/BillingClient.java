/*
 * Stand-in for Google Play Billing's BillingClient (com.android.billingclient). The billing
 * service is not rebuilt here: this client always answers unpaid. Connecting reports billing
 * unavailable, there are no owned purchases, and a purchase flow answers billing unavailable.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int BILLING_UNAVAILABLE = 3;
    }

    public interface StateListener {
        void onBillingSetupFinished(BillingResult result);
    }

    public interface PurchasesListener {
        void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
    }

    public static class Builder {
        private PurchasesListener listener;

        public Builder setListener(PurchasesListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesListener listener;

    private BillingClient(PurchasesListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(StateListener stateListener) {
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE));
    }

    public List<Purchase> queryPurchases() {
        return new ArrayList<>();
    }

    public void launchBillingFlow(Activity activity, ProductDetails productDetails) {
        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE), null);
    }
}
