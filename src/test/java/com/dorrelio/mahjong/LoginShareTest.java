package com.dorrelio.mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import androidx.fragment.app.Fragment;

import com.dg.dorrelio.mahjong.countrycorner.R;
import com.dorrelio.TestHost;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginShareTest
{
	private ActivityController<MainActivity> m_controller ;
	private MainActivity m_activity ;

	@Before
	public void setUp() throws Exception
	{
		TestHost.reset() ;
		m_controller = TestHost.launch() ;
		m_activity = m_controller.get() ;
		// Removes launch events so that status checks start from this point.
		TestHost.drainEvents() ;
	}

	@After
	public void tearDown()
	{
		m_controller.pause().stop().destroy() ;
	}

	/** Value of the next event with that name (others are skipped), or "<none>". */
	private static String next( String name )
	{
		String[] e = TestHost.nextEvent( name ) ;
		return e==null ? "<none>" : e[1] ;
	}

	/** The login-method picker that the shipped manifest's dg_multi_login asks for; a tap on one of its buttons. */
	private void pick( int button )
	{
		MainActivity.doUserLogin() ;
		// Lets the picker dialog attach before it is searched for among the fragments.
		TestHost.idle() ;
		Fragment picker = m_activity.getSupportFragmentManager().getFragments().stream()
			.filter( f -> f instanceof MainActivity.LogInBottomSheetDialogFragment ).findFirst().get() ;
		picker.getView().findViewById( button ).performClick() ;
		TestHost.idle() ;
		// Any tap on the picker must dismiss it.
		assertFalse( picker.isAdded() ) ;
	}

	private void facebookLogin()
	{
		pick( R.id.dg_facebook_login_button ) ;
		// LOGGING_IN always comes first; callers then read the status that follows from the
		// outcome.
		assertEquals( "LOGGING_IN", next( "userLoginStatusChanged" ) ) ;
	}

	@Test
	public void facebookLoginThenLogout() throws Exception
	{
		facebookLogin() ;
		assertEquals( "LOGGED_IN", next( "userLoginStatusChanged" ) ) ;
		String uid = FirebaseAuth.getInstance().getCurrentUser().getUid() ;
		// The details JSON carries the Firebase user id under "id".
		assertEquals( uid, new JSONObject( MainActivity.getSignedInUserDetails() ).getString( "id" ) ) ;

		MainActivity.doUserLogout() ;
		TestHost.idle() ;
		assertEquals( "LOGGED_OUT", next( "userLoginStatusChanged" ) ) ;
		// After logout the details are an empty JSON object.
		assertEquals( "{}", MainActivity.getSignedInUserDetails() ) ;
	}

	@Test
	public void cancelledFacebookLoginEndsLoggedOut()
	{
		// Set before the picker is used, so that the Facebook flow it starts ends cancelled:
		// status goes LOGGING_IN, then LOGGED_OUT, and no Firebase user is created.
		LoginManager.setNextLoginOutcome( LoginManager.Outcome.CANCEL ) ;
		facebookLogin() ;
		assertEquals( "LOGGED_OUT", next( "userLoginStatusChanged" ) ) ;
		assertNull( FirebaseAuth.getInstance().getCurrentUser() ) ;
	}

	@Test
	public void pickerGoogleSignIn()
	{
		pick( R.id.dg_google_login_button ) ;
		ShadowActivity.IntentForResult started = shadowOf( m_activity ).getNextStartedActivityForResult() ;
		// Answers the sign-in request the picker started with a result carrying an id token, as an
		// account chooser would.
		shadowOf( m_activity ).receiveResult( started.intent, Activity.RESULT_OK, GoogleSignIn.createResultIntent( "google-id-token" ) ) ;
		TestHost.idle() ;
		assertEquals( "LOGGED_IN", next( "userLoginStatusChanged" ) ) ;
		assertTrue( MainActivity.getSignedInUserDetails().contains( FirebaseAuth.getInstance().getCurrentUser().getUid() ) ) ;
	}

	@Test
	public void pickerGoogleSignInCancelled()
	{
		pick( R.id.dg_google_login_button ) ;
		ShadowActivity.IntentForResult started = shadowOf( m_activity ).getNextStartedActivityForResult() ;
		shadowOf( m_activity ).receiveResult( started.intent, Activity.RESULT_CANCELED, GoogleSignIn.createResultIntent( null ) ) ;
		TestHost.idle() ;
		// A cancelled Google sign-in sends no status event at all, while the status stays
		// LOGGED_OUT.
		assertEquals( "<none>", next( "userLoginStatusChanged" ) ) ;
		assertEquals( "LOGGED_OUT", MainActivity.getUserLoginStatus() ) ;
	}

	@Test
	public void privateValueWrittenThenRead()
	{
		facebookLogin() ;
		MainActivity.writeSignedInUserPrivateValue( "coins", "42" ) ;
		MainActivity.requestSignedInUserPrivateValue( "coins" ) ;
		MainActivity.requestSignedInUserPrivateValue( "gems" ) ;
		TestHost.idle() ;
		assertEquals( "42", next( "userPrivateDataChanged_coins" ) ) ;
		// A key that was never written still produces its event, with a null value rather than no
		// event.
		assertNull( next( "userPrivateDataChanged_gems" ) ) ;
	}

	@Test
	public void shareThroughFacebookWhenItCanShow()
	{
		PackageInfo facebook = new PackageInfo() ;
		facebook.packageName = "com.facebook.katana" ;
		// Installing a package with this name makes share go through Facebook; the success event
		// only comes after idling and carries an empty value.
		shadowOf( m_activity.getPackageManager() ).installPackage( facebook ) ;
		MainActivity.doShare() ;
		assertEquals( "<none>", next( "shareSucceeded" ) ) ;
		TestHost.idle() ;
		assertEquals( "", next( "shareSucceeded" ) ) ;
	}

	@Test
	public void shareFallsBackToChooser()
	{
		// With no Facebook package installed, share opens a chooser around a send intent whose
		// text holds the game's store link, and no success is reported.
		MainActivity.doShare() ;
		TestHost.idle() ;
		Intent chooser = shadowOf( m_activity ).getNextStartedActivity() ;
		assertEquals( Intent.ACTION_CHOOSER, chooser.getAction() ) ;
		Intent send = chooser.getParcelableExtra( Intent.EXTRA_INTENT ) ;
		assertTrue( send.getStringExtra( Intent.EXTRA_TEXT ).contains( "https://play.google.com/store/apps/details?id=" + m_activity.getPackageName() ) ) ;
		assertEquals( "<none>", next( "shareSucceeded" ) ) ;
	}
}
