// Stand-in for the AppLovin SDK: one shared instance; initialization reports later on the main
// thread. No network, no real ads. The static fields are test switches for the MAX ad stand-ins.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class AppLovinSdk {
    private static final String TAG = "AppLovinSdk";

    /** Ad units whose loads fail with no fill. */
    public static final Set<String> noFillAdUnits = new HashSet<>();
    /** When true the user closes rewarded ads before the end, so no reward. */
    public static boolean userSkipsRewardedAds;
    /** Revenue (USD) an impression pays; the stand-in serves no real ad, so 0 unless a test sets it. */
    public static double impressionRevenue;
    /** How often the mediation debugger was asked for. */
    public static int mediationDebuggerShown;

    private static AppLovinSdk s_instance;

    private final Context m_context;
    private String m_sdkKey;
    private String m_mediationProvider;
    private AppLovinSdkConfiguration m_configuration;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration config);
    }

    private AppLovinSdk(Context context) {
        m_context = context.getApplicationContext();
    }

    /**
     * The SDK key stays unset on this path, whereas the real getInstance(Context) reads it from
     * the app manifest.
     */
    public static synchronized AppLovinSdk getInstance(Context context) {
        if (s_instance == null) {
            s_instance = new AppLovinSdk(context);
        }
        return s_instance;
    }

    /**
     * The settings argument is ignored here, while the real SDK applies it.
     */
    public static AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
        AppLovinSdk sdk = getInstance(context);
        sdk.m_sdkKey = sdkKey;
        return sdk;
    }

    public void setMediationProvider(String mediationProvider) {
        m_mediationProvider = mediationProvider;
    }

    public void initializeSdk(final SdkInitializationListener listener) {
        Log.d(TAG, "initializeSdk, key set: " + (m_sdkKey != null) + ", mediation: " + m_mediationProvider);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSdkInitialized(getConfiguration());
                }
            }
        });
    }

    public AppLovinSdkConfiguration getConfiguration() {
        if (m_configuration == null) {
            Locale locale = m_context.getResources().getConfiguration().getLocales().get(0);
            m_configuration = new AppLovinSdkConfiguration(locale.getCountry());
        }
        return m_configuration;
    }

    /**
     * Nothing opens here, where the real SDK shows the mediation debugger screen; the call is only
     * logged and counted.
     */
    public void showMediationDebugger() {
        Log.d(TAG, "showMediationDebugger");
        mediationDebuggerShown++;
    }
}
