/*
 * Stand-in for the GDPR consent dialog library (com.michaelflisar.gdprdialog.GDPRSetup): what the
 * consent dialog shows and offers.
 */
package com.michaelflisar.gdprdialog;

public class GDPRSetup {

    final String[] networks;
    String privacyPolicyUrl;
    boolean allowNoConsent;
    boolean forceSelection;

    public GDPRSetup(String... networks) {
        this.networks = networks;
    }

    public GDPRSetup withPrivacyPolicy(String url) {
        privacyPolicyUrl = url;
        return this;
    }

    /** Offers the paid version as the no-consent choice. */
    public GDPRSetup withAllowNoConsent(boolean allow) {
        allowNoConsent = allow;
        return this;
    }

    /** The dialog cannot be cancelled without a choice. */
    public GDPRSetup withForceSelection(boolean force) {
        forceSelection = force;
        return this;
    }

    // The options below shape the library's own dialog; the plain dialog has one look, always
    // offers no consent as the paid version and always checks the location the same way.

    public GDPRSetup withPaidVersion(boolean paidVersion) {
        return this;
    }

    public GDPRSetup withCustomDialogTheme(int theme) {
        return this;
    }

    public GDPRSetup withExplicitAgeConfirmation(boolean explicit) {
        return this;
    }

    public GDPRSetup withExplicitNonPersonalisedConfirmation(boolean explicit) {
        return this;
    }

    public GDPRSetup withCheckRequestLocation(GDPRLocationCheck... checks) {
        return this;
    }

    public GDPRSetup withBottomSheet(boolean bottomSheet) {
        return this;
    }

    public GDPRSetup withShortQuestion(boolean shortQuestion) {
        return this;
    }

    public GDPRSetup withNoToolbarTheme(boolean noToolbarTheme) {
        return this;
    }

    public GDPRSetup withShowPaidOrFreeInfoText(boolean show) {
        return this;
    }
}
