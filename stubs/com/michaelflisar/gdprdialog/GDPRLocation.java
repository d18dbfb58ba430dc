// Replacement for the consent dialog library (com.michaelflisar.gdprdialog): where the user is, as far as the device tells.
package com.michaelflisar.gdprdialog;

public enum GDPRLocation {
    UNDEFINED,
    IN_EAA_OR_UNKNOWN,
    NOT_IN_EAA
}
