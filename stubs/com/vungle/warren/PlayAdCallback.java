// Stand-in for the Vungle SDK: play callbacks.
package com.vungle.warren;

import com.vungle.warren.error.VungleException;

public interface PlayAdCallback {
    void onAdStart(String placementId);
    void onAdClick(String placementId);
    void onAdRewarded(String placementId);
    void onAdEnd(String placementId);
    void onError(String placementId, VungleException exception);
}
