/*
 * Connects the game's store interface to the Amazon In-App Purchasing API. The constructor turns
 * purchasing on only when the app's manifest meta-data holds "dgkey2", and the listener it then
 * registers serves as the enabled flag for every later call. Outgoing requests put the package
 * name in front of the game's short SKU. The listener callbacks strip that prefix again and pass
 * results to the activity as queued user events. Product data responses fill a price map that
 * getStoreProductPrice reads, and onResume asks for purchase updates so that owned entitlements
 * are restored and consumables are fulfilled.
 */
package com.dorrelio.mahjong;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.dorrelio.grumpy.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AndroidStoreAmazon extends AndroidStore {
	
	private static final String CLASS_TAG = "Grumpy.Amazon";
	
    /**
     * Static and shared by all instances; the constructor replaces this default with the package
     * name only when the billing key is present, and every full SKU is built as m_skuBase + "." +
     * sku.
     */
    private static String m_skuBase = "com.testing";

    private MainActivity m_activity = null;
    private AmazonPurchasingListener m_purchasingListener = null;
    /**
     * Keyed by full SKU (prefix included) with the price string the store returns; written from
     * onProductDataResponse and read by getStoreProductPrice, with no synchronization in this
     * class.
     */
    private Map<String, String> g_localizedPriceMap = new HashMap<String, String>();

	public AndroidStoreAmazon(MainActivity activity) {
		super(activity);
		m_activity = activity;
		Log.d(CLASS_TAG, "onCreate");
		String strBillingKey = null;
		// Any failure here, such as a manifest with no meta-data (metaData is null), is swallowed
		// and leaves strBillingKey null, so purchasing stays disabled.
		try
		{
            ApplicationInfo appInfo = m_activity.getPackageManager().getApplicationInfo(m_activity.getPackageName(), PackageManager.GET_META_DATA);
            strBillingKey = appInfo.metaData.getString("dgkey2");
		}
		catch(Exception ex)
		{
		}
		if (strBillingKey != null)
		{
	        try
	        {
	        	// For example, package "com.example.game" and sku "tiles" give the store SKU
	        	// "com.example.game.tiles".
	        	m_skuBase = m_activity.getPackageName();
	        	Log.v(CLASS_TAG, "Initialize purchases with package name: " + m_skuBase);
		       	// A non-null listener is the condition that isEnabled, onResume and the request
		       	// methods check before they call PurchasingService.
		       	m_purchasingListener = new AmazonPurchasingListener();
		        PurchasingService.registerListener(m_activity.getApplicationContext(), m_purchasingListener);
		        Log.d(CLASS_TAG, "Sandbox mode:" + PurchasingService.IS_SANDBOX_MODE);
	        }
	        catch(Exception ex)
	        {
	        	Log.e(CLASS_TAG, "exception while initializing purchases: " + ex.toString());
	        	ex.printStackTrace();
	        }
	        catch(Error er)
	        {
	        	Log.e(CLASS_TAG, "error while initializing purchases: " + er.toString());
	        	er.printStackTrace();
	        }
		}
	}
	public void onDestroy () {
		Log.d(CLASS_TAG, "onDestroy");
		// With the activity cleared, requestStoreProductInfo and purchaseStoreProduct return
		// false.
		m_activity = null;
	}
    public void onStart () {
        Log.d(CLASS_TAG, "onStart");
    }
    public void onStop () {
        Log.d(CLASS_TAG, "onStop");
    }
    public void onPause () {
        Log.d(CLASS_TAG, "onPause");
    }
    public void onResume () {
        Log.d(CLASS_TAG, "onResume");
   		try {
   			if (m_purchasingListener != null)
   			{
   				PurchasingService.getUserData();
   				// The false argument asks only for updates since the last sync, not the full
   				// history. Results arrive in onPurchaseUpdatesResponse.
   				PurchasingService.getPurchaseUpdates(false);
   			}
        } catch(Exception ex) {
        	Log.e(CLASS_TAG, "exception in onResume: " + ex.toString());
        	ex.printStackTrace();
        } catch(Error er) {
        	Log.e(CLASS_TAG, "error in onResume: " + er.toString());
        	er.printStackTrace();
        }
    }
	/**
	 * Amazon purchases report back through the listener and never through an activity result, so
	 * this never consumes one.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
	
	public boolean isEnabled()
	{
		return m_purchasingListener != null;
	}
	
	public Integer needProductInfoBeforePurchase() {
		return 0;
	}
	
	/**
	 * Returns true once the request is sent, not when data arrives. The price shows up later in
	 * g_localizedPriceMap, along with an "iapDataReceived" event.
	 */
	public boolean requestStoreProductInfo(String sku)
	{
		boolean bResult = false;
		if (m_activity != null && m_purchasingListener != null)
		{
			try {
	        	String curSku = m_skuBase+"."+sku;
    			Set<String> productSkus = new HashSet<String>();
    			productSkus.add(curSku);
        		Log.v(CLASS_TAG, "begin product data request for " + curSku);
    			PurchasingService.getProductData(productSkus);
    			bResult = true;
			} catch (Exception e) {
				Log.v(CLASS_TAG, "exception in requestStoreProductInfo: "+e.toString(), e);
	        }
		} else {
    		Log.v(CLASS_TAG, "purchasing is not available");
		}
		return bResult;
	}
	
	public String getStoreProductPrice(String sku)
	{
		// "N/A" is returned when no product data has arrived for this SKU, or when the lookup
		// throws.
		String strResult = "N/A";
		try {
            String curSku = m_skuBase+"."+sku;
            strResult = g_localizedPriceMap.get(curSku);
            if (strResult == null) {
            	strResult = "N/A";
            }
        } catch(Exception ex) {
        	Log.e(CLASS_TAG, "exception in getStoreProductPrice: " + ex.toString());
        	ex.printStackTrace();
        	strResult = "N/A";
        }
		return strResult;
	}
	/**
	 * This store gives no currency code or micro amount, so these return null and -1.
	 */
	public String getStoreProductPriceCurrencyCode(String sku) {
		return null;
	}
	public int getStoreProductPriceAmountMicros(String sku) {
		return -1;
	}
	
	/**
	 * True only means the request was dispatched; the outcome arrives in onPurchaseResponse.
	 */
	public boolean purchaseStoreProduct(String sku)
	{
		boolean bResult = false;
		if (m_activity != null && m_purchasingListener != null)
		{
			try {
	        	String curSku = m_skuBase+"."+sku;
        		Log.v(CLASS_TAG, "begin purchase request for " + curSku);
    			PurchasingService.purchase(curSku);
    			bResult = true;
	        } catch(Exception ex) {
	        	Log.e(CLASS_TAG, "exception in purchaseStoreProduct: " + ex.toString(), ex);
	        }
		} else {
    		Log.v(CLASS_TAG, "purchasing is not available");
		}
		return bResult;	
	}
	
    class AmazonPurchasingListener implements PurchasingListener {

    	public AmazonPurchasingListener() {
    	}
    	
    	/**
    	 * User data responses are ignored; onResume requests them only as part of its refresh.
    	 */
    	public void onUserDataResponse(UserDataResponse response) {
    	}
    	
    	/**
    	 * On success, every returned product's price is cached under its full SKU. An event is
    	 * posted only for SKUs that carry this app's prefix, with the prefix removed, so
    	 * "com.example.game.tiles" posts "tiles". A failed status posts "iapDataError" with an
    	 * empty payload.
    	 */
    	public void onProductDataResponse(ProductDataResponse response) {
    		if (response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL) 
    		{
    			try {
    				Map<String, Product> productMap = response.getProductData();
            		Log.v(CLASS_TAG, "product data response received");
            		for (Map.Entry<String, Product> curProduct : productMap.entrySet())
            		{
            			String sSku = curProduct.getValue().getSku();
            			String sPrice = curProduct.getValue().getPrice();
                		Log.v(CLASS_TAG, "product data request successful for " + sSku + ", price is "+sPrice);
                		g_localizedPriceMap.put(sSku, sPrice);
            			String skuBaseWithSuffix = m_skuBase + ".";
                		if (sSku.startsWith(skuBaseWithSuffix)) {
                			m_activity.enqueueUserEvent("iapDataReceived", sSku.substring(skuBaseWithSuffix.length()));
                		}
            		}
        		} catch (Exception e) {
    	        	Log.e(CLASS_TAG, "exception processing item data response: " + e.toString());
    	        	e.printStackTrace();
				}
        	} else {
        		Log.v(CLASS_TAG, "product data request failed, response.getRequestStatus() = " + response.getRequestStatus());
        		m_activity.enqueueUserEvent("iapDataError", "");
        	}
    	}

    	public void onPurchaseResponse(PurchaseResponse response) {
    		// ALREADY_PURCHASED is treated like SUCCESSFUL, so trying to buy an entitlement that
    		// is already owned still unlocks it in the game.
    		if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL || response.getRequestStatus() == PurchaseResponse.RequestStatus.ALREADY_PURCHASED) 
    		{
    	        Log.v("devicePurchase", "successful purchase response received");
    			try {
    				String sSku = response.getReceipt().getSku();
            		Log.v(CLASS_TAG, "purchase successful for " + sSku);
            		String skuBaseWithSuffix = m_skuBase + ".";
            		if (sSku.startsWith(skuBaseWithSuffix)) {
            			m_activity.enqueueUserEvent("iapPurchaseSuccessful", sSku.substring(skuBaseWithSuffix.length()));
            		}
        		} catch (Exception e) {
    	        	Log.e(CLASS_TAG, "exception processing successful purchase response: " + e.toString());
    	        	e.printStackTrace();
				}
        	} else {
        		Log.v(CLASS_TAG, "purchase failed, response.getRequestStatus() = " + response.getRequestStatus());	
        		// The failure event carries an empty string, so the game cannot tell which SKU
        		// failed.
        		m_activity.enqueueUserEvent("iapPurchaseFailed", "");
        	}
    	}

    	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
    		if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)
    		{
    			for (Receipt receipt : response.getReceipts())
    			{
    				try {
    					// Entitlements found in the updates are reported as "iapPurchaseRestored"
    					// with the short SKU.
    					if (receipt.getProductType() == ProductType.ENTITLED) { // entitlement already owned, restore it
    						String sSku = receipt.getSku();
                    		Log.v(CLASS_TAG, "product " + sSku + " already entitled");
                    		String skuBaseWithSuffix = m_skuBase + ".";
                    		if (sSku.startsWith(skuBaseWithSuffix)) {
                    			m_activity.enqueueUserEvent("iapPurchaseRestored", sSku.substring(skuBaseWithSuffix.length()));
                    		}
    	        		} else if (receipt.getProductType() == ProductType.CONSUMABLE) { // consumables
    	        			String sSku = receipt.getSku();
    	        			String skuBaseWithSuffix = m_skuBase + ".";
    	            		if (sSku.startsWith(skuBaseWithSuffix)) {
    	                		Log.v(CLASS_TAG, "consume " + sSku);
    	            			// Consumables with this app's prefix are marked fulfilled here, on
    	            			// the next purchase-updates pass, without posting any game event;
    	            			// onPurchaseResponse does not fulfill them itself.
    	            			PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
    	            		}
    	        		}
    	        	} catch (Exception e) {
    		        	// The try sits inside the loop, so one bad receipt is logged and the
    		        	// remaining receipts are still handled.
    		        	Log.e(CLASS_TAG, "exception processing purchase updates response: " + e.toString());
    		        	e.printStackTrace();
        			}
    			}
    			// Updates come in pages; asking again with reset false fetches the next page, and
    			// that response comes back to this method until hasMore is false.
    			if (response.hasMore()) {
	        		PurchasingService.getPurchaseUpdates(false);
    			}
    		} else {
    			// A failed updates request is only logged, and the game receives no event.
    			Log.v(CLASS_TAG, "products update failed, response.getRequestStatus() = " + response.getRequestStatus());
    		}
        }
	}
}
