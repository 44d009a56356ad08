/*
 * Turns the GDPR dialog library's consent result into AppLovin consent settings, static flags and,
 * where required, the age gate. onConsentResult is the entry point: it sets consentHandled, stores
 * a preference through savePersonalization and records personalizedAdsAllowed and needsConsent. It
 * then routes to grantUserConsent, applyNonPersonalConsent, handleConsentState or
 * setNoUserConsent, each of which ends by running one of the caller's runnables. When the age gate
 * sits between the decision and the runnable, the runnable only runs after a valid birth date is
 * submitted. createGdprSetup builds the dialog configuration that showGdprDialog reuses when
 * consent is missing.
 */
package info.selmevia.appsound2;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.michaelflisar.gdprdialog.GDPR;
import com.michaelflisar.gdprdialog.GDPRConsent;
import com.michaelflisar.gdprdialog.GDPRConsentState;
import com.michaelflisar.gdprdialog.GDPRDefinitions;
import com.michaelflisar.gdprdialog.GDPRLocation;
import com.michaelflisar.gdprdialog.GDPRLocationCheck;
import com.michaelflisar.gdprdialog.GDPRSetup;

public class GdprConsent {

    /**
     * Static state shared across the app. needsConsent starts true, so code that reads it before
     * any result assumes consent is still required.
     */
    public static boolean consentHandled;
    public static boolean needsConsent = true;
    public static boolean personalizedAdsAllowed;

    /**
     * With showAgeGate true, settings are reloaded and the age gate is shown only if no birth date
     * is stored, passing true as its outsideEea argument; otherwise runnable runs at once. This
     * path does not itself call setHasUserConsent. With showAgeGate false it grants consent, which
     * also runs runnable.
     */
    private static void handleConsentState(Context context, boolean showAgeGate,
                                           final Runnable runnable) {

        if (showAgeGate) {

            // ask user the birthday first
            AppPrefs.getInstance(context).loadSettings();
            if (!AppPrefs.isBirthdateSet()) {

                AgeGate.showAgeGate(context, runnable, true);

            } else {
                // run the post action immediately
                if (runnable != null) {

                    runnable.run();
                }
            }

        } else {
            // allow personalized ads by default
            personalizedAdsAllowed = true;
            needsConsent = false;
            grantUserConsent(context, runnable);
        }
    }

    /**
     * Covers the AppLovin and AdMob networks and allows declining while forcing a choice. The
     * dialog shows as a bottom sheet, and the location check falls back through the library's
     * defaults.
     */
    public static GDPRSetup createGdprSetup(String privacyURL) {
        return new GDPRSetup(GDPRDefinitions.APPLOVIN, GDPRDefinitions.ADMOB)
                .withPrivacyPolicy(privacyURL)
                .withAllowNoConsent(true)
                .withPaidVersion(true)
                .withCustomDialogTheme(R.style.AppThemeForGdprBottomSheet)
                .withExplicitAgeConfirmation(false)
                .withExplicitNonPersonalisedConfirmation(true)
                .withCheckRequestLocation(GDPRLocationCheck.DEFAULT_WITH_FALLBACKS)
                .withBottomSheet(true)
                .withForceSelection(true)
                .withShortQuestion(true)
                .withNoToolbarTheme(false)
                .withShowPaidOrFreeInfoText(false);
    }

    /**
     * Unlike grantUserConsent, this runs the runnable even when context is null.
     */
    private static void setNoUserConsent(Context context, Runnable runnable) {
        // No GDPR consent - allow only contextual ads
        if (context != null) {
            AppLovinPrivacySettings.setHasUserConsent(false, context);
        }

        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * The two branches differ only for NO_CONSENT. A result from the dialog calls
     * AppUtils.startUpgradeActivity, while a result not from the dialog reopens the dialog when
     * needsAppLovinConsent is true. A null context skips everything, including setting
     * consentHandled.
     */
    public static <T extends AppCompatActivity & GDPR.IGDPRCallback>
    void onConsentResult(GDPRConsentState consentState,
                         boolean consentFromDialog,
                         Context context,
                         GDPRSetup gdprSetup,
                         T activity,
                         Runnable showAgeGate,
                         Runnable showOfflineAds,
                         boolean needsAppLovinConsent,
                         boolean needsAgeGate) {

        if (context != null) {
            consentHandled = true;
            if (consentFromDialog) {

                switch (consentState.getConsent()) {
                    case AUTOMATIC_PERSONAL_CONSENT: {

                        // Only the automatic case stores true; every other state stores false.
                        savePersonalization(activity, true);

                        personalizedAdsAllowed = true;
                        needsConsent = false;
                        handleConsentState(context, needsAgeGate, showAgeGate);

                        break;
                    }

                    case PERSONAL_CONSENT: {

                        savePersonalization(activity, false);

                        personalizedAdsAllowed = true;
                        needsConsent = false;
                        // Explicit personal consent grants AppLovin consent and runs showAgeGate
                        // directly, with no birth-date check.
                        grantUserConsent(context, showAgeGate);

                        break;
                    }
                    case NON_PERSONAL_CONSENT_ONLY: {

                        savePersonalization(activity, false);

                        personalizedAdsAllowed = false;
                        needsConsent = false;
                        // showAgeGate is passed as applyNonPersonalConsent's showOfflineAds
                        // parameter, and needsAgeGate becomes the age gate's outsideEea value.
                        applyNonPersonalConsent(context, showAgeGate, needsAgeGate);

                        break;
                    }
                    case NO_CONSENT: {

                        savePersonalization(activity, false);

                        personalizedAdsAllowed = false;
                        needsConsent = true;
                        // only use contextual ads for AppLovin
                        setNoUserConsent(context, showOfflineAds);

                        AppUtils.startUpgradeActivity(context);
                        break;
                    }
                }
            } else {

                switch (consentState.getConsent()) {
                    case AUTOMATIC_PERSONAL_CONSENT: {

                        savePersonalization(activity, true);

                        personalizedAdsAllowed = true;
                        needsConsent = false;
                        handleConsentState(context, needsAgeGate, showAgeGate);
                        break;
                    }

                    case PERSONAL_CONSENT: {

                        savePersonalization(activity, false);

                        personalizedAdsAllowed = true;
                        needsConsent = false;
                        grantUserConsent(context, showAgeGate);
                        break;
                    }
                    case NON_PERSONAL_CONSENT_ONLY: {

                        savePersonalization(activity, false);

                        personalizedAdsAllowed = false;
                        needsConsent = false;
                        applyNonPersonalConsent(context, showAgeGate, needsAgeGate);
                        break;
                    }
                    case NO_CONSENT: {

                        savePersonalization(activity, false);

                        personalizedAdsAllowed = false;
                        needsConsent = true;
                        setNoUserConsent(context, showOfflineAds);

                        // ask again with the GDPR dialog
                        if (needsAppLovinConsent) {
                            showGdprDialog(consentState, consentFromDialog,
                                    gdprSetup, activity);
                        }
                        break;
                    }
                }

            }

        }

    }

    /**
     * The value is stored as the outsideEea preference, the same one AgeGate.saveBirthDate
     * overwrites when a birth date is saved.
     */
    private static <T extends AppCompatActivity & GDPR.IGDPRCallback>
    void savePersonalization(T activity, boolean value) {

        AppPrefs.getInstance(activity).setOutsideEea(value);
    }

    /**
     * A null context skips both the consent flag and the runnable.
     */
    private static void grantUserConsent(Context context, Runnable runnable) {
        if (context != null) {

            AppLovinPrivacySettings.setHasUserConsent(true, context);

            if (runnable != null) {

                runnable.run();
            }
        }
    }

    private static void revokeUserConsent(Context context) {
        if (context != null) {
            AppLovinPrivacySettings.setHasUserConsent(false, context);
        }
    }

    /**
     * Consent is revoked first. If the runnable is null nothing more happens. Otherwise the age
     * gate is shown only when hasBirthdateTimestamp reports no stored value, and the runnable runs
     * after the gate or at once.
     */
    private static void applyNonPersonalConsent(Context context, Runnable showOfflineAds,
                                                boolean needsAgeGate) {
        if (context != null) {

            revokeUserConsent(context);

            if (showOfflineAds != null) {

                AppPrefs.getInstance(context).loadSettings();

                if (!AppPrefs.hasBirthdateTimestamp()) {

                    AgeGate.showAgeGate(context, showOfflineAds, needsAgeGate);
                } else {
                    // run the post action immediately
                    showOfflineAds.run();
                }
            }
        }
    }

    /**
     * Repeats the caller's checks, so the dialog opens only for a NO_CONSENT result not from the
     * dialog with a live activity. App.sdkReady is set before showing, and the location is passed
     * as IN_EAA_OR_UNKNOWN.
     */
    private static <T extends AppCompatActivity & GDPR.IGDPRCallback>
    void showGdprDialog(final GDPRConsentState consentState, final boolean consentFromDialog,
                        final GDPRSetup gdprSetup, final T activity) {

        try {
            if (!consentFromDialog && consentState.getConsent() == GDPRConsent.NO_CONSENT &&
                    activity != null && !activity.isFinishing()) {
                App.sdkReady = true;

                GDPR.getInstance().showDialog(
                        activity, gdprSetup, GDPRLocation.IN_EAA_OR_UNKNOWN);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
