/*
 * The two sub-providers are built and stored by registerSubProviders. initialize hands this object
 * to UnityCommon as the listener, and onUnityInitialized relays readiness through the stored
 * fields. registerSubProviders therefore has to run before Unity Ads finishes starting. Consent is
 * passed to the same UnityCommon singleton that the other Unity core providers use.
 */
package com.dorrelio.admanager.adapter.unity;

import android.app.Activity;

import com.dorrelio.admanager.provider.CoreProvider;
import com.dorrelio.admanager.provider.ProviderManager;

import org.json.JSONObject;

/**
 * Starts Unity Ads through UnityCommon with the "game_id" of its keys and tells its interstitial
 * and rewarded providers once Unity Ads is ready.
 */
public class UnityBackfillCoreProvider extends CoreProvider implements UnityCommon.UnityCommonInitListener
{
    /**
     * Set by registerSubProviders and read by onUnityInitialized; both must be set before that
     * callback.
     */
    private UnityBackfillInterstitialProvider m_interstitialProvider;
    private UnityBackfillRewardedAdProvider m_rewardedAdProvider;


    @Override
    public void registerSubProviders()
    {
        m_interstitialProvider = new UnityBackfillInterstitialProvider();
        ProviderManager.getInstance().registerProvider(m_interstitialProvider);

        m_rewardedAdProvider = new UnityBackfillRewardedAdProvider();
        ProviderManager.getInstance().registerProvider(m_rewardedAdProvider);
    }


    @Override
    public void initialize(Activity activity, JSONObject providerConfig)
    {
        logDebugSecret("initialize with: " + providerConfig.toString());

        // A config without "game_id" starts nothing, so onUnityInitialized never comes through
        // this provider.
        if (providerConfig.has("game_id"))
        {
            try
            {
                UnityCommon.getInstance().initializeWithCoreProvider(activity, providerConfig.getString("game_id"), this);
            }
            catch (Throwable e)
            {
                // Errors from reading the id or from UnityCommon are only logged.
                logError("error initializing: " + e.toString(), e);
            }
        }
        else
        {
            logDebug("not initialized");
        }
    }


    @Override
    public void onUnityInitialized()
    {
        logDebug("onUnityInitialized");

        m_interstitialProvider.onNetworkInitialized();
        m_rewardedAdProvider.onNetworkInitialized();
    }


    @Override
    public void setUserConsent(Activity activity, boolean userConsent)
    {
        UnityCommon.getInstance().setUserConsent(activity, userConsent);
    }


    @Override
    public String getId()
    {
        return "unity_backfill";
    }
}
