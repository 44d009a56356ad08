/*
 * Stand-in for the GDPR consent dialog library (com.michaelflisar.gdprdialog.GDPRDefinitions): the
 * ad networks a setup names; the dialog lists them.
 */
package com.michaelflisar.gdprdialog;

public class GDPRDefinitions {
    public static final String APPLOVIN = "AppLovin";
    public static final String ADMOB = "AdMob";
}
