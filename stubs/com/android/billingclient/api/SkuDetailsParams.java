// Stand-in for Play Billing's SkuDetailsParams: the product ids and the product type to look up.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    private List<String> m_skusList = new ArrayList<String>();
    private String m_skuType;

    public static Builder newBuilder() {
        return new Builder();
    }

    List<String> getSkusList() {
        return m_skusList;
    }

    String getSkuType() {
        return m_skuType;
    }

    public static class Builder {
        private final SkuDetailsParams m_params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skusList) {
            m_params.m_skusList = new ArrayList<String>(skusList);
            return this;
        }

        public Builder setType(String type) {
            m_params.m_skuType = type;
            return this;
        }

        /**
         * Returns the builder's own object, so setters called after build still change it; the
         * real builder returns a new object each time.
         */
        public SkuDetailsParams build() {
            return m_params;
        }
    }
}
