// Replacement for the consent dialog library (com.michaelflisar.gdprdialog): the user's answer.
package com.michaelflisar.gdprdialog;

/**
 * The library also has non-personal and automatic consent values.
 */
public enum GDPRConsent {
    UNKNOWN,
    NO_CONSENT,
    PERSONAL_CONSENT
}
