// Replacement of a Firebase Remote Config value: one value read from the local values file (see
// FirebaseRemoteConfig).
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigValue {

    private final String m_value;

    FirebaseRemoteConfigValue(String value) {
        m_value = value;
    }

    /**
     * Only string access is offered. The real value also has asLong, asDouble, asBoolean and
     * getSource.
     */
    public String asString() {
        return m_value;
    }
}
