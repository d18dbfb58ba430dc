/*
 * The expected order is initialize, onNetworkInitialized, fetchAd, then showRewardedAd, with each
 * step reported to the RewardedAdProvider base through its onRewarded callbacks. Load results
 * arrive on Vungle's callbacks and showing runs on the UI thread, and both touch m_isAdReady.
 * onAutoCacheAdAvailable can also mark an ad loaded without a fetch.
 */
package com.dorrelio.admanager.adapter.vungle;

import android.app.Activity;

import com.dorrelio.admanager.provider.RewardedAdProvider;
import com.vungle.warren.AdConfig;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

import org.json.JSONObject;

/**
 * Vungle rewarded ad for the placement read from "rewarded_placement". While it is null the provider is
 * inert. m_isAdReady is set by a load (or Vungle's auto-cache) and cleared when the ad is shown.
 */
public class VungleRewardedAdProvider extends RewardedAdProvider
{
	private String m_placement;
	private boolean m_isAdReady;

	@Override
	public void initialize(Activity activity, JSONObject jsonBlock)
	{
		logDebugSecret("initialize with: " + jsonBlock.toString());

		// Without the key m_placement stays null and every load or readiness report below is
		// skipped.
		if (jsonBlock.has("rewarded_placement"))
		{
			try
			{
				m_placement = jsonBlock.getString("rewarded_placement");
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

	public void onNetworkInitialized()
	{
		if (m_placement != null)
		{
			onRewardedAdInitialized();
		}
	}//onNetworkInitialized

	public void onAutoCacheAdAvailable(String placementId)
	{
		// Ignores other placements, and repeat notices while an ad is already ready, so loaded is
		// reported once per ad.
		if (m_placement != null && m_placement.equals(placementId) && !m_isAdReady)
		{
			m_isAdReady = true;
			onRewardedAdLoaded();
		}
	}//onAutoCacheAdAvailable

	@Override
	public void fetchAd()
	{
		try
		{
			if (m_placement != null)
			{
				logDebug("fetchAd");
				// Reset first so isRewardedAdLoaded reads false until this load succeeds.
				m_isAdReady = false;
				onRewardedAdLoading();
				Vungle.loadAd(m_placement, new LoadAdCallback()
				{
					@Override
					public void onAdLoad(String placementId)
					{
						logDebug("onAdLoad: " + placementId);
						m_isAdReady = true;
						onRewardedAdLoaded();
					}

					@Override
					public void onError(String placementId, VungleException ex)
					{
						logDebug("onError for placement: " + placementId + ", error: " + ex.getMessage());
						m_isAdReady = false;
						onRewardedAdFailedToLoad();
					}
				});
			}
		}
		catch(Throwable ex)
		{
			// Only logged: a throw from loadAd sends no onRewardedAdFailedToLoad.
			logError("error in fetchAd: " + ex.toString(), ex);
		}
	}//fetchAd

	@Override
	public void showRewardedAd(final Activity activity)
	{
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
						// Cleared before playing, so a second show request during playback is
						// refused.
						m_isAdReady = false;
						onRewardedAdConsumed();
						// Reported after consumed and before playAd is called.
						onRewardedAdShowRequest();
						Vungle.playAd(m_placement, new AdConfig(), new PlayAdCallback()
						{
							@Override
							public void onAdStart(String placementId)
							{
								logDebug("onAdStart: " + placementId);
								onRewardedAdOpened();
							}

							@Override
							public void onAdClick(String placementId)
							{
								logDebug("onAdClick: " + placementId);
								onRewardedAdTapped();
							}

							@Override
							public void onAdRewarded(String placementId)
							{
								logDebug("onAdRewarded: " + placementId);
								// The reward is granted only through this callback; an ad that
								// ends without it grants nothing from this class.
								onRewardGranted();
							}

							@Override
							public void onAdEnd(String placementId)
							{
								logDebug("onAdEnd: " + placementId);
								onRewardedAdClosed();
							}

							@Override
							public void onError(String placementId, VungleException ex)
							{
								logDebug("onError for placement: " + placementId + ", error: " + ex.getMessage());
								// After a play error m_isAdReady is already false, so a new
								// fetchAd is needed.
								onRewardedAdFailedToShow();
							}
						});
					}
					else
					{
						logDebug("no ad available for '" + m_placement + "'");
						onRewardedAdFailedToShow();
					}
				}
				catch(Throwable ex)
				{
					logError("error in showRewardedAd: " + ex.toString(), ex);
					// A throw from playAd still answers the show request with a failure.
					onRewardedAdFailedToShow();
				}
			}
		});
	}//showRewardedAd

	@Override
	public boolean isRewardedAdLoaded()
	{
		// True only between a successful load and the next show.
		return m_placement != null && m_isAdReady;
	}//isRewardedAdLoaded

	@Override
	public String getId()
	{
		return "vungle";
	}//getId

}//class VungleRewardedAdProvider
