// Stand-in for a Facebook access token: the token string of a completed stand-in login.
package com.facebook;

public final class AccessToken
{
	private final String m_token ;

	public AccessToken( String token )
	{
		m_token = token ;
	}

	public String getToken()
	{
		return m_token ;
	}
}
