// Stand-in for Play Billing's BillingFlowParams: the product whose purchase flow is launched.
package com.android.billingclient.api;

public class BillingFlowParams {
    private SkuDetails m_skuDetails;

    public static Builder newBuilder() {
        return new Builder();
    }

    SkuDetails getSkuDetails() {
        return m_skuDetails;
    }

    public static class Builder {
        private final BillingFlowParams m_params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            m_params.m_skuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            return m_params;
        }
    }
}
