// Replacement for the consent dialog library (com.michaelflisar.gdprdialog): the networks the app may list.
package com.michaelflisar.gdprdialog;

public class GDPRDefinitions {
    /**
     * These type labels are fixed English text here, while the library keeps them as string
     * resources.
     */
    private static final String ADS = "Ads";
    private static final String ANALYTICS = "Analytics";
    private static final String CRASHES = "Crash reports";
    private static final String DATA = "Data storage";

    public static final GDPRNetwork ADMOB = new GDPRNetwork("AdMob", "https://policies.google.com/privacy", ADS, true);
    public static final GDPRNetwork ADCOLONY = new GDPRNetwork("AdColony", "https://www.adcolony.com/privacy-policy/", ADS, true);
    public static final GDPRNetwork APPLOVIN = new GDPRNetwork("AppLovin", "https://www.applovin.com/privacy/", ADS, true);
    public static final GDPRNetwork CHARTBOOST = new GDPRNetwork("Chartboost", "https://answers.chartboost.com/en-us/articles/200780269", ADS, true);
    public static final GDPRNetwork CRASHLYTICS = new GDPRNetwork("Firebase Crashlytics", "https://firebase.google.com/support/privacy/", CRASHES, false);
    public static final GDPRNetwork FIREBASE_DATABASE = new GDPRNetwork("Firebase Realtime Database", "https://firebase.google.com/support/privacy/", DATA, false);
    public static final GDPRNetwork FIREBASE_CRASH = new GDPRNetwork("Firebase Crash Reporting", "https://firebase.google.com/support/privacy/", CRASHES, false);
    public static final GDPRNetwork FIREBASE_ANALYTICS = new GDPRNetwork("Firebase Analytics", "https://firebase.google.com/support/privacy/", ANALYTICS, false);
    public static final GDPRNetwork FLURRY = new GDPRNetwork("Flurry", "https://www.verizonmedia.com/policies/us/en/verizonmedia/privacy/", ANALYTICS, false);
    public static final GDPRNetwork GOOGLE_ANALYTICS = new GDPRNetwork("Google Analytics", "https://policies.google.com/privacy", ANALYTICS, false);
    public static final GDPRNetwork IRONSOURCE = new GDPRNetwork("ironSource", "https://developers.ironsrc.com/ironsource-mobile/air/ironsource-mobile-privacy-policy/", ADS, true);
    public static final GDPRNetwork UNITY = new GDPRNetwork("Unity Ads", "https://unity3d.com/legal/privacy-policy", ADS, true);
    public static final GDPRNetwork VUNGLE = new GDPRNetwork("Vungle", "https://vungle.com/privacy/", ADS, true);
}
