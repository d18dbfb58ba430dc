/*
 * The constructor builds one BillingClient whose single GooglePurchasingListener receives setup,
 * disconnect, purchase and owned-purchase callbacks, then starts connecting. Data and purchase
 * requests are accepted only once onBillingSetupFinished sets m_isInitialized, and their boolean
 * result means only that a query was sent. Outcomes reach the game later as events posted through
 * MainActivity.enqueueUserEvent. Details and tokens are cached in maps keyed by the full SKU.
 * After onDestroy clears m_activity, late callbacks return without effect.
 */
package com.dorrelio.mahjong;

import android.content.Intent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.dorrelio.grumpy.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Google Play store on the Play Billing Library (SkuDetails API). Products are the package name
 * plus "." plus the game's product id. Purchases are acknowledged, not consumed, so owned ones
 * are restored on every resume.
 */
public class AndroidStoreGoogle extends AndroidStore {

	private static final String CLASS_TAG = "Grumpy.Google";

	/**
	 * Prefix of every full SKU; the constructor replaces it with the package name unless that step
	 * throws first.
	 */
	private String m_skuBase = "com.testing";

	private MainActivity m_activity = null;
	private BillingClient m_billingClient = null;
	private GooglePurchasingListener m_purchasingListener = null;
	private boolean m_isInitialized = false;
	/**
	 * Stops onResume from starting a second connection while one is pending; set by
	 * startConnection, cleared by both setup-finished and disconnect.
	 */
	private boolean m_isConnecting = false;
	/**
	 * Filled by every successful details response and read by the price getters; entries are never
	 * removed.
	 */
	private Map<String, SkuDetails> m_skuDetailsMap = new HashMap<String, SkuDetails>();
	/**
	 * Last token per full SKU from new or restored purchases; a later purchase of the same SKU
	 * overwrites it.
	 */
	private Map<String, String> m_purchaseTokenMap = new HashMap<String, String>();

	public AndroidStoreGoogle(MainActivity activity) {
		super(activity);
		m_activity = activity;
		Log.d(CLASS_TAG, "onCreate");
		try
		{
			m_skuBase = m_activity.getPackageName();
			Log.v(CLASS_TAG, "Initialize purchases with package name: " + m_skuBase);
			m_purchasingListener = new GooglePurchasingListener();
			m_billingClient = BillingClient.newBuilder(m_activity.getApplicationContext()).setListener(m_purchasingListener).enablePendingPurchases().build();
			startConnection();
		}
		catch(Exception ex)
		{
			// If building the client throws, m_billingClient stays null, so isEnabled is false and
			// onResume never tries to connect.
			Log.e(CLASS_TAG, "exception while initializing purchases: " + ex.toString());
			ex.printStackTrace();
		}
		catch(Error er)
		{
			Log.e(CLASS_TAG, "error while initializing purchases: " + er.toString());
			er.printStackTrace();
		}
	}
	public void onDestroy () {
		Log.d(CLASS_TAG, "onDestroy");
		try {
			if (m_billingClient != null)
				m_billingClient.endConnection();
		} catch(Exception ex) {
			Log.e(CLASS_TAG, "exception in onDestroy: " + ex.toString());
		}
		m_isInitialized = false;
		// Callbacks and onSkuDetailsResponse test m_activity first, so responses arriving after
		// this are dropped.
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
			// restore owned purchases; a lost connection is started again and restores when set up
			if (m_isInitialized)
				queryOwnedPurchases();
			else if (m_billingClient != null && !m_isConnecting)
				startConnection();
		} catch(Exception ex) {
			Log.e(CLASS_TAG, "exception in onResume: " + ex.toString());
			ex.printStackTrace();
		} catch(Error er) {
			Log.e(CLASS_TAG, "error in onResume: " + er.toString());
			er.printStackTrace();
		}
	}
	/**
	 * Purchases report through PurchasesUpdatedListener, not activity results, so no result is
	 * ever claimed here.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public boolean isEnabled()
	{
		// True once a client was built, even before setup or after a disconnect; isInitialized
		// tells whether requests are accepted.
		return m_billingClient != null;
	}

	public boolean isInitialized()
	{
		return m_isInitialized;
	}

	public Integer needProductInfoBeforePurchase() {
		// purchases fetch the product details themselves
		return null;
	}

	public boolean areSubscriptionsSupported()
	{
		boolean bResult = false;
		// Before setup this is false, which also makes subscribeToStoreProduct refuse and
		// queryOwnedPurchases skip subscriptions.
		if (m_billingClient != null && m_isInitialized)
		{
			try {
				bResult = m_billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK;
			} catch (Exception e) {
				Log.e(CLASS_TAG, "exception in areSubscriptionsSupported: " + e.toString(), e);
			}
		}
		return bResult;
	}

	public boolean requestStoreProductInfo(String sku)
	{
		boolean bResult = false;
		if (m_activity != null && m_isInitialized)
		{
			try {
				// Example: for package a.b and sku gold the query asks for a.b.gold.
				String curSku = m_skuBase+"."+sku;
				Log.v(CLASS_TAG, "begin product data request for " + curSku);
				// false makes the response post iapDataReceived or iapDataError instead of
				// starting a purchase.
				querySkuDetails(curSku, BillingClient.SkuType.INAPP, false);
				bResult = true;
			} catch (Exception e) {
				Log.e(CLASS_TAG, "exception in requestStoreProductInfo: "+e.toString(), e);
			}
		} else {
			Log.v(CLASS_TAG, "purchasing is not available");
		}
		return bResult;
	}

	private SkuDetails getSkuDetails(String sku)
	{
		// Reads only what an earlier details response cached; until then the getters below return
		// their defaults.
		return m_skuDetailsMap.get(m_skuBase+"."+sku);
	}

	public String getStoreProductPrice(String sku)
	{
		SkuDetails details = getSkuDetails(sku);
		return details != null ? details.getPrice() : "N/A";
	}
	public String getStoreProductPriceCurrencyCode(String sku) {
		SkuDetails details = getSkuDetails(sku);
		return details != null ? details.getPriceCurrencyCode() : null;
	}
	public int getStoreProductPriceAmountMicros(String sku) {
		SkuDetails details = getSkuDetails(sku);
		// -1 also when the price does not fit an int (over 2147 units of the currency)
		if (details == null || details.getPriceAmountMicros() > Integer.MAX_VALUE)
			return -1;
		// Example: a price of 0.99 in the currency arrives as 990000 micros and is returned as is.
		return (int)details.getPriceAmountMicros();
	}
	public String getStoreProductName(String sku) {
		SkuDetails details = getSkuDetails(sku);
		return details != null ? details.getTitle() : null;
	}
	public String getStoreProductCategory(String sku) {
		SkuDetails details = getSkuDetails(sku);
		// The SKU type the details were found under, so a product found by the subscription retry
		// reports the subscription type.
		return details != null ? details.getType() : null;
	}
	public String getLastPurchaseToken(String sku) {
		// Filled only by handlePurchase, so null until that SKU was bought or restored in this
		// process.
		return m_purchaseTokenMap.get(m_skuBase+"."+sku);
	}

	public boolean purchaseStoreProduct(String sku)
	{
		return startPurchase(sku, BillingClient.SkuType.INAPP);
	}

	public boolean subscribeToStoreProduct(String sku)
	{
		if (!areSubscriptionsSupported()) {
			Log.v(CLASS_TAG, "subscriptions are not supported");
			return false;
		}
		return startPurchase(sku, BillingClient.SkuType.SUBS);
	}

	private boolean startPurchase(String sku, String skuType)
	{
		boolean bResult = false;
		if (m_activity != null && m_isInitialized)
		{
			try {
				String curSku = m_skuBase+"."+sku;
				Log.v(CLASS_TAG, "begin " + skuType + " purchase request for " + curSku);
				// true makes the details response launch the billing flow instead of posting
				// iapDataReceived.
				querySkuDetails(curSku, skuType, true);
				bResult = true;
			} catch(Exception ex) {
				Log.e(CLASS_TAG, "exception in purchaseStoreProduct: " + ex.toString(), ex);
			}
		} else {
			Log.v(CLASS_TAG, "purchasing is not available");
		}
		return bResult;
	}

	private void startConnection()
	{
		m_isConnecting = true;
		// Both setup outcomes and a disconnect come back to m_purchasingListener.
		m_billingClient.startConnection(m_purchasingListener);
	}

	private void queryOwnedPurchases()
	{
		// Answers go to onQueryPurchasesResponse, which restores each PURCHASED item;
		// subscriptions are asked for only when supported.
		m_billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, m_purchasingListener);
		if (areSubscriptionsSupported())
			m_billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, m_purchasingListener);
	}

	private void querySkuDetails(final String curSku, final String skuType, final boolean bPurchase)
	{
		List<String> skuList = new ArrayList<String>();
		// One SKU per query, so a response carries at most the product asked for.
		skuList.add(curSku);
		SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuType).build();
		m_billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
			try {
				// Exceptions in the async callback are logged here instead of reaching the billing
				// library.
				onSkuDetailsResponse(curSku, skuType, bPurchase, billingResult, skuDetailsList);
			} catch (Exception e) {
				Log.e(CLASS_TAG, "exception processing item data response: " + e.toString());
				e.printStackTrace();
			}
		});
	}

	private void onSkuDetailsResponse(String curSku, String skuType, boolean bPurchase, BillingResult billingResult, List<SkuDetails> skuDetailsList)
	{
		if (m_activity == null)
			return;
		SkuDetails details = null;
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null)
		{
			for (SkuDetails curDetails : skuDetailsList)
			{
				Log.v(CLASS_TAG, "product data request successful for " + curDetails.getSku() + ", price is " + curDetails.getPrice());
				// Every returned entry is cached, and only the one matching curSku decides the
				// outcome below.
				m_skuDetailsMap.put(curDetails.getSku(), curDetails);
				if (curDetails.getSku().equals(curSku))
					details = curDetails;
			}
		}
		// Example: a price lookup for a subscription SKU misses as INAPP and is asked again as
		// SUBS. A second miss then falls to iapDataError, since the retry's type is no longer
		// INAPP.
		if (details == null && !bPurchase && skuType.equals(BillingClient.SkuType.INAPP) && areSubscriptionsSupported()) {
			// not a one-time product: look for it among the subscriptions
			querySkuDetails(curSku, BillingClient.SkuType.SUBS, false);
		} else if (details == null) {
			Log.v(CLASS_TAG, "product data request failed for " + curSku + ", response code = " + billingResult.getResponseCode());
			m_activity.enqueueUserEvent(bPurchase ? "iapPurchaseFailed" : "iapDataError", "");
		} else if (!bPurchase) {
			// The value is the game's own product id: a.b.gold is posted as gold.
			m_activity.enqueueUserEvent("iapDataReceived", curSku.substring(m_skuBase.length() + 1));
		} else {
			BillingResult result = m_billingClient.launchBillingFlow(m_activity, BillingFlowParams.newBuilder().setSkuDetails(details).build());
			// A flow that fails to start has no later callback, so the failure is posted here; a
			// started flow reports through onPurchasesUpdated.
			if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
				Log.v(CLASS_TAG, "purchase flow failed to start, response code = " + result.getResponseCode() + " " + result.getDebugMessage());
				m_activity.enqueueUserEvent("iapPurchaseFailed", "");
			}
		}
	}

	private void handlePurchase(Purchase purchase, String eventName)
	{
		// SKUs outside this prefix still get their token stored but post no event.
		String skuBaseWithSuffix = m_skuBase + ".";
		for (String sSku : purchase.getSkus())
		{
			Log.v(CLASS_TAG, eventName + " for " + sSku);
			m_purchaseTokenMap.put(sSku, purchase.getPurchaseToken());
			if (sSku.startsWith(skuBaseWithSuffix)) {
				m_activity.enqueueUserEvent(eventName, sSku.substring(skuBaseWithSuffix.length()));
			}
		}
		// unacknowledged purchases are refunded by Google Play after three days
		if (!purchase.isAcknowledged())
		{
			// Every unacknowledged PURCHASED purchase seen, new or restored, is acknowledged here.
			// The response is only logged, so a failed acknowledge is tried again when that
			// purchase next comes through.
			final String token = purchase.getPurchaseToken();
			AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build();
			m_billingClient.acknowledgePurchase(params, billingResult -> Log.v(CLASS_TAG, "acknowledge " + token + ", response code = " + billingResult.getResponseCode()));
		}
	}

	/**
	 * One object serves as connection, purchase-update and owned-purchase listener, so all billing
	 * callbacks arrive in these four methods.
	 */
	class GooglePurchasingListener implements PurchasesUpdatedListener, BillingClientStateListener, PurchasesResponseListener {

		public void onBillingSetupFinished(BillingResult billingResult) {
			// Cleared in both outcomes so onResume can retry after a failed setup.
			m_isConnecting = false;
			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
			{
				Log.v(CLASS_TAG, "billing setup finished");
				m_isInitialized = true;
				try {
					// Owned purchases are restored right after connecting, and again on every
					// later resume.
					queryOwnedPurchases();
				} catch (Exception e) {
					Log.e(CLASS_TAG, "exception restoring purchases: " + e.toString());
				}
			} else {
				Log.v(CLASS_TAG, "billing setup failed, response code = " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
			}
		}

		public void onBillingServiceDisconnected() {
			Log.v(CLASS_TAG, "billing service disconnected");
			// The client is kept; the next onResume reconnects because both flags are now false.
			m_isInitialized = false;
			m_isConnecting = false;
		}

		public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
			if (m_activity == null)
				return;
			int responseCode = billingResult.getResponseCode();
			try {
				if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null)
				{
					for (Purchase purchase : purchases)
					{
						// Only PURCHASED items are granted and acknowledged.
						if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
							handlePurchase(purchase, "iapPurchaseSuccessful");
						} else {
							// pending payment: the purchase comes here again, or on resume, once paid
							Log.v(CLASS_TAG, "purchase pending for " + purchase.getSkus());
							m_activity.enqueueUserEvent("iapPurchaseFailed", "");
						}
					}
				} else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
					// Owned items then arrive as iapPurchaseRestored from the owned-purchase
					// query, not as a failure.
					Log.v(CLASS_TAG, "product already owned, restoring purchases");
					queryOwnedPurchases();
				} else {
					Log.v(CLASS_TAG, "purchase failed, response code = " + responseCode + " " + billingResult.getDebugMessage());
					// Every other code, a user cancel included, posts iapPurchaseFailed.
					m_activity.enqueueUserEvent("iapPurchaseFailed", "");
				}
			} catch (Exception e) {
				Log.e(CLASS_TAG, "exception processing purchase response: " + e.toString());
				e.printStackTrace();
			}
		}

		public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
			if (m_activity == null)
				return;
			// A failed query posts nothing to the game; the next resume or reconnection asks
			// again.
			if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
				Log.v(CLASS_TAG, "products update failed, response code = " + billingResult.getResponseCode());
				return;
			}
			for (Purchase purchase : purchases)
			{
				// Each purchase has its own try, so one bad entry does not stop the rest being
				// restored.
				try {
					if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
						handlePurchase(purchase, "iapPurchaseRestored");
				} catch (Exception e) {
					Log.e(CLASS_TAG, "exception processing purchase updates response: " + e.toString());
					e.printStackTrace();
				}
			}
		}
	}
}
