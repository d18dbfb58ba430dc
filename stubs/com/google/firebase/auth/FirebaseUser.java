// Stand-in for a Firebase user: the uid is derived from the provider and its token, so the same token
// always gives the same user; the provider data holds the "firebase" entry and the sign-in provider.
package com.google.firebase.auth;

import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

public final class FirebaseUser implements UserInfo
{
	private final String m_uid ;
	private final String m_providerId ;

	FirebaseUser( AuthCredential credential ) throws Exception
	{
		byte[] hash = MessageDigest.getInstance( "SHA-256" ).digest( (credential.m_providerId + ":" + credential.m_token).getBytes( StandardCharsets.UTF_8 ) ) ;
		StringBuilder uid = new StringBuilder() ;
		// The 14 bytes give 28 hex characters, the usual length of a Firebase uid. A real uid
		// stays with the provider account, not with its token.
		for ( int i = 0; i < 14; i++ )
			uid.append( String.format( "%02x", hash[i] ) ) ;
		m_uid = uid.toString() ;
		m_providerId = credential.m_providerId ;
	}

	public String getUid()
	{
		return m_uid ;
	}

	/** No photo is known to the stand-in. */
	public Uri getPhotoUrl()
	{
		return null ;
	}

	@Override
	public String getProviderId()
	{
		return "firebase" ;
	}

	public List<? extends UserInfo> getProviderData()
	{
		final String providerId = m_providerId ;
		return Arrays.asList( this, new UserInfo()
		{
			@Override
			public String getProviderId()
			{
				return providerId ;
			}
		} ) ;
	}
}
