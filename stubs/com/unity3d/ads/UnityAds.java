// Stand-in for Unity Ads: no network, no real ads. Initialization, load and show report later on
// the main thread. A load fills once the SDK is initialized, unless its placement is in
// noFillPlacements; a shown ad is watched to the end (COMPLETED) unless userSkipsAds is set, and fails
// to play when its placement is in failingShowPlacements.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class UnityAds {
    private static final String TAG = "UnityAds";

    /** Placements whose loads fail with no fill. */
    public static final Set<String> noFillPlacements = new HashSet<>();
    /** Placements whose loaded ads fail to play when shown. */
    public static final Set<String> failingShowPlacements = new HashSet<>();
    /** When true the user skips shown ads (completion state SKIPPED). */
    public static boolean userSkipsAds;

    private static final Set<String> s_loadedPlacements = new HashSet<>();
    private static boolean s_isInitialized;

    public enum UnityAdsInitializationError { INTERNAL_ERROR, INVALID_ARGUMENT }

    public enum UnityAdsLoadError { INITIALIZE_FAILED, NO_FILL }

    public enum UnityAdsShowError { NOT_INITIALIZED, NOT_READY, VIDEO_PLAYER_ERROR }

    public enum UnityAdsShowCompletionState { SKIPPED, COMPLETED }

    /**
     * The Context and testMode are only logged or ignored here, while Unity Ads uses them and
     * serves test ads in test mode.
     */
    public static void initialize(Context context, final String gameId, boolean testMode, final IUnityAdsInitializationListener listener) {
        Log.d(TAG, "initialize game " + gameId + ", test mode: " + testMode);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (gameId == null || gameId.isEmpty()) {
                    if (listener != null) {
                        listener.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT, "invalid game id");
                    }
                    return;
                }
                s_isInitialized = true;
                if (listener != null) {
                    listener.onInitializationComplete();
                }
            }
        });
    }

    public static void load(final String placementId, final IUnityAdsLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!s_isInitialized) {
                    listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INITIALIZE_FAILED, "not initialized");
                } else if (noFillPlacements.contains(placementId)) {
                    listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL, "no fill");
                } else {
                    s_loadedPlacements.add(placementId);
                    listener.onUnityAdsAdLoaded(placementId);
                }
            }
        });
    }

    /**
     * The activity and options are ignored, and start and completion come in one post, while Unity
     * Ads plays a full-screen ad before it reports completion.
     */
    public static void show(Activity activity, final String placementId, UnityAdsShowOptions options, final IUnityAdsShowListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!s_isInitialized) {
                    listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_INITIALIZED, "not initialized");
                } else if (!s_loadedPlacements.remove(placementId)) {
                    listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "placement not loaded");
                } else if (failingShowPlacements.contains(placementId)) {
                    listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.VIDEO_PLAYER_ERROR, "video player error");
                } else {
                    listener.onUnityAdsShowStart(placementId);
                    listener.onUnityAdsShowComplete(placementId, userSkipsAds ? UnityAdsShowCompletionState.SKIPPED : UnityAdsShowCompletionState.COMPLETED);
                }
            }
        });
    }
}
