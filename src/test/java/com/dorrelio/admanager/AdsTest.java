/*
 * Drives the game's ad calls on MainActivity end to end. Each test writes a mediation sequence
 * into a temporary storage folder and launches the game on Wi-Fi so that the sequence is fetched.
 * It then shows interstitials or rewarded ads and checks the game events, the log tags of each
 * network, and what the analytics and attribution classes recorded. The SDK classes are steered
 * through static switches such as no-fill sets, skip flags and impression revenue, which
 * TestHost.reset() clears before each test. Because the request throttle runs on wall-clock time,
 * tests that show more than one ad sleep a second between requests.
 */
package com.dorrelio.admanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.applovin.mediation.MaxAd;
import com.applovin.sdk.AppLovinSdk;
import com.dorrelio.TestHost;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.admanager.provider.ReportingProvider;
import com.dorrelio.mahjong.MainActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.singular.sdk.Singular;
import com.unity3d.ads.UnityAds;
import com.vungle.warren.Vungle;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Interstitial and rewarded ads from AppLovin, Unity and Vungle, from the game's call down to the SDK stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Three single-network entries, each with the value 100, in the order applovin, unity, vungle;
     * the order decides which network is asked first, as firstProviderWithoutAnAdIsPassedOver
     * shows.
     */
    private static final String ALL = "[{\"applovin\":100},{\"unity\":100},{\"vungle\":100}]";
    /**
     * The body of the sequence's "enabled" object; setting a network to false keeps it out of use,
     * as firebaseNotEnabledGetsNoAdRevenue checks for firebase.
     */
    private static final String ENABLED = "\"applovin\":true,\"unity\":true,\"vungle\":true,\"firebase\":true,\"singular\":true";

    /**
     * A new folder for each test, so sequence files never carry over from one test to the next.
     */
    @Rule public TemporaryFolder m_tmp = new TemporaryFolder();
    /**
     * Null until start() runs, so tearDown only winds down an activity that was launched.
     */
    private ActivityController<MainActivity> m_controller;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
    }

    @After
    public void tearDown() {
        if (m_controller != null) {
            // Takes the activity through pause, stop and destroy, as the device does when the game
            // is left.
            m_controller.pause().stop().destroy();
        }
    }

    /** Launches the game with a sequence listing the given ad order, and lets a Wi-Fi broadcast fetch it. */
    private MainActivity start(String order) throws Exception {
        return start(order, ENABLED);
    }

    private MainActivity start(String order, String enabled) throws Exception {
        // The same order feeds both interstitial and rewarded, and reporting always lists firebase
        // alone; start("[{\"vungle\":100}]") writes
        // {"enabled":{...},"ads":{"interstitial":{"default":[{"vungle":100}]},"rewarded":{"default":[{"vungle":100}]},"reporting":{"default":[{"firebase":100}]}}}.
        TestHost.writeToStorage(m_tmp.getRoot(), TestHost.SEQUENCE, "{\"enabled\":{" + enabled + "},"
                + "\"ads\":{\"interstitial\":{\"default\":" + order + "},\"rewarded\":{\"default\":" + order + "},"
                + "\"reporting\":{\"default\":[{\"firebase\":100}]}}}");
        m_controller = TestHost.launchOnWifi();
        return m_controller.get();
    }

    /** The game's ad events so far, without their "providerManagerOn" prefix. */
    private static List<String> events() {
        List<String> list = new ArrayList<>();
        for (String e : TestHost.drainEvents()) {
            // 17 is the length of "providerManagerOn", so "providerManagerOnInterstitialReady"
            // becomes "InterstitialReady"; events without the prefix are dropped but still
            // drained.
            if (e.startsWith("providerManagerOn")) list.add(e.substring(17));
        }
        return list;
    }

    /** The 1 s throttle between ad requests runs on wall-clock time: waits it out. */
    private static void aSecondLater() throws InterruptedException {
        Thread.sleep(1000);
    }

    private static void noFill(String unit) {
        // Marks the name as having no ad on all three SDKs at once, so the caller need not know
        // which SDK owns it; the sets stay filled until reset.
        AppLovinSdk.noFillAdUnits.add(unit);
        UnityAds.noFillPlacements.add(unit);
        Vungle.noFillPlacements.add(unit);
    }

    private void interstitialFrom(String network) throws Exception {
        start("[{\"" + network + "\":100}]");
        // Loading starts as soon as the sequence arrives, so both kinds of ad are ready right
        // after launchOnWifi.
        assertEquals(List.of("InterstitialReady", "RewardedAdReady"), events());
        assertTrue(MainActivity.isInterstitialAdReady());
        // This is the first request in the test, so the one-second throttle does not apply yet.
        MainActivity.showInterstitialAd();
        TestHost.idle();
        // consumed, shown, closed, then the provider loads the next one
        assertEquals(List.of("InterstitialUnavailable", "InterstitialClosed", "InterstitialReady"), events());
        // The tag is the network id plus ".interstitial", which shows which SDK actually served
        // the ad.
        assertTrue(TestHost.logged(network + ".interstitial", "onInterstitialOpened"));
        assertTrue(TestHost.logged(network + ".interstitial", "onInterstitialClosed"));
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
        // Each network id paired with its rewarded unit name; the name is used to empty that
        // network of ads once its skipped ad has been shown.
        String[][] networks = { { "applovin", "applovin-rewarded" }, { "unity", "Rewarded_Android" }, { "vungle", "REWARDED-1" } };
        for (String[] network : networks) {
            for (boolean skip : new boolean[] { false, true }) {
                // All three flags are set together, because which network serves the ad is steered
                // by the no-fill sets, not by these flags.
                AppLovinSdk.userSkipsRewardedAds = UnityAds.userSkipsAds = Vungle.userSkipsAds = skip;
                // The ad already loaded still shows, but the reload after it fails, so the
                // following network serves next: applovin is watched, then skipped, then unity
                // serves.
                if (skip) noFill(network[1]);   // the next request goes to the next network
                aSecondLater();
                // The log and the event queue are cleared of the previous round, so the checks
                // below see only this show.
                ShadowLog.clear();
                events();
                MainActivity.showRewardedAd();
                TestHost.idle();
                // 1 when the ad was watched to the end, 0 when it was skipped.
                assertTrue(events().contains("RewardedAdClosed=" + (skip ? "0" : "1")));
                assertTrue(network[0], TestHost.logged(network[0] + ".rewarded", "onRewardedAdClosed"));
            }
        }
        // Every network's rewarded unit is now in the no-fill sets, so nothing is left to load.
        assertFalse(MainActivity.isRewardedAdReady());
    }

    @Test
    public void unityRewardedShowFailureIsReportedAndTheNextAdLoads() throws Exception {
        // Three Unity entries, the two backfill ones enabled by adding them to the enabled object;
        // their failures below are reported as unity, unity_backfill and unity_backfill2, in that
        // order.
        start("[{\"unity\":100},{\"unity_backfill\":100},{\"unity_backfill2\":100}]", ENABLED + ",\"unity_backfill\":true,\"unity_backfill2\":true");
        for (String placement : new String[] { "Rewarded_Android", "Rewarded_Backfill", "Rewarded_Backfill2" }) {
            // Every show on that placement fails, and the set is never emptied during the test.
            UnityAds.failingShowPlacements.add(placement);
            // The last placement stays filled, which is why it loads again after its failed show.
            if (!placement.endsWith("2")) noFill(placement);   // the next request goes to the next network
            aSecondLater();
            events();
            MainActivity.showRewardedAd();
            TestHost.idle();
        }
        // the last one loads again once its show has failed
        assertEquals(List.of("RewardedAdUnavailable", "RewardedAdReady"), events());
        List<String> failed = new ArrayList<>();
        for (FirebaseAnalytics.LoggedEvent e : FirebaseAnalytics.getInstance(null).getLoggedEvents()) {
            // Collects the provider of each rewardedAdFailedToShow event, in the order the
            // failures were logged.
            if (e.name.equals("rewardedAdFailedToShow")) failed.add(e.params.getString("provider"));
        }
        assertEquals(List.of("unity", "unity_backfill", "unity_backfill2"), failed);
    }

    @Test
    public void secondRequestWithinOneSecondFailsToFillWithoutAskingProviders() throws Exception {
        start(ALL);
        // The first request passes the throttle and shows; the two below come within a second of
        // it.
        MainActivity.showInterstitialAd();
        TestHost.idle();
        ShadowLog.clear();
        events();
        MainActivity.showInterstitialAd();
        MainActivity.showRewardedAd();
        TestHost.idle();
        assertTrue(TestHost.logged("ProviderManager", "interstitial ad requested too quickly"));
        // The rewarded request is refused too, although no rewarded ad had been shown, so the
        // one-second limit counts requests of either kind.
        assertTrue(TestHost.logged("ProviderManager", "rewarded ad requested too quickly"));
        // No "providers:" line, so the refused requests never reached the choice of a provider.
        assertFalse(TestHost.logged("ProviderManager", "providers:"));
        // They produced no game event either.
        assertEquals(List.of(), events());
        // The ads loaded at launch and after the first show are still waiting to be shown.
        assertTrue(MainActivity.isInterstitialAdReady() && MainActivity.isRewardedAdReady());
    }

    @Test
    public void firstProviderWithoutAnAdIsPassedOver() throws Exception {
        // Set before start, so AppLovin's very first load fails and unity, next in ALL, loads
        // instead.
        noFill("applovin-interstitial");
        start(ALL);
        assertTrue(TestHost.logged("applovin.interstitial", "onInterstitialFailedToLoad"));
        MainActivity.showInterstitialAd();
        TestHost.idle();
        assertTrue(events().contains("InterstitialClosed"));
        assertTrue(TestHost.logged("unity.interstitial", "onInterstitialClosed"));
        // AppLovin never logged a show.
        assertFalse(TestHost.logged("applovin.interstitial", "show ad now"));
    }

    /** Requests interstitials until the count is one short of the rating prompt; each shows an ad. */
    private static void showNineAds() throws Exception {
        // Each pass waits a second first, so none of the nine requests is throttled.
        for (int i = 0; i < 9; i++) {
            aSecondLater();
            MainActivity.showInterstitialAd();
            TestHost.idle();
            assertTrue(events().contains("InterstitialClosed"));
        }
    }

    @Test
    public void tenthInterstitialRequestAsksForARatingUntilRated() throws Exception {
        // A single network, so every ad comes from applovin.
        Activity activity = start("[{\"applovin\":100}]");
        showNineAds();
        aSecondLater();
        MainActivity.showInterstitialAd();
        TestHost.idle();
        // The tenth request shows a dialog instead, and the ad waits behind it.
        AlertDialog later = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(later.isShowing());
        assertFalse(events().contains("InterstitialClosed"));
        // The negative button puts the prompt off: the ad is shown once the dialog closes, and the
        // prompt comes back after nine more ads.
        later.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestHost.idle();
        assertTrue(events().contains("InterstitialClosed"));

        showNineAds();
        aSecondLater();
        MainActivity.showInterstitialAd();
        TestHost.idle();
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        // The second prompt is a new dialog object.
        assertNotSame(later, rate);
        // The neutral button rates the game: it opens the store page, and no ad follows.
        rate.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestHost.idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link uses the market: scheme with the game's package id.
        assertEquals("market://details?id=com.dg.dorrelio.mahjong.countrycorner", store.getDataString());
        assertFalse(events().contains("InterstitialClosed"));

        // Eighteen more requests, all shown as ads: once the game is rated, no new dialog is
        // created and the last one stays dismissed.
        showNineAds();
        showNineAds();
        Dialog last = ShadowDialog.getLatestDialog();
        assertSame(rate, last);
        assertFalse(last.isShowing());
    }

    @Test
    public void appLovinRevenueReachesTheReportingProviders() throws Exception {
        // Revenue that each AppLovin impression reports, in dollars; set before start.
        AppLovinSdk.impressionRevenue = 0.25;
        start("[{\"applovin\":100}]");
        final List<Object> reported = new ArrayList<>();
        // Registered after launch, so it records only the rewarded impression below; the event
        // methods are left empty.
        ProviderManager.getInstance().registerProvider(new ReportingProvider() {
            @Override public void reportEvent(String eventId) { }
            @Override public void reportEventWithData(String eventId, String name, String value) { }
            @Override public void reportROAS(Activity activity, double dollars, String country, String adNetwork, String adUnit,
                    String adType, String placement, String networkPlacement, String precision, String dspName) {
                reported.add(dollars + " " + adNetwork + " " + adUnit + " " + adType);
            }
            @Override public void reportMaxCustomROAS(Activity activity, MaxAd ad) {
                reported.add(ad);
            }
            @Override public String getId() {
                return "recorder";
            }
        });
        MainActivity.showRewardedAd();
        TestHost.idle();
        // reportROAS is called before reportMaxCustomROAS, with "AppLovin" as the network and
        // "REWARDED" as the type.
        assertEquals("0.25 AppLovin applovin-rewarded REWARDED", reported.get(0));
        // The second call receives the ad itself, carrying the same 0.25.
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
    public void singularGetsRevenueInTheActivityThatFollowsADestroyedOne() throws Exception {
        AppLovinSdk.impressionRevenue = 0.25;
        start("[{\"applovin\":100}]");
        // The first activity is destroyed, and a second one is built without another Wi-Fi
        // broadcast.
        m_controller.pause().stop().destroy();
        m_controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity.showRewardedAd();
        TestHost.idle();
        // Exactly one revenue record, so the new activity reported it once.
        assertEquals(1, Singular.getAdRevenues().size());
    }

    @Test
    public void firebaseNotEnabledGetsNoAdRevenue() throws Exception {
        AppLovinSdk.impressionRevenue = 0.25;
        // Only firebase turns false in the enabled object, while the reporting list still names
        // it.
        start("[{\"applovin\":100}]", ENABLED.replace("\"firebase\":true", "\"firebase\":false"));
        MainActivity.showRewardedAd();
        TestHost.idle();
        // Singular still receives the revenue, regardless of firebase.
        assertEquals(1, Singular.getAdRevenues().size());
        assertTrue(FirebaseAnalytics.getInstance(null).getLoggedEvents().stream().noneMatch(e -> e.name.equals("ad_impression")));
    }

    @Test
    public void providerWhoseLoadFailedFetchesAgainWhenTheNetworkIsBack() throws Exception {
        // The rewarded placement stays filled, so only Vungle's interstitial load fails.
        noFill("INTERSTITIAL-1");
        start("[{\"vungle\":100}]");
        assertEquals(List.of("InterstitialUnavailable", "RewardedAdReady"), events());
        assertFalse(MainActivity.isInterstitialAdReady());
        // The placement is filled again before the next broadcast; no retry had come in between,
        // as the events above show.
        Vungle.noFillPlacements.clear();
        // A new connectivity broadcast makes the provider whose load failed fetch again.
        TestHost.connectWifi(m_controller.get());
        assertEquals(List.of("InterstitialReady"), events());
        assertTrue(MainActivity.isInterstitialAdReady());
    }
}
