/*
 * Wraps an AppLovin MAX interstitial ad and translates its events into the InterstitialProvider
 * callbacks. The core provider supplies the SDK through setSdkInstance. initialize then enables
 * the configured ad unit only if that SDK is already present, and onNetworkInitialized creates the
 * MaxInterstitialAd once the SDK is ready. fetchAd attaches revenue and event listeners and starts
 * a load, and showInterstitial shows the loaded ad on the UI thread or reports a failure to show.
 * The activity kept by initialize is later replaced by the one given to showInterstitial.
 */
package com.dorrelio.admanager.adapter.applovin;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.dorrelio.admanager.provider.InterstitialProvider;
import com.dorrelio.admanager.provider.ProviderManager;

import org.json.JSONObject;

public class AppLovinInterstitialProvider extends InterstitialProvider
{
    private AppLovinSdk m_sdk;
    private MaxInterstitialAd m_appLovinAd;
    private String m_adUnit;
    /**
     * Set only when initialize found both an ad unit and an SDK instance; onNetworkInitialized
     * does nothing while it is false.
     */
    private boolean m_enabled;
    private Activity m_activity;


    @Override
    public void initialize(Activity activity, JSONObject providerConfig)
    {
        logDebugSecret("initialize with: " + providerConfig.toString());

        if (providerConfig.has("interstitial_adunit"))
        {
            try
            {
                m_adUnit = providerConfig.getString("interstitial_adunit");
                // m_adUnit keeps the configured value even when the SDK is missing, but the
                // provider then stays disabled.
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
        if (m_enabled && m_adUnit != null)
        {
            logDebug("onNetworkInitialized");

            try
            {
                // A new ad object is created on each call; listeners are attached later by
                // fetchAd, not here.
                m_appLovinAd = new MaxInterstitialAd(m_adUnit, m_activity);

                onInterstitialInitialized();
            }
            catch (Throwable e)
            {
                logError("error in onNetworkInitialized: " + e.toString(), e);
            }
        }
    }


    @Override
    public void fetchAd()
    {
        try
        {
            // Checks the SDK and activity but relies on onNetworkInitialized having created
            // m_appLovinAd; without it the listener calls below end in the catch, after
            // onInterstitialLoading has already been reported.
            if (m_sdk != null && m_activity != null)
            {
                logDebug("fetchAd");

                onInterstitialLoading();

                // Listeners are set again on every fetch and before loadAd, so the load result
                // cannot arrive before they are in place.
                m_appLovinAd.setRevenueListener(new MaxAdRevenueListener()
                {
                    @Override
                    public void onAdRevenuePaid(MaxAd ad)
                    {
                        // Revenue events go to the app-wide event listener held by
                        // ProviderManager, not to this provider's callbacks.
                        ProviderManager.getInstance().getEventListener().onAdRevenuePaid(ad);
                    }
                });

                m_appLovinAd.setListener(new MaxAdListener()
                {
                    @Override
                    public void onAdLoaded(MaxAd ad)
                    {
                        logDebug("onAdLoaded");

                        onInterstitialLoaded();
                    }


                    @Override
                    public void onAdLoadFailed(String adUnit, MaxError error)
                    {
                        logDebug("onAdLoadFailed: " + error);

                        onInterstitialFailedToLoad();
                    }

                    @Override
                    public void onAdDisplayed(MaxAd ad)
                    {
                        logDebug("adDisplayed");

                        onInterstitialOpened();
                    }

                    @Override
                    public void onAdHidden(MaxAd ad)
                    {
                        logDebug("onAdHidden");

                        onInterstitialClosed();
                    }

                    @Override
                    public void onAdClicked(MaxAd ad)
                    {
                        logDebug("adClicked");

                        onInterstitialTapped();
                    }

                    @Override
                    public void onAdDisplayFailed(MaxAd ad, MaxError error)
                    {
                        // A display failure is reported through the same close callback as
                        // onAdHidden, not as a failure to show.
                        logDebug("adHidden");

                        onInterstitialClosed();
                    }
                });

                // Load the ad
                m_appLovinAd.loadAd();
            }
        }
        catch (Throwable e)
        {
            logError("error in fetchAd: " + e.toString(), e);
        }
    }


    @Override
    public void showInterstitial(Activity activity)
    {
        // A null activity does nothing and triggers no callback.
        if (activity != null)
        {
            m_activity = activity;

            // The readiness check and the show both run on the UI thread of the given activity.
            m_activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        if (m_appLovinAd != null && m_appLovinAd.isReady())
                        {
                            logDebug("show ad now");
                            // Consumption is reported before showAd, so it still stands if showAd
                            // throws and the catch reports a failure to show.
                            onInterstitialConsumed();
                            m_appLovinAd.showAd();
                        }
                        else
                        {
                            logDebug("no ad available");
                            onInterstitialFailedToShow();
                        }
                    }
                    catch (Throwable e)
                    {
                        logError("error in showInterstitial: " + e.toString(), e);

                        onInterstitialFailedToShow();
                    }
                }
            });
        }

    }


    @Override
    public String getId()
    {
        // All three AppLovin classes here return this same id.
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
