/*
 * Adapts Unity Ads interstitials to the interstitial provider base class, taking the placement
 * from the "interstitial_zone" config key. After initialize stores the placement,
 * onNetworkInitialized signals readiness, fetchAd loads an ad and sets a ready flag from the SDK's
 * load listener, and showInterstitial consumes that flag on the UI thread. Show events for the
 * configured placement are forwarded to the base class as opened, tapped, closed or failed
 * callbacks.
 */
package com.dorrelio.admanager.adapter.unity;

import android.app.Activity;

import com.dorrelio.admanager.provider.InterstitialProvider;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;

import org.json.JSONObject;

public class UnityBackfillInterstitialProvider extends InterstitialProvider {

    /**
     * Stays null when the config lacks "interstitial_zone"; every later step checks it before
     * doing anything.
     */
    private String m_placement;
    /**
     * Set by the load listener and cleared on fetch, failed load and each show attempt, so one
     * load supports one show.
     */
    private boolean m_isAdReady;

    @Override
    public void initialize(Activity context, JSONObject config) {
        logDebugSecret("initialize with: " + config.toString());
        // Without the key the provider is left unconfigured; a JSONException from getString is
        // logged and has the same effect.
        if(config.has("interstitial_zone")) {
            try {
                m_placement = config.getString(
                        "interstitial_zone");
            } catch (Throwable tr) {
                logError("error initializing: " + tr.toString(), tr);
            }
        } else {
            logDebug("not initialized");
        }
    }

    /**
     * Forwards SDK readiness to the base class only for a configured placement.
     */
    public void onNetworkInitialized() {
        if(m_placement != null) {
            onInterstitialInitialized();
        }
    }

    @Override
    public void fetchAd() {
        try {
            if(m_placement != null) {
                logDebug("fetchAd");
                // Reset first so that isInterstitialLoaded reports false until this new load
                // finishes.
                m_isAdReady = false;
                onInterstitialLoading();

                UnityAds.load(m_placement, new IUnityAdsLoadListener() {
                    // Load results are accepted without comparing placementId against m_placement.
                    @Override
                    public void onUnityAdsAdLoaded(String placementId) {
                        try {
                            logDebug("onUnityAdsAdLoaded for placement: " + placementId);
                            m_isAdReady = true;
                            onInterstitialLoaded();
                        } catch (Throwable tr) {}
                    }

                    @Override
                    public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
                        try {
                            logDebug("onUnityAdsFailedToLoad for placement: " + placementId);
                            m_isAdReady = false;
                            onInterstitialFailedToLoad();
                        } catch (Throwable tr) {}
                    }
                });
            }
        } catch (Throwable tr) {
            logError("error in fetchAd: " + tr.toString(), tr);
        }
    }

    @Override
    public void showInterstitial(final Activity context) {
        // The ready check, state changes and the show call all run inside this UI-thread task,
        // because UnityAds.show is handed the activity.
        context.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Example: fetchAd succeeds and the flag becomes true; the first show clears
                    // it, and a second show before another fetch reports a failure to show
                    // instead.
                    if(m_isAdReady) {
                        logDebug("show ad now");

                        // Cleared before showing, so the ad is treated as consumed even if Unity
                        // then reports that the show failed.
                        m_isAdReady = false;

                        onInterstitialConsumed();

                        UnityAds.show(
                            context,
                            m_placement,
                            new UnityAdsShowOptions(),
                            new IUnityAdsShowListener() {
                                @Override
                                public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
                                    try {
                                        // Events for other placement ids are ignored; the null
                                        // checks guard the equals call.
                                        if(placementId != null & m_placement != null && placementId.equals(m_placement)) {
                                            // A failure reaches onInterstitialFailedToShow only
                                            // when Unity supplies an error object; with a null
                                            // error nothing is logged or reported.
                                            if(error != null) {
                                                logDebug("onUnityAdsShowFailure: " + placementId + ", error: " + error.toString());
                                                onInterstitialFailedToShow();
                                            }
                                        }
                                    } catch (Throwable tr) {}
                                }

                                @Override
                                public void onUnityAdsShowStart(String placementId) {
                                    try {
                                        if(placementId != null & m_placement != null && placementId.equals(m_placement)) {
                                            logDebug("onUnityAdsShowStart: " + placementId);
                                            onInterstitialOpened();
                                        }
                                    } catch (Throwable tr) {}
                                }

                                @Override
                                public void onUnityAdsShowClick(String placementId) {
                                    try {
                                        if(placementId != null & m_placement != null && placementId.equals(m_placement)) {
                                            logDebug("onUnityAdsShowClick: " + placementId);
                                            onInterstitialTapped();
                                        }
                                    } catch (Throwable tr) {}
                                }

                                @Override
                                public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
                                    try {
                                        if(placementId != null & m_placement != null && placementId.equals(m_placement)) {
                                            logDebug("onUnityAdsShowComplete: " + placementId + ", state: " + state.toString());
                                            // Closes on every completion state; interstitials
                                            // carry no reward, so the state is only logged.
                                            onInterstitialClosed();
                                        }
                                    } catch (Throwable tr) {}
                                }
                            }
                        );
                    } else {
                        logDebug("no ad available for '" + m_placement + "'");
                        onInterstitialFailedToShow();
                    }
                } catch (Throwable tr) {
                    // A failure to start the show is logged and still reported as a failure to
                    // show.
                    logError("error in showInterstitial: " + tr.toString(), tr);
                    onInterstitialFailedToShow();
                }
            }
        });
    }

    @Override
    public String getId() {
        // UnityBackfillRewardedAdProvider returns the same id string.
        return "unity_backfill";
    }

    @Override
    public boolean isInterstitialLoaded() {
        try {
            // Gives false whenever the placement is missing, even if the flag were set.
            return m_placement == null ? false : m_isAdReady;
        } catch (Throwable tr) {}
        return false;
    }
}
