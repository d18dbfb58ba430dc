// Stand-in for the AppLovin SDK: keeps the privacy flags the app sets (no network).
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    private static boolean s_hasUserConsent;
    private static boolean s_isAgeRestrictedUser;

    /**
     * Flags are stored but cannot be read back here; the real class also has hasUserConsent and
     * isAgeRestrictedUser.
     */
    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
        s_hasUserConsent = hasUserConsent;
    }

    public static void setIsAgeRestrictedUser(boolean isAgeRestrictedUser, Context context) {
        s_isAgeRestrictedUser = isAgeRestrictedUser;
    }
}
