/*
 * Stand-in for the AppLovin MAX SDK (com.applovin.mediation.MaxAd): an ad; the stand-in only has a
 * blank placeholder.
 */
package com.applovin.mediation;

public interface MaxAd {
}
