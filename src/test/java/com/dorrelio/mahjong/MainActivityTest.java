package com.dorrelio.mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import org.robolectric.RuntimeEnvironment;

import com.dorrelio.grumpy.GrumpyActivity;
import com.dorrelio.grumpy.Log;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static List<String> drainEvents() {
        List<String> events = new ArrayList<>();
        for (String[] e = GrumpyActivity.pollUserEvent(); e != null; e = GrumpyActivity.pollUserEvent()) {
            events.add(e[0] + "=" + e[1]);
        }
        return events;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void setConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void startShowsSplashAndSendsRemoteConfigInit() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RelativeLayout splash = (RelativeLayout) activity.getRootLayout().getChildAt(0);
        assertTrue(splash.getChildAt(0) instanceof ImageView);
        assertNotNull(((ImageView) splash.getChildAt(0)).getDrawable());
        idle();
        assertTrue(drainEvents().contains("remoteConfigInit=0"));
    }

    @Test
    public void eventsArriveOnceEachInOrder() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        drainEvents();
        activity.enqueueUserEvent("a", "1");
        Thread other = new Thread(() -> activity.enqueueUserEvent("b", null));
        other.start();
        other.join();
        activity.enqueueUserEvent("c", "3");
        List<String> expected = new ArrayList<>();
        expected.add("a=1");
        expected.add("b=null");
        expected.add("c=3");
        assertEquals(expected, drainEvents());
    }

    @Test
    public void logLinesReachCrashlyticsAfterInitialize() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("us");
        Robolectric.buildActivity(MainActivity.class).setup();
        idle(); // outside the EEA the ad manager starts, onInitialize installs Crashlytics
        Log.d("After", "logged");
        assertTrue(FirebaseCrashlytics.getInstance().getLogLines().contains("D/After: logged"));
    }

    @Test
    public void backFinishesWhenNoWorkerTakesIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void staticCallsOfTheGame() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        RelativeLayout root = activity.getRootLayout();
        int children = root.getChildCount();
        MainActivity.showLoadingIndicator();
        MainActivity.showLoadingIndicator();
        idle();
        assertEquals(children + 1, root.getChildCount());
        assertTrue(((RelativeLayout) root.getChildAt(children)).getChildAt(0) instanceof ProgressBar);
        MainActivity.hideLoadingIndicator();
        idle();
        assertEquals(children, root.getChildCount());

        View splash = root.getChildAt(0);
        MainActivity.removeSplashScreen();
        idle();
        // the frames a device would draw: the fade starts, then ends
        splash.getAnimation().getTransformation(0, new Transformation());
        splash.getAnimation().getTransformation(1000, new Transformation());
        idle();
        assertEquals(children - 1, root.getChildCount());

        assertEquals("countrycorner", MainActivity.getAppArtSetName());
        assertEquals("googleplay", MainActivity.getInAppMarketId());

        MainActivity.saveImageAsPhoto("/sdcard/Pictures/Mahjong/board.jpg");
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri());
        assertEquals("/sdcard/Pictures/Mahjong/board.jpg", shadowOf(activity.getContentResolver())
            .getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.DATA));

        MainActivity.showPrivacyPolicy();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertTrue(started.getDataString().contains("privacy-policy"));

        setConnected(false);
        assertFalse(MainActivity.isNetworkReachable());
        setConnected(true);
        assertTrue(MainActivity.isNetworkReachable());

        MainActivity.quitApp();
        assertTrue(activity.isFinishing());
    }
}
