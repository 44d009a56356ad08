/*
 * Stand-in for the AppLovin MAX SDK (com.applovin.sdk.AppLovinSdkConfiguration): the country is the
 * device's (SIM, else locale); the SDK's own consent dialog does not apply.
 */
package com.applovin.sdk;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

public class AppLovinSdkConfiguration {

    public enum ConsentDialogState { APPLIES, DOES_NOT_APPLY }

    private final String countryCode;

    AppLovinSdkConfiguration(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm != null ? tm.getSimCountryIso() : null;
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        countryCode = country.toUpperCase(Locale.ROOT);
    }

    public String getCountryCode() {
        return countryCode;
    }

    public ConsentDialogState getConsentDialogState() {
        return ConsentDialogState.DOES_NOT_APPLY;
    }
}
