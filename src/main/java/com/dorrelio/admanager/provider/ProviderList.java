/*
 * getProviders returns the backing list itself, so changes made through it change this list; add
 * keeps nulls and duplicates.
 */
package com.dorrelio.admanager.provider;

import java.util.ArrayList;
import java.util.List;

/**
 * Providers in the order they were registered.
 */
public class ProviderList {
    private final List<Provider> m_providers = new ArrayList<>();

    public void add(Provider provider) {
        m_providers.add(provider);
    }

    public List<Provider> getProviders() {
        return m_providers;
    }
}
