// Stand-in for the Google Sign-In client: its intent names the sign-in screen that would run; here no
// such screen exists, so the caller (or a test) hands back a result made by GoogleSignIn.createResultIntent.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

public final class GoogleSignInClient
{
	static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN" ;
	static final String EXTRA_SERVER_CLIENT_ID = "serverClientId" ;

	private final Context m_context ;
	private final GoogleSignInOptions m_options ;

	GoogleSignInClient( Context context, GoogleSignInOptions options )
	{
		m_context = context.getApplicationContext() ;
		m_options = options ;
	}

	public Intent getSignInIntent()
	{
		// The intent names the app's own package. The real intent opens the sign-in screen of
		// Google Play services.
		return new Intent( ACTION_SIGN_IN )
			.setPackage( m_context.getPackageName() )
			.putExtra( EXTRA_SERVER_CLIENT_ID, m_options.m_serverClientId ) ;
	}
}
