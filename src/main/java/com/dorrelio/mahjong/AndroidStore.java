package com.dorrelio.mahjong;

import android.app.Activity;
import android.content.Intent;

/**
 * This abstract class defines the interface the game uses to talk to the currently active
 * billing provider.
 */
public abstract class AndroidStore {
	/**
	 * Make a new store object.
	 * 
	 * @param activity Current activity.
	 */
	public AndroidStore(Activity activity) {
	}

	/**
	 * Call the specified method upon starting the game activity. There are no parameters to
	 * preserve the symmetry with other similar callbacks.
	 */
	public abstract void onStart();

	/**
	 * Call the specified method upon resuming the game activity. There are no parameters to
	 * preserve the symmetry with other similar callbacks.
	 */
	public abstract void onResume();

	/**
	 * Call the specified method upon pausing the game activity. There are no parameters to
	 * preserve the symmetry with other similar callbacks.
	 */
	public abstract void onPause();

	/**
	 * Call the specified method upon stopping the game activity. There are no parameters to
	 * preserve the symmetry with other similar callbacks.
	 */
	public abstract void onStop();

	/**
	 * Call the specified method upon destroying the game activity. There are no parameters to
	 * preserve the symmetry with other similar callbacks.
	 */
	public abstract void onDestroy();

	/**
	 * Call the specified method upon receiving the result of an activity.
	 * 
	 * @param requestCode Request code associated with the intent.
	 * @param resultCode Result code the other activity returned.
	 * @param data Any data returned.
	 * @return true if the result was consumed, false otherwise.
	 */
	public abstract boolean onActivityResult(int requestCode, int resultCode, Intent data);

	/**
	 * Find out whether billing is enabled at all.
	 * 
	 * @return true if billing is enabled, false otherwise.
	 */
	public abstract boolean isEnabled();

	/**
	 * Find out whether billing provider is properly initialized.
	 * 
	 * @return true if billing provider is properly initialized, false otherwise.
	 */
	public abstract boolean isInitialized();

	/**
	 * Request information about the specified item available for sale in the store.
	 * 
	 * @param item Item whose data needs to be requested.
	 * @return true if a request was issued, false otherwise.
	 */
	public abstract boolean requestStoreProductInfo(String item);

	/**
	 * Initiate purchase of the specified item available for sale in the store.
	 * 
	 * @param product Item to purchase.
	 * @return true if the item can be purchased, false otherwise.
	 */
	public abstract boolean purchaseStoreProduct(String product);

	/**
	 * Subscribe to the specified product.
	 * 
	 * @param product Item to subscribe to.
	 * @return true if the item can be subscribed to, false otherwise.
	 */
	public abstract boolean subscribeToStoreProduct(String product);

	/**
	 * Find out whether the purchaser supports subscriptions or not.
	 * 
	 * @return true if the purchaser supports subscriptions, false otherwise.
	 */
	public abstract boolean areSubscriptionsSupported();

	/**
	 * Provide description of the specified item available for sale in the store.
	 * 
	 * @param item Item whose description is wanted.
	 * @return Description of the specified item.
	 */
	public abstract String getStoreProductName(String item);

	/**
	 * Provide category of the specified item available for sale in the store.
	 * 
	 * @param item Item whose category is wanted.
	 * @return Category of the specified item.
	 */
	public abstract String getStoreProductCategory(String item);

	/**
	 * Provide price of the specified item available for sale in the store in localized form.
	 * 
	 * @param item Item whose price is wanted.
	 * @return Price of the specified item in localized format.
	 */
	public abstract String getStoreProductPrice(String item);

	/**
	 * Provide price of the specified item available for sale in the store in micros.
	 * 
	 * @param item Item whose price is wanted.
	 * @return Price of the specified item in numeric format.
	 */
	public abstract int getStoreProductPriceAmountMicros(String item);

	/**
	 * Provide currency code for the price of the specified item available for sale in the store.
	 * 
	 * @param item Item whose price currency is wanted.
	 * @return Currency code for the price of the specified item.
	 */
	public abstract String getStoreProductPriceCurrencyCode(String item);

	/**
	 * Return purchase token for the last completed purchase of the specified item.
	 * 
	 * @param sku Item SKU whose purchase token is wanted.
	 * @return Last completed purchase token of the specified SKU
	 */
	public abstract String getLastPurchaseToken(String sku);

	/**
	 * Report whether product information is needed before a purchase can be made.
	 * 
	 * @return A non-null value if extra information is required, null otherwise.
	 */
	public abstract Integer needProductInfoBeforePurchase();
}
