// Stand-in for the AppLovin SDK: configuration; the country is the device locale's (no server).
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
    private final String m_countryCode;

    AppLovinSdkConfiguration(String countryCode) {
        m_countryCode = countryCode;
    }

    public String getCountryCode() {
        return m_countryCode;
    }
}
