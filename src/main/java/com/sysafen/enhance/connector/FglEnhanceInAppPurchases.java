/*
 * Static bridge for in-app purchases. When FglEnhance reports the app as enhanced, commands go out
 * as "com.sysafen.INVOKE" broadcasts and results come back as event types through
 * onReceiveEnhanceEvent. Otherwise a dialog stands in for the store and feeds the answer back
 * through FglEnhance.onReceiveEnhanceEvent. Only one pending purchase callback and one pending
 * consume callback are held; a new request replaces the old one, and a result takes and clears it
 * under m_syncObject. Product data arrives as JSON per sdk id and is cached for the price and
 * ownership queries.
 */
package com.sysafen.enhance.connector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class FglEnhanceInAppPurchases
{
	static final String TAG = "FglEnhanceInAppPurchases";
	
	public interface PurchaseCallback
	{
		public void onPurchaseSuccess();
		public void onPurchaseFailed();
	}
	
	public interface ConsumeCallback
	{
		public void onConsumeSuccess();
		public void onConsumeFailed();
	}
	
	/**
	 * Set to true only by the "onIAPAvailable" event and never reset in this class.
	 */
	static private boolean iapIsSupported = false;
	
	static private PurchaseCallback m_purchaseCallbacks = null;
	static private ConsumeCallback m_consumeCallbacks = null;
	
	/**
	 * Guards the two callback fields and writes to the product cache.
	 */
	static Object m_syncObject = new Object();
	
	/**
	 * Maps an sdk id to a JSON object whose keys are SKUs and whose values are product objects,
	 * which may hold "localisedPrice" and "itemCount".
	 */
	static private Map<String, JSONObject> m_allProductsCacheMap = new HashMap<String, JSONObject>();
	
	/**
	 * When the app is not enhanced this reports true, so callers can use the simulated dialog
	 * path.
	 */
	static public boolean isSupported()
	{
		if(FglEnhance.isEnhanced())
			return iapIsSupported;
		else
			return true;
	}
	
	static public void attemptPurchase(String sku, PurchaseCallback callbacks) 
	{
		synchronized(m_syncObject)
		{
			// The callback is stored before dispatch, so even the immediate onPurchaseFailed below
			// finds it and clears it.
			m_purchaseCallbacks = callbacks;
		}
		
		final Activity activity = FglEnhance.getActivity();
		
		if(FglEnhance.isEnhanced())
		{
			if(FglEnhanceInAppPurchases.isSupported())
				activity.sendBroadcast(new Intent("com.sysafen.INVOKE").putExtra("command", "IAPAttemptPurchase").putExtra("sku", sku));
			else
				onPurchaseFailed();
		}
		else
		{
			final BroadcastReceiver receiver = FglEnhance.getReceiver();
			
			Log.d(TAG, "app not enhanced, simulate in-app purchase");
			// The dialog must be built on the UI thread. Either answer is handed on with the same
			// eventType extra that a real result would carry.
			activity.runOnUiThread(new Runnable() 
			{
				public void run()
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		            builder.setTitle("App not enhanced")
		                   .setMessage("Do you want to simulate a purchase?")
		                   .setPositiveButton("Yes", new DialogInterface.OnClickListener() 
		                   {
		                       public void onClick(DialogInterface dialog, int id) 
		                       {
		                    	   dialog.cancel();
		                    	   FglEnhance.onReceiveEnhanceEvent(activity, receiver, new Intent().putExtra("eventType", "onIAPPurchaseSuccess"));
		                       }
		                   })
		                   .setNegativeButton("No", new DialogInterface.OnClickListener() 
		                   {
		                       public void onClick(DialogInterface dialog, int id) 
		                       {
		                    	   dialog.cancel();
		                    	   FglEnhance.onReceiveEnhanceEvent(activity, receiver, new Intent().putExtra("eventType", "onIAPPurchaseFailed"));
		                       }
		                   });
		            
		            builder.create().show();
				}
			});
		}
	}
	
	/**
	 * Mirrors attemptPurchase for consumption, using the consume callback slot and the
	 * "IAPConsume" command.
	 */
	static public void consume(String sku, ConsumeCallback callbacks)
	{
		synchronized(m_syncObject)
		{
			m_consumeCallbacks = callbacks;
		}
		
		final Activity activity = FglEnhance.getActivity();
		
		if(FglEnhance.isEnhanced())
		{
			if(FglEnhanceInAppPurchases.isSupported())
				activity.sendBroadcast(new Intent("com.sysafen.INVOKE").putExtra("command", "IAPConsume").putExtra("sku", sku));
			else
				onConsumeFailed();
		}
		else
		{
			final BroadcastReceiver receiver = FglEnhance.getReceiver();
			
			Log.d(TAG, "app not enhanced, simulate in-app consumption");
			activity.runOnUiThread(new Runnable() 
			{
				public void run()
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		            builder.setTitle("App not enhanced")
		                   .setMessage("Do you want to simulate a consumption?")
		                   .setPositiveButton("Yes", new DialogInterface.OnClickListener() 
		                   {
		                       public void onClick(DialogInterface dialog, int id) 
		                       {
		                    	   dialog.cancel();
		                    	   FglEnhance.onReceiveEnhanceEvent(activity, receiver, new Intent().putExtra("eventType", "onIAPConsumeSuccess"));
		                       }
		                   })
		                   .setNegativeButton("No", new DialogInterface.OnClickListener() 
		                   {
		                       public void onClick(DialogInterface dialog, int id) 
		                       {
		                    	   dialog.cancel();
		                    	   FglEnhance.onReceiveEnhanceEvent(activity, receiver, new Intent().putExtra("eventType", "onIAPConsumeFailed"));
		                       }
		                   });
		            
		            builder.create().show();
				}
			});
		}
	}
	
	// Get the localized price for a given in-app product
	static public String getDisplayPrice(String sku, String defaultPrice)
	{
		// When no sdk cache holds the SKU, the lookup returns null, the call on it throws, and the
		// catch leaves defaultPrice as the result.
		String localizedPrice = defaultPrice;
		try
		{
			// Iterate the cache map to see if we have the product for the SDK you want
			JSONObject cachedJSONProduct = getProductJsonFromCache(sku);
			
			// check if the product has a localised price
			if(cachedJSONProduct.has("localisedPrice"))
				localizedPrice = cachedJSONProduct.getString("localisedPrice");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return localizedPrice;
	}
	
	static public boolean isItemOwned(String sku)
	{
		// An item counts as owned only when its cached itemCount is above zero; a missing product
		// or missing count gives 0.
		return getOwnedItemCount(sku) > 0;
	}
	
	static public int getOwnedItemCount(String sku)
	{
		try
		{
			// Iterate the cache map to see if we have the product for the SDK you want
			JSONObject cachedJSONProduct = getProductJsonFromCache(sku);
			
			// check if the product has an item count
			if(cachedJSONProduct != null && cachedJSONProduct.has("itemCount"))
				return cachedJSONProduct.getInt("itemCount");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * Returns the first sdk entry that contains the SKU. HashMap order is unspecified, so if
	 * several sdks list the same SKU, which one wins is not defined. It reads without taking
	 * m_syncObject.
	 */
	private static JSONObject getProductJsonFromCache(String sku)
	{
		Set<String> sdkIds = m_allProductsCacheMap.keySet();
		// Iterate the cache map to see if we have the product for the SDK you want
		try
		{			
			for (String sdkId : sdkIds) 
			{
				// check if the product is available inside the JSON you have for the SDK
				if(!m_allProductsCacheMap.get(sdkId).has(sku))
					continue;
						
				return m_allProductsCacheMap.get(sdkId).getJSONObject(sku);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Dispatches on eventType; types not listed here are ignored.
	 */
	protected static void onReceiveEnhanceEvent(Context context, Intent intent, String eventType)
	{
		if(eventType.equals("onIAPAvailable"))
		{
			iapIsSupported = true;
		}
		else if(eventType.equals("onIAPPurchaseSuccess"))
		{
			PurchaseCallback callbacks = null;
	
			synchronized(m_syncObject)
			{
				// Taking and clearing the callback under the lock makes each callback fire at most
				// once; it is then invoked outside the lock.
				callbacks = m_purchaseCallbacks;
				m_purchaseCallbacks = null;
			}
			
			if(callbacks != null)
				callbacks.onPurchaseSuccess();
			
			// The native event is sent whether or not a Java callback was pending.
			if(FglEnhance.m_isJNIEnabled)
				fglenhancejni.onEnhanceEvent(FglEnhance.JNIEventType.ENHANCE_EVENT_PURCHASE_SUCCEEDED.value, null, 0,0,0);
		}
		else if(eventType.equals("onIAPPurchaseFailed"))
		{
			onPurchaseFailed();
		}
		else if(eventType.equals("onIAPConsumeSuccess"))
		{
			ConsumeCallback callbacks = null;
	
			synchronized(m_syncObject)
			{
				callbacks = m_consumeCallbacks;
				m_consumeCallbacks = null;
			}
			
			if(callbacks != null)
				callbacks.onConsumeSuccess();
			
			if(FglEnhance.m_isJNIEnabled)
				fglenhancejni.onEnhanceEvent(FglEnhance.JNIEventType.ENHANCE_EVENT_CONSUME_SUCCEEDED.value, null, 0,0,0);
		}
		else if(eventType.equals("onIAPConsumeFailed"))
		{
			onConsumeFailed();
		}
		else if(eventType.equals("onIAPAllProductsCache"))
		{
			synchronized(m_syncObject) 
			{
				// Each sdk id's cache is replaced as a whole. If the JSON does not parse, put is
				// skipped and the previous entry for that id stays.
				String allProductsValue = intent.getStringExtra("allProductsCache");
				String sdkId = intent.getStringExtra("sdkId");
				
				try
				{
					m_allProductsCacheMap.put(sdkId, new JSONObject(allProductsValue));
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Shared by the unsupported path in attemptPurchase and the "onIAPPurchaseFailed" event, so
	 * both clear the pending callback and notify native code the same way.
	 */
	private static void onPurchaseFailed()
	{
		PurchaseCallback callbacks = null;
		
		synchronized(m_syncObject)
		{
			callbacks = m_purchaseCallbacks;
			m_purchaseCallbacks = null;
		}
		
		if(callbacks != null)
			callbacks.onPurchaseFailed();
		
		if(FglEnhance.m_isJNIEnabled)
			fglenhancejni.onEnhanceEvent(FglEnhance.JNIEventType.ENHANCE_EVENT_PURCHASE_FAILED.value, null, 0,0,0);
	}
	
	private static void onConsumeFailed()
	{
		ConsumeCallback callbacks = null;
		
		synchronized(m_syncObject)
		{
			callbacks = m_consumeCallbacks;
			m_consumeCallbacks = null;
		}
		
		if(callbacks != null)
			callbacks.onConsumeFailed();
		
		if(FglEnhance.m_isJNIEnabled)
			fglenhancejni.onEnhanceEvent(FglEnhance.JNIEventType.ENHANCE_EVENT_CONSUME_FAILED.value, null, 0,0,0);
	}
}
