/*
 * Stand-in for the GDPR consent dialog library (com.michaelflisar.gdprdialog.GDPRLocationCheck):
 * the stand-in always checks the SIM country, falling back to the locale.
 */
package com.michaelflisar.gdprdialog;

public enum GDPRLocationCheck {
    DEFAULT_WITH_FALLBACKS
}
