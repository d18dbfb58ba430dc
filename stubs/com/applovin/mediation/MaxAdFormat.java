// Stand-in for AppLovin MAX: ad formats.
package com.applovin.mediation;

public class MaxAdFormat {
    /**
     * Only two formats exist here; the real class also defines banner, MREC and others.
     */
    public static final MaxAdFormat INTERSTITIAL = new MaxAdFormat("INTER");
    public static final MaxAdFormat REWARDED = new MaxAdFormat("REWARDED");

    private final String m_label;

    private MaxAdFormat(String label) {
        m_label = label;
    }

    public String getLabel() {
        return m_label;
    }
}
