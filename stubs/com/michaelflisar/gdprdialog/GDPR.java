// Replacement for the consent dialog library (com.michaelflisar.gdprdialog): decides from a kept answer and the
// device's country whether to ask, shows a plain dialog with the networks and the choice, and keeps the answer in
// SharedPreferences. Callbacks are posted to the main thread.
package com.michaelflisar.gdprdialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.michaelflisar.gdprdialog.helper.GDPRPreperationData;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class GDPR {
    private static final String TAG = "GDPR";
    private static final String PREFS = "gdpr_consent";
    // EU member states plus Iceland, Liechtenstein and Norway
    private static final Set<String> EEA = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT",
            "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO"));

    public interface IGDPRCallback {
        void onConsentNeedsToBeRequested(GDPRPreperationData data);

        void onConsentInfoUpdate(GDPRConsentState consentState, boolean isNewState);
    }

    private static GDPR m_instance;

    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private SharedPreferences m_prefs;
    private GDPRConsentState m_state;

    public static GDPR getInstance() {
        if (m_instance == null) {
            m_instance = new GDPR();
        }
        return m_instance;
    }

    public void init(Context context) {
        m_prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        GDPRConsent consent = GDPRConsent.valueOf(m_prefs.getString("consent", GDPRConsent.UNKNOWN.name()));
        GDPRLocation location = GDPRLocation.valueOf(m_prefs.getString("location", GDPRLocation.UNDEFINED.name()));
        m_state = new GDPRConsentState(consent, location);
    }

    public <T extends AppCompatActivity & IGDPRCallback> void checkIfNeedsToBeShown(final T activity, final GDPRSetup setup) {
        if (m_state == null) {
            throw new IllegalStateException("GDPR.init was not called");
        }
        m_handler.post(() -> {
            if (m_state.getConsent() != GDPRConsent.UNKNOWN) {
                activity.onConsentInfoUpdate(m_state, false);
                return;
            }
            GDPRLocation location = findLocation(activity, setup);
            m_state = new GDPRConsentState(GDPRConsent.UNKNOWN, location);
            activity.onConsentNeedsToBeRequested(new GDPRPreperationData(location));
        });
    }

    public <T extends AppCompatActivity & IGDPRCallback> void showDialog(final T activity, GDPRSetup setup, final GDPRLocation location) {
        StringBuilder message = new StringBuilder("We and these partners use data from this device:\n");
        for (GDPRNetwork network : setup.getNetworks()) {
            message.append("\n\u2022 ").append(network.getName()).append(" (").append(network.getType()).append(")");
        }
        if (setup.getPrivacyPolicyLink() != null) {
            message.append("\n\nPrivacy policy: ").append(setup.getPrivacyPolicyLink());
        }
        // This stub shows a plain AlertDialog with only two answers; the library shows its own
        // dialog fragment and can also offer non-personal consent.
        new AlertDialog.Builder(activity)
                .setTitle("Your data, your choice")
                .setMessage(message)
                .setCancelable(!setup.isForceSelection())
                .setPositiveButton("Accept personal data use", (DialogInterface dialog, int which) -> answer(activity, GDPRConsent.PERSONAL_CONSENT, location))
                .setNegativeButton("No consent", (DialogInterface dialog, int which) -> answer(activity, GDPRConsent.NO_CONSENT, location))
                .show();
    }

    public GDPRConsentState getConsentState() {
        return m_state;
    }

    private <T extends AppCompatActivity & IGDPRCallback> void answer(final T activity, GDPRConsent consent, GDPRLocation location) {
        final GDPRConsentState state = new GDPRConsentState(consent, location);
        m_state = state;
        if (m_prefs != null) {
            m_prefs.edit().putString("consent", consent.name()).putString("location", location.name()).apply();
        }
        Log.d(TAG, "answer kept: " + state);
        m_handler.post(() -> activity.onConsentInfoUpdate(state, true));
    }

    private GDPRLocation findLocation(Context context, GDPRSetup setup) {
        if (!setup.isCheckLocation()) {
            return GDPRLocation.IN_EAA_OR_UNKNOWN;
        }
        String country = null;
        if (setup.isUseTelephony()) {
            try {
                TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephony != null) {
                    country = telephony.getNetworkCountryIso();
                    if (country == null || country.isEmpty()) {
                        country = telephony.getSimCountryIso();
                    }
                }
            } catch (Throwable e) {
                Log.e(TAG, "error reading the country: " + e.toString(), e);
            }
        }
        if ((country == null || country.isEmpty()) && setup.isUseLocale()) {
            country = Locale.getDefault().getCountry();
        }
        if (country == null || country.isEmpty()) {
            return GDPRLocation.IN_EAA_OR_UNKNOWN;
        }
        return EEA.contains(country.toUpperCase(Locale.ROOT)) ? GDPRLocation.IN_EAA_OR_UNKNOWN : GDPRLocation.NOT_IN_EAA;
    }
}
