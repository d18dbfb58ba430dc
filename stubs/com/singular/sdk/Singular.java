// Stand-in for the Singular attribution SDK: keeps the events, revenue and ad revenue it would send and the
// tracking state (kept across restarts); sends nothing. Reports before init or while tracking is stopped are
// dropped. The get* and is* members below the SDK calls are hooks for tests.
package com.singular.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Singular {
    private static final String TAG = "Singular";

    public static class Event {
        public final String name;
        public final Map<String, Object> attributes;

        Event(String name, Map<String, Object> attributes) {
            this.name = name;
            this.attributes = attributes;
        }
    }

    public static class Revenue {
        public final String currency;
        public final double amount;
        public final String productSku;
        public final String productName;
        public final String productCategory;
        public final int quantity;
        public final double productPrice;

        Revenue(String currency, double amount, String productSku, String productName, String productCategory, int quantity, double productPrice) {
            this.currency = currency;
            this.amount = amount;
            this.productSku = productSku;
            this.productName = productName;
            this.productCategory = productCategory;
            this.quantity = quantity;
            this.productPrice = productPrice;
        }
    }

    private static SingularConfig m_config;
    private static SharedPreferences m_prefs;
    private static boolean m_trackingStopped;
    private static boolean m_trackingOptIn;
    private static final List<Event> m_events = new ArrayList<>();
    private static final List<Revenue> m_revenues = new ArrayList<>();
    private static final List<SingularAdData> m_adRevenues = new ArrayList<>();

    public static synchronized boolean init(Context context, SingularConfig config) {
        if (context == null || config == null || config.apiKey == null || config.secret == null) {
            return false;
        }
        m_config = config;
        // like the SDK, a stop of all tracking outlasts the app's restart
        m_prefs = context.getApplicationContext().getSharedPreferences("singular_standin", Context.MODE_PRIVATE);
        m_trackingStopped = m_prefs.getBoolean("tracking_stopped", false);
        Log.d(TAG, "init, custom user id: " + config.customUserId);
        return true;
    }

    private static boolean canSend(String what) {
        if (m_config == null || m_trackingStopped) {
            Log.d(TAG, "not sent (" + (m_config == null ? "not initialized" : "tracking stopped") + "): " + what);
            return false;
        }
        return true;
    }

    public static synchronized boolean event(String name) {
        return event(name, new Object[0]);
    }

    // args are key/value pairs
    public static synchronized boolean event(String name, Object... args) {
        if (name == null || args.length % 2 != 0 || !canSend(name)) {
            return false;
        }
        Map<String, Object> attributes = new LinkedHashMap<>();
        for (int i = 0; i < args.length; i += 2) {
            attributes.put(String.valueOf(args[i]), args[i + 1]);
        }
        m_events.add(new Event(name, attributes));
        return true;
    }

    public static synchronized boolean revenue(String currency, double amount, String productSku, String productName, String productCategory, int quantity, double productPrice) {
        if (currency == null || !canSend("revenue " + productSku)) {
            return false;
        }
        m_revenues.add(new Revenue(currency, amount, productSku, productName, productCategory, quantity, productPrice));
        return true;
    }

    public static synchronized void adRevenue(SingularAdData data) {
        if (data != null && canSend("ad revenue")) {
            m_adRevenues.add(data);
        }
    }

    public static synchronized void trackingOptIn() {
        m_trackingOptIn = true;
    }

    public static synchronized void stopAllTracking() {
        setTrackingStopped(true);
    }

    public static synchronized void resumeAllTracking() {
        setTrackingStopped(false);
    }

    private static void setTrackingStopped(boolean stopped) {
        m_trackingStopped = stopped;
        if (m_prefs != null) {
            m_prefs.edit().putBoolean("tracking_stopped", stopped).apply();
        }
    }

    public static synchronized boolean isAllTrackingStopped() {
        return m_trackingStopped;
    }

    public static synchronized boolean isTrackingOptIn() {
        return m_trackingOptIn;
    }

    public static synchronized String getCustomUserId() {
        return m_config == null ? null : m_config.customUserId;
    }

    public static synchronized List<Event> getEvents() {
        return new ArrayList<>(m_events);
    }

    public static synchronized List<Revenue> getRevenues() {
        return new ArrayList<>(m_revenues);
    }

    public static synchronized List<SingularAdData> getAdRevenues() {
        return new ArrayList<>(m_adRevenues);
    }
}
