// Stand-in for Singular's ad revenue record: keeps what an ad revenue report would carry.
package com.singular.sdk;

public class SingularAdData {
    public final String adPlatform;
    public final String currency;
    public final double revenue;
    public String adUnitId;
    public String networkName;
    public String adType;

    public SingularAdData(String adPlatform, String currency, double revenue) {
        this.adPlatform = adPlatform;
        this.currency = currency;
        this.revenue = revenue;
    }

    public SingularAdData withAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
        return this;
    }

    public SingularAdData withNetworkName(String networkName) {
        this.networkName = networkName;
        return this;
    }

    public SingularAdData withAdType(String adType) {
        this.adType = adType;
        return this;
    }
}
