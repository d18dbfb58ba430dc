// Replacement of Firebase Remote Config's fetch info: the status of the last fetch (see
// FirebaseRemoteConfig).
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigInfo {

    private final int m_lastFetchStatus;

    FirebaseRemoteConfigInfo(int lastFetchStatus) {
        m_lastFetchStatus = lastFetchStatus;
    }

    public int getLastFetchStatus() {
        return m_lastFetchStatus;
    }
}
