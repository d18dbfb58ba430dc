/*
 * Sends analytics events, conversion events, consent changes and ad-revenue records to Firebase
 * Analytics. initialize reads the analytics_enabled setting. On a true value it obtains the
 * FirebaseAnalytics instance and sets data collection from the user consent held by
 * ProviderManager, and every later method works through that one stored instance. Event and
 * consent calls catch and log their own failures. The revenue method maps impression fields onto
 * an ad_impression event with a fixed platform and currency.
 */
package com.dorrelio.admanager.adapter.firebase;

import android.app.Activity;
import android.os.Bundle;

import com.applovin.mediation.MaxAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.admanager.provider.ReportingProvider;

import org.json.JSONObject;

public class FirebaseAnalyticsReportingProvider extends ReportingProvider {
    private FirebaseAnalytics m_firebaseAnalytics;

    @Override
    public void initialize(Activity context, JSONObject settings) {
        logDebugSecret("initialize with: " + settings.toString());

        // The field m_firebaseAnalytics is set only when analytics_enabled is present and true.
        // Otherwise it stays null, and the event, conversion, consent and revenue methods do nothing.
        if (settings.has("analytics_enabled")) {
            try {
                // getBoolean throws when the value is neither a boolean nor the text true or
                // false; the catch below logs it, and the field stays null.
                boolean analyticsEnabled = settings.getBoolean("analytics_enabled");

                if (analyticsEnabled) {
                    // Collection is switched on or off right away from the consent stored in
                    // ProviderManager, so a consent choice made before initialize still takes
                    // effect.
                    m_firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                    boolean userConsent = ProviderManager.getInstance().getUserConsent();
                    m_firebaseAnalytics.setAnalyticsCollectionEnabled(userConsent);
                    logDebug("Firebase analytics collection = userConsent = " + userConsent);
                }
            } catch (Throwable t) {
                logError("error initializing: " + t.toString(), t);
            }
        } else {
            logDebug("not initialized");
        }
    }

    @Override
    public void reportEvent(String eventId) {
        if (m_firebaseAnalytics != null) {
            try {
                // An empty Bundle sends the event with no parameters.
                Bundle params = new Bundle();
                m_firebaseAnalytics.logEvent(eventId, params);
            } catch (Throwable t) {
                logError("error in reportEvent: " + t.toString(), t);
            }
        }
    }

    @Override
    public void reportEventWithData(String eventId, String key, String value) {
        if (m_firebaseAnalytics != null) {
            try {
                Bundle params = new Bundle();
                // Only one key/value pair is sent, as a string parameter; a null key or value goes
                // into the Bundle as is.
                params.putString(key, value);
                m_firebaseAnalytics.logEvent(eventId, params);
            } catch (Throwable t) {
                logError("error in reportEvent: " + t.toString(), t);
            }
        }
    }

    /**
     * Logs the same way reportEvent does; conversion events get no extra parameter or marking
     * here.
     */
    @Override
    public void reportConversionEvent(String eventId) {
        if (m_firebaseAnalytics != null) {
            try {
                Bundle params = new Bundle();
                m_firebaseAnalytics.logEvent(eventId, params);
            } catch (Throwable t) {
                logError("error in reportConversionEvent: " + t.toString(), t);
            }
        }
    }

    /**
     * Only changes the collection flag of an instance that already exists; before initialize, or
     * with analytics disabled, this provider does not keep the new value.
     */
    @Override
    public void setUserConsent(Activity context, boolean consent) {
        try {
            if (m_firebaseAnalytics != null) {
                m_firebaseAnalytics.setAnalyticsCollectionEnabled(consent);
            }
        } catch (Throwable t) {
            logError("error in setUserConsent: " + t.toString(), t);
        }
    }

    @Override
    public void reportROAS(Activity context, double dollars, String country,
            String adNetwork, String adUnit, String adType,
            String placement, String networkPlacement, String precision, String dspName) {

        // Like the other reporting methods, nothing is logged when analytics_enabled was false or
        // absent. This method has no catch.
        if (m_firebaseAnalytics == null) {
            return;
        }

        // The ad network becomes ad_source, while platform and currency are fixed, so dollars must
        // already be in US dollars; country, placement, networkPlacement and dspName are not sent.
        // Example: dollars 0.0025 with adType "INTER" yields value=0.0025, currency=USD,
        // ad_format=INTER.
        Bundle params = new Bundle();
        params.putString("ad_unit_name", adUnit);
        params.putString("ad_format", adType);
        params.putString("precision", precision);
        params.putString("ad_source", adNetwork);
        params.putString("ad_platform", "AppLovin");
        params.putString("currency", "USD");
        params.putDouble("value", dollars);

        m_firebaseAnalytics.logEvent("ad_impression", params);
        logDebug("MaxAdRevenue.Firebase: " + params.toString());
    }

    /**
     * Does nothing; revenue reaches Firebase only through reportROAS.
     */
    @Override
    public void reportMaxCustomROAS(Activity context, MaxAd maxAd) {
    }

    @Override
    public String getId() {
        return "firebase";
    }
}
