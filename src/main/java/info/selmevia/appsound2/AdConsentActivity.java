/*
 * MainActivity's base. checkConsent asks the GDPR dialog library whether consent is known; a
 * known or just given consent goes to GdprConsent.onConsentResult, and a missing one opens the
 * library's consent dialog. The arguments of the last checkConsent call are kept for the
 * callbacks.
 */
package info.selmevia.appsound2;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.michaelflisar.gdprdialog.GDPR;
import com.michaelflisar.gdprdialog.GDPRConsentState;
import com.michaelflisar.gdprdialog.GDPRLocation;
import com.michaelflisar.gdprdialog.GDPRSetup;

public class AdConsentActivity extends AppCompatActivity implements GDPR.IGDPRCallback {

    public enum AdType { MREC, BANNER, INTER }

    private GDPRSetup gdprSetup;
    private Runnable showAgeGate;
    private Runnable showOfflineAds;
    private boolean needsAppLovinConsent;
    private boolean needsAgeGate;

    public void checkConsent(Context context, Runnable showAgeGate, Runnable showOfflineAds,
                             boolean needsAppLovinConsent, boolean needsAgeGate) {
        this.showAgeGate = showAgeGate;
        this.showOfflineAds = showOfflineAds;
        this.needsAppLovinConsent = needsAppLovinConsent;
        this.needsAgeGate = needsAgeGate;
        gdprSetup = GdprConsent.createGdprSetup(getString(R.string.privacy_policy_url));

        GDPR.getInstance().init(context);
        GDPR.getInstance().checkIfNeedsToBeShown(this);
    }

    @Override
    public void onConsentInfoUpdate(GDPRConsentState consentState, boolean isNewState) {
        GdprConsent.onConsentResult(consentState, isNewState, this, gdprSetup, this,
                showAgeGate, showOfflineAds, needsAppLovinConsent, needsAgeGate);
    }

    @Override
    public void onConsentNeedsToBeRequested(GDPRLocation location) {
        GDPR.getInstance().showDialog(this, gdprSetup, location);
    }
}
