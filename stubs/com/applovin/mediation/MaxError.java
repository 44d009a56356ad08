/*
 * Stand-in for the AppLovin MAX SDK (com.applovin.mediation.MaxError): an ad failure; the stand-in
 * never fails.
 */
package com.applovin.mediation;

public interface MaxError {
}
