// Stand-in for the AppLovin SDK: settings object handed to AppLovinSdk.getInstance.
package com.applovin.sdk;

import android.content.Context;

/**
 * Holds nothing here; the real settings have setters such as setVerboseLogging.
 */
public class AppLovinSdkSettings {
    public AppLovinSdkSettings(Context context) {
    }
}
