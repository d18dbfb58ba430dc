/*
 * Hosts the game on Android and connects it to sign-in, in-app purchases, ads, remote config and
 * sharing. onCreate stores the instance in the static m_activity and shows a splash image. It then
 * reads store, multi-login and cutout flags from the manifest meta-data, and sets up Facebook,
 * Google sign-in, Firebase auth and database, remote config and the ad ProviderManager. The game
 * calls the static methods, which reach instance state through m_activity and the static store and
 * ad flags; results flow back as named user events handed to enqueueUserEvent, such as
 * "userLoginStatusChanged" or "providerManagerOnRewardedAdClosed". Lifecycle callbacks forward to
 * the store and ProviderManager, and the Firebase auth listener is registered only between onStart
 * and onStop.
 */
package com.dorrelio.mahjong;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.applovin.mediation.MaxAd;
import com.applovin.sdk.AppLovinSdk;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.michaelflisar.gdprdialog.GDPR;
import com.michaelflisar.gdprdialog.GDPRConsentState;
import com.michaelflisar.gdprdialog.helper.GDPRPreperationData;
import com.dorrelio.admanager.provider.EventListener;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.grumpy.GrumpyActivity;
import com.dorrelio.grumpy.Log;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public class MainActivity extends GrumpyActivity implements GDPR.IGDPRCallback
{
	/**
	 * Log tag used by the activity, its ProviderManager listener and the login sheet.
	 */
	private static final String TAG = "Grumpy";
	/**
	 * Request code for the Google sign-in intent; onActivityResult compares against it to decide
	 * whether the returned intent carries a GoogleSignInAccount.
	 */
	private static final int RC_GOOGLE_SIGN_IN = 2101 ;

	/**
	 * The live activity, assigned early in onCreate. Every static entry point reaches instance
	 * state through it, and several of them fall back to a default such as an empty string, false,
	 * null or "{}" while it is still null.
	 */
	static private MainActivity m_activity ;

	/**
	 * Static, so it outlives activity recreation: installCrashlytics runs its body once per
	 * process, and the ad listener sends its analytics reports only after this turns true.
	 */
	static private boolean m_isCrashlyticsInitialized = false;

	/**
	 * Random id created in each onCreate and returned by getSessionId, so a recreated activity
	 * gets a new one.
	 */
	private String m_guid;
	/**
	 * Wall-clock milliseconds at onCreate, the base for getSessionRuntimeMillis.
	 */
	private long m_startTime;

	/**
	 * Value of the "dorrelio.store" meta-data entry, or null when absent or unreadable;
	 * getInAppMarketId reports null here as "googleplay".
	 */
	private String m_market ;

	/**
	 * Static store connection. It is only built when the market is null or "googleplay" and is
	 * cleared in onDestroy, and every purchase helper below checks it for null and then returns
	 * false, an empty price or nothing.
	 */
	static private AndroidStore m_store ;
	/**
	 * Splash views, created in AddSplashScreen and set to null once the fade-out has removed them.
	 */
	private StretchyImageView m_splashImageView ;
	private RelativeLayout m_splashImageOuterLayout ;

	/**
	 * Set from the "dg_multi_login" meta-data; when true doUserLogin offers a provider choice
	 * instead of going straight to Facebook.
	 */
	private boolean m_hasMultiLogin ;
	/**
	 * True only after the splash was added successfully and before any removal has started;
	 * removeSplashScreenInternal uses it to run once.
	 */
	private boolean m_splashVisible ;
	/**
	 * Set from the "dg_fullscreen_cutout" meta-data; enables hiding small top cutouts in the
	 * splash layout and is reported by supportsFullscreenCutout.
	 */
	private boolean m_supportsFullscreenCutout ;

	/**
	 * Receives activity results for Facebook login and the share dialog; stays null if the
	 * Facebook SDK failed to initialize.
	 */
	private CallbackManager m_fbCallbackManager ;
	private GoogleSignInClient m_googleSignInClient ;
	private FirebaseApp m_firebaseApp ;
	/**
	 * Null when Firebase setup threw, in which case hasUserLogin reports false and login and
	 * logout do nothing.
	 */
	private FirebaseAuth m_auth;
	private FirebaseAuth.AuthStateListener m_authListener;
	/**
	 * Together with m_signedInUserId this decides getUserLoginStatus: logging in wins over signed
	 * in, and both unset means logged out.
	 */
	private boolean m_isUserLoggingIn ;
	private String m_signedInUserId ;
	private String m_signedInUserPhotoUrl ;
	private DatabaseReference m_database;
	private FirebaseRemoteConfig m_remoteConfig;

	/**
	 * Spinner container added to the root layout by showLoadingIndicator and removed by
	 * hideLoadingIndicator; the flag below keeps repeated show or hide calls from adding or
	 * removing twice.
	 */
	static private RelativeLayout m_loadingSpinnerLayout ;
	static private boolean m_isLoadingSpinnerShowing ;

	/**
	 * Ready flags written only by the ProviderManager event listener and read by the matching
	 * is...Ready getters; each starts false and mirrors the latest ready or unavailable event.
	 */
	static private boolean m_isInterstitialAdReady ;
	static private boolean m_isOfferwallReady ;
	static private boolean m_isRewardedAdReady ;

	/**
	 * Each SDK setup below sits in its own try block, so a failing SDK leaves its field null while
	 * the remaining setup still runs; later code checks those fields before use.
	 */
	@Override
	protected	void	onCreate( Bundle savedInstanceState )
	{
		m_startTime = System.currentTimeMillis(); //session start time
		m_guid = UUID.randomUUID().toString();

		String market = null ;
		// Must precede AddSplashScreen and getAppArtSetName below, which both go through the static
		// instance.
		m_activity = this ;

		// Initialized before the FirebaseAuth, FirebaseDatabase and FirebaseRemoteConfig instances
		// are requested further down.
		m_firebaseApp = FirebaseApp.initializeApp(this);

		super.onCreate( savedInstanceState ) ;
		// Portrait only, either way up, following the device sensor.
		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT );

		AddSplashScreen() ;

		try
		{
			// Reads the app's own manifest meta-data; a missing bundle or key makes this throw or
			// return null, and both end as a null market.
			market = m_activity.getPackageManager().getApplicationInfo( m_activity.getPackageName(), PackageManager.GET_META_DATA ).metaData.getString( "dorrelio.store" ) ;
		}
		catch (Exception e)
		{
			market = null ;
		}

		m_market = market ;

		// initialize connectivity to in-app purchases
		try
		{
			// Only a null or Google Play market, in any letter case, gets a store; any other value
			// leaves m_store as it was, which is null after onDestroy, so purchases then report
			// unavailable.
			if ((market == null) || market.equalsIgnoreCase( "googleplay" ))
			{
				Log.d( TAG, "initialize google play store" );
				m_store = new AndroidStoreGoogle( m_activity );
			}
		}
		catch (Throwable e)
		{
			Log.e( TAG, "exception setting up in-app purchases: "+e.toString(), e );
			m_store = null;
		}

		// check multi login string flag
		boolean multiLogin = false;
		// getInt defaults to 0 and any nonzero value turns multi-login on, e.g. 1 gives true; a
		// missing meta-data bundle lands in the catch and gives false.
		try
		{
			int multiLoginValue =m_activity.getPackageManager().getApplicationInfo( m_activity.getPackageName(), PackageManager.GET_META_DATA ).metaData.getInt( "dg_multi_login", 0 ) ;
			if ( multiLoginValue!=0 )
				multiLogin = true;
		}
		catch (Exception e)
		{
			multiLogin = false ;
		}

		m_hasMultiLogin = multiLogin ;

		// check FullScreen Cutout stuff

		boolean fullScreenCutout = false;
		try
		{
			// Same reading rule as multi-login: nonzero turns cutout support on, and anything
			// missing leaves it off.
			int fullScreenCutoutValue =m_activity.getPackageManager().getApplicationInfo( m_activity.getPackageName(), PackageManager.GET_META_DATA ).metaData.getInt( "dg_fullscreen_cutout", 0 ) ;
			if ( fullScreenCutoutValue!=0 )
				fullScreenCutout = true ;
		}
		catch (Exception e)
		{
			fullScreenCutout = false ;
		}

		m_supportsFullscreenCutout = fullScreenCutout ;

		// initialize facebook sdk
		try
		{
			// The art-set name becomes the Facebook application suffix, e.g. package
			// com.dorrelio.mahjong gives mahjong.
			FacebookSdk.sdkInitialize( getApplicationContext() ) ;
			FacebookSdk.setApplicationSuffix( getAppArtSetName() ); //multi-app support

			AppEventsLogger.activateApp( getApplication() );
			m_fbCallbackManager = CallbackManager.Factory.create();
		}
		catch (Throwable e)
		{
			Log.e( TAG, "exception initializing Facebook SDK: "+e.toString(), e );
		}

		// initialize google sign-in
		try
		{
			// Requests an ID token because handleGoogleSignInWithAccount turns
			// account.getIdToken() into the Firebase credential; the email is requested as well.
			GoogleSignInOptions googleSigninOptions = new GoogleSignInOptions.Builder( GoogleSignInOptions.DEFAULT_SIGN_IN )
				.requestIdToken( "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com" )
				.requestEmail()
				.build() ;

			m_googleSignInClient = GoogleSignIn.getClient( this, googleSigninOptions ) ;
		}
		catch (Throwable e)
		{
			Log.e( TAG, "exception initializing Google Sign In: "+e.toString(), e );
		}

		// Firebase authentication
		try
		{
			// The listener is only created here; onStart registers it and onStop removes it.
			m_auth = FirebaseAuth.getInstance();
			m_database = FirebaseDatabase.getInstance().getReference();
			m_authListener = new FirebaseAuth.AuthStateListener()
			{
				// Runs on every sign-in state change. It updates the user id and photo URL, clears
				// the logging-in flag in both branches and reports the new status to the game as a
				// userLoginStatusChanged event.
				@Override
				public void onAuthStateChanged( @NotNull FirebaseAuth auth )
				{
					FirebaseUser user = auth.getCurrentUser();
					if (user != null)
					{
						m_signedInUserId = user.getUid() ;
						m_isUserLoggingIn = false ;

						// update user photo url
						Uri photoUri = user.getPhotoUrl();
						// A user without a photo yields a null URL, which getSignedInUserDetails
						// then leaves out of its JSON.
						String photoUrl = (photoUri == null) ? null : photoUri.toString();
						m_signedInUserPhotoUrl = photoUrl ;

						// use the facebook profile photo url when signed in with facebook
						String providerId = null;
						try
						{
							// Finds the sign-in provider by skipping the generic "firebase" entry;
							// if several providers are linked, the last one in the list wins.
							for (UserInfo profile : user.getProviderData())
							{
								String pId = profile.getProviderId();
								if ( pId!=null && !pId.equals("firebase") )
									providerId = pId;
							}
						}
						catch (Throwable e)
						{
						}

						try
						{
							// For Facebook sign-ins the 100 by 100 picture of the current Facebook
							// profile replaces the Firebase photo URL, but only when a profile
							// with a non-empty id exists and the URL is non-empty; any exception
							// keeps the Firebase URL.
							if ( (providerId!=null) && providerId.equals( "facebook.com" ) )
							{
								Profile fbProfile = Profile.getCurrentProfile();
								if ( fbProfile!=null )
								{
									String fbUserId = fbProfile.getId();
									if ( fbUserId!=null && fbUserId.length()!=0 )
									{
										String fbPhotoUrl = fbProfile.getProfilePictureUri(100,100).toString();
										if ( fbPhotoUrl!=null && fbPhotoUrl.length()!=0 )
											m_signedInUserPhotoUrl = fbPhotoUrl ;
									}
								}
							}
						}
						catch (Throwable e)
						{
						}

						Log.d( TAG, "Firebase onAuthStateChanged: signed_in with uid "+m_signedInUserId );
						// m_isUserLoggingIn is already false here, so the status sent is
						// LOGGED_IN.
						enqueueUserEvent( "userLoginStatusChanged", getUserLoginStatus() );
					}
					else
					{
						// Clearing both id and photo makes the status sent below LOGGED_OUT.
						m_signedInUserId = null ;
						m_signedInUserPhotoUrl = null ;
						m_isUserLoggingIn = false ;

						Log.d( TAG, "Firebase onAuthStateChanged: signed_out" );
						enqueueUserEvent( "userLoginStatusChanged", getUserLoginStatus() );
					}
				}
			} ;
		}
		catch (Throwable e)
		{
			Log.e( TAG, "exception initializing Firebase SDK: "+e.toString(), e );
		}

		// Initialize remote config (and fetch/activate config values)
		InitFirebaseConfig();

		// initialize mediation and cross promo stuff
		if ( !ProviderManager.getInstance().isCreated() )
		{
			// ProviderManager is a singleton that can outlive this activity; the listener is set
			// and onCreate called only the first time, and a recreated activity keeps that earlier
			// setup. This works because the listener reaches the activity only through the static
			// m_activity.
			ProviderManager.getInstance().setEventListener( getProviderManagerEventListener() );
			ProviderManager.getInstance().onCreate( this, "app-backend.example" );
		}

		initializeEngageEvents(this);
	}

	/**
	 * Milliseconds since this activity's onCreate, e.g. started at 1000 and called at 4500 gives
	 * 3500.
	 */
	public long getSessionRuntimeMillis(){
		return System.currentTimeMillis() - m_startTime;
	}

	/**
	 * Fetches remote values, activates them and then ends in remoteConfigLoaded. It passes true
	 * only when the fetch task succeeded, the last fetch status is success and activation
	 * succeeded, and false when any of those fail. An exception thrown while setting up the fetch
	 * is only logged, and no remoteConfigInit event is sent then.
	 */
	private void InitFirebaseConfig()
	{
		try
		{
			m_remoteConfig = FirebaseRemoteConfig.getInstance();

			// A zero cache expiration asks the fetch not to use cached values.
			long cacheExpiration = 0;
			// Listeners registered with the activity as first argument are removed automatically
			// when it stops, so a result arriving after onStop never reaches remoteConfigLoaded.
			m_remoteConfig.fetch( cacheExpiration )
					.addOnCompleteListener( this, task -> {
						// after config data is successfully fetched, it must be activated before newly fetched
						// values are returned.
						int lastFetchStatus = m_remoteConfig.getInfo().getLastFetchStatus();
						// Both the task result and the recorded last-fetch status must report
						// success before activating; otherwise the failure path logs the status
						// code and reports false.
						if ( task.isSuccessful() && lastFetchStatus == FirebaseRemoteConfig.LAST_FETCH_STATUS_SUCCESS )
						{
							m_remoteConfig.activate()
									.addOnCompleteListener( this, activateTask -> {
										if ( activateTask.isSuccessful() )
										{
											Log.d( TAG, "RemoteConfig params updated." );
											remoteConfigLoaded( true );
										}
										else
										{
											Log.e( TAG, "RemoteConfig activate failed." );
											remoteConfigLoaded( false );
										}
									} );
						}
						else
						{
							Log.w( TAG, "RemoteConfig fetch failed. Last Fetch status: " + lastFetchStatus );
							remoteConfigLoaded( false );
						}
					} );
		}
		catch (Throwable e)
		{
			Log.e( TAG, "exception initializing Firebase Config: "+e.toString(), e );
		}
	}

	/**
	 * Builds the splash: a white full-screen RelativeLayout holding a StretchyImageView with
	 * assets/splash.jpg, added to the root layout. m_splashVisible becomes true only at the very
	 * end, so if reading the asset or adding the view fails, the flag stays false and
	 * removeSplashScreen later does nothing.
	 */
	private void	AddSplashScreen()
	{
		try
		{
			RelativeLayout.LayoutParams innerImageParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );
			innerImageParams.addRule( RelativeLayout.CENTER_IN_PARENT );

			m_splashImageView = new StretchyImageView( this );
			// A weight of 1 keeps the measured width; StretchyImageView derives the height from
			// the image's aspect ratio.
			m_splashImageView.setWeight( 1.0f );
			m_splashImageView.setLayoutParams( innerImageParams );

			// The stream is closed right after the drawable is decoded from it.
			InputStream splashStream = getAssets().open("splash.jpg");
			Drawable drawable = Drawable.createFromStream( splashStream, null );
			splashStream.close();
			// Smooths the bitmap when it is scaled to fit.
			drawable.setFilterBitmap( true );
			m_splashImageView.setImageDrawable( drawable );
			m_splashImageView.setScaleType( ImageView.ScaleType.FIT_CENTER );

			RelativeLayout.LayoutParams outerImageParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );

			m_splashImageOuterLayout = new RelativeLayout( this );
			m_splashImageOuterLayout.setLayoutParams( innerImageParams );
			m_splashImageOuterLayout.setBackgroundColor( Color.WHITE );
			m_splashImageOuterLayout.addView( m_splashImageView, innerImageParams );
			// Margins are computed when the layout is attached to the window, pushing the splash
			// below a top cutout and above a bottom one.
			m_splashImageOuterLayout.addOnAttachStateChangeListener( new View.OnAttachStateChangeListener()
			{
				@Override
				public void onViewAttachedToWindow( View v )
				{
					// Index 0 is the top cutout height and index 1 the bottom one, as the margins
					// below use them.
					int[] cutoutHeights = m_activity.getDisplayCutoutHeights();

					// ignore small top cutouts on long screens
					try
					{
						// Only with cutout support enabled and some cutout present does it check
						// whether the top cutout is small enough to ignore; any exception leaves
						// the heights unchanged.
						if ( (m_supportsFullscreenCutout == true) && (cutoutHeights[0] > 0 || cutoutHeights[1] > 0) )
						{
							// get display size in pixels
							WindowManager windowManager = (WindowManager) m_activity.getSystemService( Context.WINDOW_SERVICE );
							if ( windowManager != null )
							{
								Display display = windowManager.getDefaultDisplay();
								if ( display != null )
								{
									final DisplayMetrics metrics = new DisplayMetrics();
									display.getRealMetrics( metrics );

									int w = metrics.widthPixels;
									int h = metrics.heightPixels;

									// make sure w is the longer side and h the shorter one
									if ( w < h )
									{
										// Swap so w is the long side whatever the orientation.
										int tmp = w;
										w = h;
										h = tmp;
									}

									// The short side is scaled to 1536 units, and the length and
									// both cutouts are measured in those units, rounded down.
									final float s = 1536.0f; // reference size of the shorter side

									// convert screen pixels to reference pixels
									double wS = (s * ((double) w)) / h;
									wS = Math.floor( wS );
									double safeTopS = (s * ((double) cutoutHeights[0])) / h;
									safeTopS = Math.floor( safeTopS );
									double safeBottomS = (s * ((double) cutoutHeights[1])) / h;
									safeBottomS = Math.floor( safeBottomS );

									// only hide values if the absolute values are 'small' and relative values 'big'
									if ( (safeTopS <= 160.0f) && (safeBottomS <= 0.0f) && ((wS - (safeTopS + safeBottomS)) >= 2048.0f) )
									{
										// Heights are cleared when the top cutout is at most 160
										// units, there is no bottom cutout and at least 2048 units
										// of length remain. Example: a 1080 by 2340 screen with an
										// 80 px top cutout gives wS 3328 and safeTopS 113, and
										// 3328 minus 113 is 3215, so both are zeroed. A 170 px top
										// cutout gives 241 units and is kept.
										cutoutHeights[0] = 0;
										cutoutHeights[1] = 0;
									}
								}
							}
						}
					} catch (Throwable t)
					{
					}

					// update now
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );
					// Top and bottom margins equal the cutout heights, or zero when they were
					// cleared above.
					params.setMargins( 0, cutoutHeights[0], 0, cutoutHeights[1] );
					v.setLayoutParams( params );
				}

				@Override
				public void onViewDetachedFromWindow( View v )
				{
				}
			} );

			// Added with match-parent params; the attach listener above then replaces them with
			// margined ones.
			m_activity.getRootLayout().addView( m_splashImageOuterLayout, outerImageParams );

			Log.d( TAG, "splashscreen is visible" );
			m_splashVisible = true ;
		}
		catch (Throwable e)
		{
			Log.e( TAG, "exception adding splashscreen view: "+e.toString(), e );
		}
	}

	/**
	 * Stops the store and clears the static reference before the super call, so static purchase
	 * queries from then on report unavailable; ProviderManager is told last.
	 */
	@Override
	protected void onDestroy()
	{
		if ( m_store!=null )
			m_store.onDestroy();

		m_store = null ;

		super.onDestroy() ;

		ProviderManager.getInstance().onDestroy( this );
	}

	/**
	 * Registers the auth listener each time the activity starts; Firebase calls it right after
	 * registration with the current user, which refreshes the id, photo URL and status reported to
	 * the game.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		try
		{
			if ( (m_auth!=null) && (m_authListener!=null) )
				m_auth.addAuthStateListener( m_authListener );
		}
		catch (Throwable e)
		{
			Log.e( TAG, "exception starting Firebase auth state listener: "+e.toString(), e );
		}

		if ( m_store!=null )
			m_store.onStart();

		ProviderManager.getInstance().onStart( this );
	}

	/**
	 * The auth listener is removed here, so sign-in changes while stopped are only picked up by
	 * the call that follows registration in the next onStart.
	 */
	@Override
	protected void onStop()
	{
		if ( m_store!=null )
			m_store.onStop();

		try
		{
			if ( (m_auth!=null) && (m_authListener!=null) )
				m_auth.removeAuthStateListener( m_authListener );
		}
		catch (Throwable e)
		{
			Log.e( TAG, "exception starting Firebase auth state listener: "+e.toString(), e );
		}

		super.onStop();

		ProviderManager.getInstance().onStop( this );
	}

	/**
	 * The store pauses before the super call and resumes after it, while ProviderManager is always
	 * told after the super calls.
	 */
	@Override
	protected void onPause()
	{
		if ( m_store!=null )
			m_store.onPause();

		super.onPause();

		ProviderManager.getInstance().onPause( this );
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if ( m_store!=null )
			m_store.onResume();

		ProviderManager.getInstance().onResume( this );
	}

	/**
	 * Offers every result to the store and the Facebook callback manager first, then handles
	 * Google sign-in by request code. getResult throws ApiException when Google sign-in failed or
	 * was cancelled; that is only logged, and since the Google path never set m_isUserLoggingIn,
	 * the reported status does not change.
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		if ( m_store!=null )
			m_store.onActivityResult( requestCode, resultCode, data );

		if ( m_fbCallbackManager!=null )
			m_fbCallbackManager.onActivityResult( requestCode, resultCode, data );

		super.onActivityResult( requestCode, resultCode, data );

		if ( requestCode == RC_GOOGLE_SIGN_IN )
		{
			try
			{
				Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent( data );
				GoogleSignInAccount account = task.getResult( ApiException.class );
				handleGoogleSignInWithAccount( account );
			}
			catch (Throwable e)
			{
				// The Task<GoogleSignInAccount> will throw an ApiException that can be handled here if something went wrong
				Log.e( TAG, "error in onActivityResult: "+e.toString(), e );
			}
		}
	}

	/**
	 * ProviderManager gets the back press first; the activity's default handling runs only when it
	 * returns false.
	 */
	@Override
	public void onBackPressed()
	{
		if ( ProviderManager.getInstance().onBackPressed( this ) == false )
		{
			super.onBackPressed() ;
		}
	}

	/**
	 * Both consent callbacks are passed on to ProviderManager together with this activity.
	 */
	@Override
	public void onConsentNeedsToBeRequested( @NotNull GDPRPreperationData gdprPreperationData )
	{
		ProviderManager.getInstance().onConsentNeedsToBeRequested( this, gdprPreperationData );
	}

	@Override
	public void onConsentInfoUpdate( @NotNull GDPRConsentState gdprConsentState, boolean success )
	{
		ProviderManager.getInstance().onConsentInfoUpdate( this, gdprConsentState, success ) ;
	}

	/**
	 * Runs its body once per process: enables Crashlytics collection and installs MahjongLogger,
	 * so from then on every Log call also lands in the Crashlytics log. It is triggered by
	 * ProviderManager's onInitialize event.
	 */
	private void installCrashlytics()
	{
		if (m_isCrashlyticsInitialized == false)
		{
			m_isCrashlyticsInitialized = true;

			FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled( true );
			Log.setLogger( new MahjongLogger() );
			Log.d( TAG, "Crashlytics initialized" );
		}
	}

	/**
	 * Logs every remote config key with its string value, then sends remoteConfigInit with "1" or
	 * "0". It also runs on failure, when getAll still returns whatever values were active before.
	 */
	private void	remoteConfigLoaded( boolean result )
	{
		// Dump remote config values
		Map<String, FirebaseRemoteConfigValue> configs = m_remoteConfig.getAll();
		for ( String key:configs.keySet() )
		{
			Log.d( TAG, key+" -> "+configs.get(key).asString() );
		}

		// enqueue event for the game
		enqueueUserEvent( "remoteConfigInit", result ? "1" : "0" );
	}

	/**
	 * Marks the user as logging in and reports LOGGING_IN, then starts Facebook login for public
	 * profile and email. Cancel and error clear the flag and report the status again. Success
	 * hands the token to Firebase, and the flag is cleared when the auth listener sees the new
	 * state.
	 */
	private void startFacebookUserLogin()
	{
		try
		{
			List<String> permissionList = Arrays.asList( "public_profile", "email" );

			Log.d( TAG, "facebook: start login" );
			m_isUserLoggingIn = true ;
			enqueueUserEvent( "userLoginStatusChanged", getUserLoginStatus() );

			LoginManager.getInstance().registerCallback( m_fbCallbackManager, new FacebookCallback<LoginResult>()
			{
				@Override
				public void onSuccess( LoginResult result )
				{
					Log.d( TAG, "facebook: login successful: " + result );
					handleFacebookAccessToken( result.getAccessToken() );
				}

				@Override
				public void onCancel()
				{
					Log.e( TAG, "facebook: login canceled" );
					m_isUserLoggingIn = false ;
					enqueueUserEvent( "userLoginStatusChanged", getUserLoginStatus() );
				}

				@Override
				public void onError( FacebookException e )
				{
					Log.e( TAG, "facebook: login failed error" );
					m_isUserLoggingIn = false ;
					enqueueUserEvent( "userLoginStatusChanged", getUserLoginStatus() );
				}
			} );
			LoginManager.getInstance().logInWithReadPermissions( this, permissionList );
		}
		catch ( Throwable e )
		{
			Log.e( TAG, "error in startFacebookUserLogin: "+e.toString(), e );
		}
	}

	/**
	 * Launches the Google sign-in screen under RC_GOOGLE_SIGN_IN, and the account comes back in
	 * onActivityResult. Nothing happens if the client failed to build, and unlike the Facebook
	 * path no LOGGING_IN status is sent.
	 */
	private void				startGoogleUserLogin()
	{
		try
		{
			if ( m_googleSignInClient!=null )
			{
				Intent signInIntent = m_googleSignInClient.getSignInIntent();
				MainActivity.safedk_MainActivity_startActivityForResult_2df1c3f7e1ff8c2a14ba987cd2749e2e(this, signInIntent, RC_GOOGLE_SIGN_IN);
			}
		}
		catch (Throwable e)
		{
			Log.e( TAG, "error in startGoogleUserLogin: "+e.toString(), e );
		}
	}

	/**
	 * Only signs out of Firebase; the auth listener then clears the user and reports LOGGED_OUT.
	 */
	private void				doUserLogoutInternal()
	{
		try
		{
			if ( m_auth!=null )
			{
				Log.d( TAG, "facebook: start logout" );
				m_auth.signOut();
			}
		}
		catch ( Throwable e )
		{
			Log.e( TAG, "error in doUserLogoutInternal: "+e.toString(), e );
		}
	}

	/**
	 * Turns the Facebook access token into a Firebase credential and signs in. The completion
	 * listener only logs; the signed-in state reaches the game through the auth listener.
	 */
	private void	handleFacebookAccessToken( AccessToken token )
	{
		try
		{
			Log.d( TAG, "handleFacebookAccessToken" );
			AuthCredential credential = FacebookAuthProvider.getCredential( token.getToken() );

			if ( m_auth!=null )
			{
				m_auth.signInWithCredential( credential ).addOnCompleteListener( this, new OnCompleteListener<AuthResult>()
				{
					@Override
					public void onComplete( Task<AuthResult> task )
					{
						Log.d( TAG, "signInWithCredential: onComplete, successful:" + task.isSuccessful() );
						if ( !task.isSuccessful() )
						{
							Log.e( TAG, "signInWithCredential failed: ", task.getException() );
						}
					}
				} );
			}
		}
		catch ( Throwable e )
		{
			Log.e( TAG, "error in handleFacebookAccessToken: "+e.toString(), e );
		}
	}

	/**
	 * Same as the Facebook path but with the Google ID token and no access token. A null account
	 * throws inside the try and is only logged.
	 */
	private void	handleGoogleSignInWithAccount( GoogleSignInAccount account )
	{
		try
		{
			Log.d( TAG, "handleGoogleSignInWithAccount" );
			AuthCredential credential = GoogleAuthProvider.getCredential( account.getIdToken(), null );

			if ( m_auth!=null )
			{
				m_auth.signInWithCredential( credential ).addOnCompleteListener( this, new OnCompleteListener<AuthResult>()
				{
					@Override
					public void onComplete( Task<AuthResult> task )
					{
						Log.d( TAG, "signInWithCredential: onComplete, successful:" + task.isSuccessful() );
						if ( !task.isSuccessful() )
						{
							Log.e( TAG, "signInWithCredential failed: ", task.getException() );
						}
					}
				} );
			}
		}
		catch ( Throwable e )
		{
			Log.e( TAG, "error in handleGoogleSignInWithAccount: "+e.toString(), e );
		}
	}

	// static getters

	public static String			getAppPackageName()
	{
		// Stays empty when no activity exists yet, and getAppArtSetName then returns it unchanged.
		String pkgName = "" ;

		if ( m_activity!=null )
			pkgName = m_activity.getPackageName() ;

		return pkgName ;
	}

	/**
	 * Without a dot the whole package name is returned, and an empty name stays empty.
	 */
	public static String			getAppArtSetName()
	{
		// get package name: e.g. com.dorrelio.golf and extract artset name which is the part after last point: 'golf',

		String appPkgName = getAppPackageName() ;

		int i = appPkgName.lastIndexOf( '.' ) ;
		if ( i>=0 )
			appPkgName = appPkgName.substring( i+1 ) ;

		return appPkgName ;
	}

	// calls from the game

	public static void		showLoadingIndicator()
	{
		// Builds and adds the spinner on the UI thread, so game code on another thread can call
		// it; m_activity must already be set.
		m_activity.runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					if ( m_isLoadingSpinnerShowing==false )
					{
						Log.d( TAG, "showLoadingIndicator" ) ;

						m_loadingSpinnerLayout = new RelativeLayout( m_activity, null );

						// keep the spinner above the bottom cutout
						int[] cutoutHeights = m_activity.getDisplayCutoutHeights();

						// Large indeterminate spinner; its bottom margin is the bottom cutout
						// height from index 1.
						ProgressBar spinner = new ProgressBar( m_activity, null, android.R.attr.progressBarStyleLarge );
						spinner.setIndeterminate( true );

						ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT );
						params.setMargins( 0, 0, 0, cutoutHeights[1] ) ;
						m_loadingSpinnerLayout.addView( spinner, params );

						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT );
						// Centered horizontally at the bottom of the root layout.
						layoutParams.addRule( RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE );
						layoutParams.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE );

						m_activity.getRootLayout().addView( m_loadingSpinnerLayout, layoutParams );

						m_isLoadingSpinnerShowing = true ;
					}
				}
			} );
	}

	/**
	 * Removes the spinner on the UI thread; because of the flag, a hide without a prior show does
	 * nothing.
	 */
	public static void		hideLoadingIndicator()
	{
		m_activity.runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					if ( m_isLoadingSpinnerShowing == true )
					{
						Log.d( TAG, "hideLoadingIndicator" ) ;
						m_isLoadingSpinnerShowing = false ;
						if ( m_loadingSpinnerLayout!=null )
						{
							((ViewGroup)m_loadingSpinnerLayout.getParent()).removeView( m_loadingSpinnerLayout ) ;
							// Dropped so the next show builds a fresh layout.
							m_loadingSpinnerLayout = null ;
						}
					}
				}
			} );
	}

	/**
	 * With no activity this does nothing.
	 */
	public static void		removeSplashScreen()
	{
		if ( m_activity!=null )
			m_activity.removeSplashScreenInternal() ;
	}

	/**
	 * The flag is cleared on the calling thread before any UI work is posted, so only the first of
	 * several calls starts a fade; if the splash never became visible, this returns at once.
	 */
	private void	removeSplashScreenInternal()
	{
		if ( m_splashVisible==false )
			return ;

		m_splashVisible = false ;

		Log.d( TAG, "removeSplashScreen" ) ;

		runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				if ( m_splashImageOuterLayout!=null && m_splashImageView!=null )
				{
					// Fades from opaque to invisible over 250 ms at constant speed; fill-after
					// keeps it invisible until the view is removed.
					AlphaAnimation anim = new AlphaAnimation( 1.0f, 0.0f );
					anim.setDuration( 250 );
					anim.setInterpolator( new LinearInterpolator() );
					anim.setFillAfter( true );
					anim.setAnimationListener( new Animation.AnimationListener()
					{
						@Override
						public void onAnimationStart( Animation animation )
						{
						}

						@Override
						public void onAnimationEnd( Animation animation )
						{
							// push removal to next main thread job iteration!
							new Handler().post(new Runnable()
							{
								@Override
								public void run()
								{
									try
									{
										// This null check, together with clearing both fields,
										// keeps a second removal from running.
										if (m_splashImageOuterLayout != null)
										{
											((ViewGroup) m_splashImageOuterLayout.getParent()).removeView(m_splashImageOuterLayout);
											m_splashImageOuterLayout = null;
											m_splashImageView = null;
										}
									}
									catch ( Exception e )
									{
										Log.d( TAG, "exception in removeSplashscreen: "+e.toString() );
										e.printStackTrace();
									}
								}
							} ) ;
						}

						@Override
						public void onAnimationRepeat( Animation animation )
						{
						}
					} ) ;

					m_splashImageOuterLayout.startAnimation( anim );
				}
			}
		} ) ;
	}

	/**
	 * Path of the shared Pictures directory, or an empty string if it cannot be obtained.
	 */
	public static String	getPicturesPath()
	{
		String ret = "" ;

		try
		{
			ret = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES ).getAbsolutePath() ;
		}
		catch ( Exception e )
		{
		}

		return ret ;
	}

	/**
	 * Registers an existing JPEG file with the media store so it shows among the device's photos;
	 * the row points at the file through its DATA path instead of writing image bytes. The bucket
	 * is the file's folder: its id is the hash code of the lower-cased folder path and its name
	 * the lower-cased folder name. Failures are only logged.
	 */
	public static void  	saveImageAsPhoto( String filePath )
	{
		if (m_activity == null)
			return;

		try
		{
			Log.v( TAG, "save image to photo roll: "+filePath ) ;

			ContentValues image = new ContentValues();
			image.put( MediaStore.Images.Media.TITLE, "Hidden Mahjong" );
			image.put( MediaStore.Images.Media.DISPLAY_NAME, "Hidden Mahjong" );
			image.put( MediaStore.Images.Media.MIME_TYPE, "image/jpeg" );
			image.put( MediaStore.Images.ImageColumns.ORIENTATION, 0 );
			image.put( MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() );
			image.put( MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis() );

			File parent = new File( filePath ).getParentFile();
			String path = parent.toString().toLowerCase();
			String name = parent.getName().toLowerCase();

			image.put( MediaStore.Images.ImageColumns.BUCKET_ID, path.hashCode() );
			image.put( MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, name );
			image.put( MediaStore.MediaColumns.SIZE, new File( filePath ).length() );
			image.put( MediaStore.MediaColumns.DATA, filePath );

			m_activity.getContentResolver().insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image );
		}
		catch ( Exception e )
		{
			Log.v( TAG, "exception while saving the image: " + e.getMessage() );
			e.printStackTrace();
		}
	}

	/**
	 * Finishes the activity if one exists.
	 */
	public static void		quitApp()
	{
		Log.d( TAG, "quitApp" ) ;

		if ( m_activity!=null )
			m_activity.finish() ;
	}

	/**
	 * Null when no activity exists; otherwise the market meta-data value, or "googleplay" when
	 * that value was missing.
	 */
	public static String getInAppMarketId()
	{
		String id = null ;
		try
		{
			if ( m_activity!=null )
			{
				id = m_activity.m_market;
				if ( id==null )
					id = "googleplay" ;
			}
		}
		catch ( Throwable e )
		{
		}

		return id ;
	}

	/**
	 * False when no activity exists.
	 */
	public static boolean supportsFullscreenCutout()
	{
		boolean res = false ;

		try
		{
			res = (m_activity != null) && m_activity.m_supportsFullscreenCutout ;
		}
		catch (Throwable e)
		{
		}

		return res ;
	}

	// DG in-app purchase stuff

	static public boolean		areInAppPurchasesInitialized()
	{
		// Both of these getters return false while no store exists, otherwise the store's own
		// answer.
		return (m_store!=null) && m_store.isInitialized() ;
	}

	static public boolean		hasInAppPurchases()
	{
		return (m_store!=null) && m_store.isEnabled() ;
	}

	/**
	 * Logs the product and asks the store for its details; false without a store, otherwise the
	 * store's own result.
	 */
	static public boolean		requestInAppPurchaseInfo( String productId )
	{
		Log.d( TAG, "requestInAppPurchaseInfo: "+productId ) ;
		return (m_store!=null) && m_store.requestStoreProductInfo( productId ) ;
	}

	/**
	 * Empty string when no store exists.
	 */
	static public String		getInAppPurchasePrice( String productId )
	{
		String price = "" ;

		if (m_store!=null)
			price = m_store.getStoreProductPrice( productId ) ;

		return price ;
	}

	/**
	 * Logs the product and starts a purchase; false without a store, otherwise the store's own
	 * result.
	 */
	static public boolean		doInAppPurchase( String productId )
	{
		Log.d( TAG, "doInAppPurchase: "+productId ) ;
		return (m_store!=null) && m_store.purchaseStoreProduct( productId ) ;
	}

	static public boolean		hasInAppSubscriptions()
	{
		return (m_store!=null) && m_store.areSubscriptionsSupported() ;
	}

	/**
	 * Same pattern as doInAppPurchase, for a subscription.
	 */
	static public boolean		doInAppSubscription( String productId )
	{
		Log.d( TAG, "doInAppSubscription: "+productId ) ;
		return (m_store!=null) && m_store.subscribeToStoreProduct( productId ) ;
	}

	static void initializeEngageEvents(Activity activity)
	{

	}

	public static void logGoldEarned(int amount){

	}

	public static void logGoldSpent(int amount){

	}

	//////////// DG APP DATA EVENT STUFF

	static public void	logLevelStart( String levelName, String levelData )
	{
		// Only logs the level name and data.
		try
		{
			Log.d( TAG, "start level "+levelName+" "+levelData ) ;
		} 
		catch (Throwable e)
		{
			Log.e( TAG, "error in logLevelStart: "+e.toString(), e ) ;
		}
	}
	
	/**
	 * Logs the level result; only a completed level also posts a level_completed_ event named
	 * after the level.
	 */
	static public void	logLevelEnd( String levelName, String levelData, int score, boolean completed )
	{
		try
		{
			if ( completed )
				Log.d( TAG, "completed level "+levelName+" ("+levelData+"), score: "+score ) ;
			else
				Log.d( TAG, "abandoned level "+levelName+" ("+levelData+")" ) ;
		
			if ( completed )
			{
				postEngageEvent( "level_completed_"+levelName ) ;
			}
		}
		catch (Throwable e)
		{
			Log.e( TAG, "error in logLevelEnd: "+e.toString(), e ) ;
		}
	}
	
	/**
	 * Reports a completed purchase for attribution using the store's price data. Nothing is sent
	 * without a store, a currency code and a positive price; micros are divided by one million,
	 * e.g. 1990000 becomes 1.99.
	 */
	static public void	logPurchase( String purchaseId )
	{
		try
		{
			if ( m_store==null ) return ;

			String currencyCode = m_store.getStoreProductPriceCurrencyCode( purchaseId ) ;
			int priceMicros = m_store.getStoreProductPriceAmountMicros( purchaseId ) ;

			if ( currencyCode!=null && priceMicros>0 )
			{
				double price = priceMicros / 1000000.0 ;
				Log.d( TAG, "purchased "+purchaseId+" for "+currencyCode+" "+price ) ;

				postEngagePurchaseEvent("purchase_" + purchaseId, m_store.getLastPurchaseToken(purchaseId));

				String name = m_store.getStoreProductName( purchaseId ) ;
				String category = m_store.getStoreProductCategory( purchaseId ) ;
				ProviderManager.getInstance().reportPurchaseForAttribution( m_activity, purchaseId, currencyCode, price, name, category ) ;
			}
		}
		catch ( Throwable e )
		{
			Log.e( TAG, "error in logPurchase: "+e.toString(), e ) ;
		}
	}
	
	static public void	logInterstitialAdView( String placement )
	{
		try
		{
			postEngageEvent("interstitial_ad_view");
		}
		catch ( Throwable e )
		{
			Log.e( TAG, "error in logInterstitialAdView: "+e.toString(), e ) ;
		}
	}

	static public void	logRewardedAdView( String placement )
	{
		try
		{
			postEngageEvent("rewarded_ad_view");
		}
		catch ( Throwable e )
		{
			Log.e( TAG, "error in logRewardedAdView: "+e.toString(), e ) ;
		}
	}

	static public void	logWheelSpin()
	{
		try
		{
			postEngageEvent("revenue_wheel_spin");
		}
		catch ( Throwable e )
		{
			Log.e( TAG, "error in logWheelSpin: "+e.toString(), e ) ;
		}
	}

	// engage events (no-op)

	static void postEngageEvent( String eventName )
	{
	}

	static void postEngagePurchaseEvent( String eventName, String token )
	{
	}

	// firebase user login

	static public boolean	hasUserLogin()
	{
		// True once Firebase auth was obtained in onCreate, whether or not anyone is signed in.
		return (m_activity!=null) && (m_activity.m_auth!=null) ;
	}

	/**
	 * Mirrors the dg_multi_login meta-data; false without an activity.
	 */
	static public boolean	hasMultiLogin()
	{
		return (m_activity!=null) && m_activity.m_hasMultiLogin ;
	}

	/**
	 * LOGGING_IN takes precedence over LOGGED_IN, and LOGGED_OUT is also returned when no activity
	 * exists.
	 */
	static public String	getUserLoginStatus()
	{
		String stat = "LOGGED_OUT" ;

		if ( m_activity!=null )
		{
			if ( m_activity.m_isUserLoggingIn )
				stat = "LOGGING_IN" ;
			else if ( m_activity.m_signedInUserId!=null )
				stat = "LOGGED_IN" ;
		}

		return stat ;
	}

	/**
	 * Returns a JSON string with userPhotoUrl and id; org.json drops a key whose value is null, so
	 * a signed-in user without a photo gives {"id":"abc123"}. "{}" comes back without an activity
	 * or on error.
	 */
	static public String	getSignedInUserDetails()
	{
		try
		{
			if (m_activity != null)
			{
				JSONObject json = new JSONObject();

				// users photo url
				json.put( "userPhotoUrl", m_activity.m_signedInUserPhotoUrl ) ;

				// users id
				if ( m_activity.m_signedInUserId!=null )
				{
					json.put( "id", m_activity.m_signedInUserId ) ;
				}

				// return stringified json dictionary
				return json.toString();
			}
		}
		catch ( Throwable e )
		{
			Log.e( TAG, "error in getSignedInUserDetails: "+e.toString(), e ) ;
		}

		return "{}" ;
	}

	/**
	 * With multi-login the provider sheet is shown, otherwise Facebook login starts directly;
	 * nothing happens without an activity.
	 */
	static void doUserLogin()
	{
		if ( m_activity!=null )
		{
			if ( m_activity.m_hasMultiLogin==true )
			{
				m_activity.doUserLoginInternal() ;
			}
			else
			{
				m_activity.startFacebookUserLogin() ;
			}
		}
	}

	static void doUserLogout()
	{
		if ( m_activity!=null )
		{
			m_activity.doUserLogoutInternal() ;
		}
	}

	/**
	 * Reads users/<uid>/<art set>/<key> once and sends the result as userPrivateDataChanged_<key>
	 * with the string value, null when the node holds nothing. Cancellation also sends null, and
	 * so does any exception while building the request, for example when no user is signed in and
	 * getCurrentUser returns null.
	 */
	static void requestSignedInUserPrivateValue( String key )
	{
		try
		{
			final String valueKey = key ;
			Log.d( TAG, "requestSignedInUserPrivateValue: "+valueKey ) ;

			m_activity.m_database.child( "users/"+m_activity.m_auth.getCurrentUser().getUid() )
					.child( getAppArtSetName() )
					.child( valueKey )
					.addListenerForSingleValueEvent(
					new ValueEventListener()
					{
						@Override
						public void onDataChange( DataSnapshot dataSnapshot )
						{
							// The snapshot key is the last path segment, which is the requested
							// key.
							String key = dataSnapshot.getKey();
							String value = dataSnapshot.getValue( String.class );
							Log.d( TAG, "onDataChange: " + key ) ;

							m_activity.enqueueUserEvent( "userPrivateDataChanged_" + key, value );
						}

						@Override
						public void onCancelled( DatabaseError databaseError )
						{
							Log.d( TAG, "onCancelled for " + valueKey + ", error: " + databaseError.toString() ) ;

							m_activity.enqueueUserEvent( "userPrivateDataChanged_" + valueKey, null );
						}
					} );
		}
		catch ( Throwable e )
		{
			Log.e( TAG, "error in requestSignedInUserPrivateValue: "+e.toString(), e ) ;
			if ( m_activity!=null )
				m_activity.enqueueUserEvent( "userPrivateDataChanged_" + key, null );
		}
	}

	/**
	 * Writes value under users/<uid>/<art set>/<key> without waiting for completion; any failure
	 * to build the path, such as no signed-in user, is only logged and no event is sent.
	 */
	static void	writeSignedInUserPrivateValue( String key, String value )
	{
		try
		{
			Log.d( TAG, "writeSignedInUserPrivateValue: "+key ) ;
			m_activity.m_database.child( "users/"+m_activity.m_auth.getCurrentUser().getUid() )
					.child( getAppArtSetName() )
					.child( key )
					.setValue( value ) ;
		}
		catch ( Throwable e )
		{
			Log.e( TAG, "error in writeSignedInUserDatabaseValue: "+e.toString(), e ) ;
		}
	}
	
	/**
	 * Shares a store-listing link built from the package name: through the Facebook share dialog
	 * when it can show link content, otherwise through the system chooser as plain text. Only a
	 * successful Facebook share reports shareSucceeded to the game; the chooser path never
	 * reports.
	 */
	static void doShare()
	{
		if ( m_activity!=null )
		{
			try
			{
				String linkUrl = "https://play.google.com/store/apps/details?id=" + m_activity.getPackageName();
				ShareDialog shareDialog = new ShareDialog( m_activity );
				boolean canShow = ShareDialog.canShow( ShareLinkContent.class );

				Log.d( TAG, "doShare: canShow: " + canShow );
				if ( canShow )
				{
					ShareLinkContent content = new ShareLinkContent.Builder()
						.setContentUrl( Uri.parse( linkUrl ) )
						.build();

					// The share result arrives through the same callback manager that
					// onActivityResult forwards to.
					shareDialog.registerCallback( m_activity.m_fbCallbackManager, new FacebookCallback<Sharer.Result>()
					{
						@Override
						public void onSuccess( Sharer.Result result )
						{
							Log.d( TAG, "doShare: onSuccess" );

							try
							{
								m_activity.enqueueUserEvent( "shareSucceeded", "" );
							}
							catch ( Throwable e )
							{
								Log.e( TAG, "error in doShare: " + e.toString(), e );
							}
						}

						@Override
						public void onCancel()
						{
							Log.d( TAG, "doShare: onCancel" );
						}

						@Override
						public void onError( FacebookException error )
						{
							Log.e( TAG, "doShare: onError: " + error.toString() );
						}
					} );

					shareDialog.show( content );
				}
				else
				{
					Intent intent = new Intent( android.content.Intent.ACTION_SEND );
					intent.setType( "text/plain" );
					intent.putExtra( android.content.Intent.EXTRA_TEXT, "Enjoy free mahjong!" + "\n\n" + "Get it from " + linkUrl );
					MainActivity.safedk_MainActivity_startActivity_700d47bbacf2c1c475857638bb97046b( m_activity, Intent.createChooser( intent, "Share..." ) );
				}
			}
			catch ( Throwable e )
			{
				Log.e( TAG, "error in doShare: " + e.toString(), e );
			}
		}
	}


	/**
	 * Defaults to true and only reports false when an activity exists and there is no active
	 * network or it is neither connected nor connecting; a missing activity or an error leaves it
	 * true.
	 */
	public static boolean isNetworkReachable()
	{
		boolean available = true;

		try
		{
			if ( m_activity!=null )
			{
				ConnectivityManager cm = (ConnectivityManager) m_activity.getSystemService( Context.CONNECTIVITY_SERVICE );
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				if ( (activeNetwork == null) || (activeNetwork.isConnectedOrConnecting() == false) )
				{
					available = false;
				}
			}
		}
		catch ( Throwable e )
		{
			Log.e( TAG, "error in isNetworkReachable: "+e.toString() ) ;
		}

		return available;
	}

	// install milestones

	static void reportInstallMilestone( String message )
	{
		// Each milestone message is matched on its own, so at most one block acts for a known
		// message, and unknown or null messages do nothing. 3LevelsMilestone also reports an
		// attribution event, while the one- and two-level messages only report conversions.
		try
		{
			if ( (m_activity!=null) && (message != null) && (message.equals( "3LevelsMilestone" )) )
			{
				ProviderManager.getInstance().reportEventForAttribution( m_activity, "3_levels_completed" );
				ProviderManager.getInstance().reportConversionEvent( m_activity, "default", "conversionThreeLevels" );
			}
		}
		catch ( Throwable e )
		{
			Log.e( TAG, "error in reportInstallMilestone: "+e.toString() ) ;
		}

		try
		{
			if ( (m_activity!=null) && (message != null) && (message.equals( "1LevelMilestone" )) )
			{
				ProviderManager.getInstance().reportConversionEvent( m_activity, "default", "conversionOneLevel" );
			}
		}
		catch ( Throwable e )
		{
			Log.e( TAG, "error in reportInstallMilestone: "+e.toString() ) ;
		}

		try
		{
			if ( (m_activity!=null) && (message != null) && (message.equals( "2LevelsMilestone" )) )
			{
				ProviderManager.getInstance().reportConversionEvent( m_activity, "default", "conversionTwoLevels" );
			}
		}
		catch ( Throwable e )
		{
			Log.e( TAG, "error in reportInstallMilestone: "+e.toString() ) ;
		}
	}

	/**
	 * False when ProviderManager throws.
	 */
	static public boolean	isGDPRSubject()
	{
		boolean result = false ;

		try
		{
			result = ProviderManager.getInstance().getIsGDPRSubject() ;
		}
		catch (Throwable e)
		{
		}

		return result ;
	}

	/**
	 * Shows ProviderManager's consent dialog over this activity; errors are logged.
	 */
	static public void	showGDPRConsentDialog()
	{
		try
		{
			if ( m_activity!=null )
				ProviderManager.getInstance().showConsentDialog( m_activity ) ;
		}
		catch (Throwable e)
		{
			Log.e( TAG, "error in showGDPRConsentDialog: "+e.toString(), e ) ;
		}
	}

	static public void  showPrivacyPolicy()
	{
		try
		{
			// Opens a fixed privacy-policy page in a viewer chosen by the system.
			if ( m_activity!=null )
			{
				Intent iubendaLinkIntent = new Intent( Intent.ACTION_VIEW );
				iubendaLinkIntent.setData( Uri.parse( "https://www.iubenda.com/privacy-policy/7978636" ) );
				MainActivity.safedk_MainActivity_startActivity_700d47bbacf2c1c475857638bb97046b(m_activity, iubendaLinkIntent);
			}
		}
		catch ( Throwable e )
		{
			Log.e( TAG, "error in showPrivacyPolicy: "+e.toString(), e ) ;
		}
	}

	// AppLovin MAX

	static public void  showDebug()
	{
		// Opens the AppLovin mediation debugger.
		try
		{
			if ( m_activity!=null )
			{
				Log.d( TAG, "showDebug()");
				AppLovinSdk.getInstance( m_activity ).showMediationDebugger();
			}
		}
		catch( Throwable e )
		{
			Log.e( TAG, "error in showDebug: " + e.toString(), e );
		}
	}

	/**
	 * Shows the provider-choice sheet. Picking a method dismisses the sheet and starts the
	 * matching Facebook or Google login; any other value does nothing.
	 */
	private void	doUserLoginInternal()
	{
		try
		{
			final LogInBottomSheetDialogFragment logInBottomSheetDialogFragment = new LogInBottomSheetDialogFragment() ;
			logInBottomSheetDialogFragment.setListener(new LogInBottomSheetDialogFragmentListener() {
				@Override
				public void onSignInMethodPicked(Method method) {
					android.util.Log.d( TAG, "pick log-in method: "+method );
					logInBottomSheetDialogFragment.dismiss();

					if ( method==Method.METHOD_FACEBOOK )
						startFacebookUserLogin();
					else
					if ( method==Method.METHOD_GOOGLE )
						startGoogleUserLogin();
				}
			});
			logInBottomSheetDialogFragment.show( getSupportFragmentManager(), logInBottomSheetDialogFragment.getTag() );
		} 
		catch ( Throwable e )
		{
			Log.e( TAG, "exception in onLogIn: "+e.toString(), e ) ;
		}
	}

	public static void	enableLocalNotification( String contents, String header, int secondsFromNow )
	{
		// The header, wrapped in a gift emoji on both sides, is the title and contents the text;
		// secondsFromNow is passed through unchanged.
		ProviderManager.getInstance().enableLocalNotification( m_activity, "🎁 " + header + " 🎁", contents, secondsFromNow );
	}

	////////////////////////////////////////////////////////////////////////////	

	public static boolean 	isInterstitialAdReady()
	{
		// Mirrors the last ready or unavailable event from ProviderManager; false until the first
		// ready event.
		return m_isInterstitialAdReady ;
	}
	
	/**
	 * Shows the ad for the "default" placement; availability is signalled back through the
	 * listener events.
	 */
	public static void		showInterstitialAd()
	{
		try
		{
			ProviderManager.getInstance().showInterstitialAd( m_activity, "default");
		}
		catch ( Throwable e )
		{
			Log.e( TAG, "error in showInterstitial: "+e.toString(), e ) ;
		}
	}

	////////////////////////////////////////////////////////////////////////////

	public static boolean 	isRewardedAdReady()
	{
		return m_isRewardedAdReady ;
	}

	/**
	 * Logs the session id and runtime before asking ProviderManager to show the rewarded ad;
	 * whether a reward was granted comes back as providerManagerOnRewardedAdClosed with "1" or
	 * "0".
	 */
	public static void		showRewardedAd()
	{
		Log.d(TAG, "Session: Id -> " +m_activity.getSessionId() + ", Runtime -> " + m_activity.getSessionRuntimeMillis());
		try
		{
			ProviderManager.getInstance().showRewardedAd( m_activity, "default");
		}
		catch ( Throwable e )
		{
			Log.e( TAG, "error in showInterstitial: "+e.toString(), e ) ;
		}
	}

	////////////////////////////////////////////////////////////////////////////

	public static boolean 	isOfferwallReady()
	{
		return m_isOfferwallReady ;
	}
	
	/**
	 * Shows the cross-promotion wall through ProviderManager.
	 */
	public static void		showOfferwall()
	{
		try
		{
			ProviderManager.getInstance().showCrossPromoWall( m_activity );
		}
		catch ( Throwable e )
		{
			Log.e( TAG, "error in showInterstitial: "+e.toString(), e ) ;
		}
	}

	////////////////////////////////////////////////////////////////////////////

	public static void		reportEvent( String event )
	{
		// Passes the event to ProviderManager with "default" as the first argument; errors are
		// only logged.
		try
		{
			ProviderManager.getInstance().reportEvent( m_activity, "default", event );
		}
		catch ( Throwable e )
		{
			Log.e( TAG, "error in reportEvent: "+e.toString(), e ) ;
		}
	}

	/**
	 * Same as reportEvent, with one name and value pair attached.
	 */
	public static void		reportEventWithData( String event, String name, String value )
	{
		try
		{
			ProviderManager.getInstance().reportEventWithData( m_activity, "default", event, name, value );
		}
		catch ( Throwable e )
		{
			Log.e( TAG, "error in reportEventWithData: "+e.toString(), e ) ;
		}
	}

	////////////////////////////////////////////////////////////////////////////

	public class MahjongLogger implements com.dorrelio.grumpy.Logger
	{
		/**
		 * Each method writes one line to the Crashlytics log, prefixed with the level letter and
		 * tag, e.g. "I/Grumpy: msg", and then the same message to logcat. Throwable variants
		 * append the stack trace on a new line, and wtf uses the letter A.
		 */
		@Override
		public void i( @NotNull String tag, @NotNull String msg )
		{
			FirebaseCrashlytics.getInstance().log("I/" + tag + ": " + msg);
			android.util.Log.i( tag, msg );
		}

		@Override
		public void i( @NotNull String tag, @NotNull String msg, @Nullable Throwable tr )
		{
			// getStackTraceString returns an empty string for a null throwable, so the line then
			// ends in a bare newline.
			FirebaseCrashlytics.getInstance().log("I/" + tag + ": " + msg + "\n" + android.util.Log.getStackTraceString( tr ) );
			android.util.Log.i( tag, msg, tr );
		}

		@Override
		public void v( @NotNull String tag, @NotNull String msg )
		{
			FirebaseCrashlytics.getInstance().log("V/" + tag + ": " + msg);
			android.util.Log.v( tag, msg );
		}

		@Override
		public void v( @NotNull String tag, @NotNull String msg, @Nullable Throwable tr )
		{
			FirebaseCrashlytics.getInstance().log("V/" + tag + ": " + msg + "\n" + android.util.Log.getStackTraceString( tr ) );
			android.util.Log.v( tag, msg, tr );
		}

		@Override
		public void w( @NotNull String tag, @NotNull String msg )
		{
			FirebaseCrashlytics.getInstance().log("W/" + tag + ": " + msg);
			android.util.Log.w( tag, msg );
		}

		@Override
		public void w( @NotNull String tag, @Nullable Throwable tr )
		{
			FirebaseCrashlytics.getInstance().log("W/" + tag + ": " + android.util.Log.getStackTraceString( tr ) );
			android.util.Log.w( tag, tr );
		}

		@Override
		public void w( @NotNull String tag, @NotNull String msg, @Nullable Throwable tr )
		{
			FirebaseCrashlytics.getInstance().log("W/" + tag + ": " + msg + "\n" + android.util.Log.getStackTraceString( tr ) );
			android.util.Log.w( tag, msg, tr );
		}

		@Override
		public void d( @NotNull String tag, @NotNull String msg )
		{
			FirebaseCrashlytics.getInstance().log("D/" + tag + ": " + msg);
			android.util.Log.d( tag, msg );
		}

		@Override
		public void d( @NotNull String tag, @NotNull String msg, @Nullable Throwable tr )
		{
			FirebaseCrashlytics.getInstance().log("D/" + tag + ": " + msg + "\n" + android.util.Log.getStackTraceString( tr ) );
			android.util.Log.d( tag, msg, tr );
		}

		@Override
		public void e( @NotNull String tag, @NotNull String msg )
		{
			FirebaseCrashlytics.getInstance().log("E/" + tag + ": " + msg);
			android.util.Log.e( tag, msg );
		}

		@Override
		public void e( @NotNull String tag, @NotNull String msg, @Nullable Throwable tr )
		{
			FirebaseCrashlytics.getInstance().log("E/" + tag + ": " + msg + "\n" + android.util.Log.getStackTraceString( tr ) );
			android.util.Log.e( tag, msg, tr );
		}

		@Override
		public void wtf( @NotNull String tag, @NotNull String msg )
		{
			FirebaseCrashlytics.getInstance().log("A/" + tag + ": " + msg);
			android.util.Log.wtf( tag, msg );
		}

		@Override
		public void wtf( @NotNull String tag, @Nullable Throwable tr )
		{
			FirebaseCrashlytics.getInstance().log("A/" + tag + ": " + android.util.Log.getStackTraceString( tr ) );
			android.util.Log.wtf( tag, tr );
		}

		@Override
		public void wtf( @NotNull String tag, @NotNull String msg, @Nullable Throwable tr )
		{
			FirebaseCrashlytics.getInstance().log("A/" + tag + ": " + msg + "\n" + android.util.Log.getStackTraceString( tr ) );
			android.util.Log.wtf( tag, msg, tr );
		}
	}

	/**
	 * Builds the ProviderManager listener. It updates the static ready flags, forwards events to
	 * the game through m_activity, and sends analytics reports only after
	 * m_isCrashlyticsInitialized is set. Since it reaches the activity only through the static
	 * field, one listener serves any later activity instance.
	 */
	private static EventListener getProviderManagerEventListener()
	{
		return new EventListener()
		{
			////////////////////////////
			// Interstitial
			////////////////////////////
			@Override
			public void onInterstitialReady( String placement )
			{
				Log.d( TAG, "onInterstitialReady: "+placement ) ;
				// The flag changes even with no activity, so the getter stays current.
				m_isInterstitialAdReady = true ;
				if ( m_activity!=null )
					m_activity.enqueueUserEvent( "providerManagerOnInterstitialReady", null );
			}

			@Override
			public void onInterstitialUnavailable( String placement )
			{
				Log.d( TAG, "onInterstitialUnavailable: "+placement ) ;
				m_isInterstitialAdReady = false ;
				if ( m_activity!=null )
					m_activity.enqueueUserEvent( "providerManagerOnInterstitialUnavailable", null );
			}

			@Override
			public void onInterstitialOpened( String placement, String provider )
			{
				Log.d( TAG, "onInterstitialOpened: "+placement ) ;
			}

			@Override
			public void onInterstitialClosed( String placement, String provider )
			{
				Log.d( TAG, "onInterstitialClosed: "+placement ) ;

				// Reports which provider served the ad, but only after initialization has been
				// signalled.
				if ( m_isCrashlyticsInitialized )
				{
					reportEventWithData( "interstitialServed", "provider", provider );
				}

				if ( m_activity!=null )
					m_activity.enqueueUserEvent( "providerManagerOnInterstitialClosed", null );
			}

			@Override
			public void onInterstitialFailedToFill( String placement, boolean networkActive )
			{
				Log.d( TAG, "onInterstitialFailedToFill: " + placement + ", network connected: " + networkActive ) ;

				if ( m_isCrashlyticsInitialized )
				{
					// Fill failures are reported only when the network was up, so offline failures
					// are not counted.
					if ( networkActive )
						reportEvent( "interstitialFailedToFill" ) ;
				}
			}

			@Override
			public void onInterstitialFailedToShow( String placement, String provider )
			{
				Log.d( TAG, "onInterstitialFailedToShow: "+placement+", provider: "+provider ) ;

				if ( m_isCrashlyticsInitialized )
				{
					reportEventWithData( "interstitialFailedToShow", "provider", provider ) ;
				}
			}

			////////////////////////////
			// Rewarded Ad
			////////////////////////////
			@Override
			public void onRewardedAdReady( String placement )
			{
				Log.d( TAG, "onRewardedAdReady: "+placement );
				m_isRewardedAdReady = true ;
				if ( m_activity!=null )
					m_activity.enqueueUserEvent( "providerManagerOnRewardedAdReady", null );
			}

			@Override
			public void onRewardedAdUnavailable( String placement )
			{
				Log.d( TAG, "onRewardedAdUnavailable: "+placement );
				m_isRewardedAdReady = false ;
				if ( m_activity!=null )
					m_activity.enqueueUserEvent( "providerManagerOnRewardedAdUnavailable", null );
			}

			@Override
			public void onRewardedAdOpened( String placement, String provider )
			{
				Log.d( TAG, "onRewardedAdOpened: "+placement+", provider: "+provider );
			}

			@Override
			public void onRewardedAdClosed( String placement, String provider, boolean rewarded )
			{
				Log.d( TAG, "onRewardedAdClosed: "+placement+", provider: "+provider );

				if ( m_isCrashlyticsInitialized )
				{
					reportEventWithData( "rewardedAdServed", "provider", provider );
				}

				if ( m_activity!=null )
				{
					// The game receives "1" for a granted reward and "0" otherwise.
					String rewardedStatus = rewarded ? "1" : "0" ;
					m_activity.enqueueUserEvent( "providerManagerOnRewardedAdClosed", rewardedStatus );
				}

				if( rewarded )
				{
					postEngageEvent("rewarded_ad_granted");
				}
			}

			@Override
			public void onRewardedAdFailedToFill( String placement, boolean networkActive )
			{
				Log.d( TAG, "onRewardedAdFailedToFill: " + placement + ", network connected: " + networkActive ) ;

				if ( m_isCrashlyticsInitialized )
				{
					if ( networkActive )
						reportEvent( "rewardedAdFailedToFill" ) ;
				}
			}

			@Override
			public void onRewardedAdFailedToShow( String placement, String provider )
			{
				Log.d( TAG, "onRewardedAdFailedToShow: "+placement+", provider: "+provider );

				if ( m_isCrashlyticsInitialized )
				{
					reportEventWithData( "rewardedAdFailedToShow", "provider", provider ) ;
				}
			}

			@Override
			public void	onAdRevenuePaid( MaxAd ad )
			{
				// Collects the revenue details of a paid ad, logs them and hands them to both of
				// ProviderManager's revenue reports, one with the separate fields and one with the
				// ad itself. The country code comes from the AppLovin SDK configuration.
				double revenue = ad.getRevenue() ;
				String countryCode = AppLovinSdk.getInstance( m_activity ).getConfiguration().getCountryCode() ;
				String networkName = ad.getNetworkName() ;
				String adUnitId = ad.getAdUnitId() ;
				String adFormat = ad.getFormat().getLabel() ;
				String placement = ad.getPlacement() ;
				String networkPlacement = ad.getNetworkPlacement() ;
				String revenuePrecision = ad.getRevenuePrecision() ;
				String dspName = ad.getDspName() ;
				Log.d(TAG, "MaxAdRevenue: "+revenue+"USD "+ countryCode +" "+ networkName+" "+adUnitId+" "+adFormat+" "+placement+" "+networkPlacement+" "+revenuePrecision+" "+dspName);

				ProviderManager.getInstance().reportAdRevenue( m_activity, revenue, countryCode, networkName, adUnitId, adFormat, placement, networkPlacement, revenuePrecision, dspName );
				ProviderManager.getInstance().reportMaxAdRevenue( m_activity, ad );
			}

			/////////////////////////
			// cross promo
			/////////////////////////
			@Override
			public void onCrossPromoWallReady()
			{
				Log.d( TAG, "onCrossPromoWallReady" ) ;
				// Cross-promotion readiness follows the same flag and event pattern as the ad
				// types.
				m_isOfferwallReady = true ;
				if ( m_activity!=null )
					m_activity.enqueueUserEvent( "providerManagerOnCrossPromoWallReady", null );
			}

			@Override
			public void onCrossPromoWallUnavailable()
			{
				Log.d( TAG, "onCrossPromoWallUnavailable" ) ;
				m_isOfferwallReady = false ;
				if ( m_activity!=null )
					m_activity.enqueueUserEvent( "providerManagerOnCrossPromoWallUnavailable", null );
			}

			@Override
			public void onCrossPromoWallOpened()
			{
				Log.d( TAG, "onCrossPromoWallOpened" ) ;
			}

			@Override
			public void onCrossPromoWallClosed()
			{
				Log.d( TAG, "onCrossPromoWallClosed" ) ;
			}

			@Override
			public void onCrossPromoWallFailedToShow()
			{
				Log.d( TAG, "onCrossPromoWallFailedToShow" ) ;
			}

			/////////////////////////
			// App rating
			/////////////////////////
			@Override
			public void onAppRatingAccepted()
			{
				Log.d( TAG, "onAppRatingAccepted" ) ;

				// App rating answers are reported only after initialization has been signalled.
				if ( m_isCrashlyticsInitialized )
				{
					reportEvent( "appRatingAccepted" ) ;
				}
			}

			@Override
			public void onAppRatingDeclined()
			{
				Log.d( TAG, "onAppRatingDeclined" ) ;

				if ( m_isCrashlyticsInitialized )
				{
					reportEvent( "appRatingDeclined" ) ;
				}
			}

			//////////////////
			// initialization
			//////////////////
			@Override
			public void onInitialize()
			{
				// Initialization turns on Crashlytics logging, which also unlocks the analytics
				// reports in the other callbacks.
				Log.d( TAG, "onInitialize" ) ;

				if ( m_activity != null )
					m_activity.installCrashlytics() ;
			}

			/////////////////////////
			// mediation server macro
			/////////////////////////
			@Override
			public void onMediationServerSuccess()
			{
				Log.d( TAG, "onMediationServerSuccess" ) ;
			}

			@Override
			public void onMediationServerError( String statusCode )
			{
				Log.d( TAG, "onMediationServerError: "+statusCode ) ;

				// Server errors are counted, while successes are only logged.
				if ( m_isCrashlyticsInitialized )
				{
					reportEvent("mediationServerError");
				}
			}

			/////////////////////////
			// cross promo download server macro
			/////////////////////////
			@Override
			public void onCrossPromoServerSuccess()
			{
				Log.d( TAG, "onCrossPromoServerSuccess" ) ;
			}

			@Override
			public void onCrossPromoServerError( String statusCode )
			{
				Log.d( TAG, "onCrossPromoServerError: "+statusCode ) ;

				if ( m_isCrashlyticsInitialized )
				{
					reportEvent("crossPromoServerError");
				}
			}
		};
	}
	
	/**
	 * Image view whose height follows the image's aspect ratio at the width it was measured at. It
	 * is an inner class of the activity, so instances are created in code with a MainActivity in
	 * scope, as in AddSplashScreen.
	 */
	class	StretchyImageView	extends		AppCompatImageView
	{
		/**
		 * Factor applied to the measured width; 1 keeps it unchanged.
		 */
		private float mWeight = 1.0f;

		public	StretchyImageView( Context context )
		{
			super( context );
		}

		public	StretchyImageView( Context context, @Nullable AttributeSet attrs )
		{
			super( context, attrs );
		}

		public	StretchyImageView( Context context, @Nullable AttributeSet attrs, int defStyleAttr )
		{
			super( context, attrs, defStyleAttr );
		}

		/**
		 * Keeps the normally measured width times the weight and sets the height to fit the image
		 * at that width, plus vertical padding. Example: width 1080, weight 1, no padding and a
		 * 1536 by 2048 image give ratio 0.75 and height 1440.
		 */
		@Override
		protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
		{
			super.onMeasure( widthMeasureSpec, heightMeasureSpec );

			Drawable d = getDrawable();
			if (d == null)
				return;

			int widthMode = MeasureSpec.getMode( widthMeasureSpec );
			int heightMode = MeasureSpec.getMode( heightMeasureSpec );

			int pictureWidth = getDrawable().getIntrinsicWidth();
			// Non-positive intrinsic sizes, as for drawables without one, become 1 so the ratio
			// never divides by zero.
			if (pictureWidth <= 0)
				pictureWidth = 1;

			int pictureHeight = getDrawable().getIntrinsicHeight();
			if (pictureHeight <= 0)
				pictureHeight = 1;

			float pictureAspectRatio = pictureWidth / (float)pictureHeight;

			int w = getPaddingLeft();
			int e = getPaddingRight();
			int n = getPaddingTop();
			int s = getPaddingBottom();

			int desiredWidth = (int)(getMeasuredWidth() * mWeight);
			int desiredHeight = ((int)((desiredWidth - w - e) / pictureAspectRatio)) + n + s;

			this.setMeasuredDimension( desiredWidth, desiredHeight );
		}

		public void setWeight( float weight)
		{
			mWeight = weight;
		}
	}

	/**
	 * Bottom sheet offering Facebook and Google login. Its layout and buttons are looked up by
	 * resource name at run time, and each button reports its method to the listener set through
	 * setListener.
	 */
	public static class LogInBottomSheetDialogFragment extends BottomSheetDialogFragment
	{
		/**
		 * Held only in this field, so a sheet the system recreates has no listener, and its
		 * buttons then do nothing.
		 */
		private LogInBottomSheetDialogFragmentListener m_listener;

		@Override
		public void onCreate( Bundle savedInstanceState )
		{
			super.onCreate(savedInstanceState);
		}

		/**
		 * Inflates the layout named dg_login_dialog from the app's package.
		 */
		@Override
		public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
			return inflater.inflate( getActivity().getResources().getIdentifier("dg_login_dialog", "layout", getActivity().getPackageName()), container, false) ;
		}

		/**
		 * Wires dg_facebook_login_button and dg_google_login_button. A missing button throws on
		 * the click-listener call; the catch logs it, and any button after it stays unwired.
		 */
		@Override
		public void onViewCreated( View view, Bundle savedInstanceState )
		{
			try
			{
				View btn = view.findViewById( getActivity().getResources().getIdentifier( "dg_facebook_login_button", "id", getActivity().getPackageName() ) );
				btn.setOnClickListener( new View.OnClickListener()
				{
					@Override
					public void onClick( View v )
					{
						if (m_listener!=null)
							m_listener.onSignInMethodPicked( LogInBottomSheetDialogFragmentListener.Method.METHOD_FACEBOOK );
					}
				} );

				btn = view.findViewById( getActivity().getResources().getIdentifier( "dg_google_login_button", "id", getActivity().getPackageName() ) );
				btn.setOnClickListener( new View.OnClickListener()
				{
					@Override
					public void onClick( View v )
					{
						if (m_listener!=null)
							m_listener.onSignInMethodPicked( LogInBottomSheetDialogFragmentListener.Method.METHOD_GOOGLE );
					}
				} );
			}
			catch ( Throwable e )
			{
				Log.e( TAG, "exception in onViewCreated: "+e.toString(), e ) ;
			}
		}

		public void setListener( LogInBottomSheetDialogFragmentListener listener )
		{
			m_listener = listener ;
		}
	}

	/**
	 * Callback through which the login sheet reports the chosen provider.
	 */
	public interface LogInBottomSheetDialogFragmentListener
	{
		enum Method
		{
			METHOD_FACEBOOK,
			METHOD_GOOGLE
		} ;

		public void onSignInMethodPicked( Method m ) ;
	}

	// guid identifying this session
	public String getSessionId(){
		return m_guid;
	}

	/**
	 * Logs a call marker through the imported Logger, skips a null intent, then starts the
	 * activity for a result; startGoogleUserLogin uses it.
	 */
	public static void safedk_MainActivity_startActivityForResult_2df1c3f7e1ff8c2a14ba987cd2749e2e(MainActivity activity, Intent intent, int requestCode) {
		Logger.d("SafeDK-Special|SafeDK: Call> Lcom/dorrelio/mahjong/MainActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
		}
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Same wrapper for startActivity, used by doShare's chooser and showPrivacyPolicy.
	 */
	public static void safedk_MainActivity_startActivity_700d47bbacf2c1c475857638bb97046b(MainActivity activity, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Lcom/dorrelio/mahjong/MainActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
		}
		activity.startActivity(intent);
	}
}
