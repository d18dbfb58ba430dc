// Stand-in for the Facebook profile of the logged-in user; set by the stand-in LoginManager.
package com.facebook;

import android.net.Uri;

public final class Profile
{
	private static Profile s_current ;

	private final String m_id ;

	public Profile( String id )
	{
		m_id = id ;
	}

	public static synchronized Profile getCurrentProfile()
	{
		return s_current ;
	}

	public static synchronized void setCurrentProfile( Profile profile )
	{
		// The profile is only kept in memory here. The SDK also caches it and broadcasts the
		// change.
		s_current = profile ;
	}

	public String getId()
	{
		return m_id ;
	}

	public Uri getProfilePictureUri( int width, int height )
	{
		return Uri.parse( "https://graph.facebook.com/" + m_id + "/picture?width=" + width + "&height=" + height ) ;
	}
}
