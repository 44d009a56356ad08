/*
 * Stand-in for the GDPR consent dialog library (com.michaelflisar.gdprdialog.GDPR). Keeps the
 * consent in shared preferences. With none stored, the device's country (SIM, else locale)
 * decides: outside the EEA an automatic personal consent is stored; inside or unknown the caller
 * is told consent must be asked, and showDialog asks with a plain dialog.
 */
package com.michaelflisar.gdprdialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class GDPR {

    public interface IGDPRCallback {
        /** A stored consent (isNewState false) or one just given (true). */
        void onConsentInfoUpdate(GDPRConsentState consentState, boolean isNewState);

        /** No consent is stored and the device may be in the EEA: ask with showDialog. */
        void onConsentNeedsToBeRequested(GDPRLocation location);
    }

    /** EU members plus Iceland, Liechtenstein and Norway. */
    private static final List<String> EEA = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK",
            "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT",
            "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO");
    private static final String KEY_CONSENT = "consent";

    private static final GDPR instance = new GDPR();

    private SharedPreferences prefs;

    public static GDPR getInstance() {
        return instance;
    }

    public GDPR init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("gdpr_consent", Context.MODE_PRIVATE);
        return this;
    }

    public <T extends AppCompatActivity & IGDPRCallback> void checkIfNeedsToBeShown(T activity) {
        String stored = prefs.getString(KEY_CONSENT, null);
        if (stored != null) {
            activity.onConsentInfoUpdate(new GDPRConsentState(GDPRConsent.valueOf(stored)), false);
            return;
        }
        String country = deviceCountry(activity);
        if (TextUtils.isEmpty(country) || EEA.contains(country)) {
            activity.onConsentNeedsToBeRequested(GDPRLocation.IN_EAA_OR_UNKNOWN);
        } else {
            setConsent(activity, GDPRConsent.AUTOMATIC_PERSONAL_CONSENT);
        }
    }

    /** The location is the one the check reported; the dialog is the same everywhere. */
    public <T extends AppCompatActivity & IGDPRCallback> void showDialog(final T activity,
            GDPRSetup setup, GDPRLocation location) {
        DialogInterface.OnClickListener onChoice = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    setConsent(activity, GDPRConsent.PERSONAL_CONSENT);
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    setConsent(activity, GDPRConsent.NON_PERSONAL_CONSENT_ONLY);
                } else {
                    setConsent(activity, GDPRConsent.NO_CONSENT);
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Your privacy")
                .setMessage("This app is free thanks to ads from " + TextUtils.join(", ", setup.networks)
                        + ". May they use your data to show ads chosen for you, or only show"
                        + " non-personalised ads?\n\nPrivacy policy: " + setup.privacyPolicyUrl)
                .setCancelable(!setup.forceSelection)
                .setPositiveButton("Personalised ads", onChoice)
                .setNegativeButton("Non-personalised ads", onChoice);
        if (setup.allowNoConsent) {
            builder.setNeutralButton("Paid version", onChoice);
        }
        builder.show();
    }

    private void setConsent(IGDPRCallback callback, GDPRConsent consent) {
        prefs.edit().putString(KEY_CONSENT, consent.name()).apply();
        callback.onConsentInfoUpdate(new GDPRConsentState(consent), true);
    }

    private static String deviceCountry(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm != null ? tm.getSimCountryIso() : null;
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        return country.toUpperCase(Locale.ROOT);
    }
}
