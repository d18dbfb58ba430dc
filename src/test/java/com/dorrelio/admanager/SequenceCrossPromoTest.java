package com.dorrelio.admanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.ListView;

import com.dorrelio.admanager.crosspromo.CrossPromoActivity;
import com.dorrelio.admanager.network.CrossPromoClient;
import com.dorrelio.admanager.network.NetworkMonitor;
import com.dorrelio.admanager.network.SequenceClient;
import com.dorrelio.admanager.provider.ProviderList;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.admanager.worker.WorkerManager;
import com.dorrelio.grumpy.GrumpyActivity;
import com.dorrelio.mahjong.MainActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Mediation sequence, cross-promo wall and remote config, on the storage and remote config replacements. */
@RunWith(RobolectricTestRunner.class)
public class SequenceCrossPromoTest {
    private static final File SERVER_DATA = new File("stubs/server-data").getAbsoluteFile();
    private static final String SEQUENCE = "app-backend.example/mediation/android/com-dg-dorrelio-mahjong-countrycorner.json";
    private static final String FEED = "app-backend.example/crosspromo/android/crosspromo.json";

    @Rule public TemporaryFolder m_tmp = new TemporaryFolder();
    private ActivityController<MainActivity> m_controller;

    @Before
    public void setUp() throws Exception {
        // the singletons outlive a test method: start each one clean
        for (Class<?> c : new Class<?>[] { ProviderManager.class, WorkerManager.class, SequenceClient.class, CrossPromoClient.class, NetworkMonitor.class }) {
            field(c, "m_singleton").set(null, null);
        }
        field(ProviderManager.class, "m_isCreated").set(null, false);
        ((Map<?, ?>) field(ProviderManager.class, "providersForType").get(null)).clear();
        ((ProviderList) field(ProviderManager.class, "allProviders").get(null)).getProviders().clear();
        while (GrumpyActivity.pollUserEvent() != null) ;
        // downloads run at once instead of on the thread pool; their result still comes by the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // outside the EEA: the ad manager starts without the consent dialog
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setNetworkCountryIso("us");
        System.clearProperty("stubs.storage.dir");
        System.clearProperty("stubs.remoteconfig.file");
        for (String tag : new String[] { "applovin.core", "vungle.core", "unity.core" }) {
            ShadowLog.setLoggable(tag, Log.VERBOSE);
        }
    }

    @After
    public void tearDown() {
        if (m_controller != null) {
            m_controller.pause().stop().destroy();
        }
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the game and lets a connected Wi-Fi broadcast start the downloads. */
    private MainActivity launchAndConnect() {
        m_controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity activity = m_controller.get();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        return activity;
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    /** Value of the next game event of that name (others are skipped; the wall events carry null), or "<none>". */
    private static String nextEvent(String name) {
        for (String[] e; (e = GrumpyActivity.pollUserEvent()) != null; ) {
            if (e[0].equals(name)) {
                return e[1];
            }
        }
        return "<none>";
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("admanager_prefs", Context.MODE_PRIVATE);
    }

    private File storageWith(String path, String json) throws Exception {
        File dir = m_tmp.newFolder();
        if (path != null) {
            File file = new File(dir, path);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), json.getBytes("UTF-8"));
        }
        System.setProperty("stubs.storage.dir", dir.getPath());
        return dir;
    }

    @Test
    public void sequenceFromStorageIsCachedAndInitializesEnabledProviders() throws Exception {
        System.setProperty("stubs.storage.dir", new File(SERVER_DATA, "storage").getPath());
        launchAndConnect();

        String served = new String(Files.readAllBytes(new File(SERVER_DATA, "storage/" + SEQUENCE).toPath()), "UTF-8");
        assertEquals(served, prefs().getString("sequence", null));
        assertTrue(logged("applovin.core", "applovin-sdk-key"));
        assertTrue(logged("vungle.core", "vungle-app-id"));
        assertTrue(logged("unity.core", "1000001"));
        assertTrue(logged("Grumpy", "onMediationServerSuccess"));
        assertFalse(logged("Grumpy", "onMediationServerError"));
    }

    @Test
    public void storageFailureUsesCachedSequenceThenFallback() throws Exception {
        // no storage setting: every object is missing
        prefs().edit().putString("sequence", "{\"enabled\":{\"vungle\":true},\"ads\":{}}").commit();
        MainActivity activity = launchAndConnect();

        assertTrue(logged("Grumpy", "onMediationServerError: firebaseFailure"));
        assertTrue(logged("vungle.core", "vungle-app-id"));
        assertTrue(logged("ProviderManager", "provider applovin(core) isn't enabled"));

        prefs().edit().clear().commit();
        ShadowLog.clear();
        ProviderManager.getInstance().reloadMediationData(activity);
        idle();
        assertTrue(logged("SequenceClient", "loaded fallback sequence"));
        assertTrue(SequenceClient.getInstance().getJSONObject().getJSONObject("enabled").has("unity"));
        assertTrue(logged("Grumpy", "onMediationServerError: firebaseFailure"));

        // no cross-promo feed either: the wall can't be shown
        MainActivity.showOfferwall();
        assertTrue(logged("Grumpy", "onCrossPromoWallFailedToShow"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void feedWithAppsOpensWallAndClosingItReachesTheGame() throws Exception {
        String served = new String(Files.readAllBytes(new File(SERVER_DATA, "storage/" + FEED).toPath()), "UTF-8");
        File dir = storageWith(FEED, served);
        MainActivity activity = launchAndConnect();
        assertNull(nextEvent("providerManagerOnCrossPromoWallReady"));
        assertTrue(MainActivity.isOfferwallReady());

        MainActivity.showOfferwall();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CrossPromoActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<CrossPromoActivity> wall = Robolectric.buildActivity(CrossPromoActivity.class, intent).setup();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, wall.get().getRequestedOrientation());
        ListView list = (ListView) shadowOf(wall.get()).getContentView();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Solitaire Country Corner", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(1);
        Intent store = shadowOf(wall.get()).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.sudoku", store.getDataString());

        wall.get().finish();
        wall.pause().stop().destroy();
        assertTrue(logged("Grumpy", "onCrossPromoWallClosed"));

        // a new feed without apps makes the wall unavailable
        Files.write(new File(dir, FEED).toPath(), "{\"apps\":[]}".getBytes("UTF-8"));
        ProviderManager.getInstance().reloadCrossPromoData(activity);
        idle();
        assertNull(nextEvent("providerManagerOnCrossPromoWallUnavailable"));
        assertFalse(MainActivity.isOfferwallReady());
    }

    @Test
    public void remoteConfigFromFileOrFailure() {
        System.setProperty("stubs.remoteconfig.file", new File(SERVER_DATA, "remote_config.json").getPath());
        m_controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertEquals("1", nextEvent("remoteConfigInit"));
        assertTrue(logged("Grumpy", "show_cross_promo -> true"));
        m_controller.pause().stop().destroy();

        System.clearProperty("stubs.remoteconfig.file");
        m_controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertEquals("0", nextEvent("remoteConfigInit"));
    }
}
