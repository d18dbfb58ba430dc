/*
 * Base for interstitial ad adapters. It keeps per-instance load and show state, and a static map
 * shared by all interstitial providers that records which provider ids hold a loaded ad for each
 * placement. Subclasses call the on* hooks as their ad SDK reports events. Loads and
 * unavailability are turned into placement-level events only on transitions: the first provider
 * becoming ready, or the set of ready providers being empty. Open, close and show failures are
 * forwarded with the current placement from ProviderManager. fetchAd runs after initialization,
 * after a close or failed show, and on network reconnection when the state is known, no ad is
 * loaded and none is showing.
 */
package com.dorrelio.admanager.provider;

import android.app.Activity;

import com.dorrelio.admanager.network.NetworkMonitor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class InterstitialProvider extends Provider {
    private boolean m_isInitialized;
    /**
     * False while a load is in progress (set by onInterstitialLoading), so a network reconnect
     * during that load does not start a second fetch.
     */
    private boolean m_isStateKnown;
    private boolean m_isLoaded;
    private boolean m_isShowing;

    /**
     * Placement id to the set of interstitial provider ids that currently have a loaded ad. It is
     * static, so all interstitial providers share it; rewarded providers keep a separate map.
     */
    private static final Map<String, Set<String>> m_readyProviders = new HashMap<>();

    public abstract void showInterstitial(Activity activity);

    public boolean isInterstitialLoaded() {
        return m_isLoaded;
    }

    /**
     * Registers a reconnect listener and then requests the first ad right away.
     */
    public void onInterstitialInitialized() {
        m_isInitialized = true;
        NetworkMonitor.getInstance().addListener(new NetworkMonitor.NetworkListener() {
            @Override
            public void onNetworkConnected() {
                // Refetches only when the last load finished (success or failure) without leaving
                // an ad, and skips it while an ad is on screen.
                if (m_isInitialized && m_isStateKnown && !isInterstitialLoaded()) {
                    if (!m_isShowing) {
                        fetchAd();
                    } else {
                        logDebug("interstitial is showing, ignore network availability");
                    }
                }
            }
        });
        fetchAd();
    }

    public void onInterstitialLoading() {
        m_isStateKnown = false;
    }

    public void onInterstitialLoaded() {
        boolean wasReady = false;
        try {
            m_isStateKnown = true;
            m_isLoaded = true;
            m_isShowing = false;
            logDebug("onInterstitialLoaded");

            String providerId = this.getId();

            // get placements corresponding to this provider
            for (String placementId : ProviderManager.getInstance().getPlacementsForTypeAndProviderId("interstitial", providerId)) {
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
                        ProviderManager.getInstance().getEventListener().onInterstitialReady(placementId);
                    }
                }
            }
        }
        catch (Throwable t) {
            logError("error in onInterstitialLoaded: " + t.toString(), t);
        }
    }

    /**
     * Marking the state known lets a later network reconnect retry the fetch.
     */
    public void onInterstitialFailedToLoad() {
        logDebug("onInterstitialFailedToLoad");
        m_isStateKnown = true;
        flagInterstitialAsUnavailable();
    }

    public void onInterstitialConsumed() {
        logDebug("onInterstitialConsumed");
        flagInterstitialAsUnavailable();
    }

    /**
     * Removes this provider from each of its placements and reports a placement as unavailable
     * once its set is empty or absent. If A and B are ready for "p", consuming A leaves {B} and no
     * event fires; consuming B then empties the set and the event fires.
     */
    private void flagInterstitialAsUnavailable() {
        try {
            m_isLoaded = false;
            m_isShowing = false;

            String providerId = this.getId();

            // get placements corresponding to this provider
            for (String placementId : ProviderManager.getInstance().getPlacementsForTypeAndProviderId("interstitial", providerId)) {
                // remove the provider from the ready list if in it
                if (m_readyProviders.containsKey(placementId) && m_readyProviders.get(placementId).contains(providerId)) {
                    m_readyProviders.get(placementId).remove(providerId);
                }

                // is the placement no longer ready?
                if (!m_readyProviders.containsKey(placementId) || m_readyProviders.get(placementId).size() == 0) {
                    // trigger event
                    logDebug("placement '" + placementId + "' is now unavailable");
                    if (ProviderManager.getInstance().hasEventListener()) {
                        ProviderManager.getInstance().getEventListener().onInterstitialUnavailable(placementId);
                    }
                }
            }
        }
        catch (Throwable t) {
            logError("error in flagInterstitialAsUnavailable: " + t.toString(), t);
        }
    }

    public void onInterstitialFailedToShow() {
        logDebug("onInterstitialFailedToShow");
        m_isShowing = false;

        // trigger event
        try {
            if (ProviderManager.getInstance().hasEventListener()) {
                // The placement comes from ProviderManager's current interstitial placement, not
                // from this provider.
                ProviderManager.getInstance().getEventListener().onInterstitialFailedToShow(ProviderManager.getInstance().getCurInterstitialPlacementId(), this.getId());
            }
        }
        catch (Throwable t) {
            logError("error in onInterstitialFailedToShow: " + t.toString(), t);
        }

        // A failed show leaves no ad on screen, so a new load is requested at once.
        fetchAd();
    }

    public void onInterstitialOpened() {
        logDebug("onInterstitialOpened");
        m_isShowing = true;

        // trigger event
        try {
            if (ProviderManager.getInstance().hasEventListener()) {
                ProviderManager.getInstance().getEventListener().onInterstitialOpened(ProviderManager.getInstance().getCurInterstitialPlacementId(), this.getId());
            }
        }
        catch (Throwable t) {
            logError("error in onInterstitialOpened: " + t.toString(), t);
        }
    }

    public void onInterstitialClosed() {
        logDebug("onInterstitialClosed");
        m_isShowing = false;

        // trigger event
        try {
            if (ProviderManager.getInstance().hasEventListener()) {
                ProviderManager.getInstance().getEventListener().onInterstitialClosed(ProviderManager.getInstance().getCurInterstitialPlacementId(), this.getId());
            }
        }
        catch (Throwable t) {
            logError("error in onInterstitialClosed: " + t.toString(), t);
        }

        // Closing ends the show, so the next ad is requested straight away.
        fetchAd();
    }

    public void onInterstitialTapped() {
        logDebug("onInterstitialTapped");
    }

    /**
     * Empty by default; subclasses override it to start a load on their SDK.
     */
    public void fetchAd() {

    }

    @Override
    public String getType() {
        return "interstitial";
    }
}
