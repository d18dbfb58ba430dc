package com.dorrelio.admanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ConsentReportingTest {
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private File m_sequenceFile;

    @Before
    public void setUp() throws Exception {
        // the ad manager's singletons live for the whole JVM: start each test from scratch
        for (String name : new String[] {"admanager.provider.ProviderManager", "admanager.worker.WorkerManager",
                "admanager.network.SequenceClient", "admanager.network.CrossPromoClient",
                "admanager.network.NetworkMonitor", "admanager.notification.LocalNotificationManager"}) {
            setStatic(Class.forName("com.dorrelio." + name), "m_singleton", null);
        }
        setStatic(ProviderManager.class, "m_isCreated", false);
        ((Map<?, ?>) getStatic(ProviderManager.class, "providersForType")).clear();
        ((com.dorrelio.admanager.provider.ProviderList) getStatic(ProviderManager.class, "allProviders")).getProviders().clear();
        setStatic(com.michaelflisar.gdprdialog.GDPR.class, "m_instance", null);

        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        System.setProperty("stubs.storage.dir", m_folder.getRoot().getPath());
        m_sequenceFile = new File(m_folder.getRoot(), "app-backend.example/mediation/android/com-dg-dorrelio-mahjong-countrycorner.json");
        writeSequence("[{\"firebase\": 100}, {\"singular\": 100}]");
    }

    @Test
    public void outsideEeaStartsAtOnceWithConsent() {
        start("us");
        assertTrue(ProviderManager.getInstance().isCreated());
        assertTrue(ProviderManager.getInstance().getUserConsent());
        assertFalse(MainActivity.isGDPRSubject());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(Singular.isAllTrackingStopped());
    }

    @Test
    public void inEeaRefusalStartsWithoutConsent() {
        start("de");
        assertFalse(ProviderManager.getInstance().isCreated());
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("Firebase Analytics") && message.contains("AppLovin"));

        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(ProviderManager.getInstance().isCreated());
        assertFalse(ProviderManager.getInstance().getUserConsent());
        assertTrue(MainActivity.isGDPRSubject());
        assertFalse(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
        assertTrue(Singular.isAllTrackingStopped());
    }

    @Test
    public void unknownLocationAcceptanceStartsWithConsent() {
        start("");
        assertFalse(ProviderManager.getInstance().isCreated());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ProviderManager.getInstance().isCreated());
        assertTrue(ProviderManager.getInstance().getUserConsent());
        assertTrue(MainActivity.isGDPRSubject());
    }

    @Test
    public void secondAnswerReachesEveryProviderAndAttribution() {
        Activity activity = start("de");
        answer(DialogInterface.BUTTON_NEGATIVE);
        connect(activity);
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

        MainActivity.showGDPRConsentDialog();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(true), probe);
        assertTrue(analytics.isAnalyticsCollectionEnabled());
        assertTrue(Singular.isTrackingOptIn());
        assertFalse(Singular.isAllTrackingStopped());
    }

    @Test
    public void eventsReachOnlyTheReportingProvidersTheSequenceLists() throws Exception {
        Activity activity = start("us");
        connect(activity);
        MainActivity.reportEvent("levelStarted");
        MainActivity.reportEventWithData("levelEnded", "level", "5");
        assertEquals("5", firebaseEvent(activity, "levelEnded").params.getString("level"));
        assertTrue(firebaseEvent(activity, "levelStarted") != null);
        assertEquals("5", singularEvent("levelEnded").attributes.get("level"));
        assertTrue(singularEvent("levelStarted") != null);

        writeSequence("[{\"singular\": 100}]");
        ProviderManager.getInstance().reloadMediationData(activity);
        idle();
        MainActivity.reportEvent("afterReload");
        assertTrue(singularEvent("afterReload") != null);
        assertNull(firebaseEvent(activity, "afterReload"));
    }

    @Test
    public void threeLevelsMilestoneReachesSingular() throws Exception {
        connect(start("us"));
        Method milestone = MainActivity.class.getDeclaredMethod("reportInstallMilestone", String.class);
        milestone.setAccessible(true);
        milestone.invoke(null, "3LevelsMilestone");
        assertTrue(singularEvent("3_levels_completed") != null);
        assertTrue(singularEvent("conversionThreeLevels") != null);
    }

    private MainActivity start(String country) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setNetworkCountryIso(country);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private void connect(Activity activity) {
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void writeSequence(String reportingDefault) throws Exception {
        m_sequenceFile.getParentFile().mkdirs();
        Files.write(m_sequenceFile.toPath(), ("{\"enabled\": {\"firebase\": true, \"singular\": true}, "
                + "\"ads\": {\"reporting\": {\"default\": " + reportingDefault + "}}}").getBytes(StandardCharsets.UTF_8));
    }

    private static FirebaseAnalytics.LoggedEvent firebaseEvent(Activity activity, String name) {
        for (FirebaseAnalytics.LoggedEvent event : FirebaseAnalytics.getInstance(activity).getLoggedEvents()) {
            if (event.name.equals(name)) {
                return event;
            }
        }
        return null;
    }

    private static Singular.Event singularEvent(String name) {
        for (Singular.Event event : Singular.getEvents()) {
            if (event.name.equals(name)) {
                return event;
            }
        }
        return null;
    }

    private static Object getStatic(Class<?> clazz, String name) throws Exception {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> clazz, String name, Object value) throws Exception {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
