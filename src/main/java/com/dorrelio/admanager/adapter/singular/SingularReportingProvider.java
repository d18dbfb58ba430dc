/*
 * Sends events and ad revenue to Singular from two inputs: reporting calls from the ad manager,
 * and MAX revenue messages that arrive through the AppLovin communicator. The activity lifecycle
 * methods subscribe this object to the max_revenue_events topic and unsubscribe it. They keep
 * m_isSubscribed in step, so onActivityStart subscribes only when no subscription is recorded.
 * Events are sent only while the global AttributionManager is a Singular manager that has finished
 * initializing; revenue messages are forwarded without that check.
 */
package com.dorrelio.admanager.adapter.singular;

import android.app.Activity;
import android.os.Bundle;

import com.applovin.communicator.AppLovinCommunicator;
import com.applovin.communicator.AppLovinCommunicatorMessage;
import com.applovin.communicator.AppLovinCommunicatorSubscriber;
import com.dorrelio.admanager.attribution.AttributionManager;
import com.dorrelio.admanager.attribution.SingularAttributionManager;
import com.dorrelio.admanager.provider.ReportingProvider;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularAdData;

public class SingularReportingProvider extends ReportingProvider
        implements AppLovinCommunicatorSubscriber {

    /**
     * True from a subscribe until the next unsubscribe; each lifecycle path sets it right after
     * its communicator call.
     */
    private boolean m_isSubscribed;

    // Lifecycle
    @Override
    public void onActivityCreate(Activity activity) {
        super.onActivityCreate(activity);

        AppLovinCommunicator.getInstance(activity).subscribe(this, "max_revenue_events");
        m_isSubscribed = true;
    }

    @Override
    public void onActivityStart(Activity activity) {
        super.onActivityStart(activity);

        // Only the first activity gets onActivityCreate; one that follows a destroy subscribes
        // here.
        if (!m_isSubscribed) {
            AppLovinCommunicator.getInstance(activity).subscribe(this, "max_revenue_events");
            m_isSubscribed = true;
        }
    }

    @Override
    public void onActivityDestroy(Activity activity) {
        super.onActivityDestroy(activity);

        // The unsubscribe uses the same topic string as both subscribe calls, and it looks up the
        // communicator from the activity being destroyed.
        AppLovinCommunicator.getInstance(activity).unsubscribe(this, "max_revenue_events");
        m_isSubscribed = false;
    }

    /**
     * Returns null when the global manager is missing or of another type; instanceof is false for
     * null, so both cases take the same path.
     */
    private SingularAttributionManager getSingularManager() {
        AttributionManager attributionManager = AttributionManager.getInstance();
        if (!(attributionManager instanceof SingularAttributionManager)) {
            return null;
        }
        return (SingularAttributionManager) attributionManager;
    }

    /**
     * Gate for event reporting: true only when a Singular attribution manager exists and reports
     * itself initialized, so events sent earlier are dropped, not queued.
     */
    private boolean allow() {
        SingularAttributionManager singularManager = getSingularManager();
        if (singularManager == null) {
            return false;
        }
        return singularManager.isInitialized();
    }

    @Override
    public void reportEvent(String eventId) {
        if (!allow()) return;

        Singular.event(eventId);
    }

    @Override
    public void reportEventWithData(String eventId, String key, String value) {
        if (!allow()) return;

        Singular.event(eventId, key, value);
    }

    @Override
    public void setUserConsent(Activity context, boolean consent) {
        // Only a true consent reaches Singular, as trackingOptIn, and without the allow() gate;
        // false makes no call, so this method never reverses an earlier opt-in.
        if (consent) {
            Singular.trackingOptIn();
        }
    }

    @Override
    public boolean forceEnable() {
        return true;
    }

    // AppLovinCommunicatorSubscriber
    @Override
    public String getCommunicatorId() {
        return "difference_games";
    }

    @Override
    public void onMessageReceived(AppLovinCommunicatorMessage message) {
        // Revenue messages skip allow(), so Singular.adRevenue runs even before the attribution
        // manager is ready. A missing "revenue" key reads as 0.0 and missing string keys as null.
        // Example: revenue 0.0025 becomes SingularAdData("AppLovin", "USD", 0.0025) carrying the
        // unit id, network name and format.
        final Bundle data = message.getMessageData();

        logDebug(data.toString());


        SingularAdData singularData = new SingularAdData(
                "AppLovin",
                "USD",
                data.getDouble("revenue"))
                .withAdUnitId(data.getString("max_ad_unit_id"))
                .withNetworkName(data.getString("network_name"))
                .withAdType(data.getString("ad_format"));
        Singular.adRevenue(singularData);
    }

    @Override
    public String getId() {
        return "singular";
    }
}
