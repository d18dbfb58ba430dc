/*
 * Starts the game the way the host would, without TestHost: it sets the storage and config
 * properties, a "us" network country and a connected Wi-Fi network, then builds MainActivity. It
 * runs the real clock for about seven seconds, pumping the main looper and printing every game
 * event, with the connectivity broadcast sent after the first two seconds. It asserts nothing.
 */
package com.dorrelio.mahjong;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.dorrelio.grumpy.GrumpyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

/**
 * The README's start: launches MainActivity in Robolectric, does the host's part (a device outside
 * the EEA on Wi-Fi, the connectivity broadcast, the settings that point the storage and remote
 * config replacements at stubs/server-data) and prints each event that the game receives.
 * Run with: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // Set before the activity is built, so startup reads them.
        System.setProperty("stubs.storage.dir", new File("stubs/server-data/storage").getAbsolutePath());
        System.setProperty("stubs.remoteconfig.file", new File("stubs/server-data/remote_config.json").getAbsolutePath());
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("us");
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(2000);
        // Sent only after startup has run for a while, so a receiver registered during startup can
        // get it.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        run(5000);
    }

    /** Runs the main thread for a while (downloads finish on background threads) and prints the game's events. */
    private static void run(long millis) throws InterruptedException {
        // Uses the wall clock, because downloads run on real background threads.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Empties the event queue on each pass; pollUserEvent returns null when the queue is
            // empty, and an event with a null value is printed without one.
            for (String[] e = GrumpyActivity.pollUserEvent(); e != null; e = GrumpyActivity.pollUserEvent()) {
                System.out.println("game event: " + e[0] + (e[1] == null ? "" : " = " + e[1]));
            }
            // Gives background threads time to finish before the looper is pumped again.
            Thread.sleep(20);
        }
    }
}
