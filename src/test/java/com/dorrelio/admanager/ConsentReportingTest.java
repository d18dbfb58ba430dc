/*
 * Checks how the GDPR consent answer and the mediation sequence shape start-up and reporting. The
 * network country decides: outside the EEA the provider manager is created at launch with consent
 * and no dialog, while inside it the manager waits for the dialog's answer. The answer is then
 * passed to every registered provider. The sequence here lists only reporting providers, and
 * reloading it changes which of them receive the game's events.
 */
package com.dorrelio.admanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorrelio.TestHost;
import com.dorrelio.admanager.network.SequenceClient;
import com.dorrelio.admanager.provider.Provider;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.mahjong.MainActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.singular.sdk.Singular;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConsentReportingTest {
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        // Runs after reset, which clears the storage property that this write sets; the file is in
        // place before any launch, so the first fetch lists Firebase and Singular.
        writeSequence("[{\"firebase\": 100}, {\"singular\": 100}]");
    }

    @Test
    public void outsideEeaStartsAtOnceWithConsent() {
        start("us");
        // Created at launch without waiting for any answer.
        assertTrue(ProviderManager.getInstance().isCreated());
        assertTrue(ProviderManager.getInstance().getUserConsent());
        assertFalse(MainActivity.isGDPRSubject());
        // No dialog was ever shown.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(Singular.isAllTrackingStopped());
    }

    @Test
    public void inEeaRefusalStartsWithoutConsent() {
        Activity activity = start("de");
        // In the EEA nothing is created until the dialog is answered.
        assertFalse(ProviderManager.getInstance().isCreated());
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        // The dialog names the services it asks about, Firebase Analytics and AppLovin among them.
        assertTrue(message, message.contains("Firebase Analytics") && message.contains("AppLovin"));

        // The negative button refuses, and the manager is then created with consent false.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(ProviderManager.getInstance().isCreated());
        assertFalse(ProviderManager.getInstance().getUserConsent());
        assertTrue(MainActivity.isGDPRSubject());
        // Crashlytics collection follows the refusal.
        assertFalse(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());

        // the answer came after the activity resumed: the network monitor still hears the broadcast
        assertNull(SequenceClient.getInstance().getJSONObject());
        TestHost.connectWifi(activity);
        assertNotNull(SequenceClient.getInstance().getJSONObject());
    }

    @Test
    public void secondAnswerReachesEveryProviderAndAttribution() {
        Activity activity = start("de");
        answer(DialogInterface.BUTTON_NEGATIVE);
        TestHost.connectWifi(activity);
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity);
        assertFalse(analytics.isAnalyticsCollectionEnabled());
        final List<Boolean> probe = new ArrayList<>();
        ProviderManager.getInstance().registerProvider(new Provider() {
            @Override
            public void setUserConsent(Activity a, boolean userConsent) {
                probe.add(userConsent);
            }

            @Override
            public String getId() {
                return "probe";
            }

            @Override
            public String getType() {
                return "probe";
            }
        });

        // The game shows the dialog again, and this time it is answered with the positive button.
        MainActivity.showGDPRConsentDialog();
        answer(DialogInterface.BUTTON_POSITIVE);
        // Exactly one call, with true, so the provider registered after start-up heard the new
        // answer once.
        assertEquals(List.of(true), probe);
        assertTrue(analytics.isAnalyticsCollectionEnabled());
        // Singular opts in and does not stop tracking.
        assertTrue(Singular.isTrackingOptIn());
        assertFalse(Singular.isAllTrackingStopped());
    }

    @Test
    public void eventsReachOnlyTheReportingProvidersTheSequenceLists() throws Exception {
        Activity activity = start("us");
        // The broadcast fetches the sequence, without which no reporting provider would be listed.
        TestHost.connectWifi(activity);
        MainActivity.reportEvent("levelStarted");
        // Both providers receive the event with its single key and value.
        MainActivity.reportEventWithData("levelEnded", "level", "5");
        assertEquals("5", firebaseEvent(activity, "levelEnded").params.getString("level"));
        assertTrue(firebaseEvent(activity, "levelStarted") != null);
        assertEquals("5", singularEvent("levelEnded").attributes.get("level"));
        assertTrue(singularEvent("levelStarted") != null);

        // The rewritten file lists only singular, at the same path the storage reads.
        writeSequence("[{\"singular\": 100}]");
        // Fetches the sequence again; idle() delivers it before the next event is reported.
        ProviderManager.getInstance().reloadMediationData(activity);
        TestHost.idle();
        MainActivity.reportEvent("afterReload");
        assertTrue(singularEvent("afterReload") != null);
        // Firebase no longer receives events.
        assertNull(firebaseEvent(activity, "afterReload"));
    }

    private MainActivity start(String country) {
        // The country is set before launch, which decides whether the dialog is shown.
        TestHost.setCountry(country);
        return TestHost.launch().get();
    }

    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs what the click posted, such as creating the manager after an answer.
        TestHost.idle();
    }

    private void writeSequence(String reportingDefault) throws Exception {
        // Only firebase and singular are enabled, and the ads object holds nothing but reporting.
        TestHost.writeToStorage(m_folder.getRoot(), TestHost.SEQUENCE, "{\"enabled\": {\"firebase\": true, \"singular\": true}, "
                + "\"ads\": {\"reporting\": {\"default\": " + reportingDefault + "}}}");
    }

    /**
     * The first logged event with that name, or null when there is none.
     */
    private static FirebaseAnalytics.LoggedEvent firebaseEvent(Activity activity, String name) {
        for (FirebaseAnalytics.LoggedEvent event : FirebaseAnalytics.getInstance(activity).getLoggedEvents()) {
            if (event.name.equals(name)) {
                return event;
            }
        }
        return null;
    }

    /**
     * The first Singular event with that name, or null when there is none.
     */
    private static Singular.Event singularEvent(String name) {
        for (Singular.Event event : Singular.getEvents()) {
            if (event.name.equals(name)) {
                return event;
            }
        }
        return null;
    }
}
