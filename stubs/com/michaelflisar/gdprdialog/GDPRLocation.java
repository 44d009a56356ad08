/*
 * Stand-in for the GDPR consent dialog library (com.michaelflisar.gdprdialog.GDPRLocation).
 */
package com.michaelflisar.gdprdialog;

public enum GDPRLocation {
    IN_EAA_OR_UNKNOWN
}
