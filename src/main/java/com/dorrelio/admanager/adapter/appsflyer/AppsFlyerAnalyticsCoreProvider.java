/*
 * Registers one AppsFlyer reporting provider with the shared ProviderManager singleton when asked
 * for sub-providers, and reports the id "appsflyer", the same id that provider returns.
 */
package com.dorrelio.admanager.adapter.appsflyer;

import com.dorrelio.admanager.provider.CoreProvider;
import com.dorrelio.admanager.provider.ProviderManager;

public class AppsFlyerAnalyticsCoreProvider extends CoreProvider {
    private boolean m_initialized = false;

    @Override
    public void registerSubProviders() {
        ProviderManager.getInstance().
                registerProvider(new AppsFlyerAnalyticsReportingProvider());
    }

    @Override
    public String getId() {
        return "appsflyer";
    }
}
