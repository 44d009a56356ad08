/*
 * Stand-in for Google Play Billing's product details type (com.android.billingclient), named `m`
 * as ProductItem names it: a product's id, title and description.
 */
package com.android.billingclient.api;

public class m {
    private final String productId;
    private final String title;
    private final String description;

    public m(String productId, String title, String description) {
        this.productId = productId;
        this.title = title;
        this.description = description;
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
