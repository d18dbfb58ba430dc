// Stand-in for Firebase Crashlytics: keeps the log lines it would upload with a crash report and the collection
// flag; sends nothing. getLogLines is a hook for tests.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics m_instance = new FirebaseCrashlytics();

    private final List<String> m_logLines = new ArrayList<>();
    /**
     * The flag starts false here. The real flag defaults to true unless the app turns collection
     * off.
     */
    private volatile boolean m_collectionEnabled;

    public static FirebaseCrashlytics getInstance() {
        return m_instance;
    }

    public void log(String message) {
        synchronized (m_logLines) {
            m_logLines.add(message);
        }
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        m_collectionEnabled = enabled;
    }

    public boolean isCrashlyticsCollectionEnabled() {
        return m_collectionEnabled;
    }

    public List<String> getLogLines() {
        synchronized (m_logLines) {
            return new ArrayList<>(m_logLines);
        }
    }
}
