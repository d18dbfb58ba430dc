/*
 * Drives Singular attribution. init fetches the Firebase installation ID asynchronously and
 * initializes Singular with it as the custom user ID, storing Singular.init's result in
 * initialized. Every other method checks that flag, so consent changes and reports made before the
 * Firebase callback fires are dropped. The report methods still log those dropped calls. Consent
 * maps onto Singular's global stop and resume of all tracking.
 */
package com.dorrelio.admanager.attribution;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.dg.dorrelio.mahjong.countrycorner.R;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.michaelflisar.gdprdialog.GDPRNetwork;
import com.dorrelio.grumpy.Log;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularConfig;

public class SingularAttributionManager extends AttributionManager {
    private static final String TAG = "SingularAttributionManager";

    /**
     * Written inside the Firebase success listener. No failure listener is attached, so a failed
     * ID fetch leaves this false.
     */
    private boolean initialized = false;

    public static final String SINGULAR_API_KEY = "YOUR_SINGULAR_API_KEY";
    public static final String SINGULAR_SECRET = "YOUR_SINGULAR_SECRET";



    /**
     * Combines the two key constants with the per-install user ID.
     */
    private SingularConfig getSingularConfig (String customUserId){

        return new SingularConfig(SINGULAR_API_KEY, SINGULAR_SECRET)
                .withCustomUserId(customUserId);

    }

    private void InitSingularWithFirebaseId(Context context) {
        // init returns before this listener runs, so the flag may still be false right after
        // onApplicationCreate.
        FirebaseInstallations.getInstance().getId().addOnSuccessListener(firebaseInstallationId -> {
            initialized = Singular.init(context, getSingularConfig(firebaseInstallationId));
            Log.d(TAG, "init success: " + initialized);
        });
    }

    @Override
    protected void init(Application application) {
        InitSingularWithFirebaseId(application.getApplicationContext());
    }

    /**
     * Logs the App Set ID result, then initializes Singular whether or not the task succeeded.
     */
    private void onAppSetIdComplete(Context context, Task<AppSetIdInfo> task) {
        if (task.isSuccessful()) {
            AppSetIdInfo appSetInfo = task.getResult();
            Log.d(TAG, "AppSet : " + appSetInfo.getId() + " | Scope: " + appSetInfo.getScope());
        } else {
            Log.e(TAG, "AppSet: Fail");
        }
        InitSingularWithFirebaseId(context);
    }

    @Override
    public GDPRNetwork getAttributionProviderNetwork(Activity activity) {
        // Returns null until Singular has initialized.
        if (initialized)
            return new GDPRNetwork(activity, "Singular", "https://www.singular.net/privacy-policy/", R.string.gdpr_type_analytics, false);
        return null;
    }

    @Override
    public void setUserConsent(Activity activity, boolean userConsent) {
        if (!initialized) {
            return;
        }
        // The current state is read first so resume or stop is called only on a real change.
        // Example: consent true while tracking is running returns early without calling Singular.
        boolean isTrackingStopped = Singular.isAllTrackingStopped();

        if (userConsent) {
            if (!isTrackingStopped) {
                return;
            }
            Singular.resumeAllTracking();
        } else
        {
            if (isTrackingStopped) {
                return;
            }
            Singular.stopAllTracking();
        }
    }

    @Override
    public void reportPurchaseForAttribution(Activity activity, String productSKU, String currencyCode, double purchaseSpend, String productType, String transactionToken) {
        Log.d(TAG, "reportPurchaseForAttribution: " + productSKU);

        if (initialized) {
            // Sent only after initialization. The boolean result is only logged, and a false
            // result is not retried.
            boolean success = Singular.revenue(currencyCode, purchaseSpend, productSKU, productType, transactionToken, 1, purchaseSpend);
            Log.d(TAG, "reportPurchaseForAttribution success: " + success);
        }
    }

    @Override
    public void reportEventForAttribution(Activity activity, String eventName) {
        Log.d(TAG, "reportEventForAttribution: " + eventName);

        if (initialized) {
            boolean success = Singular.event(eventName);
            Log.d(TAG, "reportEventForAttribution success: " + success);
        }

    }

    @Override
    public void reportEventWithDataForAttribution(Activity activity, String eventName, int value) {
        Log.d(TAG, "reportEventWithDataForAttribution: " + eventName + "; value: " + value);

        if (initialized) {
            // The int is sent under the key "value".
            boolean success = Singular.event(eventName, "value", value);
            Log.d(TAG, "reportEventWithDataForAttribution success: " + success);
        }
    }

    public boolean isInitialized(){
        return initialized;
    }
}
