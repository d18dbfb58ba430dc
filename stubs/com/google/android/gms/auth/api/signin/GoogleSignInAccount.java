// Stand-in for a signed-in Google account: carries the id token of the sign-in result.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount
{
	private final String m_idToken ;

	GoogleSignInAccount( String idToken )
	{
		m_idToken = idToken ;
	}

	public String getIdToken()
	{
		return m_idToken ;
	}
}
