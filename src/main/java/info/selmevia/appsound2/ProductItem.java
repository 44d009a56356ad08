/*
 * Plain holder for one billing product, including its purchase and acknowledgment flags.
 */
package info.selmevia.appsound2;

public class ProductItem {
    String title;
    String description;
    String price;
    String sku;
    boolean purchased = false;
    boolean acknowledged = false;
    com.android.billingclient.api.ProductDetails productDetails = null;
}
