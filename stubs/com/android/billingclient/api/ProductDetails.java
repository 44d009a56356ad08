/*
 * Stand-in for Google Play Billing's ProductDetails (com.android.billingclient): the details of a
 * product that a purchase flow is launched for. The unpaid stand-in never has product details to
 * give.
 */
package com.android.billingclient.api;

public class ProductDetails {
}
