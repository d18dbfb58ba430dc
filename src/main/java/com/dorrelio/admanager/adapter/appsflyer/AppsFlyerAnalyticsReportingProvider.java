/*
 * Forwards ad revenue from AppLovin MAX impressions to AppsFlyer in two ways. reportROAS sends a
 * revenue record through the AppsFlyer ad-revenue library, but only after initialize has
 * succeeded. reportMaxCustomROAS logs a general "impression" event built from a MaxAd, the country
 * reported by the AppLovin SDK and the session data of the hosting activity. The m_initialized
 * flag, set only at the end of a successful initialize, is the state the revenue path reads. Plain
 * events and events with data are accepted but not sent.
 */
package com.dorrelio.admanager.adapter.appsflyer;

import android.app.Activity;

import androidx.core.util.Consumer;

import com.applovin.mediation.MaxAd;
import com.applovin.sdk.AppLovinSdk;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.adrevenue.AppsFlyerAdRevenue;
import com.appsflyer.adrevenue.adnetworks.generic.MediationNetwork;
import com.appsflyer.adrevenue.data.model.AppsFlyerAdEvent;
import com.dorrelio.admanager.provider.ReportingProvider;
import com.dorrelio.mahjong.MainActivity;

import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class AppsFlyerAnalyticsReportingProvider extends ReportingProvider {
    /**
     * Stays false until AppsFlyerAdRevenue.initialize returns without throwing; while false,
     * reportROAS drops its data.
     */
    private boolean m_initialized;

    @Override
    public void initialize(Activity context, JSONObject settings) {
        // Any Throwable from the library, errors as well as exceptions, is caught and logged, so a
        // failed start leaves m_initialized false instead of reaching the caller.
        try {
            // The builder gets the Application rather than the Activity; the listener only writes
            // each ad event's action name, event type and payload to the debug log.
            AppsFlyerAdRevenue.initialize(new AppsFlyerAdRevenue.Builder(context.getApplication())
                    .adEventListener(new Consumer<AppsFlyerAdEvent>() {
                        @Override
                        public void accept(AppsFlyerAdEvent event) {
                            logDebug("Appsflyer ad event trigger: " + event.getAdNetworkActionName() + " " + event.getAdNetworkEventType() + " " + event.getAdNetworkPayload());
                        }
                    })
                    .build());
            logDebug("Appsflyer revenue initialized");
            // Set last, so it becomes true only when the build and initialize calls above both
            // completed.
            m_initialized = true;
        } catch (Throwable ex) {
            logDebug("Can not initialize", ex);
        }
    }

    /**
     * Does nothing: neither plain events nor events with data are sent to AppsFlyer from this
     * provider.
     */
    @Override
    public void reportEvent(String eventId) {
    }

    @Override
    public void reportEventWithData(String eventId, String key, String value) {
    }

    @Override
    public void reportROAS(Activity context, double dollars, String country,
                              String adNetwork, String adUnit, String adType,
                              String placement, String networkPlacement, String precision, String dspName) {
        // Returns before touching the library when initialize failed or was never called.
        if (!m_initialized) return;

        // Each argument goes in under its own key; "precision" and "revenue_precision" carry the
        // same value, and HashMap stores a null argument as a null entry.
        Map<String, String> customParams = new HashMap<String, String>();
        customParams.put("country", country);
        customParams.put("ad_unit", adUnit);
        customParams.put("ad_type", adType);
        customParams.put("placement", placement);
        customParams.put("ecpm_payload", "encrypt");
        customParams.put("precision", precision);
        customParams.put("revenue_precision", precision);
        customParams.put("network_placement", networkPlacement);
        customParams.put("dsp_name", dspName);

        // The record is always tagged as AppLovin MAX mediation, in the currency of Locale.US,
        // which java.util.Currency resolves to US dollars; adNetwork is passed as the first
        // argument.
        AppsFlyerAdRevenue.logAdRevenue(adNetwork,
                MediationNetwork.applovinmax,
                Currency.getInstance(Locale.US),
                dollars,
                customParams);

        // For dollars 0.0025 the line reads "MaxAdRevenue.Appsflyer: 0.0025USD {...}", with the
        // map in HashMap order, not insertion order.
        logDebug("MaxAdRevenue.Appsflyer: " + dollars + "USD " + customParams);
    }

    @Override
    public void reportMaxCustomROAS(Activity context, MaxAd maxAd) {

        // m_initialized is not read here: the event goes through AppsFlyerLib, not the ad-revenue
        // library that initialize sets up.
        final double revenue = maxAd.getRevenue();
        // The country comes from the AppLovin SDK configuration for this context, not from the ad.
        final String countryCode = AppLovinSdk.getInstance(context).getConfiguration().getCountryCode();
        final String adNetworkName = maxAd.getNetworkName();
        final String maxAdUnitId = maxAd.getAdUnitId();
        final String maxAdFormat = maxAd.getFormat().getLabel();
        final String placement = maxAd.getPlacement();
        final String networkPlacement = maxAd.getNetworkPlacement();
        final String revenuePrecision = maxAd.getRevenuePrecision();
        final String dspName = maxAd.getDspName();

        // The context must be a MainActivity; any other Activity makes this cast throw
        // ClassCastException, and nothing here catches it.
        MainActivity activity = (MainActivity)context;
        final String sessionId = activity.getSessionId();
        final long sessionRuntime = activity.getSessionRuntimeMillis();

        // report Revenue.
        Map<String, Object> eventValues = new HashMap<String, Object>();
        // revenue stays a double and session_uptime a long in this map, so values keep their
        // numeric types instead of becoming strings as in reportROAS.
        eventValues.put("revenue", revenue);
        eventValues.put("revenue_precision", revenuePrecision);
        eventValues.put("country", countryCode);
        eventValues.put("network_name", adNetworkName);
        eventValues.put("ad_unit", maxAdUnitId);
        eventValues.put("placement", placement);
        eventValues.put("network_placement", networkPlacement);
        eventValues.put("ad_type", maxAdFormat);
        eventValues.put("dsp_name", dspName);
        eventValues.put("session_id", sessionId);
        eventValues.put("session_uptime", sessionRuntime);

        // Every field goes under the single event name "impression" through the AppsFlyerLib
        // singleton.
        AppsFlyerLib.getInstance().logEvent(context, "impression", eventValues);
    }

    @Override
    public String getId() {
        return "appsflyer";
    }

    @Override
    public boolean forceEnable() {
        return true;
    }
}
