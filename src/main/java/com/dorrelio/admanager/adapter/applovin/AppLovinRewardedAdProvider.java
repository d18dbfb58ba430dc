/*
 * Wraps an AppLovin MAX rewarded ad and maps its load, display, click, reward and revenue events
 * onto the RewardedAdProvider callbacks. It follows the same sequence as the interstitial
 * provider. setSdkInstance is called from the core provider, then initialize enables the
 * configured ad unit, then onNetworkInitialized obtains the MaxRewardedAd. After that, fetchAd
 * attaches listeners and loads, and showRewardedAd displays on the UI thread. A reward is
 * signalled only through onUserRewarded; video start and completion are just logged.
 */
package com.dorrelio.admanager.adapter.applovin;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.admanager.provider.RewardedAdProvider;

import org.json.JSONObject;

public class AppLovinRewardedAdProvider extends RewardedAdProvider
{
    private AppLovinSdk m_sdk;
    private MaxRewardedAd m_appLovinAd;
    private String m_adUnit;
    /**
     * True only if initialize saw both a rewarded ad unit and an SDK, which also means m_adUnit is
     * non-null in onNetworkInitialized, since that method checks only this flag.
     */
    private boolean m_enabled;
    private Activity m_activity;


    @Override
    public void initialize(Activity activity, JSONObject providerConfig)
    {
        logDebugSecret("initialize with: " + providerConfig.toString());

        if (providerConfig.has("rewarded_adunit"))
        {
            try
            {
                m_adUnit = providerConfig.getString("rewarded_adunit");
                // Without an SDK instance the ad unit is stored but the provider stays disabled,
                // so onNetworkInitialized creates nothing.
                if (m_adUnit != null && m_sdk != null)
                {
                    m_activity = activity;

                    m_enabled = true;
                }
            }
            catch (Throwable e)
            {
                logError("error initializing: " + e.toString(), e);
            }
        }
        else
        {
            logDebug("not initialized");
        }
    }


    public void onNetworkInitialized()
    {
        if (m_enabled)
        {
            logDebug("onNetworkInitialized");

            try
            {
                // The ad object comes from MaxRewardedAd.getInstance for the configured unit and
                // activity, rather than from a constructor as in the interstitial provider.
                m_appLovinAd = MaxRewardedAd.getInstance(m_adUnit, m_activity);

                onRewardedAdInitialized();
            }
            catch (Throwable e)
            {
                logError("error initializing: " + e.toString(), e);
            }
        }
    }


    @Override
    public void fetchAd()
    {
        try
        {
            // Relies on onNetworkInitialized having set m_appLovinAd; otherwise the listener calls
            // below end in the catch, after onRewardedAdLoading has already been reported.
            if (m_sdk != null && m_activity != null)
            {
                logDebug("fetchAd");

                onRewardedAdLoading();

                // Listeners are set on every fetch and before loadAd, so no load event arrives
                // before they are attached.
                m_appLovinAd.setRevenueListener(new MaxAdRevenueListener()
                {
                    @Override
                    public void onAdRevenuePaid(MaxAd ad)
                    {
                        ProviderManager.getInstance().getEventListener().onAdRevenuePaid(ad);
                    }
                });

                m_appLovinAd.setListener(new MaxRewardedAdListener()
                {
                    @Override
                    public void onAdLoaded(MaxAd ad)
                    {
                        logDebug("onAdLoaded");

                        onRewardedAdLoaded();
                    }

                    @Override
                    public void onAdLoadFailed(String adUnit, MaxError error)
                    {
                        logDebug("onAdLoadFailed, err: " + error);

                        onRewardedAdFailedToLoad();
                    }

                    // Video start and completion only log; they neither open, close nor reward.
                    @Override
                    public void onRewardedVideoStarted(MaxAd ad)
                    {
                        logDebug("onRewardedVideoStarted");
                    }

                    @Override
                    public void onRewardedVideoCompleted(MaxAd ad)
                    {
                        logDebug("onRewardedVideoCompleted");
                    }

                    @Override
                    public void onUserRewarded(MaxAd ad, MaxReward reward)
                    {
                        logDebug("onUserRewarded");

                        // The only place a reward is granted, whether or not
                        // onRewardedVideoCompleted fired first.
                        onRewardGranted();
                    }

                    @Override
                    public void onAdDisplayed(MaxAd ad)
                    {
                        logDebug("onAdDisplayed");

                        onRewardedAdOpened();
                    }

                    @Override
                    public void onAdHidden(MaxAd ad)
                    {
                        logDebug("onAdHidden");

                        onRewardedAdClosed();
                    }

                    @Override
                    public void onAdClicked(MaxAd ad)
                    {
                        logDebug("onAdClicked");

                        onRewardedAdTapped();
                    }

                    @Override
                    public void onAdDisplayFailed(MaxAd ad, MaxError error)
                    {
                        logDebug("onAdDisplayFailed");

                        // Unlike the interstitial provider, a display failure here is reported as
                        // a failure to show rather than as a close.
                        onRewardedAdFailedToShow();
                    }
                });

                m_appLovinAd.loadAd();

                // Logged after loadAd returns; the load result arrives later through onAdLoaded or
                // onAdLoadFailed.
                logDebug("loading applovin ad");
            }
        }
        catch (Throwable e)
        {
            logError("error in fetchAd: " + e.toString(), e);
        }
    }


    @Override
    public void showRewardedAd(Activity activity)
    {
        // A null activity does nothing and triggers no callback.
        if (activity != null)
        {
            m_activity = activity;

            m_activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        if (m_appLovinAd != null && m_appLovinAd.isReady())
                        {
                            logDebug("show ad now");
                            // Consumed and show-request are reported in that order before showAd,
                            // so both stand even if showAd throws and the catch then reports a
                            // failure to show.
                            onRewardedAdConsumed();
                            onRewardedAdShowRequest();
                            m_appLovinAd.showAd();
                        }
                        else
                        {
                            logDebug("no ad available");
                            // Covers both a missing ad object and one that has not finished
                            // loading.
                            onRewardedAdFailedToShow();
                        }
                    }
                    catch (Throwable e)
                    {
                        logError("error in showRewardedAd: " + e.toString(), e);

                        onRewardedAdFailedToShow();
                    }
                }
            });
        }
    }


    @Override
    public String getId()
    {
        // Matches the id returned by the core and interstitial AppLovin providers.
        return "applovin";
    }


    /**
     * Must be called before initialize, which enables the provider only when an SDK has been set.
     */
    public void setSdkInstance(AppLovinSdk sdk)
    {
        m_sdk = sdk;
    }
}
