/*
 * Base for rewarded ad adapters, working like the interstitial base but with its own static map of
 * ready providers per placement. Loads and unavailability turn into placement-level ready and
 * unavailable events only when the first provider becomes ready or the last one drops out. Open,
 * close and show failures are forwarded with ProviderManager's current rewarded placement. A
 * reward flag is cleared on each show request, set when the SDK grants a reward, and passed along
 * on close. fetchAd is called after initialization, after a close or failed show, and on network
 * reconnection when the state is known, no ad is loaded and none is showing.
 */
package com.dorrelio.admanager.provider;

import android.app.Activity;

import com.dorrelio.admanager.network.NetworkMonitor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class RewardedAdProvider  extends Provider {
    private boolean m_isInitialized;
    /**
     * False while a load is in progress (set by onRewardedAdLoading), so a reconnect during that
     * load does not trigger another fetch.
     */
    private boolean m_isStateKnown;
    private boolean m_isLoaded;
    private boolean m_isShowing;
    /**
     * Cleared by onRewardedAdShowRequest and set by onRewardGranted. The value at close time is
     * what the listener receives, so a grant arriving after the close is not reported for that
     * show.
     */
    private boolean m_rewardGranted;

    /**
     * Placement id to the set of rewarded provider ids holding a loaded ad. It is static and
     * shared by all rewarded providers, and separate from the interstitial map.
     */
    private static final Map<String, Set<String>> m_readyProviders = new HashMap<>();

    public abstract void showRewardedAd(Activity activity);

    public boolean isRewardedAdLoaded() {
        return m_isLoaded;
    }

    /**
     * Adds a reconnect listener and starts the first load straight away.
     */
    public void onRewardedAdInitialized() {
        m_isInitialized = true;
        NetworkMonitor.getInstance().addListener(new NetworkMonitor.NetworkListener() {
            @Override
            public void onNetworkConnected() {
                // Refetches only after a finished load left no ad, and never while an ad is on
                // screen.
                if (m_isInitialized && m_isStateKnown && !isRewardedAdLoaded()) {
                    if (!m_isShowing) {
                        fetchAd();
                    } else {
                        logDebug("rewarded ad is showing, ignore network availability");
                    }
                }
            }
        });
        fetchAd();
    }

    public void onRewardedAdLoading() {
        m_isStateKnown = false;
    }

    public void onRewardedAdLoaded() {
        boolean wasReady = false;
        try {
            m_isStateKnown = true;
            m_isLoaded = true;
            m_isShowing = false;
            logDebug("onRewardedAdLoaded");

            String providerId = this.getId();

            // get placements corresponding to this provider
            for (String placementId : ProviderManager.getInstance().getPlacementsForTypeAndProviderId("rewarded", providerId)) {
                // create the ready provider set if non-existant
                if (!m_readyProviders.containsKey(placementId)) {
                    m_readyProviders.put(placementId, new HashSet<String>());
                }

                // is the placement already ready?
                wasReady = m_readyProviders.get(placementId).size() != 0;

                // add the provider to the ready list
                if (!m_readyProviders.get(placementId).contains(providerId)) {
                    m_readyProviders.get(placementId).add(providerId);
                }

                // if placement was not ready before now it is ready
                // trigger event
                if (!wasReady) {
                    logDebug("placement '" + placementId + "' is now ready");
                    if (ProviderManager.getInstance().hasEventListener()) {
                        ProviderManager.getInstance().getEventListener().onRewardedAdReady(placementId);
                    }
                }
            }
        }
        catch (Throwable t) {
            logError("error in onRewardedAdLoaded: " + t.toString(), t);
        }
    }

    /**
     * Setting the state known lets a network reconnect retry the load later.
     */
    public void onRewardedAdFailedToLoad() {
        logDebug("onRewardedAdFailedToLoad");
        m_isStateKnown = true;
        flagRewardedAdAsUnavailable();
    }

    public void onRewardedAdConsumed() {
        logDebug("onRewardedAdConsumed");
        flagRewardedAdAsUnavailable();
    }

    /**
     * Removes this provider from each of its placements. A placement is reported unavailable when
     * its set is empty or missing. With A and B ready, consuming A leaves {B} and stays silent;
     * consuming B then fires the event.
     */
    private void flagRewardedAdAsUnavailable() {
        try {
            m_isLoaded = false;
            m_isShowing = false;

            String providerId = this.getId();

            // get placements corresponding to this provider
            for (String placementId : ProviderManager.getInstance().getPlacementsForTypeAndProviderId("rewarded", providerId)) {
                // remove the provider from the ready list if in it
                if (m_readyProviders.containsKey(placementId) && m_readyProviders.get(placementId).contains(providerId)) {
                    m_readyProviders.get(placementId).remove(providerId);
                }

                // is the placement no longer ready?
                if (!m_readyProviders.containsKey(placementId) || m_readyProviders.get(placementId).size() == 0) {
                    // trigger event
                    logDebug("placement '" + placementId + "' is now unavailable");
                    if (ProviderManager.getInstance().hasEventListener()) {
                        ProviderManager.getInstance().getEventListener().onRewardedAdUnavailable(placementId);
                    }
                }
            }
        }
        catch (Throwable t) {
            logError("error in flagRewardedAdAsUnavailable: " + t.toString(), t);
        }
    }

    /**
     * Must run before each show so a grant from an earlier show does not carry over into this
     * one's close event.
     */
    public void onRewardedAdShowRequest() {
        m_rewardGranted = false;
    }

    public void onRewardedAdFailedToShow() {
        logDebug("onRewardedAdFailedToShow");
        m_isShowing = false;

        // trigger event
        try {
            if (ProviderManager.getInstance().hasEventListener()) {
                // The placement is ProviderManager's current rewarded placement.
                ProviderManager.getInstance().getEventListener().onRewardedAdFailedToShow(ProviderManager.getInstance().getCurRewardedPlacementId(), this.getId());
            }
        }
        catch (Throwable t) {
            logError("error in onRewardedAdFailedToShow: " + t.toString(), t);
        }

        // The failed show left no ad on screen, so a new one is requested.
        fetchAd();
    }

    public void onRewardedAdOpened() {
        logDebug("onRewardedAdOpened");
        m_isShowing = true;

        // trigger event
        try {
            if (ProviderManager.getInstance().hasEventListener()) {
                ProviderManager.getInstance().getEventListener().onRewardedAdOpened(ProviderManager.getInstance().getCurRewardedPlacementId(), this.getId());
            }
        }
        catch (Throwable t) {
            logError("error in onRewardedAdOpened: " + t.toString(), t);
        }
    }

    public void onRewardedAdClosed() {
        logDebug("onRewardedAdClosed");
        m_isShowing = false;

        // trigger event
        try {
            if (ProviderManager.getInstance().hasEventListener()) {
                // For example, a show request followed by a grant and then a close reports true; a
                // close without a grant reports false.
                ProviderManager.getInstance().getEventListener().onRewardedAdClosed(ProviderManager.getInstance().getCurRewardedPlacementId(), this.getId(), m_rewardGranted);
            }
        }
        catch (Throwable t) {
            logError("error in onRewardedAdClosed: " + t.toString(), t);
        }

        fetchAd();
    }

    public void onRewardGranted() {
        logDebug("onRewardGranted");
        m_rewardGranted = true;
    }

    public void onRewardedAdTapped() {
        logDebug("onRewardedAdTapped");
    }

    /**
     * Empty by default; subclasses override it to request an ad from their SDK.
     */
    public void fetchAd() {

    }

    @Override
    public String getType() {
        return "rewarded";
    }
}
