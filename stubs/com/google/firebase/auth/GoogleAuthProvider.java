// Stand-in for Firebase Auth's Google provider: wraps a Google id token (or access token).
package com.google.firebase.auth;

public final class GoogleAuthProvider
{
	private GoogleAuthProvider() {}

	public static AuthCredential getCredential( String idToken, String accessToken )
	{
		// Here a credential is built even when both tokens are null. The real method throws
		// IllegalArgumentException.
		return new AuthCredential( "google.com", (idToken!=null) ? idToken : accessToken ) ;
	}
}
