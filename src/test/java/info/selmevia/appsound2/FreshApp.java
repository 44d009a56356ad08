/*
 * Sets static fields of AppPrefs, BGService, MainActivity, the call-state classes and the consent
 * and ad-SDK classes back to start values, writing private ones through ReflectionHelpers. Both
 * test classes call it first in setUp, before any activity or service is built.
 */
package info.selmevia.appsound2;

import android.Manifest;
import android.telephony.TelephonyManager;

import com.applovin.sdk.AppLovinSdk;

import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/**
 * Robolectric gives each test a new Application, storage and preferences but keeps the static
 * fields of the app's classes: this puts them back to a fresh install's values. Call it in @Before.
 */
final class FreshApp {
    static void reset() {
        // Clearing the cached instance and its context keeps the next getInstance call from
        // handing back an object tied to an earlier test's Application.
        ReflectionHelpers.setStaticField(AppPrefs.class, "instance", null);
        ReflectionHelpers.setStaticField(AppPrefs.class, "appContext", null);
        AppPrefs.firstLaunch = true;
        AppPrefs.buyRemoveAd = false;
        AppPrefs.buyFullApp = false;
        AppPrefs.askRate = true;
        AppPrefs.askUpgrade = true;
        AppPrefs.accountName = "";
        AppPrefs.exit = false;
        AppPrefs.indicator = true;
        AppPrefs.autoStart = true;
        AppPrefs.birthdateTimestamp = Long.MAX_VALUE;
        AppPrefs.firstExtraWarning = true;
        AppPrefs.outsideEea = true;

        BGService.wifiConnected = false;
        BGService.startedOnBoot = false;
        BGService.instance = null;
        BGService.mediaPlayer = null;
        // New lists are assigned rather than the old ones cleared, so leftovers from an earlier
        // test that still hold the old lists do not share them.
        BGService.cachedEvents = new ArrayList<EventSetting>();
        BGService.events = new ArrayList<EventSetting>();
        BGService.appContext = null;
        BGService.serviceRunning = false;
        BGService.lastStartTime = 0;
        BGService.headsetConnected = false;
        ReflectionHelpers.setStaticField(BGService.class, "notificationManager", null);
        ReflectionHelpers.setStaticField(BGService.class, "lastWarnTime", 0L);
        ReflectionHelpers.setStaticField(BGService.class, "lastNotification", null);

        MainActivity.appContext = null;
        // Launching MainActivity recalculates this limit, so 6 is only the starting value.
        MainActivity.maxEventCount = 6;
        MainActivity.globalPermissions = new String[] {Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        PhoneCallListener.inCall = false;
        // Call tracking restarts idle, with no incoming call and no saved number.
        ReflectionHelpers.setStaticField(CallStateReceiver.class, "lastState", TelephonyManager.CALL_STATE_IDLE);
        ReflectionHelpers.setStaticField(CallStateReceiver.class, "isIncoming", false);
        ReflectionHelpers.setStaticField(CallStateReceiver.class, "savedNumber", null);

        GdprConsent.consentHandled = false;
        GdprConsent.needsConsent = true;
        GdprConsent.personalizedAdsAllowed = false;
        AppLovinSetup.sdkInitialized = false;
        AppLovinSetup.gdprApplies = false;
        AppLovinSetup.countryCode = "";
        // The SDK's singleton is cleared alongside the flags, so no SDK instance survives into the
        // next test.
        ReflectionHelpers.setStaticField(AppLovinSdk.class, "instance", null);
        App.sdkReady = false;
    }
}
