/*
 * Stand-in for the GDPR consent dialog library (com.michaelflisar.gdprdialog.GDPRConsent).
 */
package com.michaelflisar.gdprdialog;

public enum GDPRConsent {
    /** Stored without asking, outside the EEA. */
    AUTOMATIC_PERSONAL_CONSENT,
    PERSONAL_CONSENT,
    NON_PERSONAL_CONSENT_ONLY,
    /** Chosen as the paid version instead of ads. */
    NO_CONSENT
}
