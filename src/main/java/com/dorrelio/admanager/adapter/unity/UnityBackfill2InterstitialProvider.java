/*
 * Serves interstitial ads from a single Unity Ads placement, read from the interstitial_zone
 * setting, and reports each stage to the InterstitialProvider callbacks. initialize has to run
 * first: without a placement, fetchAd and onNetworkInitialized do nothing, isInterstitialLoaded
 * returns false and showInterstitial reports a failure. The m_isAdReady flag joins the load and
 * show halves. The load callbacks set it, and showing clears it before the ad plays, so each
 * successful load permits one show. Library calls and listener bodies sit inside catch blocks, so
 * their errors end in logs or failure callbacks.
 */
package com.dorrelio.admanager.adapter.unity;

import android.app.Activity;

import com.dorrelio.admanager.provider.InterstitialProvider;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;

import org.json.JSONObject;

public class UnityBackfill2InterstitialProvider extends InterstitialProvider {

    /******************************************************************************************************************/

    /* Members */

    /******************************************************************************************************************/



    private String m_placement             = null;




    /**
     * True only between a successful load callback and the next fetchAd, failed load or show
     * attempt; isInterstitialLoaded returns it.
     */
    private boolean m_isAdReady = false;




    /******************************************************************************************************************/

    /* Initializes */

    /******************************************************************************************************************/

    @Override

    public void initialize(Activity context, JSONObject settings) {

        logDebugSecret("initialize with: " + settings.toString());



        if (settings.has("interstitial_zone")) {

            try {



                // Any failure reading the value is logged and leaves m_placement null, so the
                // provider stays inactive.
                m_placement = settings.getString("interstitial_zone");




            }

            catch (Throwable t) {

                logError("error initializing: " + t.toString(), t);

            }

        } else {

            logDebug("not initialized");

        }



    }



    public void onNetworkInitialized() {

        // Readiness is signalled to the base type only when a placement was configured.
        if (m_placement != null) {

            onInterstitialInitialized();

        }

    }



    @Override

    public void fetchAd() {

        try {

            if (m_placement != null) {

                logDebug("fetchAd");



                // Cleared before the request, so an ad loaded earlier no longer counts as
                // available while a new one loads.
                m_isAdReady = false;

                // The loading callback fires before the request starts, so it comes before
                // whichever result callback this fetch gets.
                onInterstitialLoading();



                // The placement id these load callbacks receive is logged but, unlike in the show
                // callbacks, never compared with m_placement.
                UnityAds.load(m_placement, new IUnityAdsLoadListener() {

                    @Override

                    public void onUnityAdsAdLoaded(String placementId) {

                        try {

                            logDebug("onUnityAdsAdLoaded for placement: " + placementId);



                            // The flag is set before onInterstitialLoaded, so code reacting to
                            // that callback already sees isInterstitialLoaded return true.
                            m_isAdReady = true;

                            onInterstitialLoaded();




                        }

                        catch (Throwable t) {

                        }

                    }



                    @Override

                    public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {

                        try {

                            logDebug("onUnityAdsFailedToLoad for placement: " + placementId);



                            // The error and message arguments go unused; only the placement id is
                            // logged.
                            m_isAdReady = false;

                            onInterstitialFailedToLoad();




                        }

                        catch (Throwable t) {

                            // ignore

                        }

                    }

                });

            }

        } catch (Throwable t) {

            logError("error in fetchAd: " + t.toString(), t);

        }

    }



    @Override

    public boolean isInterstitialLoaded() {

        // Defaults to false, which is the answer whenever no placement is set.
        boolean loaded = false;

        try {

            if (m_placement != null) {

                loaded = m_isAdReady;




            }

        }

        catch (Throwable t) {

        }

        return loaded;

    }



    @Override

    public void showInterstitial(final Activity activity) {

        // The flag check and UnityAds.show both run on the UI thread, whatever thread calls
        // showInterstitial; this method returns before the ad is shown.
        activity.runOnUiThread(new Runnable() {

            @Override

            public void run() {

                try {

                    if (m_isAdReady) {

                        logDebug("show ad now");

                        // The flag is cleared and onInterstitialConsumed reported before the show
                        // starts, so a second call finds no ad even if this show later fails; a
                        // new fetchAd is needed.
                        m_isAdReady = false;

                        onInterstitialConsumed();





                        UnityAds.show(activity, m_placement, new UnityAdsShowOptions(), new IUnityAdsShowListener() {

                            @Override

                            public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {

                                try {

                                    // Callbacks for another placement, or a failure with a null
                                    // error, are ignored. Example: with m_placement "inter_b", a
                                    // failure for "inter_a" produces no
                                    // onInterstitialFailedToShow.
                                    boolean valid = placementId != null && m_placement != null
                                            && placementId.equals(m_placement) && error != null;

                                    if (valid) {

                                        logDebug("onUnityAdsShowFailure: " + placementId + ", error: " + error.toString());

                                        onInterstitialFailedToShow();

                                    }

                                }

                                catch (Throwable t) {

                                }

                            }



                            @Override

                            public void onUnityAdsShowStart(String placementId) {

                                try {

                                    boolean valid = placementId != null && m_placement != null
                                            && placementId.equals(m_placement);

                                    if (valid) {

                                        logDebug("onUnityAdsShowStart: " + placementId);

                                        onInterstitialOpened();



                                    }

                                }

                                catch (Throwable t) {

                                }

                            }



                            @Override

                            public void onUnityAdsShowClick(String placementId) {

                                try {

                                    boolean valid = placementId != null && m_placement != null
                                            && placementId.equals(m_placement);

                                    if (valid) {

                                        logDebug("onUnityAdsShowClick: " + placementId);

                                        onInterstitialTapped();

                                    }

                                }

                                catch (Throwable t) {

                                    // ignore

                                }

                            }



                            @Override

                            public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {

                                try {

                                    boolean valid = placementId != null && m_placement != null
                                            && placementId.equals(m_placement);

                                    if (valid) {

                                        logDebug("onUnityAdsShowComplete: " + placementId + ", state: " + state.toString());




                                        // Fires for every completion state, whether the ad was
                                        // watched to the end or skipped; the state is only logged.
                                        onInterstitialClosed();



                                    }

                                }

                                catch (Throwable t) {

                                }

                            }

                        });



                    } else {

                        // With no placement configured the log shows the name as null; the failure
                        // callback fires at once on the UI thread.
                        logDebug("no ad available for '" + m_placement + "'");

                        onInterstitialFailedToShow();

                    }

                }

                catch (Throwable t) {

                    // If the flag was cleared above before the throw, a listener sees
                    // onInterstitialConsumed followed by this failure.
                    logError("error in showInterstitial: " + t.toString(), t);

                    onInterstitialFailedToShow();

                }

            }

        });

    }



    /******************************************************************************************************************/

    /* Utils */

    /******************************************************************************************************************/



    @Override

    public String getId() {

        return "unity_backfill2";

    }



}
