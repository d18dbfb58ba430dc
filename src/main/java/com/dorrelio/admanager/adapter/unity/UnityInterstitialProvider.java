/*
 * Adapts Unity Ads interstitials to the InterstitialProvider callback model. initialize stores the
 * placement id from the "interstitial_zone" setting, and onNetworkInitialized reports the provider
 * as initialized only when that id is set. fetchAd loads the placement and records the result in
 * m_isAdReady through the load listener. showInterstitial then uses up that flag on the UI thread
 * and maps Unity show events onto the opened, tapped, closed and failed callbacks. The ready flag
 * is shared by the load listener, the show runnable and isInterstitialLoaded, and a null placement
 * keeps fetch, initialization and readiness inert.
 */
package com.dorrelio.admanager.adapter.unity;

import android.app.Activity;

import com.dorrelio.admanager.provider.InterstitialProvider;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;

import org.json.JSONObject;

public class UnityInterstitialProvider extends InterstitialProvider
{
    /**
     * True only between a successful load and the next fetch or show; it is cleared before each
     * load and before each show.
     */
    private boolean m_isAdReady;
    /**
     * Unity placement id; it stays null when the setting is absent or cannot be read, which turns
     * fetchAd, onNetworkInitialized and isInterstitialLoaded into no-ops or false.
     */
    private String m_placement;

    @Override
    public void initialize(Activity activity, JSONObject settingsObject)
    {
        logDebugSecret("initialize with: " + settingsObject.toString());
        // Without the key the placement stays null, so this provider never reports initialized or
        // loaded.
        if (settingsObject.has("interstitial_zone"))
        {
            try
            {
                // A failure reading the value is logged below and leaves m_placement null rather
                // than propagating out of initialize.
                m_placement = settingsObject.getString("interstitial_zone");
            }
            catch (Throwable throwable)
            {
                logError("error initializing: " + throwable.toString(), throwable);
            }
        }
        else
        {
            logDebug("not initialized");
        }
    }

    public void onNetworkInitialized()
    {
        // With no placement nothing is reported, so a network that starts up never announces an
        // unconfigured provider.
        if (m_placement != null)
        {
            onInterstitialInitialized();
        }
    }

    @Override
    public void fetchAd()
    {
        try
        {
            if (m_placement != null)
            {
                logDebug("fetchAd");
                // Cleared before the load starts so isInterstitialLoaded reads false for the whole
                // loading period, even if an earlier ad was ready.
                m_isAdReady = false;
                onInterstitialLoading();
                UnityAds.load(m_placement, new IUnityAdsLoadListener()
                {
                    @Override
                    public void onUnityAdsAdLoaded(String placement)
                    {
                        try
                        {
                            logDebug("onUnityAdsAdLoaded for placement: " + placement);
                            // Set before onInterstitialLoaded so any code reacting to that
                            // callback already sees isInterstitialLoaded return true.
                            m_isAdReady = true;
                            onInterstitialLoaded();
                        }
                        catch (Throwable ignored)
                        {
                        }
                    }

                    @Override
                    public void onUnityAdsFailedToLoad(String placement, UnityAds.UnityAdsLoadError error, String message)
                    {
                        try
                        {
                            logDebug("onUnityAdsFailedToLoad for placement: " + placement);
                            m_isAdReady = false;
                            // A failed load leaves the flag false; a further fetchAd call is
                            // needed to try again.
                            onInterstitialFailedToLoad();
                        }
                        catch (Throwable ignored)
                        {
                        }
                    }
                });
            }
        }
        catch (Throwable throwable)
        {
            logError("error in fetchAd: " + throwable.toString(), throwable);
        }
    }

    @Override
    public void showInterstitial(final Activity activity)
    {
        // Work runs on the UI thread, so the outcome reaches the caller only through the
        // onInterstitial callbacks, never through a return value.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (m_isAdReady)
                    {
                        logDebug("show ad now");
                        // The ad is marked used before Unity is asked to show it, so a second show
                        // call fails at once until fetchAd loads a new ad.
                        m_isAdReady = false;
                        onInterstitialConsumed();
                        UnityAds.show(activity, m_placement, new UnityAdsShowOptions(), new IUnityAdsShowListener()
                        {
                            @Override
                            public void onUnityAdsShowFailure(String placement, UnityAds.UnityAdsShowError error,
                                                              String message)
                            {
                                try
                                {
                                    // Events for other placements are ignored; a failure is
                                    // reported only when Unity also supplies an error value.
                                    if (placement != null & m_placement != null && placement.equals(m_placement) &&
                                            error != null)
                                    {
                                        logDebug("onUnityAdsShowFailure: " + placement + ", error: " +
                                                error.toString());
                                        onInterstitialFailedToShow();
                                    }
                                }
                                catch (Throwable ignored)
                                {
                                }
                            }

                            @Override
                            public void onUnityAdsShowStart(String placement)
                            {
                                try
                                {
                                    if (placement != null & m_placement != null && placement.equals(m_placement))
                                    {
                                        logDebug("onUnityAdsShowStart: " + placement);
                                        onInterstitialOpened();
                                    }
                                }
                                catch (Throwable ignored)
                                {
                                }
                            }

                            @Override
                            public void onUnityAdsShowClick(String placement)
                            {
                                try
                                {
                                    if (placement != null & m_placement != null && placement.equals(m_placement))
                                    {
                                        logDebug("onUnityAdsShowClick: " + placement);
                                        onInterstitialTapped();
                                    }
                                }
                                catch (Throwable ignored)
                                {
                                }
                            }

                            @Override
                            public void onUnityAdsShowComplete(String placement,
                                                               UnityAds.UnityAdsShowCompletionState state)
                            {
                                try
                                {
                                    if (placement != null & m_placement != null && placement.equals(m_placement))
                                    {
                                        logDebug("onUnityAdsShowComplete: " + placement + ", state: " +
                                                state.toString());
                                        // Closed is reported whatever the completion state,
                                        // whether the ad was watched to the end or skipped.
                                        onInterstitialClosed();
                                    }
                                }
                                catch (Throwable ignored)
                                {
                                }
                            }
                        });
                    }
                    else
                    {
                        // Also reached when the placement is null, because m_isAdReady can only
                        // become true after a load of a set placement.
                        logDebug("no ad available for '" + m_placement + "'");
                        onInterstitialFailedToShow();
                    }
                }
                catch (Throwable throwable)
                {
                    logError("error in showInterstitial: " + throwable.toString(), throwable);
                    // Any exception while showing is logged and also reported as a show failure,
                    // so the caller still gets a terminal callback.
                    onInterstitialFailedToShow();
                }
            }
        });
    }

    @Override
    public String getId()
    {
        // The same id is returned by the rewarded provider, so both Unity formats share one
        // network id.
        return "unity";
    }

    @Override
    public boolean isInterstitialLoaded()
    {
        try
        {
            // A null placement yields false whatever the flag holds.
            if (m_placement != null)
            {
                return m_isAdReady;
            }
        }
        catch (Throwable ignored)
        {
        }
        return false;
    }
}
