/*
 * Stand-in for the GDPR consent dialog library (com.michaelflisar.gdprdialog.GDPRConsentState).
 */
package com.michaelflisar.gdprdialog;

public class GDPRConsentState {

    private final GDPRConsent consent;

    public GDPRConsentState(GDPRConsent consent) {
        this.consent = consent;
    }

    public GDPRConsent getConsent() {
        return consent;
    }
}
