// Stand-in for Firebase Analytics: keeps the events it would send (name and parameters) while collection is
// enabled; sends nothing. getLoggedEvents is a hook for tests.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics m_instance;

    public static class LoggedEvent {
        public final String name;
        public final Bundle params;

        LoggedEvent(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    private final List<LoggedEvent> m_events = new ArrayList<>();
    private volatile boolean m_collectionEnabled = true;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (m_instance == null) {
            m_instance = new FirebaseAnalytics();
        }
        return m_instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        m_collectionEnabled = enabled;
    }

    public void logEvent(String name, Bundle params) {
        if (!m_collectionEnabled) {
            Log.d(TAG, "collection disabled, event dropped: " + name);
            return;
        }
        // Any event name and parameters are kept here. Real Firebase Analytics drops events whose
        // names are invalid or reserved.
        synchronized (m_events) {
            m_events.add(new LoggedEvent(name, params == null ? new Bundle() : new Bundle(params)));
        }
    }

    public boolean isAnalyticsCollectionEnabled() {
        return m_collectionEnabled;
    }

    public List<LoggedEvent> getLoggedEvents() {
        synchronized (m_events) {
            return new ArrayList<>(m_events);
        }
    }
}
