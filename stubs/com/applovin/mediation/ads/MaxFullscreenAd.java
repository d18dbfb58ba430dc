// Stand-in for AppLovin MAX: shared work of the interstitial and rewarded ad stand-ins. Loads and
// shows report later on the main thread; a load fills unless its ad unit is in
// AppLovinSdk.noFillAdUnits.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.applovin.communicator.AppLovinCommunicator;
import com.applovin.communicator.AppLovinCommunicatorMessage;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;

abstract class MaxFullscreenAd {
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private final String m_adUnitId;
    private final Activity m_activity;
    private final MaxAdFormat m_format;
    private MaxAdRevenueListener m_revenueListener;
    private MaxAd m_loadedAd;
    private boolean m_isLoading;

    MaxFullscreenAd(String adUnitId, Activity activity, MaxAdFormat format) {
        m_adUnitId = adUnitId;
        m_activity = activity;
        m_format = format;
    }

    abstract MaxAdListener listener();

    /** Runs between display and hide; the rewarded ad reports its reward here. */
    void onShowing(MaxAd ad) {
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        m_revenueListener = listener;
    }

    public boolean isReady() {
        return m_loadedAd != null;
    }

    public void loadAd() {
        if (m_isLoading) {
            return;
        }
        m_isLoading = true;
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                m_isLoading = false;
                if (AppLovinSdk.noFillAdUnits.contains(m_adUnitId)) {
                    if (listener() != null) {
                        listener().onAdLoadFailed(m_adUnitId, new MaxError(204, "No Fill"));
                    }
                    return;
                }
                m_loadedAd = new MaxAd(m_adUnitId, m_format, AppLovinSdk.impressionRevenue);
                if (listener() != null) {
                    listener().onAdLoaded(m_loadedAd);
                }
            }
        });
    }

    public void showAd() {
        final MaxAd ad = m_loadedAd;
        m_loadedAd = null;
        // Display, revenue, reward and hide all run in one main-thread task with nothing on
        // screen, whereas a real ad reports onAdHidden only when the user closes it.
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                MaxAdListener listener = listener();
                if (ad == null) {
                    if (listener != null) {
                        listener.onAdDisplayFailed(null, new MaxError(-24, "Ad not ready"));
                    }
                    return;
                }
                if (listener != null) {
                    listener.onAdDisplayed(ad);
                }
                if (m_revenueListener != null) {
                    m_revenueListener.onAdRevenuePaid(ad);
                }
                Bundle data = new Bundle();
                data.putDouble("revenue", ad.getRevenue());
                data.putString("max_ad_unit_id", ad.getAdUnitId());
                data.putString("network_name", ad.getNetworkName());
                data.putString("ad_format", ad.getFormat().getLabel());
                AppLovinCommunicator.getInstance(m_activity).publish(new AppLovinCommunicatorMessage(data, "max_revenue_events"));
                onShowing(ad);
                if (listener != null) {
                    listener.onAdHidden(ad);
                }
            }
        });
    }
}
