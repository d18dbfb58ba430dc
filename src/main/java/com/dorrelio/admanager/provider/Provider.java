/*
 * Base for every ad, reporting and other provider. It gives no-op defaults for consent,
 * initialization, forced enabling and sub-provider registration that subclasses override as
 * needed. The logging helpers tag each message with the provider id and type joined by a dot, so
 * provider "x" of type "interstitial" logs under "x.interstitial".
 */
package com.dorrelio.admanager.provider;

import android.app.Activity;

import com.dorrelio.admanager.utils.Log;
import com.dorrelio.admanager.worker.Worker;

import org.json.JSONObject;

public abstract class Provider extends Worker {

    public void setUserConsent(Activity activity, boolean userConsent) {
    }

    public boolean isConsentRequired() {
        // False by default, meaning the provider does not need user consent unless a subclass says
        // so.
        return false;
    }

    public boolean forceEnable() {
        return false;
    }

    public void initialize(Activity activity, JSONObject appProperties) {
    }

    public void logDebugSecret(String msg) {
        Log.ds(this.getId() + "." + this.getType(), msg);
    }

    public void logDebug(String msg) {
        Log.d(this.getId() + "." + this.getType(), msg);
    }

    public void logDebug(String msg, Throwable throwable) {
        Log.d(this.getId() + "." + this.getType(), msg, throwable);
    }

    public void logWarning(String msg) {
        Log.w(this.getId() + "." + this.getType(), msg);
    }

    public void logWarning(String msg, Throwable throwable) {
        Log.w(this.getId() + "." + this.getType(), msg, throwable);
    }

    public void logError(String msg) {
        Log.e(this.getId() + "." + this.getType(), msg);
    }

    public void logError(String msg, Throwable throwable) {
        Log.e(this.getId() + "." + this.getType(), msg, throwable);
    }

    public void registerSubProviders() {
    }

    /**
     * Id and type together form the log tag; InterstitialProvider also uses the id as its key in
     * the per-placement ready sets.
     */
    public abstract String getId();

    public abstract String getType();
}
