/*
 * Runs AppsFlyer attribution when the application meta-data holds a non-empty appsflyer_api_key.
 * init stores the key and starts tracking. onActivityResume stops tracking whenever
 * ProviderManager reports no consent, and setUserConsent starts or stops tracking to match its
 * flag. m_appsflyerIsTracking records whether start or stop ran last, so each call into
 * AppsFlyerLib happens only on a change. The report methods log events only after init has stored
 * a key.
 */
package com.dorrelio.admanager.attribution;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.michaelflisar.gdprdialog.GDPRDefinitions;
import com.michaelflisar.gdprdialog.GDPRNetwork;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.admanager.utils.Log;

import java.util.HashMap;
import java.util.Map;

public class AppsflyerAttributionManager extends AttributionManager
{
	private static final String TAG = "AppsflyerAttributionManager";
	
	/**
	 * Set only by init when a key is found. While it is null, every consent and report method here
	 * does nothing.
	 */
	private String m_appsflyerAPIKey;
	/**
	 * Guards start and stop. Example: setUserConsent(true) twice calls start once, because the
	 * second call sees the flag already true.
	 */
	private boolean m_appsflyerIsTracking;
	
	/**
	 * init() - starts Appsflyer if an api key is set in the meta-data of the application
	 */
	@Override
	protected void init(Application application)
	{
		String appsflyerAPIKey = null;
		try
		{
			try
			{
				ApplicationInfo applicationInfo = application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
				// A null metaData bundle throws here and is swallowed, leaving the key null so
				// AppsFlyer is not started.
				appsflyerAPIKey = applicationInfo.metaData.getString("appsflyer_api_key");
			}
			catch(Exception ex)
			{
			}
			// Null and empty keys are both treated as not configured.
			if (appsflyerAPIKey != null && (appsflyerAPIKey.length() != 0))            // look for appsflyer_api_key in meta-data of application
			{
				m_appsflyerAPIKey = appsflyerAPIKey;
				// Tracking starts regardless of consent. onActivityResume stops it later if
				// consent is absent.
				m_appsflyerIsTracking = true;
				Log.d(TAG, "Initialize Appsflyer");
				AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener()
				{
					
					@Override
					public void onConversionDataSuccess(Map<String, Object> conversionData)
					{
						try
						{
							for (String attrName : conversionData.keySet())
							{
							}
						}
						catch(Throwable ex)
						{
						}
					}
					
					@Override
					public void onConversionDataFail(String errorMessage)
					{
						Log.d(TAG, "error getting conversion data: " + errorMessage);
					}
					
					@Override
					public void onAppOpenAttribution(Map<String, String> attributionData)
					{
						try
						{
							for (String attrName : attributionData.keySet())
							{
							}
						}
						catch(Throwable ex)
						{
						}
					}
					
					@Override
					public void onAttributionFailure(String error)
					{
						Log.d(TAG, "error in onAttributionFailure: " + error);
					}
				};
				// init registers the key and listener and must precede start.
				AppsFlyerLib.getInstance().init(m_appsflyerAPIKey, conversionListener, application.getApplicationContext());
				AppsFlyerLib.getInstance().start(application);
			}
		}
		catch(Throwable ex)
		{
			Log.e(TAG, "error in init: " + ex.toString(), ex);
		}
	}//init
	
	@Override
	public void onActivityResume(Activity activity)
	{
		String appsflyerAPIKey = null;
		try
		{
			try
			{
				ApplicationInfo applicationInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
				// The key is read again from meta-data here, not taken from m_appsflyerAPIKey.
				appsflyerAPIKey = applicationInfo.metaData.getString("appsflyer_api_key");
			}
			catch(Exception ex)
			{
			}
			if (appsflyerAPIKey != null && (appsflyerAPIKey.length() != 0))
			{
				// This path only stops tracking. Example: with no consent and tracking on,
				// stop(true) runs once and clears the flag, so later resumes skip it. Restarting
				// is left to setUserConsent.
				if (!ProviderManager.getInstance().getUserConsent() && m_appsflyerIsTracking)
				{
					m_appsflyerIsTracking = false;
					AppsFlyerLib.getInstance().stop(true, activity.getApplicationContext());
				}
			}
		}
		catch(Throwable ex)
		{
			Log.e(TAG, "error in onActivityResume: " + ex.toString(), ex);
		}
	}//onActivityResume
	
	@Override
	public GDPRNetwork getAttributionProviderNetwork(Activity activity)
	{
		try
		{
			String appsflyerAPIKey = null;
			try
			{
				ApplicationInfo applicationInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
				appsflyerAPIKey = applicationInfo.metaData.getString("appsflyer_api_key");
			}
			catch(Exception ex)
			{
			}
			if (appsflyerAPIKey != null && (appsflyerAPIKey.length() != 0))
			{
				// The network is chosen by meta-data presence alone, regardless of whether init
				// succeeded. Without a key, or on any error, this returns null.
				return GDPRDefinitions.APPSFLYER;
			}
		}
		catch (Throwable ex)
		{
			Log.e(TAG, "error in getAttributionProviderNetwork: " + ex.toString(), ex);
		}
		return null;
	}//getAttributionProviderNetwork
	
	@Override
	public void setUserConsent(Activity activity, boolean userConsent)
	{
		try
		{
			if (m_appsflyerAPIKey != null)
			{
				// start/stop appsflyer tracking
				if (userConsent)
				{
					if (!m_appsflyerIsTracking)
					{
						m_appsflyerIsTracking = true;
						// Restarts with the Activity's Application, matching the start call made
						// in init.
						AppsFlyerLib.getInstance().start(activity.getApplication());
					}
				}
				else
				{
					if (m_appsflyerIsTracking)
					{
						m_appsflyerIsTracking = false;
						AppsFlyerLib.getInstance().stop(true, activity.getApplicationContext());
					}
				}
			}
		}
		catch(Throwable ex)
		{
			Log.e(TAG, "error in updateUserConsent: " + ex.toString(), ex);
		}
	}//setUserConsent
	
	@Override
	public void reportPurchaseForAttribution(Activity activity, String productSKU, String currencyCode, double purchaseSpend, String productType, String transactionToken)
	{
		try
		{
			if (m_appsflyerAPIKey != null)
			{
				// Revenue, SKU and currency go into the event values. productType and
				// transactionToken are not sent.
				Map<String, Object> eventValue = new HashMap<String, Object>();
				eventValue.put(AFInAppEventParameterName.REVENUE, purchaseSpend);
				eventValue.put(AFInAppEventParameterName.CONTENT_ID, productSKU);
				eventValue.put(AFInAppEventParameterName.CURRENCY, currencyCode);
				AppsFlyerLib.getInstance().logEvent(activity.getApplicationContext(), AFInAppEventType.PURCHASE, eventValue);
			}
		}
		catch(Throwable ex)
		{
			Log.e(TAG, "error in logPurchase: " + ex.toString(), ex);
		}
	}//reportPurchaseForAttribution
	
	@Override
	public void reportEventForAttribution(Activity activity, String eventName)
	{
		try
		{
			if (m_appsflyerAPIKey != null)
			{
				// A plain event is logged with an empty value map.
				Map<String, Object> eventValue = new HashMap<>();
				AppsFlyerLib.getInstance().logEvent(activity.getApplicationContext(), eventName, eventValue);
			}
		}
		catch(Throwable ex)
		{
			Log.e(TAG, "error in reportEventForAttribution: " + ex.toString(), ex);
		}
	}//reportEventForAttribution
	
	@Override
	public void reportEventWithDataForAttribution(Activity activity, String eventName, int value)
	{
		try
		{
			if (m_appsflyerAPIKey != null)
			{
				Map<String, Object> eventValue = new HashMap<>();
				// The int is sent under the key value.
				eventValue.put("value", value);
				AppsFlyerLib.getInstance().logEvent(activity.getApplicationContext(), eventName, eventValue);
			}
		}
		catch(Throwable ex)
		{
			Log.e(TAG, "error in reportEventWithDataForAttribution: " + ex.toString(), ex);
		}
	}//reportEventWithDataForAttribution
	
}//class AppsflyerAttributionManager
