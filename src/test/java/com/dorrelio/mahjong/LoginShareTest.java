package com.dorrelio.mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.dg.dorrelio.mahjong.countrycorner.R;
import com.dorrelio.grumpy.GrumpyActivity;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginShareTest
{
	private ActivityController<MainActivity> m_controller ;
	private MainActivity m_activity ;

	@Before
	public void setUp()
	{
		FirebaseAuth.getInstance().signOut() ;
		idle() ;
		m_controller = Robolectric.buildActivity( MainActivity.class ).setup() ;
		m_activity = m_controller.get() ;
		idle() ;
		while ( GrumpyActivity.pollUserEvent()!=null ) ;
	}

	@After
	public void tearDown()
	{
		m_controller.pause().stop().destroy() ;
	}

	private static void idle()
	{
		shadowOf( Looper.getMainLooper() ).idle() ;
	}

	/** Value of the next event with that name (others are skipped), or "<none>". */
	private static String next( String name )
	{
		for ( String[] e; (e = GrumpyActivity.pollUserEvent())!=null; )
			if ( e[0].equals( name ) )
				return e[1] ;
		return "<none>" ;
	}

	private void facebookLogin() throws Exception
	{
		java.lang.reflect.Field multi = MainActivity.class.getDeclaredField( "m_hasMultiLogin" ) ;
		multi.setAccessible( true ) ;
		multi.set( m_activity, false ) ;
		MainActivity.doUserLogin() ;
		assertEquals( "LOGGING_IN", next( "userLoginStatusChanged" ) ) ;
		idle() ;
	}

	private void pickGoogle()
	{
		MainActivity.doUserLogin() ;
		idle() ;
		Fragment picker = m_activity.getSupportFragmentManager().getFragments().stream()
			.filter( f -> f instanceof MainActivity.LogInBottomSheetDialogFragment ).findFirst().get() ;
		assertNotNull( picker.getView().findViewById( R.id.dg_facebook_login_button ) ) ;
		picker.getView().findViewById( R.id.dg_google_login_button ).performClick() ;
		idle() ;
		assertFalse( picker.isAdded() ) ;
	}

	@Test
	public void facebookLoginThenLogout() throws Exception
	{
		facebookLogin() ;
		assertEquals( "LOGGED_IN", next( "userLoginStatusChanged" ) ) ;
		String uid = FirebaseAuth.getInstance().getCurrentUser().getUid() ;
		assertEquals( uid, new JSONObject( MainActivity.getSignedInUserDetails() ).getString( "id" ) ) ;

		MainActivity.doUserLogout() ;
		idle() ;
		assertEquals( "LOGGED_OUT", next( "userLoginStatusChanged" ) ) ;
		assertFalse( new JSONObject( MainActivity.getSignedInUserDetails() ).has( "id" ) ) ;
	}

	@Test
	public void cancelledFacebookLoginEndsLoggedOut() throws Exception
	{
		LoginManager.setNextLoginOutcome( LoginManager.Outcome.CANCEL ) ;
		facebookLogin() ;
		assertEquals( "LOGGED_OUT", next( "userLoginStatusChanged" ) ) ;
		assertNull( FirebaseAuth.getInstance().getCurrentUser() ) ;
	}

	@Test
	public void pickerGoogleSignIn()
	{
		pickGoogle() ;
		ShadowActivity.IntentForResult started = shadowOf( m_activity ).getNextStartedActivityForResult() ;
		shadowOf( m_activity ).receiveResult( started.intent, Activity.RESULT_OK, GoogleSignIn.createResultIntent( "google-id-token" ) ) ;
		idle() ;
		assertEquals( "LOGGED_IN", next( "userLoginStatusChanged" ) ) ;
		assertTrue( MainActivity.getSignedInUserDetails().contains( FirebaseAuth.getInstance().getCurrentUser().getUid() ) ) ;
	}

	@Test
	public void pickerGoogleSignInCancelled()
	{
		pickGoogle() ;
		ShadowActivity.IntentForResult started = shadowOf( m_activity ).getNextStartedActivityForResult() ;
		shadowOf( m_activity ).receiveResult( started.intent, Activity.RESULT_CANCELED, GoogleSignIn.createResultIntent( null ) ) ;
		idle() ;
		assertEquals( "<none>", next( "userLoginStatusChanged" ) ) ;
		assertEquals( "LOGGED_OUT", MainActivity.getUserLoginStatus() ) ;
	}

	@Test
	public void privateValueWrittenThenRead() throws Exception
	{
		facebookLogin() ;
		MainActivity.writeSignedInUserPrivateValue( "coins", "42" ) ;
		MainActivity.requestSignedInUserPrivateValue( "coins" ) ;
		MainActivity.requestSignedInUserPrivateValue( "gems" ) ;
		idle() ;
		assertEquals( "42", next( "userPrivateDataChanged_coins" ) ) ;
		assertNull( next( "userPrivateDataChanged_gems" ) ) ;
	}

	@Test
	public void shareThroughFacebookWhenItCanShow()
	{
		PackageInfo facebook = new PackageInfo() ;
		facebook.packageName = "com.facebook.katana" ;
		shadowOf( m_activity.getPackageManager() ).installPackage( facebook ) ;
		MainActivity.doShare() ;
		assertEquals( "<none>", next( "shareSucceeded" ) ) ;
		idle() ;
		assertEquals( "", next( "shareSucceeded" ) ) ;
	}

	@Test
	public void shareFallsBackToChooser()
	{
		MainActivity.doShare() ;
		idle() ;
		Intent chooser = shadowOf( m_activity ).getNextStartedActivity() ;
		assertEquals( Intent.ACTION_CHOOSER, chooser.getAction() ) ;
		Intent send = chooser.getParcelableExtra( Intent.EXTRA_INTENT ) ;
		assertTrue( send.getStringExtra( Intent.EXTRA_TEXT ).contains( "https://play.google.com/store/apps/details?id=" + m_activity.getPackageName() ) ) ;
		assertEquals( "<none>", next( "shareSucceeded" ) ) ;
	}
}
