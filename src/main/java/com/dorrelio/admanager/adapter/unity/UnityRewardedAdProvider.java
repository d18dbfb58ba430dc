/*
 * Adapts Unity Ads rewarded video to the RewardedAdProvider callback model. initialize takes the
 * placement id from the "rewarded_zone" setting, and onNetworkInitialized reports readiness only
 * when that id exists. fetchAd loads the placement and the load listener sets or clears
 * m_isAdReady. showRewardedAd, on the UI thread, uses up that flag, shows the ad and turns Unity
 * show events into opened, tapped, reward, closed and failed callbacks. The reward is granted only
 * when Unity reports a completed view, and it is always reported before the close.
 */
package com.dorrelio.admanager.adapter.unity;

import android.app.Activity;

import com.dorrelio.admanager.provider.RewardedAdProvider;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;

import org.json.JSONObject;

public class UnityRewardedAdProvider extends RewardedAdProvider
{
    /**
     * True only between a successful load and the next fetch or show, and cleared before each of
     * them.
     */
    private boolean m_isAdReady;
    /**
     * Unity placement id; it stays null when the setting is missing or unreadable, and then no
     * load is started and no readiness is reported.
     */
    private String m_placement;

    @Override
    public void initialize(Activity activity, JSONObject settingsObject)
    {
        logDebugSecret("initialize with: " + settingsObject.toString());
        // With the key absent the provider is left unconfigured, and every later call sees a null
        // placement.
        if (settingsObject.has("rewarded_zone"))
        {
            try
            {
                // A read failure is logged and leaves m_placement null instead of escaping
                // initialize.
                m_placement = settingsObject.getString("rewarded_zone");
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
        // An unconfigured provider stays silent when the network finishes starting.
        if (m_placement != null)
        {
            onRewardedAdInitialized();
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
                // Cleared before loading so isRewardedAdLoaded reports false while the request is
                // in flight, even if an older ad was ready.
                m_isAdReady = false;
                onRewardedAdLoading();
                UnityAds.load(m_placement, new IUnityAdsLoadListener()
                {
                    @Override
                    public void onUnityAdsAdLoaded(String placement)
                    {
                        try
                        {
                            logDebug("onUnityAdsAdLoaded for placement: " + placement);
                            // Set before onRewardedAdLoaded so listeners of that callback already
                            // observe the ad as loaded.
                            m_isAdReady = true;
                            onRewardedAdLoaded();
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
                            // After a failed load the flag stays false until another fetchAd
                            // succeeds.
                            onRewardedAdFailedToLoad();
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
    public void showRewardedAd(final Activity activity)
    {
        // The show path runs on the UI thread, and its result is delivered only through the
        // onRewardedAd callbacks.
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
                        // The ad is used up before show, so a repeated call fails until a new
                        // fetchAd completes, and the show-request callback follows the consume
                        // callback.
                        m_isAdReady = false;
                        onRewardedAdConsumed();
                        onRewardedAdShowRequest();
                        UnityAds.show(activity, m_placement, new UnityAdsShowOptions(), new IUnityAdsShowListener()
                        {
                            @Override
                            public void onUnityAdsShowFailure(String placement, UnityAds.UnityAdsShowError error,
                                                              String message)
                            {
                                try
                                {
                                    // Only events for this provider's own placement are forwarded;
                                    // others are ignored.
                                    if (placement != null & m_placement != null && placement.equals(m_placement))
                                    {
                                        logDebug("onUnityAdsShowFailure: " + placement + ", error: " +
                                                error.toString());
                                        onRewardedAdFailedToShow();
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
                                        onRewardedAdOpened();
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
                                        onRewardedAdTapped();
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
                                        // Only a COMPLETED state grants the reward; a SKIPPED view
                                        // goes straight to the close callback with no reward.
                                        if (UnityAds.UnityAdsShowCompletionState.COMPLETED == state)
                                        {
                                            onRewardGranted();
                                        }
                                        // Close is reported after any reward decision, for both
                                        // completed and skipped views.
                                        onRewardedAdClosed();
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
                        // Also covers a null placement, because the flag can only be set by a load
                        // of a configured placement.
                        logDebug("no ad available for '" + m_placement + "'");
                        onRewardedAdFailedToShow();
                    }
                }
                catch (Throwable throwable)
                {
                    logError("error in showRewardedAd: " + throwable.toString(), throwable);
                    // Exceptions are logged and turned into a show failure so the caller always
                    // gets a final callback.
                    onRewardedAdFailedToShow();
                }
            }
        });
    }

    @Override
    public String getId()
    {
        // Shares the "unity" id with the interstitial provider.
        return "unity";
    }

    @Override
    public boolean isRewardedAdLoaded()
    {
        try
        {
            // Without a placement the answer is false regardless of the flag.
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
