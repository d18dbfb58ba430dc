// Stand-in for AppLovin MAX: an ad served by the stand-in itself (network "AppLovin").
package com.applovin.mediation;

public class MaxAd {
    private final String m_adUnitId;
    private final MaxAdFormat m_format;
    private final double m_revenue;

    public MaxAd(String adUnitId, MaxAdFormat format, double revenue) {
        m_adUnitId = adUnitId;
        m_format = format;
        m_revenue = revenue;
    }

    public double getRevenue() {
        return m_revenue;
    }

    public String getNetworkName() {
        return "AppLovin";
    }

    public String getAdUnitId() {
        return m_adUnitId;
    }

    public MaxAdFormat getFormat() {
        return m_format;
    }

    /**
     * Always null here, while a real ad returns the placement passed to showAd.
     */
    public String getPlacement() {
        return null;
    }

    public String getNetworkPlacement() {
        return m_adUnitId;
    }

    public String getRevenuePrecision() {
        return "estimated";
    }

    public String getDspName() {
        return null;
    }
}
