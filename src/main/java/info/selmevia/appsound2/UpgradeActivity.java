/*
 * onCreate builds one ProductItem per SKU and draws a row for each before billing is connected, so
 * both rows first show a buy button. It then builds a BillingClient and sends purchases to
 * handlePurchases from two places: the purchase listener after a buy, and a queryPurchases call
 * once setup finishes. handlePurchases updates both the AppPrefs flags and the purchased state of
 * the matching items. It then redraws every row from the products list, which is the only state
 * the row views are built from.
 */
package info.selmevia.appsound2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the two products (remove ads, full app) with a buy button or their purchased state.
 * Owned purchases are recorded in AppPrefs only after their signature passes
 * AppUtils.verifySignature.
 */
public class UpgradeActivity extends AppCompatActivity {
    // The app's Base64 RSA licence key. The source does not hold it, so it stays empty and
    // every signature check is refused.
    private static final String LICENSE_KEY = "";
    static final String SKU_REMOVE_ADS = "remove_ads";
    static final String SKU_FULL_APP = "full_app";

    /**
     * Initialised with the activity itself and used wherever a Context is needed.
     */
    private Context context = this;
    private BillingClient billingClient;
    private LinearLayout productsLayout;
    /**
     * The rows are drawn from this list, so a redraw shows the purchased flags as they are now.
     */
    final List<ProductItem> products = new ArrayList<>();

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The title is set only when there is an action bar.
            setTitle(context.getString(R.string.upgrade));
        }
    }

    private void addProduct(String sku, int titleId, int descriptionId) {
        ProductItem item = new ProductItem();
        item.sku = sku;
        item.title = getString(titleId);
        item.description = getString(descriptionId);
        products.add(item);
    }

    private void showProducts() {
        // Removes the old rows first, so redrawing after each purchase update does not stack
        // duplicates.
        productsLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(context);
        for (final ProductItem item : products) {
            // Inflated with attachToRoot false so that the layout parameters of the parent apply.
            // The row is added explicitly at the end of the loop.
            View row = inflater.inflate(R.layout.activity_upgrade_row, productsLayout, false);
            ((TextView) row.findViewById(R.id.tvProductTitle)).setText(item.title);
            ((TextView) row.findViewById(R.id.tvProductDescription)).setText(item.description);
            Button buyButton = row.findViewById(R.id.btnBuy);
            // A purchased row shows a disabled button with no click listener, so it cannot be
            // bought again.
            if (item.purchased) {
                buyButton.setText(R.string.upgrade_purchased);
                buyButton.setEnabled(false);
            } else {
                buyButton.setText(R.string.upgrade_buy);
                buyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the stored productDetails of this row to the billing flow, and
                        // the result comes back through the listener set in onCreate.
                        billingClient.launchBillingFlow(UpgradeActivity.this, item.productDetails);
                    }
                });
            }
            productsLayout.addView(row);
        }
    }

    private boolean isSignatureValid(Purchase purchase) {
        try {
            return AppUtils.verifySignature(LICENSE_KEY, purchase.getOriginalJson(), purchase.getSignature());
        } catch (IllegalArgumentException e) {
            // a key that cannot be read refuses the purchase
            return false;
        }
    }

    /**
     * Records each purchase whose signature passes, then redraws the rows.
     */
    void handlePurchases(List<Purchase> purchases) {
        AppPrefs appPrefs = AppPrefs.getInstance(context);
        for (Purchase purchase : purchases) {
            // A purchase whose signature fails changes neither AppPrefs nor the rows.
            if (!isSignatureValid(purchase)) {
                continue;
            }
            // A single purchase can list several products, and each one is handled. A SKU other
            // than the two known ones sets no pref and matches no row.
            for (String sku : purchase.getProducts()) {
                if (SKU_REMOVE_ADS.equals(sku)) {
                    appPrefs.setBuyRemoveAd(true);
                } else if (SKU_FULL_APP.equals(sku)) {
                    appPrefs.setBuyFullApp(true);
                }
                for (ProductItem item : products) {
                    if (item.sku.equals(sku)) {
                        item.purchased = true;
                        // Copies the acknowledged state that Play reports onto the matching row.
                        item.acknowledged = purchase.isAcknowledged();
                    }
                }
            }
        }
        // Redraws once, after every purchase in the list has been applied.
        showProducts();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.checkUpgradeActivity(context, this);
        setContentView(R.layout.activity_upgrade);
        setupActionBar();

        productsLayout = findViewById(R.id.llProducts);
        addProduct(SKU_REMOVE_ADS, R.string.upgrade_remove_ads, R.string.upgrade_remove_ads_description);
        addProduct(SKU_FULL_APP, R.string.upgrade_full_app, R.string.upgrade_full_app_description);
        // Shows the rows straight away, before billing has answered.
        showProducts();

        billingClient = BillingClient.newBuilder(context).setListener(new BillingClient.PurchasesListener() {
            @Override
            public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
                // Purchases are handled only for an OK response with a non-null list. Any other
                // response code, or a null list, shows the toast.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                    handlePurchases(purchases);
                } else {
                    Toast.makeText(context, getString(R.string.upgrade_billing_unavailable), Toast.LENGTH_LONG).show();
                }
            }
        }).build();
        billingClient.startConnection(new BillingClient.StateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // Reloads the purchases the account already owns, so rows bought earlier show as
                // purchased.
                handlePurchases(billingClient.queryPurchases());
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up-navigation closes the screen. The item is still passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
