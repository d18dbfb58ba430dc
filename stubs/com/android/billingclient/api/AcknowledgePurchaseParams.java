// Stand-in for Play Billing's AcknowledgePurchaseParams: the token of the purchase to acknowledge.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    private String m_purchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    String getPurchaseToken() {
        return m_purchaseToken;
    }

    public static class Builder {
        private final AcknowledgePurchaseParams m_params = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String purchaseToken) {
            m_params.m_purchaseToken = purchaseToken;
            return this;
        }

        /**
         * No check is made here, whereas the real build throws IllegalArgumentException when no
         * purchase token is set.
         */
        public AcknowledgePurchaseParams build() {
            return m_params;
        }
    }
}
