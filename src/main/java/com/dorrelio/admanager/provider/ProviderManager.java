/*
 * Coordinates the app's ad, analytics and attribution providers from one shared instance and
 * forwards the host activity's lifecycle calls to WorkerManager. onCreate builds the consent
 * dialog's network list from the adapter classes present, and the consent callbacks then run
 * initializeProviderManager once, which registers provider classes by reflection, subscribes to
 * the mediation sequence and cross-promo downloads, and starts the workers. The first downloaded
 * sequence decides which providers are initialized, using keys read from a raw resource. Later
 * show and report calls read weighted provider groups for a type and placement from the latest
 * sequence and try providers in a randomly weighted order. The static provider registries, the
 * stored sequence, the consent flag and a one-second ad throttle shared by interstitials and
 * rewarded ads are the state these paths have in common.
 */
package com.dorrelio.admanager.provider;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;
import android.view.Display;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.applovin.mediation.MaxAd;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.michaelflisar.gdprdialog.GDPR;
import com.michaelflisar.gdprdialog.GDPRConsent;
import com.michaelflisar.gdprdialog.GDPRConsentState;
import com.michaelflisar.gdprdialog.GDPRDefinitions;
import com.michaelflisar.gdprdialog.GDPRLocation;
import com.michaelflisar.gdprdialog.GDPRNetwork;
import com.michaelflisar.gdprdialog.GDPRSetup;
import com.michaelflisar.gdprdialog.helper.GDPRPreperationData;
import com.dorrelio.admanager.attribution.AttributionManager;
import com.dorrelio.admanager.crosspromo.CrossPromoActivity;
import com.dorrelio.admanager.network.CrossPromoClient;
import com.dorrelio.admanager.network.NetworkMonitor;
import com.dorrelio.admanager.network.SequenceClient;
import com.dorrelio.admanager.notification.LocalNotificationManager;
import com.dorrelio.admanager.utils.Log;
import com.dorrelio.admanager.worker.WorkerManager;
import com.safedk.android.utils.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The provider registries are static while every other field belongs to the single instance
 * returned by getInstance, so all callers share one set of registered providers.
 */
public class ProviderManager {
  private final static String TAG = "ProviderManager";

  /**
   * Buckets providers by their getType() string; the lookups in this class use the keys
   * "interstitial", "rewarded" and "reporting". A provider whose type is null never gets into any
   * bucket.
   */
  private final static Map<String, ProviderList> providersForType = new HashMap<>();
  /**
   * Holds every registered provider, whatever its type; initialization and consent forwarding both
   * iterate this list rather than the typed buckets.
   */
  private final static ProviderList allProviders = new ProviderList();

  /**
   * Source of the weighted random picks in orderProvidersFromMap, so provider order can differ
   * between two calls with the same sequence.
   */
  private final Random m_random = new Random();
  private static ProviderManager m_singleton = null;
  /**
   * Set to true at the very start of initializeProviderManager; the consent callbacks read it to
   * choose between first-time initialization and forwarding a consent change.
   */
  private static boolean m_isCreated = false;
  private EventListener m_eventListener;
  private GDPRSetup m_gdprSetup;
  private boolean m_isGDPRSubject;
  private boolean m_userConsent;
  /**
   * Time of the last ad request that passed the throttle, shared by interstitial and rewarded
   * requests; 0 means none has passed yet.
   */
  private long m_lastAdTimeInMillis;
  /**
   * Latest mediation sequence JSON, replaced on every download; the provider-order and placement
   * lookups return empty results while it is null.
   */
  private JSONObject m_sequence;
  private JSONObject m_crossPromoFeed;
  /**
   * Placement ids recorded only at the moment a provider is asked to show; they keep their last
   * value and stay null until the first successful show.
   */
  private String m_curInterstitialPlacementId;
  private String m_curRewardedPlacementId;
  /**
   * Ensures initializeProviders runs only for the first downloaded sequence; later downloads only
   * replace m_sequence.
   */
  private boolean m_providersInitialized;
  /**
   * Remembers the ready state last reported to the listener, so onCrossPromoWallReady and
   * onCrossPromoWallUnavailable fire only when the state flips.
   */
  private boolean m_crossPromoWallReady;

  //
  // ProviderManager singleton
  //

  public static ProviderManager getInstance() {
    // Created lazily on the first call; every later call returns the same instance.
    if (m_singleton == null) {
      m_singleton = new ProviderManager();
    }
    return m_singleton;
  }

  //
  // registration
  //

  private void registerCoreProviders(Activity activity) {
    // The mode comes from the "dg_ad_mediation" manifest meta-data and stays 0 when the key or the
    // whole meta-data bundle is absent, because the lookup failure is caught. Mode 0 registers
    // every adapter below; any other value keeps only Admob, Unity, Vungle, AppLovin and the four
    // analytics or attribution adapters.
    int mode = 0;
    try {
      ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
      Bundle bundle = info.metaData;
      mode = bundle.getInt("dg_ad_mediation", 0);
    } catch (Exception e) {
    }

	  // Admob
	  getInstance().registerProviderClass("com.dorrelio.admanager.adapter.admob.AdmobCoreProvider");
    // Backfill variants are registered only in mode 0.
    if (mode == 0) {
      getInstance().registerProviderClass("com.dorrelio.admanager.adapter.admob.AdmobBackfillCoreProvider");
      getInstance().registerProviderClass("com.dorrelio.admanager.adapter.admob.AdmobBackfill2CoreProvider");
    }

	  // Unity
	  getInstance().registerProviderClass("com.dorrelio.admanager.adapter.unity.UnityCoreProvider");
    if (mode == 0) {
      getInstance().registerProviderClass("com.dorrelio.admanager.adapter.unity.UnityBackfillCoreProvider");
      getInstance().registerProviderClass("com.dorrelio.admanager.adapter.unity.UnityBackfill2CoreProvider");
    }

    // AdColony
    if (mode == 0) {
      getInstance().registerProviderClass("com.dorrelio.admanager.adapter.adcolony.AdColonyCoreProvider");
    }

	  // Vungle
	  getInstance().registerProviderClass("com.dorrelio.admanager.adapter.vungle.VungleCoreProvider");

	  // AppLovin
	  getInstance().registerProviderClass("com.dorrelio.admanager.adapter.applovin.AppLovinCoreProvider");

    // Facebook
    if (mode == 0) {
      getInstance().registerProviderClass("com.dorrelio.admanager.adapter.facebook.FacebookCoreProvider");
      getInstance().registerProviderClass("com.dorrelio.admanager.adapter.facebook.FacebookBackfillCoreProvider");
      getInstance().registerProviderClass("com.dorrelio.admanager.adapter.facebook.FacebookBackfill2CoreProvider");
    }

    // Chartboost
    if (mode == 0) {
      getInstance().registerProviderClass("com.dorrelio.admanager.adapter.chartboost.ChartboostCoreProvider");
    }

    // IronSource
    if (mode == 0) {
      getInstance().registerProviderClass("com.dorrelio.admanager.adapter.ironsource.IronSourceCoreProvider");
    }

    // Google Analytics
    getInstance().registerProviderClass("com.dorrelio.admanager.adapter.googleanalytics.GoogleAnalyticsCoreProvider");

    // Firebase Analytics
    getInstance().registerProviderClass("com.dorrelio.admanager.adapter.firebase.FirebaseAnalyticsCoreProvider");

    // Singular
    getInstance().registerProviderClass("com.dorrelio.admanager.adapter.singular.SingularCoreProvider");

    // Flurry
    getInstance().registerProviderClass("com.dorrelio.admanager.adapter.flurry.FlurryCoreProvider");
  }

  /**
   * Reports whether the class can be loaded; any Throwable, including linkage errors from a partly
   * present adapter, counts as absent.
   */
  private boolean hasProviderClass(String className) {
    try {
      Class<?> clazz = Class.forName(className);
      return (clazz != null);
    } catch (Throwable ignored) {
    }
    return false;
  }

  /**
   * Instantiates the class through its no-argument constructor and registers it only if it
   * implements Provider. A missing class, a non-Provider class or a failing constructor is logged
   * at debug level and skipped, so absent adapters never stop registration.
   */
  private void registerProviderClass(String className) {
    try {
      Class<?> clazz = Class.forName(className);
      if (clazz != null) {
        Object object = clazz.newInstance();
        if (object != null && object instanceof Provider) {
          Provider provider = (Provider) object;
          registerProvider(provider);
        }
      } else {
        Log.d(TAG, "can't find class " + className);
      }
    } catch (Throwable e) {
      Log.d(TAG, e.toString());
    }
  }

  /**
   * Registration order matters: the provider becomes a worker first so it receives lifecycle
   * calls, then joins allProviders and its type bucket, and registerSubProviders is called only
   * after it is in both lists. Nothing removes duplicates, so registering the same instance twice
   * lists it twice.
   */
  public void registerProvider(Provider provider) {
    if (provider != null) {
      WorkerManager.getInstance().registerWorker(provider);
      allProviders.add(provider);
      String type = provider.getType();
      if (type != null) {
        // The first provider of a type creates that type's bucket.
        if (!providersForType.containsKey(type)) {
          providersForType.put(type, new ProviderList());

        }
        ProviderList providers = providersForType.get(type);
        providers.add(provider);
      }
      provider.registerSubProviders();
    }
  }

  //
  // initialization
  //

  public <T extends AppCompatActivity & GDPR.IGDPRCallback> void onCreate(T activity, String storageBucket) {
    // Both download clients get the storage bucket before the consent flow starts.
    SequenceClient.getInstance().setStorageBucket(storageBucket);
    CrossPromoClient.getInstance().setStorageBucket(storageBucket);
    // initialize GDPR
    GDPR.getInstance().init(activity);
    // build the list of networks shown in the consent dialog
    GDPRNetwork attributionNetwork = AttributionManager.getInstance().getAttributionProviderNetwork(activity);
    List<GDPRNetwork> networks = new ArrayList<>();
    // Ad networks are listed only when their adapter class is loadable, whatever the
    // dg_ad_mediation mode, so the dialog can name networks that mode nonzero never registers.
    if (hasProviderClass("com.dorrelio.admanager.adapter.admob.AdmobCoreProvider")) {
      // Admob
      networks.add(GDPRDefinitions.ADMOB);
    }
    if (hasProviderClass("com.dorrelio.admanager.adapter.adcolony.AdColonyCoreProvider")) {
      // Adcolony
      networks.add(GDPRDefinitions.ADCOLONY);
    }
    if (hasProviderClass("com.dorrelio.admanager.adapter.applovin.AppLovinCoreProvider")) {
      // AppLovin
      networks.add(GDPRDefinitions.APPLOVIN);
    }
    if (attributionNetwork != null && attributionNetwork.getName().equals("AppsFlyer")) {
      // AppsFlyer
      networks.add(attributionNetwork);
    }
    if (hasProviderClass("com.dorrelio.admanager.adapter.chartboost.ChartboostCoreProvider")) {
      // Chartboost
      networks.add(GDPRDefinitions.CHARTBOOST);
    }
    // Firebase Crashlytics
    networks.add(GDPRDefinitions.CRASHLYTICS);
    // Firebase Realtime Database
    networks.add(GDPRDefinitions.FIREBASE_DATABASE);
    // Firebase Crash
    networks.add(GDPRDefinitions.FIREBASE_CRASH);
    // Firebase Analytics
    networks.add(GDPRDefinitions.FIREBASE_ANALYTICS);
    if (hasProviderClass("com.dorrelio.admanager.adapter.flurry.FlurryCoreProvider")) {
      // Flurry
      networks.add(GDPRDefinitions.FLURRY);
    }
    if (hasProviderClass("com.dorrelio.admanager.adapter.googleanalytics.GoogleAnalyticsCoreProvider")) {
      // Google Analytics
      networks.add(GDPRDefinitions.GOOGLE_ANALYTICS);
    }
    if (hasProviderClass("com.dorrelio.admanager.adapter.ironsource.IronSourceCoreProvider")) {
      // IronSource
      networks.add(GDPRDefinitions.IRONSOURCE);
    }
    if (attributionNetwork != null && !attributionNetwork.getName().equals("AppsFlyer")) {
      // any other attribution network
      networks.add(attributionNetwork);
    }
    if (hasProviderClass("com.dorrelio.admanager.adapter.unity.UnityCoreProvider")) {
      // Unity
      networks.add(GDPRDefinitions.UNITY);
    }
    if (hasProviderClass("com.dorrelio.admanager.adapter.vungle.VungleCoreProvider")) {
      // Vungle
      networks.add(GDPRDefinitions.VUNGLE);
    }

    // Kept in m_gdprSetup because onConsentNeedsToBeRequested and showConsentDialog reuse the same
    // setup when they show the dialog.
    m_gdprSetup = new GDPRSetup(networks.toArray(new GDPRNetwork[0]));
    m_gdprSetup.withPrivacyPolicy("https://www.iubenda.com/privacy-policy/YOUR_POLICY_ID");
    m_gdprSetup.withBottomSheet(true);
    m_gdprSetup.withForceSelection(true);
    m_gdprSetup.withCheckRequestLocation(true, false, true);
    // check if consent needs to be shown
    GDPR.getInstance().checkIfNeedsToBeShown(activity, m_gdprSetup);
  }

  // Requests consent when in EU/EAA or when the location is unknown,
  // otherwise initializes the ProviderManager with consent granted
  public <T extends AppCompatActivity & GDPR.IGDPRCallback> void onConsentNeedsToBeRequested(T activity, GDPRPreperationData data) {
    android.util.Log.d(TAG, "onConsentNeedsToBeRequested");
    // A null data object or a null location takes the non-EAA path and initializes with consent
    // set to true. Any other location, including one the library could not determine, shows the
    // dialog.
    if (data == null || data.getLocation() == null || data.getLocation() == GDPRLocation.NOT_IN_EAA) {
      android.util.Log.d(TAG, "Not in EAA, skip consent request");
      // Guards against initializing twice when this callback arrives after initialization has
      // already happened.
      if (!getInstance().isCreated()) {
        android.util.Log.d(TAG, "initialize ProviderManager");
        m_userConsent = true;
        getInstance().initializeProviderManager(activity, "storage-bucket.example", false, m_userConsent);
      }
    } else {
      android.util.Log.d(TAG, "In EAA or unknown, request consent");
      // If the dialog cannot be shown, initialization still happens, but with consent false, so
      // providers that require consent are skipped.
      try {
        GDPR.getInstance().showDialog(activity, m_gdprSetup, data.getLocation());
      } catch (Throwable e) {
        Log.e(TAG, "error showing consent dialog: " + e.toString(), e);
        if (!getInstance().isCreated()) {
          android.util.Log.d(TAG, "initialize ProviderManager");
          m_userConsent = false;
          getInstance().initializeProviderManager(activity, "storage-bucket.example", false, m_userConsent);
        }
      }
    }
  }

  // Called when the consent state is known or has changed; initializes the
  // ProviderManager the first time, afterwards forwards the consent to the providers.
  public <T extends AppCompatActivity & GDPR.IGDPRCallback> void onConsentInfoUpdate(T activity, GDPRConsentState state, boolean byPublisher) {
    // A null state gives false for both values. Consent is true only for PERSONAL_CONSENT; any
    // other consent value, including non-personal consent, counts as no consent. With a non-null
    // state, a null location counts as a GDPR subject because it differs from NOT_IN_EAA.
    boolean isGDPRSubject = state != null && state.getLocation() != GDPRLocation.NOT_IN_EAA;
    m_userConsent = state != null && state.getConsent() == GDPRConsent.PERSONAL_CONSENT;
    Log.d(TAG, "onConsentInfoUpdate, is GDPR subject: " + isGDPRSubject + ", has consent: " + m_userConsent);

    // Only the first call records isGDPRSubject; later calls pass consent on through
    // setUserConsent and leave m_isGDPRSubject as it was.
    if (!getInstance().isCreated()) {
      Log.d(TAG, "initialize ProviderManager");
      initializeProviderManager(activity, "storage-bucket.example", isGDPRSubject, m_userConsent);
    } else {
      // consent changed after initialization
      Log.d(TAG, "forward consent to ProviderManager");
      setUserConsent(activity, m_userConsent);
    }
  }

  // Shows the consent dialog again for the current location.
  public <T extends AppCompatActivity & GDPR.IGDPRCallback> void showConsentDialog(T activity) {
    try {
      // Works only after onCreate has built m_gdprSetup and the library already holds a consent
      // state; otherwise it logs an error and shows nothing.
      if (m_gdprSetup != null && GDPR.getInstance() != null && GDPR.getInstance().getConsentState() != null) {
        GDPR.getInstance().showDialog(activity, m_gdprSetup, GDPR.getInstance().getConsentState().getLocation());
      } else {
        Log.e(TAG, "error showing consent dialog, GDPR not initialized");
      }
    } catch (Throwable e) {
      Log.e(TAG, "error showing consent dialog: " + e.toString(), e);
    }
  }

  public void initializeProviderManager(final Activity activity, String storageBucket, boolean isGDPRSubject, boolean userConsent) {
    // Marked as created before anything else, so any consent callback arriving from here on takes
    // the forwarding branch instead of initializing again.
    m_isCreated = true;
    m_isGDPRSubject = isGDPRSubject;
    m_userConsent = userConsent;

    try {
      // The listener's onInitialize runs before any provider is registered, and its exceptions are
      // caught so a failing listener cannot stop initialization.
      if (hasEventListener()) {
        getEventListener().onInitialize();
      }
    } catch (Throwable e) {
      Log.e(TAG, "error in onInitialize: " + e.toString(), e);
    }

    // Providers are registered here, before WorkerManager.onCreate at the end, so they are already
    // workers when that call is made.
    registerCoreProviders(activity);

    try {
      // Crashlytics collection follows consent only as it stands at initialization; setUserConsent
      // does not change it later.
      FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(m_userConsent);
    } catch (Throwable e) {
      Log.e(TAG, "error in FirebaseCrash.setCrashCollectionEnabled: " + e.toString(), e);
    }

    SequenceClient.getInstance().addListener(new SequenceClient.SequenceListener() {
      @Override
      public void onSequenceDownloaded(JSONObject json) {
        Log.d(TAG, "onSequenceDownloaded");
        // Every download updates the sequence used for ordering, but only the first one
        // initializes providers, so a provider enabled only in a later sequence stays
        // uninitialized.
        m_sequence = json;
        if (!m_providersInitialized) {
          m_providersInitialized = true;
          initializeProviders(activity, json);
        }
      }

      @Override
      public void onSequenceServerSuccess() {
        Log.d(TAG, "onSequenceServerSuccess");
        try {
          if (hasEventListener()) {
            getEventListener().onMediationServerSuccess();
          }
        } catch (Throwable e) {
          Log.e(TAG, "error in onSequenceServerSuccess: " + e.toString(), e);
        }
      }

      @Override
      public void onSequenceServerError(String error) {
        Log.d(TAG, "onSequenceServerError: " + error);
        try {
          if (hasEventListener()) {
            getEventListener().onMediationServerError(error);
          }
        } catch (Throwable e) {
          Log.e(TAG, "error in onSequenceServerError: " + e.toString(), e);
        }
      }
    });

    CrossPromoClient.getInstance().addListener(new CrossPromoClient.CrossPromoListener() {
      @Override
      public void onCrossPromoFeedDownloaded(JSONObject json) {
        Log.d(TAG, "onCrossPromoFeedDownloaded");
        m_crossPromoFeed = json;

        // newWallReady describes only this feed, while m_crossPromoWallReady carries the state
        // across downloads. For example, a first feed with 3 apps fires onCrossPromoWallReady; a
        // second with 5 apps fires nothing; a later feed with no "apps" key, an empty array or a
        // parse error fires onCrossPromoWallUnavailable once.
        boolean newWallReady = false;
        try {
          // see if the downloaded feed gives access to a cross-promo wall and notify the publisher
          if (m_crossPromoFeed.has("apps")) {
            JSONArray apps = m_crossPromoFeed.getJSONArray("apps");
            if (apps != null && apps.length() != 0) {
              Log.d(TAG, "cross-promo feed contains " + apps.length() + " apps");
              newWallReady = true;
              if (!m_crossPromoWallReady) {
                m_crossPromoWallReady = true;
                if (hasEventListener()) {
                  getEventListener().onCrossPromoWallReady();
                }
              }
            }
          }
        } catch (Throwable e) {
          Log.e(TAG, "error in onCrossPromoFeedDownloaded: " + e.toString(), e);
        }
        if (!newWallReady) {
          // there is no cross-promo app to display, or the new feed is empty,
          // notify the publisher that the cross-promo wall should be marked as unavailable
          if (m_crossPromoWallReady) {
            m_crossPromoWallReady = false;
            if (hasEventListener()) {
              getEventListener().onCrossPromoWallUnavailable();
            }
          }
        }
      }

      @Override
      public void onCrossPromoServerSuccess() {
        Log.d(TAG, "onCrossPromoServerSuccess");
        try {
          if (hasEventListener()) {
            getEventListener().onCrossPromoServerSuccess();
          }
        } catch (Throwable e) {
          Log.e(TAG, "error in onCrossPromoServerSuccess: " + e.toString(), e);
        }
      }

      @Override
      public void onCrossPromoServerError(String error) {
        Log.d(TAG, "onCrossPromoServerError: " + error);
        try {
          if (hasEventListener()) {
            getEventListener().onCrossPromoServerError(error);
          }
        } catch (Throwable e) {
          Log.e(TAG, "error in onCrossPromoServerError: " + e.toString(), e);
        }
      }
    });


    // The network monitor, download clients, notification manager and attribution manager join the
    // providers already registered as workers, and only then does WorkerManager.onCreate run.
    WorkerManager.getInstance().registerWorker(NetworkMonitor.getInstance());
    WorkerManager.getInstance().registerWorker(SequenceClient.getInstance());
    WorkerManager.getInstance().registerWorker(CrossPromoClient.getInstance());
    WorkerManager.getInstance().registerWorker(LocalNotificationManager.getInstance());
    WorkerManager.getInstance().registerWorker(AttributionManager.getInstance());
    WorkerManager.getInstance().onCreate(activity);
  }

  /**
   * Each lifecycle method only forwards to WorkerManager; onBackPressed returns whatever
   * WorkerManager reports.
   */
  public void onDestroy(Activity activity) {
    WorkerManager.getInstance().onDestroy(activity);
  }

  public void onStart(Activity activity) {
    WorkerManager.getInstance().onStart(activity);
  }

  public void onStop(Activity activity) {
    WorkerManager.getInstance().onStop(activity);
  }

  public void onPause(Activity activity) {
    WorkerManager.getInstance().onPause(activity);
  }

  public void onResume(Activity activity) {
    WorkerManager.getInstance().onResume(activity);
  }

  public boolean onBackPressed(Activity activity) {
    return WorkerManager.getInstance().onBackPressed(activity);
  }

  /**
   * Each helper's onApplicationCreate(Application) is called reflectively with a null receiver, so
   * it has to be static. The loop stops at the first helper returning true; a missing class or
   * method or a thrown exception just moves on to the next, and the result is false when none
   * returns true.
   */
  public boolean onApplicationCreate(Application application) {
    List<String> applications = new ArrayList<>();
    // the following helpers will be called in sequence until one returns true
    applications.add("com.dorrelio.admanager.attribution.AttributionManager");
    applications.add("com.dorrelio.admanager.adapter.facebook.FacebookApplication");
    for (String className : applications) {
      try {
        Class<?> clazz = Class.forName(className);
        if (clazz != null) {
          Method method = clazz.getDeclaredMethod("onApplicationCreate", Application.class);
          boolean onCreateReturnValue = (boolean) method.invoke(null, application);
          if (onCreateReturnValue) {
            return true;
          }
        }
      } catch (Throwable ignored) {
      }
    }
    return false;
  }

  /**
   * Consent goes to every registered provider, initialized or not, and then to AttributionManager.
   * Providers skipped during initialization for lack of consent are not initialized by this call.
   */
  private void setUserConsent(Activity activity, boolean userConsent) {
    m_userConsent = userConsent;
    for (Provider provider : allProviders.getProviders()) {
      provider.setUserConsent(activity, userConsent);
    }
    AttributionManager.getInstance().setUserConsent(activity, userConsent);
  }

  //
  // interstitial events
  //

  public void showInterstitialAd(final Activity activity, final String placementId) {
    // The throttle is shared with showRewardedAd. For example, if the last accepted request was at
    // 10000 ms, a request at 10600 ms fails to fill without updating the timestamp, and one at
    // 11000 ms passes. A rewarded request at t followed by an interstitial at t+500 ms also
    // rejects the interstitial.
    long curTimeMs = System.currentTimeMillis();
    if (m_lastAdTimeInMillis != 0L && (curTimeMs - m_lastAdTimeInMillis) < 1000L) {
      Log.d(TAG, "interstitial ad requested too quickly, ignore");
      // fail ad request
      if (hasEventListener()) {
        getEventListener().onInterstitialFailedToFill(placementId, NetworkMonitor.getInstance().isNetworkConnected());
      }
    } else {
      m_lastAdTimeInMillis = curTimeMs;

      // Until the app is rated, each interstitial request that passes the throttle increments a
      // stored counter. When it reaches 10, for example a stored 9 becoming 10, the counter resets
      // to 0 and the rating dialog is shown instead of the ad. The commit writes the counter
      // synchronously before the dialog is shown.
      final SharedPreferences prefs = activity.getSharedPreferences("admanager_prefs", Context.MODE_PRIVATE);
      boolean appRated = prefs.getBoolean("app_rated", false);
      if (!appRated) {
        int numInterstitials = prefs.getInt("num_interstitials", 0) + 1;
        boolean displayAppRatingDialog = false;
        if (numInterstitials >= 10) {
          numInterstitials = 0;
          displayAppRatingDialog = true;
        }
        prefs.edit().putInt("num_interstitials", numInterstitials).commit();

        if (displayAppRatingDialog) {
          // The dialog is built inside runOnUiThread because Android only lets dialogs be created
          // and shown on the UI thread.
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              AlertDialog.Builder builder = new AlertDialog.Builder(activity);
              builder.setTitle("Rate this game");
              builder.setMessage("Give it five stars to help us build more great games for free!");
              builder.setNeutralButton("RATE NOW!", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                  Log.d(TAG, "rate app now");
                  // Setting app_rated stops all future prompts, because it is checked before the
                  // counter. This path opens the store and shows no interstitial, and it sends no
                  // fill or failure event.
                  prefs.edit().putInt("num_interstitials", 0).putBoolean("app_rated", true).commit();
                  if (hasEventListener()) {
                    getEventListener().onAppRatingAccepted();
                  }
                  rateAppNow(activity);
                }
              });
              builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                  Log.d(TAG, "app rating declined");
                  try {
                    if (hasEventListener()) {
                      getEventListener().onAppRatingDeclined();
                    }
                  } catch (Throwable e) {
                    Log.e(TAG, "error in showInterstitialAd: " + e.toString(), e);
                  }
                  showInterstitialAdNow(activity, placementId);
                }
              });
              builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                  Log.d(TAG, "app rating declined");
                  try {
                    if (hasEventListener()) {
                      getEventListener().onAppRatingDeclined();
                    }
                  } catch (Throwable e) {
                    Log.e(TAG, "error in showInterstitialAd: " + e.toString(), e);
                  }
                  showInterstitialAdNow(activity, placementId);
                }
              });
              AlertDialog dialog = builder.create();
              // Touching outside the dialog does nothing; pressing back cancels it, and the cancel
              // listener then acts exactly like "Later".
              dialog.setCanceledOnTouchOutside(false);
              dialog.show();
            }
          });
        } else {
          showInterstitialAdNow(activity, placementId);
        }
      } else {
        showInterstitialAdNow(activity, placementId);
      }
    }
  }

  /**
   * Tries providers in the weighted order and shows the first one that already has an interstitial
   * loaded; nothing is requested on demand here. An empty order, for instance when no sequence has
   * arrived or the placement is not in it, goes straight to the failed-to-fill event.
   */
  private void showInterstitialAdNow(Activity activity, String placementId) {
    List<String> ordered = orderProvidersFromMap(
      getProvidersMapforTypeAndPlacementId("interstitial", placementId)
    );
    Log.d(TAG, "showInterstitialAd for '" + placementId + "', providers: " + ordered);
    for (String id : ordered) {
      // Ids in the sequence with no matching registered interstitial provider are skipped.
      Provider provider = getProviderById("interstitial", id);
      if (provider == null || !(provider instanceof InterstitialProvider)) {
        Log.d(TAG, "no provider for: " + id);
        continue;
      }
      InterstitialProvider interstitialProvider = (InterstitialProvider) provider;
      if (interstitialProvider.isInterstitialLoaded()) {
        Log.d(TAG, "show ad for: " + id);
        m_curInterstitialPlacementId = placementId;
        interstitialProvider.showInterstitial(activity);
        return;
      }
      Log.d(TAG, "no ad available for: " + id);
    }
    Log.d(TAG, "failed to fill for showInterstitialAd");
    try {
      if (hasEventListener()) {
        getEventListener().onInterstitialFailedToFill(placementId, NetworkMonitor.getInstance().isNetworkConnected());
      }
    } catch (Throwable e) {
      Log.e(TAG, "error in showInterstitialAdNow: " + e.toString(), e);
    }
  }

  private void rateAppNow(Activity activity) {
    try {
      String packageName = activity.getPackageName();
      String store = null;
      try {
        ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
        Bundle bundle = info.metaData;
        store = bundle.getString("dorrelio.store");
      } catch (Exception e) {
      }

      String uri = "market://details?id=" + packageName;
      // The store comes from the "dorrelio.store" manifest meta-data. Only the value
      // "amazon", in any case, switches to the amzn URI. Anything else, including absent
      // meta-data, uses the market URI.
      if (store != null && store.equalsIgnoreCase("amazon")) {
        uri = "amzn://apps/android?p=" + packageName;
      }
      // The intent goes through the start helper below; failures such as no app handling the URI
      // are caught and only logged.
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(uri));
      safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity, intent);
    } catch (Throwable e) {
      Log.e(TAG, "error in rateAppNow: " + e.toString(), e);
    }
  }

  //
  // rewarded events
  //

  public void showRewardedAd(Activity activity, String placementId) {
    // Same one-second gate as interstitials, written the other way round: a gap of exactly 1000 ms
    // passes. Rewarded requests have no rating counter.
    long curTimeMs = System.currentTimeMillis();
    if (m_lastAdTimeInMillis == 0L || (curTimeMs - m_lastAdTimeInMillis) >= 1000L) {
      m_lastAdTimeInMillis = curTimeMs;
    } else {
      Log.d(TAG, "rewarded ad requested too quickly, ignore");
      // fail ad request
      if (hasEventListener()) {
        getEventListener().onRewardedAdFailedToFill(placementId, NetworkMonitor.getInstance().isNetworkConnected());
      }
      return;
    }
    // Only the first rewarded provider with a loaded ad is shown; the placement id is recorded
    // just before showRewardedAd so getCurRewardedPlacementId matches the ad on screen.
    List<String> ordered = orderProvidersFromMap(
        getProvidersMapforTypeAndPlacementId("rewarded", placementId)
        );
    Log.d(TAG, "showRewardedAd for '" + placementId + "', providers: " + ordered);
    for (String id : ordered) {
      Provider provider = getProviderById("rewarded", id);
      if (provider == null || !(provider instanceof RewardedAdProvider)) {
        Log.d(TAG, "no provider for: " + id);
        continue;
      }
      RewardedAdProvider rewardedAdProvider = (RewardedAdProvider) provider;
      if (rewardedAdProvider.isRewardedAdLoaded()) {
        Log.d(TAG, "show ad for: " + id);
        m_curRewardedPlacementId = placementId;
        rewardedAdProvider.showRewardedAd(activity);
        return;
      }
      Log.d(TAG, "no ad available for: " + id);
    }
    Log.d(TAG, "failed to fill for showRewardedAd");
    try {
      if (hasEventListener()) {
        getEventListener().onRewardedAdFailedToFill(placementId, NetworkMonitor.getInstance().isNetworkConnected());
      }
    } catch (Throwable e) {
      Log.e(TAG, "error in showRewardedAd: " + e.toString(), e);
    }
  }

  //
  // event reporting
  //

  public void reportEvent(Activity activity, String placementId, String event) {
    // Unlike the show paths, every reporting provider in the order receives the event, so the
    // weighted order only decides the call order. A placement missing from the sequence's
    // "reporting" section sends nothing.
    List<String> ordered = orderProvidersFromMap(
      getProvidersMapforTypeAndPlacementId("reporting", placementId)
    );
    for (String id : ordered) {
      Provider provider = getProviderById("reporting", id);
      if (provider == null || !(provider instanceof ReportingProvider)) {
        Log.d(TAG, "no provider for: " + id);
        continue;
      }
      ReportingProvider reportingProvider = (ReportingProvider) provider;
      reportingProvider.reportEvent(event);
    }
  }

  /**
   * Same fan-out as reportEvent, with a single key and value pair added to the event.
   */
  public void reportEventWithData(Activity activity, String placementId, String event, String dataKey, String dataValue) {
    List<String> ordered = orderProvidersFromMap(
      getProvidersMapforTypeAndPlacementId("reporting", placementId)
    );
    for (String id : ordered) {
      Provider provider = getProviderById("reporting", id);
      if (provider == null || !(provider instanceof ReportingProvider)) {
        Log.d(TAG, "no provider for: " + id);
        continue;
      }
      ReportingProvider reportingProvider = (ReportingProvider) provider;
      reportingProvider.reportEventWithData(event, dataKey, dataValue);
    }
  }

  public void reportAdRevenue(
    final Activity activity,
    double revenue,
    String country,
    String adNetwork,
    String adUnit,
    String adType,
    String placement,
    String networkPlacement,
    String precision,
    String dspName) {

    // Revenue ignores the sequence: every provider registered with type "reporting" gets it,
    // whether or not it was enabled or initialized. When no reporting provider is registered the
    // method returns without doing anything.
    ProviderList providers = providersForType.get("reporting");
    if (providers == null) {
      return;
    }

    for (Provider provider : providers.getProviders()) {
      if (provider instanceof ReportingProvider) {
        ((ReportingProvider) provider).reportROAS(
          activity,
          revenue,
          country,
          adNetwork,
          adUnit,
          adType,
          placement,
          networkPlacement,
          precision,
          dspName
        );
      } else {
        Log.d(TAG, "unsupported provider in list for type reporting: " + provider);
      }
    }
  }

  /**
   * Same fan-out as reportAdRevenue, passing the MaxAd object through unchanged.
   */
  public void reportMaxAdRevenue(final Activity activity, MaxAd ad) {
    ProviderList providers = providersForType.get("reporting");
    if (providers == null) {
      return;
    }

    for (Provider provider : providers.getProviders()) {
      if (provider instanceof ReportingProvider) {
        ((ReportingProvider)provider).reportMaxCustomROAS(activity, ad);
      } else {
        Log.d(TAG, "unsupported provider in list for type reporting: " + provider);
      }
    }
  }

  //
  // event reporting for attribution
  //

  public void reportConversionEvent(Activity activity, String placementId, String event) {
    // Uses the sequence order like reportEvent but skips unmatched ids without logging.
    List<String> ordered = orderProvidersFromMap(
      getProvidersMapforTypeAndPlacementId("reporting", placementId)
    );
    for (String id : ordered) {
      Provider provider = getProviderById("reporting", id);
      if (provider == null || !(provider instanceof ReportingProvider)) {
        continue;
      }
      ReportingProvider reportingProvider = (ReportingProvider) provider;
      reportingProvider.reportConversionEvent(event);
    }
  }

  /**
   * The attribution calls bypass the provider registries and go straight to AttributionManager.
   */
  public void reportPurchaseForAttribution(Activity activity, String productSKU, String currencyCode, double purchaseSpend, String productType, String transactionToken) {
    AttributionManager.getInstance().reportPurchaseForAttribution(activity, productSKU, currencyCode, purchaseSpend, productType, transactionToken);
  }

  public void reportEventForAttribution(Activity activity, String eventName) {
    AttributionManager.getInstance().reportEventForAttribution(activity, eventName);
  }

  public void reportEventWithDataForAttribution(Activity activity, String eventName, int eventValue) {
    AttributionManager.getInstance().reportEventWithDataForAttribution(activity, eventName, eventValue);
  }

  //
  // local notifications
  //

  public void enableLocalNotification(Activity activity, String title, String text, int delayInSeconds) {
    LocalNotificationManager.getInstance().enableLocalNotification(activity, title, text, delayInSeconds);
  }

  public void disableLocalNotification(Activity activity) {
    LocalNotificationManager.getInstance().disableLocalNotification(activity);
  }

  //
  // cross-promo
  //

  public void showCrossPromoWall(Activity activity) {
    try {
      // A null feed or one with no keys fails to show. The ready flag is not checked, so a feed
      // that has keys but no apps still opens the wall.
      if (m_crossPromoFeed == null || m_crossPromoFeed.length() == 0) {
        if (hasEventListener()) {
          getEventListener().onCrossPromoWallFailedToShow();
        }
        return;
      }

      Display display = activity.getWindowManager().getDefaultDisplay();
      DisplayMetrics displayMetrics = new DisplayMetrics();
      display.getMetrics(displayMetrics);
      // A square screen counts as portrait; for example 1080x1920 gives true and sends orientation
      // 1, while landscape sends 0.
      boolean portrait = (displayMetrics.widthPixels <= displayMetrics.heightPixels);

      Intent intent = new Intent(activity, CrossPromoActivity.class);
      intent.putExtra("orientation", portrait ? 1 : 0);
      // Any result code sent back through this receiver is reported as the wall being closed.
      intent.putExtra("listener", new ResultReceiver(null) {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
          if (hasEventListener()) {
            getEventListener().onCrossPromoWallClosed();
          }
        }
      });
      // FLAG_ACTIVITY_NO_HISTORY removes the wall activity once the user leaves it;
      // onCrossPromoWallOpened fires before the activity is actually started.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
      if (hasEventListener()) {
        getEventListener().onCrossPromoWallOpened();
      }
      safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity, intent);
    } catch (Throwable e) {
      Log.e(TAG, "error in showCrossPromoWall: " + e.toString(), e);
    }
  }

  // force reloading mediation data
  public void reloadMediationData(Activity activity) {
    // Forces a new sequence download; the result reaches onSequenceDownloaded, which replaces
    // m_sequence but does not initialize providers again.
    SequenceClient.getInstance().reload(activity);
  }

  // force reloading cross-promo data
  public void reloadCrossPromoData(Activity activity) {
    // Forces a new feed download, which runs the ready and unavailable logic in
    // onCrossPromoFeedDownloaded again.
    CrossPromoClient.getInstance().reload(activity);
  }

  //
  // utilities
  //

  private Provider getProviderById(String type, String id) {
    // Linear scan of the type's bucket by id; the first match wins when ids repeat, and null means
    // no provider has that id.
    ProviderList providers = providersForType.get(type);
    for (Provider provider : providers.getProviders()) {
      if (provider.getId().equals(id)) {
        return provider;
      }
    }
    return null;
  }

  // builds a provider order by repeatedly picking one provider per group, weighted by its value
  private List<String> orderProvidersFromMap(List<Map<String, Integer>> providersMap) {
    List<String> orderedProviders = new ArrayList<>();
    do {
      boolean addedSomethingThisRun = false;
      for (Map<String, Integer> group: providersMap ) {
        if (group.isEmpty()) {
          continue;
        }
        int total = 0;
        for (Map.Entry<String, Integer> entry : group.entrySet()) {
          total += entry.getValue();
        }
        if (total <= 0) {
          continue;
        }
        // idx lies in [0, total); the chosen entry is the first whose running weight exceeds idx.
        int idx = m_random.nextInt(total);
        addedSomethingThisRun = true;
        int runningWeight = 0;
        for (Map.Entry<String, Integer> entry : group.entrySet()) {
          runningWeight += entry.getValue();
          if (runningWeight > idx) {
            String providerId = entry.getKey();
            orderedProviders.add(providerId);
            group.remove(providerId);
            break;
          }
        }
      }
      if (!addedSomethingThisRun) {
        break;
      }
    } while (true);
    return orderedProviders;
  }

  /**
   * Expects sequence.ads[type][placementId] to be an array of objects mapping provider id to
   * integer weight, for example [{"p1":3,"p2":1},{"p3":1}]. Each element becomes one group, a
   * LinkedHashMap that keeps the JSON key order, and weights of 0 or less are dropped. Fresh maps
   * are built on every call, so emptying them while ordering never touches m_sequence. A malformed
   * part is logged and the groups built so far are returned.
   */
  private List<Map<String, Integer>> getProvidersMapforTypeAndPlacementId(String type, String placementId) {
    List<Map<String, Integer>> providersMap = new ArrayList<>();
    try {
      if (m_sequence == null || !m_sequence.has("ads")) {
        return providersMap;
      }
      JSONObject ads = m_sequence.getJSONObject("ads");
      if (ads == null || !ads.has(type)) {
        return providersMap;
      }
      JSONObject adsTypeObject = ads.getJSONObject(type);
      if (adsTypeObject == null || !adsTypeObject.has(placementId)) {
        return providersMap;
      }
      JSONArray adsTypePlacementIDArray = (JSONArray) adsTypeObject.get(placementId);
      if (adsTypePlacementIDArray == null) {
        return providersMap;
      }
      for (int i = 0; i < adsTypePlacementIDArray.length(); i++) {
        JSONObject requestPriorityObject = adsTypePlacementIDArray.getJSONObject(i);
        Map<String, Integer>currentProviders = new LinkedHashMap<>();
        Iterator<String>keys = requestPriorityObject.keys();
       while(keys.hasNext()) {
          String adsProviderKey = keys.next();
          if (!requestPriorityObject.has(adsProviderKey)) {
            continue;
          }
          int value = requestPriorityObject.getInt(adsProviderKey);
          if (value > 0) {
            currentProviders.put(adsProviderKey, value);
          }
        }
        providersMap.add(currentProviders);
      }
    } catch (Throwable e) {
      Log.e(TAG, "error in getProvidersMapforTypeAndPlacementId:" + e.toString(), e);
    }
    return providersMap;
  }
  
  /**
   * Reverse lookup: collects every placement under the type where the given provider has a
   * positive weight in any group. Placement values that are not arrays are skipped; an error
   * part-way through returns the placements found so far.
   */
  public Set<String> getPlacementsForTypeAndProviderId(String type, String providerId) {
    Set<String> placementIDs = new HashSet<>();
    try {
      if (m_sequence == null || !m_sequence.has("ads")) {
        return placementIDs;
      }
      JSONObject ads = m_sequence.getJSONObject("ads");
      if (ads == null || !ads.has(type)) {
        return placementIDs;
      }
      JSONObject adsTypeObject = ads.getJSONObject(type);

      Iterator<String> keys = adsTypeObject.keys();
      while(keys.hasNext()) {
        String placementId = keys.next();
        if (!(adsTypeObject.get(placementId) instanceof JSONArray)) {
          continue;
        }
        JSONArray adsTypePlacementIDArray = (JSONArray) adsTypeObject.get(placementId);
        if (adsTypePlacementIDArray == null) {
          continue;
        }
        for (int i = 0; i < adsTypePlacementIDArray.length(); i++) {
          JSONObject requestPriorityObject = adsTypePlacementIDArray.getJSONObject(i);
          Iterator<String> requestPriorityObjectIterator = requestPriorityObject.keys();
          while(requestPriorityObjectIterator.hasNext()) {
            String adsProviderKey = requestPriorityObjectIterator.next();
            if (!requestPriorityObject.has(adsProviderKey)) {
              continue;
            }
            int value = requestPriorityObject.getInt(adsProviderKey);
            if (value > 0 && providerId.equals(adsProviderKey)) {
              if (!placementIDs.contains(placementId)) {
                placementIDs.add(placementId);
              }
            }
          }
        }
      }
    } catch (Throwable e) {
      Log.e(TAG, "error in getPlacementsForTypeAndProviderId:" + e.toString(), e);
    }
    return placementIDs;
  }

  /**
   * Runs once, for the first sequence. The raw resource "adsmanager" must hold
   * {"keys":{providerId:{...}}}. A registered provider is initialized with its own keys object
   * only if it has such an entry, is force-enabled or marked true under the sequence's "enabled",
   * and has consent when it requires it. Providers without a keys entry are never initialized, and
   * since this method does not run again, consent granted later does not initialize skipped
   * providers.
   */
  private void initializeProviders(Activity activity, JSONObject sequence) {
    if (!sequence.has("enabled")) {
      Log.e(TAG, "the list of enabled networks is missing from the sequence");
      return;
    }

    try {
      String rawKeys = readStringFromRawResource(activity, "adsmanager");
      if (rawKeys == null) {
        Log.e(TAG, "error reading provider keys");
        return;
      }
      JSONObject jsonKeys = new JSONObject(rawKeys);
      JSONObject providersKeys = jsonKeys.getJSONObject("keys");
      List<Provider> providers = allProviders.getProviders();
      JSONObject enabledObject = sequence.getJSONObject("enabled");

      for (Iterator<String> keys = providersKeys.keys(); keys.hasNext();) {
        String providerKey = keys.next();
        if (!(providersKeys.get(providerKey) instanceof JSONObject)) {
          continue;
        }
        JSONObject keysObject = (JSONObject)providersKeys.get(providerKey);
        for (Provider provider : providers) {
          if (!provider.getId().equals(providerKey)) {
            continue;
          }
          // Errors are caught per provider, so one failing provider, or a non-boolean "enabled"
          // value, does not stop the others.
          try {
            if (!provider.forceEnable()) {
              if (!enabledObject.has(providerKey) || !enabledObject.getBoolean(providerKey)) {
                Log.d(TAG, "provider " + provider.getId() + "(" + provider.getType() + ") isn't enabled");
                continue;
              }
            }
            if (provider.isConsentRequired() && !m_userConsent) {
              Log.d(TAG, "provider " + provider.getId() + "(" + provider.getType() + ") requires user consent, skipped");
              continue;
            }
            provider.initialize(activity, keysObject);
          } catch (Throwable e) {
            Log.e(TAG, "error initializing provider " + providerKey + ": " + e.toString(), e);
          }
         }
      }
    } catch (Throwable e) {
      Log.e(TAG, "error in initializeProviders:" + e.toString(), e);
    }
  }

  private String readStringFromRawResource(Activity activity, String resourceName){
    try {
      // getIdentifier returns 0 when no raw resource has that name, which leads to the null
      // result.
      int resourceId = activity.getResources().getIdentifier(resourceName, "raw", activity.getPackageName());
      if (resourceId != 0) {
        InputStream inputStream = activity.getResources().openRawResource(resourceId);
        InputStream in = new BufferedInputStream(inputStream);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Reads in 4096-byte chunks into memory and decodes the whole resource as UTF-8; any read
        // error returns null.
        byte[] buffer = new byte[4096];
        int n;
        while (( n = inputStream.read(buffer)) > 0) {
          byteArrayOutputStream.write(buffer, 0, n);
        }
        in.close();
        return byteArrayOutputStream.toString("UTF-8");
      }
      Log.e(TAG, "unable to read raw resource: " + resourceName);
      return null;
    } catch (Throwable e) {
      Log.e(TAG, "error in readStringFromRawResource:" + e.toString(), e);
      return null;
    }
  }

  /**
   * Logs the call, does nothing for a null intent, and otherwise starts the activity; rateAppNow
   * and showCrossPromoWall both start their activities through it.
   */
  public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
    Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
    if (intent == null) {
      return;
    }
    activity.startActivity(intent);
  }

  //
  // setters
  //

  public void setEventListener(EventListener eventListener) {
    // The listener can be replaced or set to null at any time; every callback site checks
    // hasEventListener first. It must be set before initialization for onInitialize to reach it.
    m_eventListener = eventListener;
  }

  //
  // getters
  //

  public String getCurInterstitialPlacementId() {
    return m_curInterstitialPlacementId;
  }

  public String getCurRewardedPlacementId() {
    return m_curRewardedPlacementId;
  }

  public EventListener getEventListener() {
    return m_eventListener;
  }

  /**
   * Fixed at initialization; later consent updates do not change it.
   */
  public boolean getIsGDPRSubject() {
    return m_isGDPRSubject;
  }

  /**
   * Reflects the most recent consent, whether set at initialization or later by setUserConsent.
   */
  public boolean getUserConsent() { return m_userConsent; }

  /**
   * Returns the last downloaded feed as stored, or null before the first download.
   */
  public JSONObject getCrossPromoFeed() {
    return m_crossPromoFeed;
  }

  public boolean hasEventListener() {
    return (m_eventListener != null);
  }

  public boolean isCreated() {
    return m_isCreated;
  }
}
