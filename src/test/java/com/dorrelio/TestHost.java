/*
 * Shared helpers for the Robolectric tests. reset() must run before each test so that static state
 * held by singletons and SDK classes does not leak from one test method into the next. launch() or
 * launchOnWifi() then start MainActivity and pump the main looper. Storage contents are written as
 * files under a folder whose path is passed through a system property, and game events are read
 * back by polling GrumpyActivity's queue, which empties it. Almost every helper ends with idle(),
 * because the code under test posts its work and results to the main looper.
 */
package com.dorrelio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.android.billingclient.api.BillingClient;
import com.dorrelio.admanager.provider.ProviderList;
import com.dorrelio.grumpy.GrumpyActivity;
import com.dorrelio.mahjong.MainActivity;
import com.michaelflisar.gdprdialog.GDPR;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The host's part that the tests share: clean static state, launch, Wi-Fi, the storage folder, the main looper, the game's events. */
public final class TestHost {
    /**
     * Path, relative to the storage folder, of the mediation sequence that the tests write and
     * that the game fetches on Wi-Fi.
     */
    public static final String SEQUENCE = "app-backend.example/mediation/android/com-dg-dorrelio-mahjong-countrycorner.json";

    private TestHost() {
    }

    /**
     * The singletons and the stand-ins outlive a test method: clears their static state and starts the
     * application again. Then a device outside the EEA, downloads that run at once (their results still
     * come by the main looper), and no storage or remote-config setting.
     */
    public static void reset() throws Exception {
        // Each class is loaded by name, so one list can span the game, the admanager library and
        // the SDK classes alike; Class.forName throws if a name is absent, and then reset fails.
        for (String name : new String[] { "com.dorrelio.admanager.provider.ProviderManager", "com.dorrelio.admanager.worker.WorkerManager",
                "com.dorrelio.admanager.network.NetworkMonitor", "com.dorrelio.admanager.network.SequenceClient",
                "com.dorrelio.admanager.network.CrossPromoClient", "com.dorrelio.admanager.notification.LocalNotificationManager",
                "com.dorrelio.admanager.attribution.AttributionManager", "com.dorrelio.admanager.adapter.unity.UnityCommon",
                "com.dorrelio.admanager.provider.InterstitialProvider", "com.dorrelio.admanager.provider.RewardedAdProvider",
                "com.dorrelio.grumpy.GrumpyActivity", "com.dorrelio.grumpy.Log", "com.dorrelio.mahjong.MainActivity",
                "com.applovin.sdk.AppLovinSdk", "com.applovin.mediation.ads.MaxRewardedAd",
                "com.applovin.communicator.AppLovinCommunicator", "com.unity3d.ads.UnityAds", "com.vungle.warren.Vungle",
                "com.google.firebase.analytics.FirebaseAnalytics", "com.google.firebase.auth.FirebaseAuth",
                "com.google.firebase.database.FirebaseDatabase", "com.singular.sdk.Singular" }) {
            // getDeclaredFields includes private fields but not inherited ones, so statics
            // declared in a superclass keep their values.
            for (Field f : Class.forName(name).getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                Object v = f.get(null);
                // Collections and maps are emptied in place rather than replaced, which also works
                // when the field is final; a ProviderList is emptied through its provider list for
                // the same reason.
                if (v instanceof Collection) ((Collection<?>) v).clear();
                else if (v instanceof Map) ((Map<?, ?>) v).clear();
                else if (v instanceof ProviderList) ((ProviderList) v).getProviders().clear();
                else if (!Modifier.isFinal(f.getModifiers())) f.set(null, f.getType() == boolean.class ? (Object) false : f.getType().isPrimitive() ? (Object) 0 : null);
            }
        }
        // Cleared by its single field rather than in the loop above, which would reset every
        // static of the class.
        Field consent = GDPR.class.getDeclaredField("m_instance"); // its other statics are the EEA's countries
        consent.setAccessible(true);
        consent.set(null, null);
        BillingClient.reset();
        // With Runnable::run as the executor, background work runs on the calling thread during
        // execute, so a test only needs idle() to receive the result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        setCountry("us");
        // With both properties cleared, a test that writes nothing to storage starts with no
        // folder and no remote-config file; writeToStorage sets the first one again.
        System.clearProperty("stubs.storage.dir");
        System.clearProperty("stubs.remoteconfig.file");
        // what the cleared state held from the application's start, as a new process has it
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** The network's country: "us" is outside the EEA, "de" inside, "" unknown. */
    public static void setCountry(String iso) {
        // The shadow stores the string as given, an empty one included, for whatever code reads
        // the network country.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso(iso);
    }

    /**
     * Runs every task that is due on the paused main looper, including tasks those tasks post for
     * now.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the game as the device would, and lets the main thread run. */
    public static ActivityController<MainActivity> launch() {
        // setup() takes the activity through create, start, postCreate, resume and visible; the
        // idle afterwards runs what those callbacks posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /** Launches the game, then a connected Wi-Fi network and its broadcast start the downloads. */
    public static ActivityController<MainActivity> launchOnWifi() {
        // The broadcast is only sent after launch has idled, so it reaches a game that has already
        // resumed.
        ActivityController<MainActivity> controller = launch();
        connectWifi(controller.get());
        return controller;
    }

    /** A connected Wi-Fi network and the connectivity broadcast that the device sends for it. */
    public static void connectWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is replaced before the broadcast, so code that reads connectivity on
        // receipt sees Wi-Fi connected; the arguments are detailed state, type, subtype 0,
        // available, and state.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Robolectric queues the broadcast on the main looper, and the idle() below delivers it.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /** Writes gs://BUCKET/PATH of the storage replacement as the folder's BUCKET/PATH, and points the replacement at the folder. */
    public static void writeToStorage(File storage, String path, String json) throws Exception {
        File file = new File(storage, path);
        // mkdirs creates any nested folders in the path; its result is ignored, and a folder that
        // already exists is fine.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        // Every call sets the same folder again, and reset clears it, so each test must write
        // before launching.
        System.setProperty("stubs.storage.dir", storage.getPath());
    }

    /** The game's events so far, as "name" or "name=value". */
    public static List<String> drainEvents() {
        List<String> events = new ArrayList<>();
        // Polls until null, so the queue is empty afterwards and a later call sees only newer
        // events; {"InterstitialReady", null} becomes "InterstitialReady" and {"RewardedAdClosed",
        // "1"} becomes "RewardedAdClosed=1".
        for (String[] e; (e = GrumpyActivity.pollUserEvent()) != null; ) {
            events.add(e[0] + (e[1] == null ? "" : "=" + e[1]));
        }
        return events;
    }

    /** The next game event whose name starts with the prefix, as {name, value}; others are skipped. Null when none is left. */
    public static String[] nextEvent(String prefix) {
        // Events that do not match are consumed as well, so later drainEvents calls no longer see
        // them.
        for (String[] e; (e = GrumpyActivity.pollUserEvent()) != null; ) {
            if (e[0].startsWith(prefix)) return e;
        }
        return null;
    }

    /**
     * True when any message logged under exactly that tag contains the text; logs build up until
     * ShadowLog.clear(), which the tests call before checks that must see only new lines.
     */
    public static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }
}
