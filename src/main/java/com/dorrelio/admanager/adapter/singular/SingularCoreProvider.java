/*
 * Registers a Singular reporting provider with the ProviderManager singleton and reports the id
 * "singular", matching that provider's own id.
 */
package com.dorrelio.admanager.adapter.singular;

import com.dorrelio.admanager.provider.CoreProvider;
import com.dorrelio.admanager.provider.ProviderManager;

public class SingularCoreProvider extends CoreProvider {

    @Override
    public void registerSubProviders() {
        ProviderManager.getInstance().registerProvider(new SingularReportingProvider());
    }

    @Override
    public String getId() {
        return "singular";
    }
}
