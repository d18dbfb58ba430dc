package com.dorrelio.admanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.appcompat.app.AlertDialog;

import com.applovin.mediation.MaxAd;
import com.applovin.sdk.AppLovinSdk;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.admanager.provider.ReportingProvider;
import com.dorrelio.grumpy.GrumpyActivity;
import com.dorrelio.mahjong.MainActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.singular.sdk.Singular;
import com.unity3d.ads.UnityAds;
import com.vungle.warren.Vungle;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Interstitial and rewarded ads from AppLovin, Unity and Vungle, from the game's call down to the SDK stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private static final String ALL = "[{\"applovin\":100},{\"unity\":100},{\"vungle\":100}]";

    @Rule public TemporaryFolder m_tmp = new TemporaryFolder();
    private ActivityController<MainActivity> m_controller;

    @Before
    public void setUp() throws Exception {
        // singletons and SDK stand-ins outlive a test method: clear their static state
        for (String name : new String[] { "admanager.provider.ProviderManager", "admanager.worker.WorkerManager",
                "admanager.network.NetworkMonitor", "admanager.network.SequenceClient", "admanager.network.CrossPromoClient",
                "admanager.notification.LocalNotificationManager", "admanager.attribution.AttributionManager",
                "admanager.adapter.unity.UnityCommon", "admanager.provider.InterstitialProvider",
                "admanager.provider.RewardedAdProvider", "grumpy.GrumpyActivity", "mahjong.MainActivity" }) {
            clearStatics(Class.forName("com.dorrelio." + name));
        }
        for (Class<?> c : new Class<?>[] { AppLovinSdk.class, com.applovin.mediation.ads.MaxRewardedAd.class,
                com.applovin.communicator.AppLovinCommunicator.class, UnityAds.class, Vungle.class, FirebaseAnalytics.class, Singular.class }) {
            clearStatics(c);
        }
        Field gdpr = com.michaelflisar.gdprdialog.GDPR.class.getDeclaredField("m_instance");
        gdpr.setAccessible(true);
        gdpr.set(null, null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // outside the EEA: no consent dialog
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("us");
        System.clearProperty("stubs.remoteconfig.file");
    }

    @After
    public void tearDown() {
        if (m_controller != null) {
            m_controller.pause().stop().destroy();
        }
    }

    private static void clearStatics(Class<?> c) throws Exception {
        for (Field f : c.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            Object v = f.get(null);
            if (v instanceof Collection) ((Collection<?>) v).clear();
            else if (v instanceof Map) ((Map<?, ?>) v).clear();
            else if (v instanceof com.dorrelio.admanager.provider.ProviderList) ((com.dorrelio.admanager.provider.ProviderList) v).getProviders().clear();
            else if (!Modifier.isFinal(f.getModifiers())) f.set(null, f.getType() == boolean.class ? (Object) false : f.getType().isPrimitive() ? (Object) 0 : null);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the game with a sequence listing the given ad order, and lets a Wi-Fi broadcast fetch it. */
    private MainActivity start(String order) throws Exception {
        File file = new File(m_tmp.getRoot(), "app-backend.example/mediation/android/com-dg-dorrelio-mahjong-countrycorner.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("{\"enabled\":{\"applovin\":true,\"unity\":true,\"vungle\":true,\"firebase\":true,\"singular\":true},"
                + "\"ads\":{\"interstitial\":{\"default\":" + order + "},\"rewarded\":{\"default\":" + order + "},"
                + "\"reporting\":{\"default\":[{\"firebase\":100}]}}}").getBytes("UTF-8"));
        System.setProperty("stubs.storage.dir", m_tmp.getRoot().getPath());
        m_controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        ConnectivityManager cm = (ConnectivityManager) m_controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        connectivityBroadcast();
        return m_controller.get();
    }

    private void connectivityBroadcast() {
        m_controller.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /** The game's events so far, as "name" or "name=value". */
    private static List<String> events() {
        List<String> list = new ArrayList<>();
        for (String[] e; (e = GrumpyActivity.pollUserEvent()) != null; ) {
            if (e[0].startsWith("providerManagerOn")) list.add(e[0].substring(17) + (e[1] == null ? "" : "=" + e[1]));
        }
        return list;
    }

    /** The 1 s throttle runs on wall-clock time: move the last request back instead of waiting. */
    private static void aSecondLater() throws Exception {
        Field f = ProviderManager.class.getDeclaredField("m_lastAdTimeInMillis");
        f.setAccessible(true);
        f.set(ProviderManager.getInstance(), System.currentTimeMillis() - 1000L);
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    private static void noFill(String unit) {
        AppLovinSdk.noFillAdUnits.add(unit);
        UnityAds.noFillPlacements.add(unit);
        Vungle.noFillPlacements.add(unit);
    }

    private void interstitialFrom(String network) throws Exception {
        start("[{\"" + network + "\":100}]");
        assertEquals(List.of("InterstitialReady", "RewardedAdReady"), events());
        assertTrue(MainActivity.isInterstitialAdReady());
        MainActivity.showInterstitialAd();
        idle();
        // consumed, shown, closed, then the provider loads the next one
        assertEquals(List.of("InterstitialUnavailable", "InterstitialClosed", "InterstitialReady"), events());
        assertTrue(logged(network + ".interstitial", "onInterstitialOpened"));
        assertTrue(logged(network + ".interstitial", "onInterstitialClosed"));
    }

    @Test
    public void interstitialFromAppLovin() throws Exception {
        interstitialFrom("applovin");
    }

    @Test
    public void interstitialFromUnity() throws Exception {
        interstitialFrom("unity");
    }

    @Test
    public void interstitialFromVungle() throws Exception {
        interstitialFrom("vungle");
    }

    @Test
    public void rewardedAdClosesWith1WhenWatchedAnd0WhenSkipped() throws Exception {
        start(ALL);
        String[][] networks = { { "applovin", "applovin-rewarded" }, { "unity", "Rewarded_Android" }, { "vungle", "REWARDED-1" } };
        for (String[] network : networks) {
            for (boolean skip : new boolean[] { false, true }) {
                AppLovinSdk.userSkipsRewardedAds = UnityAds.userSkipsAds = Vungle.userSkipsAds = skip;
                if (skip) noFill(network[1]);   // the next request goes to the next network
                aSecondLater();
                ShadowLog.clear();
                events();
                MainActivity.showRewardedAd();
                idle();
                assertTrue(events().contains("RewardedAdClosed=" + (skip ? "0" : "1")));
                assertTrue(network[0], logged(network[0] + ".rewarded", "onRewardedAdClosed"));
            }
        }
        assertFalse(MainActivity.isRewardedAdReady());
    }

    @Test
    public void secondRequestWithinOneSecondFailsToFillWithoutAskingProviders() throws Exception {
        start(ALL);
        MainActivity.showInterstitialAd();
        idle();
        ShadowLog.clear();
        events();
        MainActivity.showInterstitialAd();
        MainActivity.showRewardedAd();
        idle();
        assertTrue(logged("ProviderManager", "interstitial ad requested too quickly"));
        assertTrue(logged("ProviderManager", "rewarded ad requested too quickly"));
        assertFalse(logged("ProviderManager", "providers:"));
        assertEquals(List.of(), events());
        assertTrue(MainActivity.isInterstitialAdReady() && MainActivity.isRewardedAdReady());
    }

    @Test
    public void firstProviderWithoutAnAdIsPassedOver() throws Exception {
        noFill("applovin-interstitial");
        start(ALL);
        assertTrue(logged("applovin.interstitial", "onInterstitialFailedToLoad"));
        MainActivity.showInterstitialAd();
        idle();
        assertTrue(events().contains("InterstitialClosed"));
        assertTrue(logged("unity.interstitial", "onInterstitialClosed"));
        assertFalse(logged("applovin.interstitial", "show ad now"));
    }

    /** Requests interstitials until the count is one short of the rating prompt; each shows an ad. */
    private static void showNineAds() throws Exception {
        for (int i = 0; i < 9; i++) {
            aSecondLater();
            MainActivity.showInterstitialAd();
            idle();
            assertTrue(events().contains("InterstitialClosed"));
        }
    }

    @Test
    public void tenthInterstitialRequestAsksForARatingUntilRated() throws Exception {
        Activity activity = start("[{\"applovin\":100}]");
        showNineAds();
        aSecondLater();
        MainActivity.showInterstitialAd();
        idle();
        AlertDialog later = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(later.isShowing());
        assertFalse(events().contains("InterstitialClosed"));
        later.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(events().contains("InterstitialClosed"));

        showNineAds();
        aSecondLater();
        MainActivity.showInterstitialAd();
        idle();
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(later, rate);
        rate.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.dg.dorrelio.mahjong.countrycorner", store.getDataString());
        assertFalse(events().contains("InterstitialClosed"));

        showNineAds();
        showNineAds();
        Dialog last = ShadowDialog.getLatestDialog();
        assertSame(rate, last);
        assertFalse(last.isShowing());
    }

    @Test
    public void appLovinRevenueReachesTheReportingProviders() throws Exception {
        AppLovinSdk.impressionRevenue = 0.25;
        start("[{\"applovin\":100}]");
        final List<Object> reported = new ArrayList<>();
        ProviderManager.getInstance().registerProvider(new ReportingProvider() {
            @Override public void reportEvent(String eventId) { }
            @Override public void reportEventWithData(String eventId, String name, String value) { }
            @Override public void reportROAS(Activity activity, double value, String country, String network, String adUnitId,
                    String adFormat, String placement, String creativeId, String precision, String dsp) {
                reported.add(value + " " + network + " " + adUnitId + " " + adFormat);
            }
            @Override public void reportMaxCustomROAS(Activity activity, MaxAd ad) {
                reported.add(ad);
            }
            @Override public String getId() {
                return "recorder";
            }
        });
        MainActivity.showRewardedAd();
        idle();
        assertEquals("0.25 AppLovin applovin-rewarded REWARDED", reported.get(0));
        assertEquals(0.25, ((MaxAd) reported.get(1)).getRevenue(), 0);
        // Firebase Analytics gets it as an ad impression
        FirebaseAnalytics.LoggedEvent impression = FirebaseAnalytics.getInstance(null).getLoggedEvents().stream()
                .filter(e -> e.name.equals("ad_impression")).findFirst().get();
        assertEquals(0.25, impression.params.getDouble("value"), 0);
        assertEquals("applovin-rewarded", impression.params.getString("ad_unit_name"));
        // Singular gets it from the SDK's own revenue messages
        assertEquals(0.25, Singular.getAdRevenues().get(0).revenue, 0);
    }

    @Test
    public void providerWhoseLoadFailedFetchesAgainWhenTheNetworkIsBack() throws Exception {
        noFill("INTERSTITIAL-1");
        start("[{\"vungle\":100}]");
        assertEquals(List.of("InterstitialUnavailable", "RewardedAdReady"), events());
        assertFalse(MainActivity.isInterstitialAdReady());
        Vungle.noFillPlacements.clear();
        connectivityBroadcast();
        assertEquals(List.of("InterstitialReady"), events());
        assertTrue(MainActivity.isInterstitialAdReady());
    }
}
