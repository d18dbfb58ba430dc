// Replacement for the consent dialog library (com.michaelflisar.gdprdialog): a network named in the consent dialog.
package com.michaelflisar.gdprdialog;

import android.content.Context;

public class GDPRNetwork {
    private final String m_name;
    private final String m_link;
    private final String m_type;
    private final boolean m_isCollection;

    public GDPRNetwork(Context context, String name, String link, int typeStringRes, boolean isCollection) {
        this(name, link, context.getString(typeStringRes), isCollection);
    }

    GDPRNetwork(String name, String link, String type, boolean isCollection) {
        m_name = name;
        m_link = link;
        m_type = type;
        m_isCollection = isCollection;
    }

    public String getName() {
        return m_name;
    }

    String getLink() {
        return m_link;
    }

    String getType() {
        return m_type;
    }

    boolean isCollection() {
        return m_isCollection;
    }
}
