// Stand-in for the result of a Facebook login.
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Carries only the access token, whereas Facebook's LoginResult also reports the recently granted
 * and recently denied permissions.
 */
public final class LoginResult
{
	private final AccessToken m_accessToken ;

	public LoginResult( AccessToken accessToken )
	{
		m_accessToken = accessToken ;
	}

	public AccessToken getAccessToken()
	{
		return m_accessToken ;
	}

	@Override
	public String toString()
	{
		return "LoginResult{token=" + m_accessToken.getToken() + "}" ;
	}
}
