// Stand-in for the Google Play Billing Library's BillingClient (4.x SkuDetails API): no Play Store, no payment.
// It knows no product and owns no purchase until a test adds one: addProduct puts a product in the catalogue,
// addOwnedPurchase gives the user a purchase made elsewhere, and finishBillingFlow plays the user closing the
// open purchase flow, paid or not. Subscriptions are supported by default, as on a device with a current Play
// Store; setSubscriptionsSupported(false) plays one without them. Connection always succeeds. Every callback
// comes later on the main thread, never inside the call, and none after endConnection.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public @interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    private static final Map<String, SkuDetails> s_products = new LinkedHashMap<String, SkuDetails>();
    private static final List<Purchase> s_purchases = new ArrayList<Purchase>();
    private static boolean s_subscriptionsSupported = true;
    private static BillingClient s_flowClient;
    private static SkuDetails s_flowSkuDetails;
    private static int s_tokenCount;

    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener m_listener;
    private boolean m_ready;
    private boolean m_ended;

    private BillingClient(PurchasesUpdatedListener listener) {
        m_listener = listener;
    }

    /**
     * The context is ignored here, while the real builder needs it to bind to the Play Store
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener m_listener;
        private boolean m_pendingPurchases;

        public Builder setListener(PurchasesUpdatedListener listener) {
            m_listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            m_pendingPurchases = true;
            return this;
        }

        public BillingClient build() {
            if (m_listener == null || !m_pendingPurchases) {
                throw new IllegalArgumentException("a PurchasesUpdatedListener and enablePendingPurchases are required");
            }
            return new BillingClient(m_listener);
        }
    }

    // --- test hooks ---

    public static void addProduct(String sku, String skuType, String title, String price, long priceAmountMicros, String currencyCode) {
        s_products.put(sku, new SkuDetails(sku, skuType, title, price, priceAmountMicros, currencyCode));
    }

    public static void addOwnedPurchase(String sku, String skuType) {
        s_purchases.add(new Purchase(sku, skuType, "token." + (++s_tokenCount), Purchase.PurchaseState.PURCHASED));
    }

    public static void setSubscriptionsSupported(boolean supported) {
        s_subscriptionsSupported = supported;
    }

    /** Closes the open purchase flow; paid makes the purchase. Returns false when no flow is open. */
    public static boolean finishBillingFlow(boolean paid) {
        final BillingClient client = s_flowClient;
        SkuDetails details = s_flowSkuDetails;
        s_flowClient = null;
        s_flowSkuDetails = null;
        if (client == null) {
            return false;
        }
        if (!paid) {
            client.postPurchasesUpdated(BillingResponseCode.USER_CANCELED, null);
            return true;
        }
        // Purchases are always created in PURCHASED state here, so the PENDING state the real
        // library can report never occurs.
        Purchase purchase = new Purchase(details.getSku(), details.getType(), "token." + (++s_tokenCount), Purchase.PurchaseState.PURCHASED);
        s_purchases.add(purchase);
        List<Purchase> purchases = new ArrayList<Purchase>();
        purchases.add(purchase);
        client.postPurchasesUpdated(BillingResponseCode.OK, purchases);
        return true;
    }

    public static void reset() {
        s_products.clear();
        s_purchases.clear();
        s_subscriptionsSupported = true;
        s_flowClient = null;
        s_flowSkuDetails = null;
    }

    // --- client ---

    private void post(Runnable runnable) {
        m_handler.post(() -> {
            if (!m_ended) {
                runnable.run();
            }
        });
    }

    private void postPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        post(() -> m_listener.onPurchasesUpdated(new BillingResult(responseCode, ""), purchases));
    }

    public void startConnection(BillingClientStateListener listener) {
        post(() -> {
            m_ready = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        m_ready = false;
        m_ended = true;
        if (s_flowClient == this) {
            s_flowClient = null;
            s_flowSkuDetails = null;
        }
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!m_ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        }
        // Every feature but subscriptions is reported unsupported here, while the real client
        // knows other feature types too.
        boolean supported = FeatureType.SUBSCRIPTIONS.equals(feature) && s_subscriptionsSupported;
        return new BillingResult(supported ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED, "");
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (!m_ready) {
            post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected"), null));
            return;
        }
        List<SkuDetails> found = new ArrayList<SkuDetails>();
        for (String sku : params.getSkusList()) {
            SkuDetails details = s_products.get(sku);
            if (details != null && details.getType().equals(params.getSkuType())) {
                found.add(details);
            }
        }
        post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails details = params.getSkuDetails();
        if (!m_ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        }
        if (activity == null || details == null || s_products.get(details.getSku()) != details || s_flowClient != null) {
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "no activity, unknown product or a flow already open");
        }
        if (SkuType.SUBS.equals(details.getType()) && !s_subscriptionsSupported) {
            return new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED, "");
        }
        for (Purchase purchase : s_purchases) {
            if (purchase.getSkus().contains(details.getSku())) {
                postPurchasesUpdated(BillingResponseCode.ITEM_ALREADY_OWNED, null);
                return new BillingResult(BillingResponseCode.OK, "");
            }
        }
        s_flowClient = this;
        s_flowSkuDetails = details;
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        List<Purchase> found = new ArrayList<Purchase>();
        if (!m_ready) {
            post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected"), found));
            return;
        }
        for (Purchase purchase : s_purchases) {
            if (purchase.getType().equals(skuType)) {
                found.add(purchase);
            }
        }
        post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), found));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        // A null token gives ITEM_NOT_OWNED here, unlike the real client, which answers
        // DEVELOPER_ERROR for a missing token.
        int responseCode = m_ready ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.SERVICE_DISCONNECTED;
        for (Purchase purchase : s_purchases) {
            if (m_ready && purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                purchase.setAcknowledged();
                responseCode = BillingResponseCode.OK;
            }
        }
        final int code = responseCode;
        post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(code, "")));
    }
}
