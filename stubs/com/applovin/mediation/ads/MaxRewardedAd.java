// Stand-in for AppLovin MAX: a rewarded ad unit, one instance per unit. The reward comes when the
// ad is watched to the end, i.e. unless AppLovinSdk.userSkipsRewardedAds is set.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd extends MaxFullscreenAd {
    private static final Map<String, MaxRewardedAd> s_instances = new HashMap<>();

    private MaxRewardedAdListener m_listener;

    private MaxRewardedAd(String adUnitId, Activity activity) {
        super(adUnitId, activity, MaxAdFormat.REWARDED);
    }

    public static synchronized MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        if (!s_instances.containsKey(adUnitId)) {
            s_instances.put(adUnitId, new MaxRewardedAd(adUnitId, activity));
        }
        return s_instances.get(adUnitId);
    }

    public void setListener(MaxRewardedAdListener listener) {
        m_listener = listener;
    }

    @Override
    MaxAdListener listener() {
        return m_listener;
    }

    @Override
    void onShowing(MaxAd ad) {
        if (m_listener == null) {
            return;
        }
        m_listener.onRewardedVideoStarted(ad);
        if (!AppLovinSdk.userSkipsRewardedAds) {
            m_listener.onRewardedVideoCompleted(ad);
            // The reward is fixed here, whereas the real SDK passes the reward reported for the ad
            // that was served.
            m_listener.onUserRewarded(ad, new MaxReward("coins", 1));
        }
    }
}
