// Stand-in for Google Sign-In: no Google services. The sign-in screen's result is an intent that
// createResultIntent makes (test hook): with an id token for a signed-in account, or with none for a
// cancelled sign-in. getSignedInAccountFromIntent reads it into an already completed Task, failing with
// the real ApiException when there is no account.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn
{
	static final String EXTRA_ID_TOKEN = "idToken" ;

	private GoogleSignIn() {}

	public static GoogleSignInClient getClient( Activity activity, GoogleSignInOptions options )
	{
		return new GoogleSignInClient( activity, options ) ;
	}

	/** Test hook: the result intent of the sign-in screen; idToken null means the user cancelled. */
	public static Intent createResultIntent( String idToken )
	{
		Intent data = new Intent() ;
		if ( idToken!=null )
			data.putExtra( EXTRA_ID_TOKEN, idToken ) ;
		return data ;
	}

	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent( Intent data )
	{
		if ( data==null )
			return Tasks.forException( new ApiException( Status.RESULT_INTERNAL_ERROR ) ) ;
		String idToken = data.getStringExtra( EXTRA_ID_TOKEN ) ;
		if ( idToken==null )
			return Tasks.forException( new ApiException( new Status( CommonStatusCodes.CANCELED, "sign-in cancelled" ) ) ) ;
		return Tasks.forResult( new GoogleSignInAccount( idToken ) ) ;
	}
}
