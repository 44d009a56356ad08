/*
 * Stand-in for the AppLovin MAX SDK (com.applovin.mediation.ads.MaxAdView): loadAd shows a plain
 * light grey placeholder ad and reports it as loaded and displayed. No network, no refresh.
 */
package com.applovin.mediation.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;

public class MaxAdView extends FrameLayout {

    private MaxAdViewAdListener listener;

    /** The ad unit names no server here. */
    public MaxAdView(String adUnitId, Context context) {
        super(context);
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    /** No ad server to pass it to. */
    public void setExtraParameter(String key, String value) {
    }

    public void loadAd() {
        View placeholderView = new View(getContext());
        placeholderView.setBackgroundColor(Color.LTGRAY);
        addView(placeholderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (listener != null) {
            MaxAd placeholder = new MaxAd() {
            };
            listener.onAdLoaded(placeholder);
            listener.onAdDisplayed(placeholder);
        }
    }

    /** The placeholder never refreshes. */
    public void startAutoRefresh() {
    }

    public void stopAutoRefresh() {
    }

    public void destroy() {
        listener = null;
        removeAllViews();
    }
}
