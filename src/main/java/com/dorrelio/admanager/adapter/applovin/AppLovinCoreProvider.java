/*
 * Sets up the AppLovin SDK for the ad manager and shares it with an interstitial and a rewarded
 * sub-provider. registerSubProviders creates both sub-providers and registers them with
 * ProviderManager. initialize must come after it, because it hands the SDK instance to those
 * objects and calls their onNetworkInitialized once the SDK reports it is ready. The sub-providers
 * enable themselves only if they already hold the SDK when their own initialize runs, so this
 * class's initialize has to run first. setUserConsent calls made before initialize are ignored,
 * and initialize reads the current consent from ProviderManager instead.
 */
package com.dorrelio.admanager.adapter.applovin;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.applovin.sdk.AppLovinMediationProvider;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;
import com.dorrelio.admanager.provider.CoreProvider;
import com.dorrelio.admanager.provider.ProviderManager;

import org.json.JSONObject;

public class AppLovinCoreProvider extends CoreProvider
{
    private AppLovinSdk m_sdk;
    private AppLovinInterstitialProvider m_interstitialProvider;
    private AppLovinRewardedAdProvider m_rewardedProvider;
    /**
     * Becomes true once initialize has applied the privacy settings, even if the mediation flags
     * below then skip SDK startup; until then setUserConsent does nothing.
     */
    private boolean m_setUserConsent;


    @Override
    public void registerSubProviders()
    {
        m_interstitialProvider = new AppLovinInterstitialProvider();
        ProviderManager.getInstance().registerProvider(m_interstitialProvider);

        m_rewardedProvider = new AppLovinRewardedAdProvider();
        ProviderManager.getInstance().registerProvider(m_rewardedProvider);
    }


    @Override
    public void initialize(final Activity activity, JSONObject providerConfig)
    {
        logDebugSecret("initialize with: " + providerConfig.toString());

        if (providerConfig.has("sdk_key"))
        {
            try
            {
                String key = providerConfig.getString("sdk_key");
                if (key == null)
                    return;

                AppLovinPrivacySettings.setHasUserConsent(ProviderManager.getInstance().getUserConsent(), activity);

                AppLovinPrivacySettings.setIsAgeRestrictedUser(false, activity);
                m_setUserConsent = true;

                boolean dgApplovinMediation = false;
                boolean dgMaxMediation = false;

                try
                {
                    ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);

                    // A missing key reads as 0, so a flag is on only for a non-zero value.
                    dgApplovinMediation = (ai.metaData.getInt("dg_ad_mediation", 0) != 0);
                    dgMaxMediation = (ai.metaData.getInt("dg_max_mediation", 0) != 0);
                }
                catch (Exception e)
                {
                    // no meta data: treat both mediation flags as off
                }

                // Starts the SDK unless dg_ad_mediation is on while dg_max_mediation is off: for
                // example, flags 1 and 0 skip everything below, while 1 and 1, 0 and 0, or 0 and 1
                // all proceed.
                if (!dgApplovinMediation || dgMaxMediation)
                {
                    // The MAX mediation provider is set on the instance obtained from the
                    // activity, before the keyed instance below is fetched.
                    if (dgMaxMediation)
                        AppLovinSdk.getInstance(activity).setMediationProvider(AppLovinMediationProvider.MAX);

                    m_sdk = AppLovinSdk.getInstance(key, new AppLovinSdkSettings(activity.getApplicationContext()), activity.getApplicationContext());

                    // Handed over before initializeSdk so the sub-providers' initialize and
                    // fetchAd checks see a non-null SDK; their ad objects are only created later,
                    // in onNetworkInitialized.
                    m_interstitialProvider.setSdkInstance(m_sdk);
                    m_rewardedProvider.setSdkInstance(m_sdk);

                    m_sdk.initializeSdk(new AppLovinSdk.SdkInitializationListener()
                    {
                        @Override
                        public void onSdkInitialized(AppLovinSdkConfiguration config)
                        {
                            logDebug("onSdkInitialized");

                            m_interstitialProvider.onNetworkInitialized();
                            m_rewardedProvider.onNetworkInitialized();
                        }
                    });
                }
            }
            catch (Throwable e)
            {
                logError("error initializing: " + e.toString(), e);
            }
        }
    }


    @Override
    public void setUserConsent(final Activity activity, boolean userConsent)
    {
        try
        {
            if (m_setUserConsent)
                AppLovinPrivacySettings.setHasUserConsent(userConsent, activity);
        }
        catch (Throwable e)
        {
            logError("error in setUserConsent: " + e.toString(), e);
        }
    }


    @Override
    public String getId()
    {
        return "applovin";
    }
}
