/*
 * Stand-in for the AppLovin SDK (com.applovin.adview.AppLovinAdView). The app never creates one;
 * there is no ad to pause, resume or free.
 */
package com.applovin.adview;

public class AppLovinAdView {

    public void destroy() {
    }

    public void pause() {
    }

    public void resume() {
    }
}
