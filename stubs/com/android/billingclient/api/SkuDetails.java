// Stand-in for Play Billing's SkuDetails: a product of the stand-in's catalogue (see BillingClient.addProduct).
package com.android.billingclient.api;

public class SkuDetails {
    private final String m_sku;
    private final String m_type;
    private final String m_title;
    private final String m_price;
    private final long m_priceAmountMicros;
    private final String m_priceCurrencyCode;

    /**
     * Built from fields here; the real class is built from the JSON string Play returns.
     */
    SkuDetails(String sku, String type, String title, String price, long priceAmountMicros, String priceCurrencyCode) {
        m_sku = sku;
        m_type = type;
        m_title = title;
        m_price = price;
        m_priceAmountMicros = priceAmountMicros;
        m_priceCurrencyCode = priceCurrencyCode;
    }

    public String getSku() {
        return m_sku;
    }

    public String getType() {
        return m_type;
    }

    public String getTitle() {
        return m_title;
    }

    public String getPrice() {
        return m_price;
    }

    public long getPriceAmountMicros() {
        return m_priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return m_priceCurrencyCode;
    }
}
