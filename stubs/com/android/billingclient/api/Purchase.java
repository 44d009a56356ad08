/*
 * Stand-in for Google Play Billing's Purchase (com.android.billingclient): an owned product with
 * its signed purchase data. The stand-in client never returns one.
 */
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final List<String> products;
    private final boolean acknowledged;

    public Purchase(String originalJson, String signature, List<String> products, boolean acknowledged) {
        this.originalJson = originalJson;
        this.signature = signature;
        this.products = products;
        this.acknowledged = acknowledged;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public List<String> getProducts() {
        return products;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
