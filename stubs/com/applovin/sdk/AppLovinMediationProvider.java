// Stand-in for the AppLovin SDK: names of mediation providers.
package com.applovin.sdk;

public class AppLovinMediationProvider {
    public static final String MAX = "max";
}
