/*
 * Callbacks that the host app implements to learn about ad and promotion events. Placement-level
 * ready and unavailable events carry only the placement id. Open, close and show-failure events
 * also carry the id of the provider that served the ad. The rest cover cross-promotion, mediation
 * server replies, paid ad revenue and app-rating answers.
 */
package com.dorrelio.admanager.provider;

import com.applovin.mediation.MaxAd;

public interface EventListener {
    void onInitialize();
    /**
     * Fired only when a placement goes from no loaded provider to at least one, not on every load.
     */
    void onInterstitialReady(String placementId);
    void onInterstitialOpened(String placementId, String providerId);
    void onInterstitialClosed(String placementId, String providerId);
    void onInterstitialFailedToShow(String placementId, String providerId);
    void onInterstitialFailedToFill(String placementId, boolean networkActive);
    void onInterstitialUnavailable(String placementId);
    void onRewardedAdReady(String placementId);
    void onRewardedAdOpened(String placementId, String providerId);
    /**
     * The rewarded flag says whether a reward grant arrived between the show request and the
     * close.
     */
    void onRewardedAdClosed(String placementId, String providerId, boolean rewarded);
    void onRewardedAdFailedToShow(String placementId, String providerId);
    void onRewardedAdFailedToFill(String placementId, boolean networkActive);
    void onRewardedAdUnavailable(String placementId);
    void onCrossPromoServerSuccess();
    void onCrossPromoServerError(String error);
    void onCrossPromoWallReady();
    void onCrossPromoWallOpened();
    void onCrossPromoWallClosed();
    void onCrossPromoWallUnavailable();
    void onCrossPromoWallFailedToShow();
    void onMediationServerSuccess();
    void onMediationServerError(String error);
    void onAdRevenuePaid(MaxAd ad);
    void onAppRatingAccepted();
    void onAppRatingDeclined();
}
