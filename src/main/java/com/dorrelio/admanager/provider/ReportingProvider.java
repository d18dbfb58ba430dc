/*
 * Base for analytics providers: each must handle plain events and events with one name/value pair.
 * ROAS, MAX revenue and conversion reporting default to no-ops that subclasses may override. Its
 * type string "reporting" becomes part of every log tag.
 */
package com.dorrelio.admanager.provider;

import android.app.Activity;

import com.applovin.mediation.MaxAd;

public abstract class ReportingProvider extends Provider {
    public abstract void reportEvent(String eventId);

    public abstract void reportEventWithData(String eventId, String name, String value);

    public void reportROAS(Activity activity, double dollars, String country, String adNetwork, String adUnit, String adType, String placement, String networkPlacement, String precision, String dspName) {
    }

    public void reportMaxCustomROAS(Activity activity, MaxAd ad) {

    }

    public void reportConversionEvent(String eventId) {

    }

    @Override
    public String getType() {
        return "reporting";
    }
}
