// Stand-in for a Firebase Auth credential: a provider id and the provider's token.
package com.google.firebase.auth;

public class AuthCredential
{
	final String m_providerId ;
	final String m_token ;

	AuthCredential( String providerId, String token )
	{
		m_providerId = providerId ;
		m_token = token ;
	}
}
