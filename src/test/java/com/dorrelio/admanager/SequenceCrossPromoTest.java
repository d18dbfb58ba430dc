/*
 * Tests how the ad manager loads its mediation sequence and cross-promo feed from files under
 * stubs/server-data and from a remote config file. Outcomes are read from log lines through
 * TestHost.logged, from the "admanager_prefs" SharedPreferences cache, and from game events
 * through TestHost.nextEvent. System properties choose the storage directory or config file and
 * are set before launch. Storage downloads begin once the Wi-Fi broadcast sent by launchAndConnect
 * arrives. The provider log tags are made loggable in setUp so their initialization lines can be
 * asserted.
 */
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
import android.util.Log;
import android.widget.ListView;

import com.dorrelio.TestHost;
import com.dorrelio.admanager.crosspromo.CrossPromoActivity;
import com.dorrelio.admanager.network.SequenceClient;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.mahjong.MainActivity;

import java.io.File;
import java.nio.file.Files;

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

/** Mediation sequence, cross-promo wall and remote config, on the storage and remote config replacements. */
@RunWith(RobolectricTestRunner.class)
public class SequenceCrossPromoTest {
    /**
     * The relative path resolves against the working directory; making it absolute gives the
     * system properties a full path.
     */
    private static final File SERVER_DATA = new File("stubs/server-data").getAbsoluteFile();
    /**
     * Object key inside a storage directory, used both under SERVER_DATA/storage and under a
     * temporary folder.
     */
    private static final String FEED = "app-backend.example/crosspromo/android/crosspromo.json";

    @Rule public TemporaryFolder m_tmp = new TemporaryFolder();
    private ActivityController<MainActivity> m_controller;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        for (String tag : new String[] { "applovin.core", "vungle.core", "unity.core" }) {
            // Makes Log.isLoggable report true at VERBOSE for these tags, so code that checks it
            // before logging produces the lines the tests look for.
            ShadowLog.setLoggable(tag, Log.VERBOSE);
        }
    }

    @After
    public void tearDown() {
        // Guards against a test that failed before it launched anything.
        if (m_controller != null) {
            m_controller.pause().stop().destroy();
        }
    }

    /** Launches the game and lets a connected Wi-Fi broadcast start the downloads. */
    private MainActivity launchAndConnect() {
        m_controller = TestHost.launchOnWifi();
        return m_controller.get();
    }

    private static SharedPreferences prefs() {
        // The cache the ad manager writes the downloaded sequence to and falls back on when a
        // download fails.
        return RuntimeEnvironment.getApplication().getSharedPreferences("admanager_prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void sequenceFromStorageIsCachedAndInitializesEnabledProviders() throws Exception {
        // Must be set before launch so that startup finds the storage directory.
        System.setProperty("stubs.storage.dir", new File(SERVER_DATA, "storage").getPath());
        launchAndConnect();

        String served = new String(Files.readAllBytes(new File(SERVER_DATA, "storage/" + TestHost.SEQUENCE).toPath()), "UTF-8");
        // The cached sequence must match the served file text exactly.
        assertEquals(served, prefs().getString("sequence", null));
        // Each provider enabled in the served sequence logs the key or id it was initialized with.
        assertTrue(TestHost.logged("applovin.core", "applovin-sdk-key"));
        assertTrue(TestHost.logged("vungle.core", "vungle-app-id"));
        assertTrue(TestHost.logged("unity.core", "1000001"));
        assertTrue(TestHost.logged("Grumpy", "onMediationServerSuccess"));
        assertFalse(TestHost.logged("Grumpy", "onMediationServerError"));
    }

    @Test
    public void storageFailureUsesCachedSequenceThenFallback() throws Exception {
        // no storage setting: every object is missing
        prefs().edit().putString("sequence", "{\"enabled\":{\"vungle\":true},\"ads\":{}}").commit();
        MainActivity activity = launchAndConnect();

        // The download fails with reason firebaseFailure; the cached sequence then applies,
        // enabling only vungle, so applovin is reported as not enabled.
        assertTrue(TestHost.logged("Grumpy", "onMediationServerError: firebaseFailure"));
        assertTrue(TestHost.logged("vungle.core", "vungle-app-id"));
        assertTrue(TestHost.logged("ProviderManager", "provider applovin(core) isn't enabled"));

        // With the cache and the log both cleared, the reload has nothing to fall back on but the
        // built-in sequence, and every line checked next comes from the reload.
        prefs().edit().clear().commit();
        ShadowLog.clear();
        ProviderManager.getInstance().reloadMediationData(activity);
        TestHost.idle();
        assertTrue(TestHost.logged("SequenceClient", "loaded fallback sequence"));
        // The fallback sequence enables unity, which the cached one did not.
        assertTrue(SequenceClient.getInstance().getJSONObject().getJSONObject("enabled").has("unity"));
        assertTrue(TestHost.logged("Grumpy", "onMediationServerError: firebaseFailure"));

        // no cross-promo feed either: the wall can't be shown
        MainActivity.showOfferwall();
        assertTrue(TestHost.logged("Grumpy", "onCrossPromoWallFailedToShow"));
        // No activity is started when the wall fails to show.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void feedWithAppsOpensWallAndClosingItReachesTheGame() throws Exception {
        // The served feed is copied into a fresh temporary folder so that the test can later
        // overwrite it there.
        String served = new String(Files.readAllBytes(new File(SERVER_DATA, "storage/" + FEED).toPath()), "UTF-8");
        File dir = m_tmp.newFolder();
        TestHost.writeToStorage(dir, FEED, served);
        MainActivity activity = launchAndConnect();
        // The ready event carries no value.
        assertNull(TestHost.nextEvent("providerManagerOnCrossPromoWallReady")[1]);
        assertTrue(MainActivity.isOfferwallReady());

        MainActivity.showOfferwall();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CrossPromoActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<CrossPromoActivity> wall = Robolectric.buildActivity(CrossPromoActivity.class, intent).setup();
        // The wall fixes the orientation to sensor portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, wall.get().getRequestedOrientation());
        ListView list = (ListView) shadowOf(wall.get()).getContentView();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Solitaire Country Corner", list.getAdapter().getItem(0));
        // Tapping the second app opens its Play Store details page.
        shadowOf(list).performItemClick(1);
        Intent store = shadowOf(wall.get()).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.sudoku", store.getDataString());

        wall.get().finish();
        // Finishing and then destroying the wall is what reports it closed to the game.
        wall.pause().stop().destroy();
        assertTrue(TestHost.logged("Grumpy", "onCrossPromoWallClosed"));

        // a new feed without apps makes the wall unavailable
        Files.write(new File(dir, FEED).toPath(), "{\"apps\":[]}".getBytes("UTF-8"));
        // Reloading after the file is overwritten shows that the feed is read again from storage
        // rather than kept from the first load.
        ProviderManager.getInstance().reloadCrossPromoData(activity);
        TestHost.idle();
        assertNull(TestHost.nextEvent("providerManagerOnCrossPromoWallUnavailable")[1]);
        assertFalse(MainActivity.isOfferwallReady());
    }

    @Test
    public void remoteConfigFromFile() {
        System.setProperty("stubs.remoteconfig.file", new File(SERVER_DATA, "remote_config.json").getPath());
        m_controller = TestHost.launch();
        // The value is "1" here, where a config file was loaded; a launch without one sends "0".
        assertEquals("1", TestHost.nextEvent("remoteConfigInit")[1]);
        assertTrue(TestHost.logged("Grumpy", "show_cross_promo -> true"));
    }
}
