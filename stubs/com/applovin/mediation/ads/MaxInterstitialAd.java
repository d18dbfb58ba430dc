// Stand-in for AppLovin MAX: an interstitial ad unit (no network, no real ad shown).
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd extends MaxFullscreenAd {
    private MaxAdListener m_listener;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        super(adUnitId, activity, MaxAdFormat.INTERSTITIAL);
    }

    public void setListener(MaxAdListener listener) {
        m_listener = listener;
    }

    @Override
    MaxAdListener listener() {
        return m_listener;
    }
}
