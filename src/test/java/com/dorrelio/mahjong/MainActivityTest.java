/*
 * Checks what MainActivity does after TestHost.launch: its splash image, the remoteConfigInit
 * event, Crashlytics log forwarding, milestone reporting to Singular and Firebase, back handling,
 * and the static calls the game makes. Each test starts from TestHost.reset and launches its own
 * activity. After calls that change views, the tests idle the main looper before inspecting the
 * layout.
 */
package com.dorrelio.mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import org.robolectric.RuntimeEnvironment;

import com.dorrelio.TestHost;
import com.dorrelio.grumpy.Log;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.singular.sdk.Singular;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
    }

    @Test
    public void startShowsSplashAndSendsRemoteConfigInit() {
        MainActivity activity = TestHost.launch().get();
        // The splash is the root layout's first child and holds an image with a drawable.
        RelativeLayout splash = (RelativeLayout) activity.getRootLayout().getChildAt(0);
        assertTrue(splash.getChildAt(0) instanceof ImageView);
        assertNotNull(((ImageView) splash.getChildAt(0)).getDrawable());
        // With no remote config file set, the init event carries 0.
        assertTrue(TestHost.drainEvents().contains("remoteConfigInit=0"));
    }

    @Test
    public void logLinesReachCrashlyticsAfterInitialize() {
        TestHost.launch(); // outside the EEA the ad manager starts, onInitialize installs Crashlytics
        Log.d("After", "logged");
        // Lines from the game's Log reach Crashlytics formatted as priority letter, slash, tag,
        // colon and message.
        assertTrue(FirebaseCrashlytics.getInstance().getLogLines().contains("D/After: logged"));
    }

    @Test
    public void threeLevelsMilestoneReachesSingularAndItsConversionFirebase() {
        System.setProperty("stubs.storage.dir", new File("stubs/server-data/storage").getAbsolutePath());
        TestHost.launchOnWifi();
        MainActivity.reportInstallMilestone("3LevelsMilestone");
        // The milestone maps to the Singular event "3_levels_completed" exactly once; its
        // conversion event goes to Firebase Analytics and never to Singular.
        assertEquals(1, Singular.getEvents().stream().filter(e -> e.name.equals("3_levels_completed")).count());
        assertTrue(Singular.getEvents().stream().noneMatch(e -> e.name.equals("conversionThreeLevels")));
        assertTrue(FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).getLoggedEvents().stream()
            .anyMatch(e -> e.name.equals("conversionThreeLevels")));
    }

    @Test
    public void backFinishesWhenNoWorkerTakesIt() {
        MainActivity activity = TestHost.launch().get();
        // With nothing to take the back press, the activity finishes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void staticCallsOfTheGame() {
        MainActivity activity = TestHost.launch().get();
        RelativeLayout root = activity.getRootLayout();
        int children = root.getChildCount();
        MainActivity.showLoadingIndicator();
        MainActivity.showLoadingIndicator();
        TestHost.idle();
        // Two show calls add only one child, so a second call while the indicator is up adds
        // nothing.
        assertEquals(children + 1, root.getChildCount());
        // The indicator is appended last: a layout at index children that holds a ProgressBar.
        assertTrue(((RelativeLayout) root.getChildAt(children)).getChildAt(0) instanceof ProgressBar);
        MainActivity.hideLoadingIndicator();
        TestHost.idle();
        assertEquals(children, root.getChildCount());

        View splash = root.getChildAt(0);
        MainActivity.removeSplashScreen();
        TestHost.idle();
        // the frames a device would draw: the fade starts, then ends
        splash.getAnimation().getTransformation(0, new Transformation());
        splash.getAnimation().getTransformation(1000, new Transformation());
        TestHost.idle();
        assertEquals(children - 1, root.getChildCount());

        assertEquals("countrycorner", MainActivity.getAppArtSetName());
        assertEquals("googleplay", MainActivity.getInAppMarketId());

        // Saving inserts a row into external images whose DATA column holds the given path.
        MainActivity.saveImageAsPhoto("/sdcard/Pictures/Mahjong/board.jpg");
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri());
        assertEquals("/sdcard/Pictures/Mahjong/board.jpg", shadowOf(activity.getContentResolver())
            .getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.DATA));

        MainActivity.showPrivacyPolicy();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertTrue(started.getDataString().contains("privacy-policy"));

        // With no active network the game reports the network as unreachable; connectWifi makes it
        // reachable again.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(MainActivity.isNetworkReachable());
        TestHost.connectWifi(activity);
        assertTrue(MainActivity.isNetworkReachable());

        MainActivity.quitApp();
        assertTrue(activity.isFinishing());
    }
}
