/*
 * Configures the AppLovin SDK for MAX mediation and records what its initialization reports in
 * static fields. init must run before those fields mean anything. It applies the do-not-sell flag
 * and the test device IDs, then starts initialization. The callback sets sdkInitialized, stores
 * the country code, mutes ads, reapplies the test IDs and marks gdprApplies when the consent
 * dialog state is APPLIES.
 */
package info.selmevia.appsound2;

import android.content.Context;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;

import java.util.ArrayList;

public class AppLovinSetup {

    /**
     * Written only from the initialization callback, so it stays false until the callback fires;
     * gdprApplies is never cleared once set.
     */
    public static boolean sdkInitialized;
    public static boolean gdprApplies;
    /**
     * Empty until initialization stores the code the SDK reports; a failure there is logged and
     * keeps the previous value.
     */
    public static String countryCode = "";

    public static void init(Context context) {

        AppLovinSdk.getInstance(context).setMediationProvider("max");
        // Opt-out of AppLovin ad personalization
        AppLovinPrivacySettings.setDoNotSell(true, context);
        setTestDeviceIds(context);
        // Initialize AppLovin SDK
        AppLovinSdk.initializeSdk(context, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                sdkInitialized = true;
                storeCountryCode(configuration);
                muteAds(context);
                setTestDeviceIds(context);

                if (configuration.getConsentDialogState()
                        == AppLovinSdkConfiguration.ConsentDialogState.APPLIES) {
                    gdprApplies = true;

                }
            }
        });
    }

    public static void muteAds(Context context) {
        if (context != null) {
            AppLovinSdk.getInstance(context).getSettings().setMuted(true);
        }
    }

    public static void storeCountryCode(AppLovinSdkConfiguration configuration) {
        try {
            countryCode = configuration.getCountryCode();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setTestDeviceIds(Context context) {

        if (context != null) {
            ArrayList<String> testDeviceIds = new ArrayList<>();
            // A fixed list of four IDs, registered as test devices both before and after
            // initialization.
            testDeviceIds.add("TEST_DEVICE_ADVERTISING_ID_1");
            testDeviceIds.add("TEST_DEVICE_ADVERTISING_ID_2");
            testDeviceIds.add("TEST_DEVICE_ADVERTISING_ID_3");
            testDeviceIds.add("TEST_DEVICE_ADVERTISING_ID_4");

            AppLovinSdk.getInstance(context)
                    .getSettings()
                    .setTestDeviceAdvertisingIds(testDeviceIds);
        }
    }
}
