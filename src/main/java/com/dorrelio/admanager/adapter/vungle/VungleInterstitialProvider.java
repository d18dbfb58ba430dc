/*
 * Calls are expected in the order initialize, onNetworkInitialized, fetchAd, showInterstitial.
 * Each step reports its outcome to the InterstitialProvider base through the onInterstitial
 * callbacks. Loads finish on Vungle's callbacks while showing runs on the UI thread, and both
 * paths read and write m_isAdReady. onAutoCacheAdAvailable is a second way into the loaded state.
 */
package com.dorrelio.admanager.adapter.vungle;

import android.app.Activity;

import com.dorrelio.admanager.provider.InterstitialProvider;
import com.vungle.warren.AdConfig;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

import org.json.JSONObject;

/**
 * Vungle interstitial for the placement read from "interstitial_placement". While it is null the provider is
 * inert. m_isAdReady is set by a load (or Vungle's auto-cache) and cleared when the ad is shown.
 */
public class VungleInterstitialProvider extends InterstitialProvider
{
	private String m_placement;
	private boolean m_isAdReady;

	@Override
	public void initialize(Activity activity, JSONObject jsonBlock)
	{
		logDebugSecret("initialize with: " + jsonBlock.toString());

		// A missing key leaves m_placement null, which makes onNetworkInitialized and fetchAd do
		// nothing and isInterstitialLoaded return false.
		if (jsonBlock.has("interstitial_placement"))
		{
			try
			{
				m_placement = jsonBlock.getString("interstitial_placement");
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
			onInterstitialInitialized();
		}
	}//onNetworkInitialized

	public void onAutoCacheAdAvailable(String placementId)
	{
		// Only the configured placement counts, and only while not ready, so two auto-cache
		// notices for it report loaded once.
		if (m_placement != null && m_placement.equals(placementId) && !m_isAdReady)
		{
			m_isAdReady = true;
			onInterstitialLoaded();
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
				// Cleared before the request so isInterstitialLoaded is false while the load is in
				// flight.
				m_isAdReady = false;
				onInterstitialLoading();
				Vungle.loadAd(m_placement, new LoadAdCallback()
				{
					@Override
					public void onAdLoad(String placementId)
					{
						logDebug("onAdLoad: " + placementId);
						m_isAdReady = true;
						onInterstitialLoaded();
					}

					@Override
					public void onError(String placementId, VungleException ex)
					{
						logDebug("onError for placement: " + placementId + ", error: " + ex.getMessage());
						m_isAdReady = false;
						onInterstitialFailedToLoad();
					}
				});
			}
		}
		catch(Throwable ex)
		{
			// A throw from loadAd is logged only; no failed-to-load callback follows it.
			logError("error in fetchAd: " + ex.toString(), ex);
		}
	}//fetchAd

	@Override
	public void showInterstitial(final Activity activity)
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Checked on the UI thread, so a load that finishes between the call and this
					// runnable still counts.
					if (m_isAdReady)
					{
						logDebug("show ad now");
						// Marked consumed before playAd, so a second show during playback fails
						// instead of playing the same ad again.
						m_isAdReady = false;
						onInterstitialConsumed();
						Vungle.playAd(m_placement, new AdConfig(), new PlayAdCallback()
						{
							@Override
							public void onAdStart(String placementId)
							{
								logDebug("onAdStart: " + placementId);
								onInterstitialOpened();
							}

							@Override
							public void onAdClick(String placementId)
							{
								logDebug("onAdClick: " + placementId);
								onInterstitialTapped();
							}

							@Override
							public void onAdRewarded(String placementId)
							{
								logDebug("onAdRewarded: " + placementId);
							}

							@Override
							public void onAdEnd(String placementId)
							{
								logDebug("onAdEnd: " + placementId);
								onInterstitialClosed();
							}

							@Override
							public void onError(String placementId, VungleException ex)
							{
								logDebug("onError for placement: " + placementId + ", error: " + ex.getMessage());
								// m_isAdReady stays false after a play error, so another fetchAd
								// is needed before the next show.
								onInterstitialFailedToShow();
							}
						});
					}
					else
					{
						logDebug("no ad available for '" + m_placement + "'");
						onInterstitialFailedToShow();
					}
				}
				catch(Throwable ex)
				{
					logError("error in showInterstitial: " + ex.toString(), ex);
					// A throw from playAd still gives the show request a failure callback.
					onInterstitialFailedToShow();
				}
			}
		});
	}//showInterstitial

	@Override
	public boolean isInterstitialLoaded()
	{
		// Example: after onAdLoad this is true; it turns false as soon as showInterstitial starts
		// to play.
		return m_placement != null && m_isAdReady;
	}//isInterstitialLoaded

	@Override
	public String getId()
	{
		return "vungle";
	}//getId

}//class VungleInterstitialProvider
