/*
 * Defines the contract that attribution backends implement and holds the single shared instance.
 * getInstance creates a SingularAttributionManager on first use. onApplicationCreate hands the
 * Application to that instance's init and logs any failure instead of propagating it. Callers
 * reach the backend's consent and report methods through getInstance.
 */
package com.dorrelio.admanager.attribution;

import android.app.Activity;
import android.app.Application;

import com.michaelflisar.gdprdialog.GDPRNetwork;
import com.dorrelio.admanager.utils.Log;
import com.dorrelio.admanager.worker.Worker;

/**
 * AttributionManager - handles initialization of attribution service(s) such as singular or appsflyer
 */
public abstract class AttributionManager extends Worker
{
	private static final String TAG = "AttributionManager";
	
	protected abstract void init(Application application);
	public abstract GDPRNetwork getAttributionProviderNetwork(Activity activity);
	public abstract void setUserConsent(Activity activity, boolean userConsent);
	public abstract void reportPurchaseForAttribution(Activity activity, String productSKU, String currencyCode, double purchaseSpend, String productType, String transactionToken);
	public abstract void reportEventForAttribution(Activity activity, String eventName);
	public abstract void reportEventWithDataForAttribution(Activity activity, String eventName, int value);
	
	/**
	 * Created lazily with no locking. Every call after the first returns the same object.
	 */
	private static AttributionManager m_singleton = null;
	
	public static AttributionManager getInstance()
	{
		if (m_singleton == null)
        {
            m_singleton = new SingularAttributionManager();
		}
		return m_singleton;
	}//getInstance
	
    /*
        onApplicationCreate() - initializes the attribution provider; always returns false
     */
    public static boolean onApplicationCreate(Application application)
    {
		try
		{
			AttributionManager.getInstance().init(application);
		}
		catch(Throwable ex)
		{
			Log.e(TAG, "error in onApplicationCreate: " + ex.toString(), ex);
		}
		return false;
	}//onApplicationCreate
	
}//class AttributionManager
