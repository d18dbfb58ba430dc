// Stand-in for Facebook's LoginManager: no Facebook UI and no network. A login completes later on the
// main thread through the registered callback, as this device's one Facebook user (an id kept for the
// process, so every login gives the same token). Test hook: setNextLoginOutcome makes the next login
// cancel or fail.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import java.util.Collection;
import java.util.UUID;

public class LoginManager
{
	public enum Outcome { SUCCESS, CANCEL, ERROR }

	private static LoginManager s_instance ;
	private static Outcome s_nextOutcome = Outcome.SUCCESS ;
	private static final String s_userId = UUID.randomUUID().toString().replace( "-", "" ) ;

	private FacebookCallback<LoginResult> m_callback ;

	public static synchronized LoginManager getInstance()
	{
		if ( s_instance==null )
			s_instance = new LoginManager() ;
		return s_instance ;
	}

	/** Test hook: the outcome of the next login only; later ones succeed again. */
	public static synchronized void setNextLoginOutcome( Outcome outcome )
	{
		s_nextOutcome = outcome ;
	}

	public synchronized void registerCallback( CallbackManager callbackManager, FacebookCallback<LoginResult> callback )
	{
		// The callbackManager is ignored here. The SDK registers the callback with it and reports
		// login results only through its onActivityResult.
		m_callback = callback ;
	}

	/**
	 * The activity and permissions are ignored, and the token lists no permissions. The SDK's
	 * token lists the ones the user granted.
	 */
	public void logInWithReadPermissions( Activity activity, Collection<String> permissions )
	{
		final Outcome outcome ;
		synchronized ( LoginManager.class )
		{
			outcome = s_nextOutcome ;
			s_nextOutcome = Outcome.SUCCESS ;
		}
		final FacebookCallback<LoginResult> callback ;
		synchronized ( this )
		{
			callback = m_callback ;
		}
		new Handler( Looper.getMainLooper() ).post( () ->
		{
			if ( callback==null )
				return ;
			if ( outcome==Outcome.CANCEL )
				callback.onCancel() ;
			else if ( outcome==Outcome.ERROR )
				callback.onError( new FacebookException( "login failed" ) ) ;
			else
			{
				Profile.setCurrentProfile( new Profile( s_userId ) ) ;
				callback.onSuccess( new LoginResult( new AccessToken( "fb-" + s_userId ) ) ) ;
			}
		} ) ;
	}
}
