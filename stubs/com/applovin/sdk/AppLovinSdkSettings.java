/*
 * Stand-in for the AppLovin MAX SDK (com.applovin.sdk.AppLovinSdkSettings): keeps what it is given.
 */
package com.applovin.sdk;

import java.util.ArrayList;
import java.util.List;

public class AppLovinSdkSettings {

    private boolean muted;
    private List<String> testDeviceAdvertisingIds = new ArrayList<>();

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setTestDeviceAdvertisingIds(List<String> ids) {
        testDeviceAdvertisingIds = new ArrayList<>(ids);
    }
}
