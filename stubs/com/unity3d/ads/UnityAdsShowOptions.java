// Stand-in for Unity Ads: show options (none used).
package com.unity3d.ads;

public class UnityAdsShowOptions {
    public UnityAdsShowOptions() {
    }
}
