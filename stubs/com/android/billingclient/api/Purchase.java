// Stand-in for Play Billing's Purchase: one purchase of one product, kept by the stand-in's BillingClient.
package com.android.billingclient.api;

import java.util.ArrayList;

public class Purchase {
    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String m_sku;
    private final String m_type;
    private final String m_purchaseToken;
    private final int m_purchaseState;
    private boolean m_acknowledged;

    Purchase(String sku, String type, String purchaseToken, int purchaseState) {
        m_sku = sku;
        m_type = type;
        m_purchaseToken = purchaseToken;
        m_purchaseState = purchaseState;
    }

    String getType() {
        return m_type;
    }

    /**
     * Acknowledging changes this shared object, so Purchase objects the app already holds turn
     * acknowledged too; a real Purchase is parsed from JSON and does not change.
     */
    void setAcknowledged() {
        m_acknowledged = true;
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<String>();
        skus.add(m_sku);
        return skus;
    }

    public int getPurchaseState() {
        return m_purchaseState;
    }

    public String getPurchaseToken() {
        return m_purchaseToken;
    }

    public boolean isAcknowledged() {
        return m_acknowledged;
    }
}
