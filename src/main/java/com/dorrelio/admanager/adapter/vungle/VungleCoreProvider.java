/*
 * Connects the Vungle ad SDK to the provider framework. registerSubProviders creates the
 * interstitial and rewarded sub-providers and registers them with the ProviderManager. initialize
 * reads the JSON config, starts the SDK, and forwards its init and auto-cache callbacks to both
 * sub-providers. The callbacks dereference the two sub-provider fields, so registerSubProviders
 * must run before initialize. m_initialized is set once the config holds an app id and a
 * placement, and setUserConsent forwards consent only after that.
 */
package com.dorrelio.admanager.adapter.vungle;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.dorrelio.admanager.provider.CoreProvider;
import com.dorrelio.admanager.provider.ProviderManager;
import com.vungle.warren.InitCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.Vungle.Consent;
import com.vungle.warren.error.VungleException;

import org.json.JSONObject;

public class VungleCoreProvider extends CoreProvider
{
	/**
	 * Set to true once a usable config is seen, even when the mediation flag skips Vungle.init
	 * below.
	 */
	private boolean m_initialized;
	private VungleInterstitialProvider m_interstitialProvider;
	private VungleRewardedAdProvider m_rewardedAdProvider;

	@Override
	public void registerSubProviders()
    {
	    m_interstitialProvider = new VungleInterstitialProvider();
		ProviderManager.getInstance().registerProvider(m_interstitialProvider);
		m_rewardedAdProvider = new VungleRewardedAdProvider();
		ProviderManager.getInstance().registerProvider(m_rewardedAdProvider);
	}//registerSubproviders
	
	@Override
	public void initialize(Activity activity, JSONObject jsonBlock)
    {
		logDebugSecret("initialize with: " + jsonBlock.toString());
		
		// Without app_id nothing is started. JSON errors in the block below are caught by the
		// Throwable handler and logged.
		if (jsonBlock.has("app_id"))
		{
			try
			{
				String appId = jsonBlock.getString("app_id");
				if (appId != null)
				{
					// At least one of the two placement keys must be present. Their values are not
					// read here.
					if (jsonBlock.has("interstitial_placement") ||
					    jsonBlock.has("rewarded_placement"))
					{
						m_initialized = true;
                        boolean mediation = false;
                        try
						{
                            // A missing metaData bundle throws here and is swallowed, leaving
                            // mediation false. A nonzero dg_ad_mediation skips both Vungle.init
                            // and the consent update.
                            ApplicationInfo applicationInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
                            mediation = (applicationInfo.metaData.getInt("dg_ad_mediation", 0) != 0);
                        }
						catch(Exception ex)
						{
                            // no meta-data: treat as not mediated
						}
						if (!mediation)
						{
							// Only onSuccess tells the sub-providers the network is ready. onError
							// only logs, so the sub-providers receive no failure signal.
							Vungle.init(appId, activity.getApplicationContext(), new InitCallback()
							{
								@Override
								public void onSuccess()
								{
									logDebug("init: onSuccess");
									m_interstitialProvider.onNetworkInitialized();
									m_rewardedAdProvider.onNetworkInitialized();
								}
								
								@Override
								public void onError(VungleException e)
								{
									logDebug("init: onFailure with error: " + e.getMessage());
								}
								
								@Override
								public void onAutoCacheAdAvailable(String placementId)
								{
									logDebug("onAutoCacheAdAvailable: " + placementId);     // pass this into our ad instances so they can can know if they're ready
									m_interstitialProvider.onAutoCacheAdAvailable(placementId);
									m_rewardedAdProvider.onAutoCacheAdAvailable(placementId);
								}
							});
							// The first consent value comes from ProviderManager's stored flag.
							// Later changes arrive through setUserConsent.
							if (ProviderManager.getInstance().getUserConsent())
							{
								Vungle.updateConsentStatus(Consent.OPTED_IN, "1.0.0");
							}
							else
							{
								Vungle.updateConsentStatus(Consent.OPTED_OUT, "1.0.0");
							}
						}
					}
					else
					{
						logDebug("no placements configured");
					}
				}
			}
			catch(Throwable ex)
			{
				logError("error initializing: " + ex.toString(), ex);
			}
		}
		else
		{
			logDebug("not initialized");
		}
	}//initialize
	
	@Override
	public void setUserConsent(Activity activity, boolean userConsent)
	{
		try
		{
			// Consent changes arriving before initialize has accepted a config are dropped, not
			// queued.
			if (!m_initialized)
				return;
			
			if (userConsent)
			{
				Vungle.updateConsentStatus(Consent.OPTED_IN, "1.0.0");
			}
			else
			{
				Vungle.updateConsentStatus(Consent.OPTED_OUT, "1.0.0");
			}
		}
		catch(Throwable ex)
		{
			logError("error in setUserConsent: " + ex.toString(), ex);
		}
	}//setUserConsent
	
	@Override
	public String getId()
	{
		return "vungle";
	}//getId
	
}//class VungleCoreProvider
