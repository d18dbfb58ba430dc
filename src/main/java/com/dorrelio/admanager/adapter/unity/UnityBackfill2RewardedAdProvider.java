/*
 * Adapts Unity Ads rewarded video to the rewarded provider base class under the id
 * "unity_backfill2", taking its placement from the "rewarded_zone" config key. Calls are expected
 * in this order: initialize, then onNetworkInitialized once the SDK is up, then fetchAd, then
 * showRewardedAd. The placement and a ready flag are the only state, and both these methods and
 * the SDK listeners read and write it. Unity's load and show outcomes are turned into the base
 * class's lifecycle callbacks, and a reward is granted only for a completed view.
 */
package com.dorrelio.admanager.adapter.unity;

import android.app.Activity;

import com.dorrelio.admanager.provider.RewardedAdProvider;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;

import org.json.JSONObject;

public class UnityBackfill2RewardedAdProvider extends RewardedAdProvider {

    /**
     * Null until initialize finds "rewarded_zone"; while it is null, fetchAd does nothing,
     * onNetworkInitialized reports nothing and isRewardedAdLoaded answers false.
     */
    private String m_placement;
    /**
     * True only between a successful load and the next fetch, failed load or show attempt, so each
     * loaded ad can be shown at most once.
     */
    private boolean m_isAdReady;

    @Override
    public void initialize(Activity context, JSONObject config) {
        logDebugSecret("initialize with: " + config.toString());
        // A missing key leaves the provider unconfigured rather than failing; a JSONException from
        // getString is logged and also leaves m_placement unset.
        if(config.has("rewarded_zone")) {
            try {
                m_placement = config.getString(
                        "rewarded_zone");
            } catch (Throwable tr) {
                logError("error initializing: " + tr.toString(), tr);
            }
        } else {
            logDebug("not initialized");
        }
    }

    /**
     * Reports initialization to the base class only when a placement was configured, so an
     * unconfigured instance stays silent after the SDK starts.
     */
    public void onNetworkInitialized() {
        if(m_placement != null) {
            onRewardedAdInitialized();
        }
    }

    @Override
    public void fetchAd() {
        try {
            if(m_placement != null) {
                logDebug("fetchAd");
                // Cleared before loading so that an ad from an earlier load is not reported ready
                // while the new request is still in flight.
                m_isAdReady = false;
                onRewardedAdLoading();

                UnityAds.load(m_placement, new IUnityAdsLoadListener() {
                    // The loaded placement id is only logged here, not compared with m_placement
                    // as the show callbacks do.
                    @Override
                    public void onUnityAdsAdLoaded(String placementId) {
                        try {
                            logDebug("onUnityAdsAdLoaded for placement: " + placementId);
                            m_isAdReady = true;
                            onRewardedAdLoaded();
                        } catch (Throwable tr) {}
                    }

                    @Override
                    public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
                        try {
                            logDebug("onUnityAdsFailedToLoad for placement: " + placementId);
                            m_isAdReady = false;
                            onRewardedAdFailedToLoad();
                        } catch (Throwable tr) {}
                    }
                });
            }
        } catch (Throwable tr) {
            logError("error in fetchAd: " + tr.toString(), tr);
        }
    }

    @Override
    public void showRewardedAd(final Activity context) {
        context.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Example: after one successful load, the first call shows the ad and clears
                    // the flag; a second call before another fetchAd takes the else branch and
                    // reports a failure to show.
                    if(m_isAdReady) {
                        logDebug("show ad now");
                        // The flag is cleared and the ad reported consumed before show is called,
                        // so it counts as used even if Unity later reports a show failure.
                        m_isAdReady = false;
                        onRewardedAdConsumed();
                        onRewardedAdShowRequest();

                        UnityAds.show(
                            context,
                            m_placement,
                            new UnityAdsShowOptions(),
                            new IUnityAdsShowListener() {
                                @Override
                                public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
                                    try {
                                        // Each show callback acts only when Unity's placement id
                                        // equals the configured one; the null checks keep equals
                                        // from running on a null id.
                                        if(placementId != null & m_placement != null && placementId.equals(m_placement)) {
                                            logDebug("onUnityAdsShowFailure: " + placementId + ", error: " + error.toString());
                                            onRewardedAdFailedToShow();
                                        }
                                    } catch (Throwable tr) {}
                                }

                                @Override
                                public void onUnityAdsShowStart(String placementId) {
                                    try {
                                        if(placementId != null & m_placement != null && placementId.equals(m_placement)) {
                                            logDebug("onUnityAdsShowStart: " + placementId);
                                            onRewardedAdOpened();
                                        }
                                    } catch (Throwable tr) {}
                                }

                                @Override
                                public void onUnityAdsShowClick(String placementId) {
                                    try {
                                        if(placementId != null & m_placement != null && placementId.equals(m_placement)) {
                                            logDebug("onUnityAdsShowClick: " + placementId);
                                            onRewardedAdTapped();
                                        }
                                    } catch (Throwable tr) {}
                                }

                                @Override
                                public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
                                    try {
                                        if(placementId != null & m_placement != null && placementId.equals(m_placement)) {
                                            logDebug("onUnityAdsShowComplete: " + placementId + ", state: " + state.toString());
                                            // Any other completion state, such as a skipped view,
                                            // closes the ad without granting the reward.
                                            if(UnityAds.UnityAdsShowCompletionState.COMPLETED == state) {
                                                onRewardGranted();
                                            }
                                            onRewardedAdClosed();
                                        }
                                    } catch (Throwable tr) {}
                                }
                            }
                        );

                    } else {
                        logDebug("no ad available for '" + m_placement + "'");
                        onRewardedAdFailedToShow();
                    }
                } catch (Throwable tr) {
                    logError("error in showRewardedAd: " + tr.toString(), tr);
                    onRewardedAdFailedToShow();
                }
            }
        });
    }

    @Override
    public String getId() {
        return "unity_backfill2";
    }

    @Override
    public boolean isRewardedAdLoaded() {
        try {
            // Answers false whenever no placement is configured, whatever the ready flag holds.
            return m_placement == null ? false : m_isAdReady;
        } catch (Throwable tr) {}
        return false;
    }
}
