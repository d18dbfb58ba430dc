/*
 * Adapts Unity Ads rewarded video to the rewarded provider base class under the id
 * "unity_backfill", with the placement read from "rewarded_zone". Initialize stores the placement,
 * and onNetworkInitialized reports readiness once the SDK has started. FetchAd requests an ad and
 * the load listener flips a ready flag, which showRewardedAd consumes on the UI thread before
 * calling UnityAds.show. The show listener maps Unity's events to opened, tapped, closed and
 * failure callbacks, and it grants the reward only when Unity reports a completed view.
 */
package com.dorrelio.admanager.adapter.unity;

import android.app.Activity;

import com.dorrelio.admanager.provider.RewardedAdProvider;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;

import org.json.JSONObject;

public class UnityBackfillRewardedAdProvider extends RewardedAdProvider {

    /**
     * Null while unconfigured; fetchAd, onNetworkInitialized and isRewardedAdLoaded then act as if
     * there were no ad source.
     */
    private String m_placement;
    /**
     * True from a successful load until the next fetch, failed load or show attempt, which limits
     * each load to one showing.
     */
    private boolean m_isAdReady;

    @Override
    public void initialize(Activity context, JSONObject config) {
        logDebugSecret("initialize with: " + config.toString());
        // A missing key leaves the provider unconfigured; a JSONException thrown by getString is
        // logged and leaves m_placement unset.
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
     * Readiness is reported only for a configured placement, so an instance without a zone never
     * signals initialization.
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
                // Reset before the request so that a stale ready state cannot be reported while
                // the new load is pending.
                m_isAdReady = false;
                onRewardedAdLoading();

                UnityAds.load(m_placement, new IUnityAdsLoadListener() {
                    // The loaded placement id is only logged and is not matched against
                    // m_placement.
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
        // The whole check-and-show sequence runs as one task on the UI thread, since UnityAds.show
        // takes the activity.
        context.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Example: one load followed by two show calls; the first shows the ad and
                    // clears the flag, and the second lands in the else branch and reports a
                    // failure to show.
                    if(m_isAdReady) {
                        logDebug("show ad now");
                        // The flag is cleared and the ad reported consumed before show is called,
                        // so a later show failure does not make the ad reusable.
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
                                            // Only events for the configured placement are
                                            // forwarded; the null checks keep equals from running
                                            // on a null id.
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
                                                // A view that ends in any other state, such as
                                                // skipped, closes the ad without a reward; on
                                                // completion, onRewardGranted fires before
                                                // onRewardedAdClosed.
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
        // UnityBackfillInterstitialProvider returns the same id string.
        return "unity_backfill";
    }

    @Override
    public boolean isRewardedAdLoaded() {
        try {
            // A missing placement gives false whatever the flag holds.
            return m_placement == null ? false : m_isAdReady;
        } catch (Throwable tr) {}
        return false;
    }
}
