/*
 * Overrides only sub-provider registration and the id, so initialization and consent come from
 * inherited code; each registerSubProviders call makes one ProviderManager registration.
 */
package com.dorrelio.admanager.adapter.firebase;

import com.dorrelio.admanager.provider.CoreProvider;
import com.dorrelio.admanager.provider.ProviderManager;

/**
 * Core provider for Firebase Analytics. It registers the reporting provider, which shares the id "firebase".
 */
public class FirebaseAnalyticsCoreProvider extends CoreProvider {

    @Override
    public void registerSubProviders() {
        ProviderManager.getInstance().registerProvider(new FirebaseAnalyticsReportingProvider());
    }

    @Override
    public String getId() {
        return "firebase";
    }
}
