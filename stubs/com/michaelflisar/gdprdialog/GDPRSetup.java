// Replacement for the consent dialog library (com.michaelflisar.gdprdialog): what the dialog lists and how the location is checked.
package com.michaelflisar.gdprdialog;

public class GDPRSetup {
    private final GDPRNetwork[] m_networks;
    private String m_privacyPolicyLink;
    private boolean m_bottomSheet;
    private boolean m_forceSelection;
    private boolean m_checkLocation;
    private boolean m_useLocale;
    private boolean m_useTelephony = true;

    public GDPRSetup(GDPRNetwork... networks) {
        m_networks = networks;
    }

    public GDPRSetup withPrivacyPolicy(String link) {
        m_privacyPolicyLink = link;
        return this;
    }

    // Kept only: this replacement always shows a plain dialog.
    public GDPRSetup withBottomSheet(boolean bottomSheet) {
        m_bottomSheet = bottomSheet;
        return this;
    }

    // When set, the dialog can't be dismissed without an answer.
    public GDPRSetup withForceSelection(boolean forceSelection) {
        m_forceSelection = forceSelection;
        return this;
    }

    // checkLocation: look at where the device is at all (otherwise the location is unknown);
    // useLocale: fall back to the locale's country; useTelephony: the network and SIM country.
    public GDPRSetup withCheckRequestLocation(boolean checkLocation, boolean useLocale, boolean useTelephony) {
        m_checkLocation = checkLocation;
        m_useLocale = useLocale;
        m_useTelephony = useTelephony;
        return this;
    }

    GDPRNetwork[] getNetworks() {
        return m_networks;
    }

    String getPrivacyPolicyLink() {
        return m_privacyPolicyLink;
    }

    boolean isForceSelection() {
        return m_forceSelection;
    }

    boolean isCheckLocation() {
        return m_checkLocation;
    }

    boolean isUseLocale() {
        return m_useLocale;
    }

    boolean isUseTelephony() {
        return m_useTelephony;
    }
}
