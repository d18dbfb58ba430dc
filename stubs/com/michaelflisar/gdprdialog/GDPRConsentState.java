// Replacement for the consent dialog library (com.michaelflisar.gdprdialog): an answer and the location it was given for.
package com.michaelflisar.gdprdialog;

public class GDPRConsentState {
    private final GDPRConsent m_consent;
    private final GDPRLocation m_location;

    GDPRConsentState(GDPRConsent consent, GDPRLocation location) {
        m_consent = consent;
        m_location = location;
    }

    public GDPRConsent getConsent() {
        return m_consent;
    }

    public GDPRLocation getLocation() {
        return m_location;
    }

    @Override
    public String toString() {
        return "GDPRConsentState{" + m_consent + ", " + m_location + "}";
    }
}
