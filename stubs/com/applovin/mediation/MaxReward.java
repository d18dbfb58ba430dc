// Stand-in for AppLovin MAX: the reward granted for a rewarded ad watched to the end.
package com.applovin.mediation;

/**
 * Real rewards expose getLabel and getAmount; only toString here.
 */
public class MaxReward {
    private final String m_label;
    private final int m_amount;

    public MaxReward(String label, int amount) {
        m_label = label;
        m_amount = amount;
    }

    @Override
    public String toString() {
        return m_amount + " " + m_label;
    }
}
