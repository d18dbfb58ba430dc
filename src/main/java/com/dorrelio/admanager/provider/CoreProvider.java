/*
 * Adds only getType, fixed to "core"; each core provider in this document supplies
 * registerSubProviders and getId itself.
 */
package com.dorrelio.admanager.provider;

/**
 * Base of the providers that registerCoreProviders creates by name. A core provider starts its
 * network's SDK and registers the interstitial, rewarded or reporting providers that use it.
 */
public abstract class CoreProvider extends Provider {

    @Override
    public String getType() {
        return "core";
    }
}
