/*
 * Stand-in for Google Play Billing's product details type (com.android.billingclient), named `m`
 * as ProductItem names it. The unpaid stand-in never has product details to give.
 */
package com.android.billingclient.api;

public class m {
}
