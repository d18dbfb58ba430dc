// Stand-in for the Vungle SDK: no network, no real ads. Initialization, load and play report
// later on the main thread. A load fills once initialized, unless its placement is in
// noFillPlacements; a played ad is watched to the end (rewarded) unless userSkipsAds is set.
// No placement is auto-cached.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.vungle.warren.error.VungleException;

import java.util.HashSet;
import java.util.Set;

public class Vungle {
    private static final String TAG = "Vungle";

    /** Placements whose loads fail with no fill. */
    public static final Set<String> noFillPlacements = new HashSet<>();
    /** When true the user closes played ads before the end, so no reward. */
    public static boolean userSkipsAds;

    private static final Set<String> s_loadedPlacements = new HashSet<>();
    private static boolean s_isInitialized;
    private static Consent s_consent;

    public enum Consent { OPTED_IN, OPTED_OUT }

    public static void init(final String appId, Context context, final InitCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (appId == null || appId.isEmpty()) {
                    callback.onError(new VungleException(VungleException.INVALID_APP_ID, "invalid app id"));
                    return;
                }
                s_isInitialized = true;
                callback.onSuccess();
            }
        });
    }

    public static void updateConsentStatus(Consent status, String consentMessageVersion) {
        Log.d(TAG, "consent: " + status + " (" + consentMessageVersion + ")");
        // The consent is only kept, and no other code here reads it, so unlike the Vungle SDK it
        // changes nothing about the ads.
        s_consent = status;
    }

    public static void loadAd(final String placementId, final LoadAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!s_isInitialized) {
                    callback.onError(placementId, new VungleException(VungleException.VUNGLE_NOT_INTIALIZED, "not initialized"));
                } else if (noFillPlacements.contains(placementId)) {
                    callback.onError(placementId, new VungleException(VungleException.NO_SERVE, "no ad available"));
                } else {
                    s_loadedPlacements.add(placementId);
                    callback.onAdLoad(placementId);
                }
            }
        });
    }

    public static void playAd(final String placementId, AdConfig config, final PlayAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!s_loadedPlacements.remove(placementId)) {
                    callback.onError(placementId, new VungleException(VungleException.AD_UNABLE_TO_PLAY, "ad not loaded"));
                    return;
                }
                // The callbacks run one after another in the same post, while the Vungle SDK plays
                // a full-screen ad between start and end.
                callback.onAdStart(placementId);
                if (!userSkipsAds) {
                    callback.onAdRewarded(placementId);
                }
                callback.onAdEnd(placementId);
            }
        });
    }
}
