/*
 * Shares a single Unity Ads SDK initialization among the Unity providers through a lazily created
 * singleton. Each provider calls initializeWithCoreProvider with a listener; the first call that
 * brings a non-null game id starts the SDK, and every listener queued by the time it completes is
 * notified. Consent is sent to Unity as "gdpr.consent" metadata, first from ProviderManager's
 * stored consent and later through setUserConsent whenever the value changes.
 */
package com.dorrelio.admanager.adapter.unity;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.admanager.utils.Log;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;

import java.util.ArrayList;
import java.util.List;

public class UnityCommon {

    static private final String TAG = "unity";
    static private UnityCommon m_instance;

    private boolean m_hasUserConsent;
    /**
     * Set by the first initializeWithCoreProvider call; until then setUserConsent ignores all
     * changes.
     */
    private boolean m_didSetUserConsent;
    private boolean m_initialized;
    /**
     * Listeners waiting for SDK initialization; it is emptied once onInitializationComplete has
     * notified them.
     */
    private List<UnityCommonInitListener> m_coreProviders = new ArrayList<>();

    public interface UnityCommonInitListener {
        void onUnityInitialized();
    }

    static public UnityCommon getInstance() {
        if(m_instance == null) {
            m_instance = new UnityCommon();
        }
        return m_instance;
    }

    public void initializeWithCoreProvider(
        Activity context,
        String unityGameId,
        UnityCommonInitListener provider
    ) {
        try {
            if(!m_didSetUserConsent) {
                m_didSetUserConsent = true;
                // Metadata is written only when consent is granted; without it nothing is sent and
                // m_hasUserConsent stays false, so a later setUserConsent(true) counts as a change
                // and is written.
                if(ProviderManager.getInstance().getUserConsent()) {
                    m_hasUserConsent = true;
                    Log.d(TAG, "set user consent: " + m_hasUserConsent);
                    MetaData metaData = new MetaData(context);
                    metaData.set("gdpr.consent", true);
                    metaData.commit();
                }
            }
            try {
                int useCustomMediation = context
                    .getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getInt("dg_ad_mediation", 0);

                // a non-zero dg_ad_mediation flag skips Unity initialization here
                if(useCustomMediation != 0) {
                    return;
                }
            } catch (Exception e) {}

            // A call with a null game id still queues its listener; a later call with a game id
            // starts the SDK, and all queued listeners are notified together.
            m_coreProviders.add(provider);
            if(!m_initialized && unityGameId != null) {
                m_initialized = true;
                Log.d(TAG, "initialize");
                // The application context is passed rather than the activity, and test mode is
                // off.
                UnityAds.initialize(context.getApplicationContext(), unityGameId, false, new IUnityAdsInitializationListener() {
                    @Override
                    public void onInitializationComplete() {
                        Log.d(TAG, "onInitializationComplete");
                        // Walking a copy and clearing the field first means a listener that
                        // registers again from inside its callback changes only the cleared field
                        // and not the list being iterated.
                        List<UnityCommonInitListener> procList = new ArrayList<UnityCommonInitListener>(
                                m_coreProviders);
                        m_coreProviders.clear();
                        try {
                            for (UnityCommonInitListener listener : procList) {
                                listener.onUnityInitialized();
                            }
                        } catch (Throwable tr) {}
                    }

                    @Override
                    public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
                        if(message != null) {
                            Log.e(TAG, "onInitializationFailed: " + message);
                        } else {
                            Log.e(TAG, "onInitializationFailed");
                        }
                    }
                });
            }
        } catch (Throwable tr) {
            Log.e(TAG, "error initializing: " + tr.toString(), tr);
        }
    }

    public void setUserConsent(Activity context, boolean hasUserConsent) {
        try {
            // Acts only after consent was first read during initialization, and only when the
            // value differs, so repeated calls with the same value write nothing.
            if(m_didSetUserConsent && m_hasUserConsent != hasUserConsent) {
                m_hasUserConsent = hasUserConsent;
                Log.d(TAG, "set user consent: " + m_hasUserConsent);
                MetaData metaData = new MetaData(context);
                metaData.set("gdpr.consent", hasUserConsent);
                metaData.commit();
            }
        } catch (Throwable tr) {
            Log.e(TAG, "error in setUserConsent: " + tr.toString(), tr);
        }
    }
}
