/*
 * Hosts an AppLovin MAX banner or MREC ad inside a preference row. Binding records the row view
 * and its activity, then, if no ad-removing purchase exists and the network is up, calls showAd
 * for an MREC. showAd applies the consent, age and purchase gates, which are kept in static fields
 * of AppPrefs, GdprConsent and AppLovinSetup, and sets the SDK privacy flags. initAndLoadAd then
 * initializes the SDK, and its callback builds a MaxAdView and adds it to the row. Hosts can hide
 * the row or pause, resume and destroy the ad.
 */
package info.selmevia.appsound2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.applovin.adview.AppLovinAdView;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkUtils;

public class AdPreference extends Preference {
    private Context context;
    /**
     * Assigned only when the row is bound, so it is null until the first bind.
     */
    private Activity activity;

    private AppLovinAdView appLovinAdView;
    /**
     * The current MAX view; each SDK init callback replaces it.
     */
    private MaxAdView adView;
    /**
     * The bound row's item view; showAd returns early while it is null.
     */
    private View rootView;

    public AdPreference(Context context) {
        super(context);
        this.context = context;
    }

    public AdPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public AdPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * The privacy flags and test device ids are set before initialization and again in the
     * callback, which runs later and adds nothing once the activity is finishing.
     */
    private void initAndLoadAd(final Context context, final RelativeLayout layout, final AdConsentActivity.AdType adType) {
        AppLovinSdk.getInstance(context).setMediationProvider("max");

        AppLovinPrivacySettings.setDoNotSell(true, context);

        AppLovinSetup.setTestDeviceIds(context);

        AppLovinSdk.initializeSdk(context, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(AppLovinSdkConfiguration configuration) {
                // Recorded before the finishing check, so the flag is set even if no ad is built.
                AppLovinSetup.sdkInitialized = true;

                // Store user's country code after SDK initialization.
                AppLovinSetup.storeCountryCode(configuration);

                if (activity.isFinishing()) {
                    return;
                }

                AppLovinSetup.muteAds(context);
                AppLovinPrivacySettings.setDoNotSell(true, context);

                AppLovinSetup.setTestDeviceIds(context);

                // a rebound view gets a new ad view, so the previous one is destroyed and removed
                if (adView != null) {
                    adView.destroy();
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }

                if (adType == AdConsentActivity.AdType.MREC) { // 300x250
                    adView = new MaxAdView("6e54ccda7d6ab577", context);

                    // dpToPx scales by screen density, so at density 2.0 the MREC is 600 by 500
                    // pixels.
                    int width = AppLovinSdkUtils.dpToPx(context, 300);
                    int heightPx = AppLovinSdkUtils.dpToPx(context, 250);
                    adView.setLayoutParams( new FrameLayout.LayoutParams( width, heightPx ) );
                } else if (adType == AdConsentActivity.AdType.BANNER) {
                    adView = new MaxAdView("52efa3844e2e21ff", context);

                    // The banner fills the row's width at 50 dp tall, which is 150 px at density
                    // 3.0.
                    int heightPx = AppLovinSdkUtils.dpToPx(context, 50);
                    adView.setLayoutParams( new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, heightPx ) );

                    if (AppUtils.isAndroid9OrLater()) {
                        adView.setExtraParameter("adaptive_banner", "true");
                    }
                }

                // Only these two types build a view; the null check covers a first call with any
                // other type.
                if (adType == AdConsentActivity.AdType.MREC || adType == AdConsentActivity.AdType.BANNER) {
                    if (adView != null) {
                        // Fully transparent, so the row shows through until the ad renders.
                        adView.setBackgroundColor(Color.parseColor("#00ffffff"));

                        adView.setListener(new MaxAdViewAdListener() {
                            @Override
                            public void onAdLoaded(MaxAd ad) {
                            }

                            @Override
                            public void onAdLoadFailed(String adUnitId, MaxError error) {
                            }

                            @Override
                            public void onAdDisplayed(MaxAd ad) {
                                // Once an ad is on screen, the row's placeholder text is hidden.
                                hideAdText();
                            }
                            @Override
                            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                            }

                            @Override
                            public void onAdHidden(MaxAd ad) {
                            }

                            @Override
                            public void onAdClicked(MaxAd ad) {
                            }

                            @Override
                            public void onAdExpanded(MaxAd ad) {
                            }

                            @Override
                            public void onAdCollapsed(MaxAd ad) {
                            }
                        });

                        // The view goes into the layout passed in, which is this row's root view.
                        adView.loadAd();
                        layout.addView(adView);
                    }
                }
            }
        });
    }

    /**
     * Marks the user as age-restricted unless older than the given age;
     * age-restricted users also lose personalized ads.
     */
    private void updateAgeRestriction(Context context, int age)
    {
        if (AgeGate.isOlderThanYears(age)) {
            AppLovinPrivacySettings.setIsAgeRestrictedUser(false, context);
        } else {
            AppLovinPrivacySettings.setIsAgeRestrictedUser(true, context);

            // Only cleared here, never set back; showAd reads it afterwards to choose the consent
            // flag and whether to load.
            GdprConsent.personalizedAdsAllowed = false;
        }
    }

    private int getUserAge()
    {
        // Returns the age threshold to check against, not the user's age: "US" or "CA" gives 16,
        // while any other code or an empty one gives 18.
        int age = 18;
        try {
            // Users in the United States or Canada are checked against an age of 16
            if (!TextUtils.isEmpty(AppLovinSetup.countryCode)) {
                if (AppLovinSetup.countryCode.equals("US") || AppLovinSetup.countryCode.equals("CA")) {
                    age = 16;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return age;
    }

    /**
     * The catch also covers a null rootView.
     */
    private void hideAdText() {
        try {
            TextView tvAdText = rootView.findViewById(R.id.tvAdText);
            if (tvAdText != null) {
                tvAdText.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Hides only the ad layout inside the row, not the row itself.
     */
    public void hideAdLayout() {
        if (rootView != null && context != null) {
            RelativeLayout adLayout = rootView.findViewById(R.id.adRelativeLayout);
            if (adLayout != null) {
                adLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops refresh before destroying; any exception is swallowed, and the adView reference is
     * kept.
     */
    public void destroyAds() {
        try {
            if (adView != null) {
                adView.stopAutoRefresh();

                adView.destroy();
            }
            if (appLovinAdView != null) {
                appLovinAdView.destroy();
            }
        } catch (Exception ex) {
        }
    }

    public void pauseAds() {
        try {
            if (adView != null) {
                adView.stopAutoRefresh();
            }

            if (appLovinAdView != null) {
                appLovinAdView.pause();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Restarts the auto refresh that pauseAds stopped.
     */
    public void resumeAds() {
        try {
            if (adView != null) {
                adView.startAutoRefresh();
            }

            if (appLovinAdView != null) {
                appLovinAdView.resume();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Each gate returns before anything is shown, so a call made before the first bind, or from a
     * finishing activity, does nothing.
     */
    public void showAd(Context context, AdConsentActivity.AdType adType) {
        if (context == null) {
            return;
        }

        if (activity == null || rootView == null) {
            return;
        }

        if (activity.isFinishing()) {
            return;
        }

        // Interstitials are not shown in this row.
        if (adType == AdConsentActivity.AdType.INTER) {
            return;
        }

        // The cast requires the row's root layout to be a RelativeLayout.
        RelativeLayout layout = (RelativeLayout) rootView;
        layout.setVisibility(View.VISIBLE);

        // Buying either ad removal or the full app turns ads off.
        boolean isPassAdLicense = !AppPrefs.buyRemoveAd && !AppPrefs.buyFullApp;

        boolean isNeedRequestAd = true;
        // Ads are requested only after consent has been handled and is no longer needed.
        if (!GdprConsent.consentHandled || GdprConsent.needsConsent) {
            isNeedRequestAd = false;
        }

        boolean isNetworkConnected = AppUtils.isNetworkConnected(context);
        boolean showAds = isPassAdLicense && isNeedRequestAd && isNetworkConnected;

        if (!showAds) {
            hideAdLayout();
            return;
        }

        // Outside the EEA the age check runs whenever a birthdate is set.
        if (AppPrefs.outsideEea) {
            if (AppPrefs.isBirthdateSet()) {
                int age = getUserAge();
                updateAgeRestriction(context, age);
            }
        }

        // Inside the EEA it runs only without personalized-ads consent and only when a birthdate
        // timestamp exists.
        if (!AppPrefs.outsideEea && !GdprConsent.personalizedAdsAllowed) {
            if (AppPrefs.hasBirthdateTimestamp()) {
                int age = getUserAge();
                updateAgeRestriction(context, age);
            }
        }

        // Read after updateAgeRestriction, which may have just cleared personalizedAdsAllowed, so
        // an age-restricted user is reported as not consenting.
        if (GdprConsent.personalizedAdsAllowed) {
            AppLovinPrivacySettings.setHasUserConsent(true, context);
        } else {
            AppLovinPrivacySettings.setHasUserConsent(false, context);
        }

        // Outside the EEA the ad always loads; inside it, personalized consent or consent no
        // longer being needed is required.
        if (AppPrefs.outsideEea) {
            initAndLoadAd(context, layout, adType);

        } else {
            if (GdprConsent.personalizedAdsAllowed) {
                initAndLoadAd(context, layout, adType);

            } else {
                if (!GdprConsent.needsConsent) {
                    initAndLoadAd(context, layout, adType);
                }
            }
        }
    }

    @Override
    public void onBindViewHolder (PreferenceViewHolder holder){
        super.onBindViewHolder(holder);

        rootView = holder.itemView;

        // The cast requires the preference's context to be an Activity.
        activity = (Activity) getContext();

        // This gate skips the consent check, which showAd repeats with the rest.
        boolean isPassAdLicense = !AppPrefs.buyRemoveAd && !AppPrefs.buyFullApp;
        boolean isNetworkConnected = AppUtils.isNetworkConnected(context);
        boolean showAds = isPassAdLicense && isNetworkConnected;

        if (!showAds) {
            return;
        }

        // This row always requests an MREC.
        showAd(context, AdConsentActivity.AdType.MREC);
    }
}
