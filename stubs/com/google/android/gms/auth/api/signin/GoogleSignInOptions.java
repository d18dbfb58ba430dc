// Stand-in for Google Sign-In options: keeps the requested server client id; no Google services.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInOptions
{
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions( null, false ) ;

	final String m_serverClientId ;
	final boolean m_requestEmail ;

	private GoogleSignInOptions( String serverClientId, boolean requestEmail )
	{
		m_serverClientId = serverClientId ;
		m_requestEmail = requestEmail ;
	}

	public static final class Builder
	{
		private String m_serverClientId ;
		private boolean m_requestEmail ;

		public Builder( GoogleSignInOptions options )
		{
			m_serverClientId = options.m_serverClientId ;
			m_requestEmail = options.m_requestEmail ;
		}

		public Builder requestIdToken( String serverClientId )
		{
			// Any id is kept here, even a null or empty one. The real builder rejects an empty
			// server client id.
			m_serverClientId = serverClientId ;
			return this ;
		}

		public Builder requestEmail()
		{
			m_requestEmail = true ;
			return this ;
		}

		public GoogleSignInOptions build()
		{
			return new GoogleSignInOptions( m_serverClientId, m_requestEmail ) ;
		}
	}
}
