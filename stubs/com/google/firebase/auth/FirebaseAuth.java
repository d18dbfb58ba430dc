// Stand-in for Firebase Auth: no server. signInWithCredential makes the user from the credential and
// completes later on the main thread; auth state listeners hear sign-in and sign-out, and the current
// state when added, each later on the main thread. The signed-in user lives in memory only.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAuth
{
	public interface AuthStateListener
	{
		void onAuthStateChanged( FirebaseAuth auth ) ;
	}

	private static FirebaseAuth s_instance ;

	private final Handler m_mainHandler = new Handler( Looper.getMainLooper() ) ;
	private final List<AuthStateListener> m_listeners = new ArrayList<>() ;
	private FirebaseUser m_currentUser ;

	public static synchronized FirebaseAuth getInstance()
	{
		// No FirebaseApp is needed here. The real getInstance throws IllegalStateException when
		// the default app is not initialized.
		if ( s_instance==null )
			s_instance = new FirebaseAuth() ;
		return s_instance ;
	}

	public synchronized FirebaseUser getCurrentUser()
	{
		return m_currentUser ;
	}

	public Task<AuthResult> signInWithCredential( final AuthCredential credential )
	{
		final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>() ;
		m_mainHandler.post( () ->
		{
			// Any non-empty token signs in here. The real service checks the token and fails the
			// task for one it cannot verify.
			if ( credential==null || credential.m_token==null || credential.m_token.isEmpty() )
			{
				source.setException( new IllegalArgumentException( "invalid credential" ) ) ;
				return ;
			}
			try
			{
				FirebaseUser user = new FirebaseUser( credential ) ;
				synchronized ( this )
				{
					m_currentUser = user ;
				}
				source.setResult( new AuthResult() {} ) ;
				notifyListeners() ;
			}
			catch ( Exception e )
			{
				source.setException( e ) ;
			}
		} ) ;
		return source.getTask() ;
	}

	public void signOut()
	{
		synchronized ( this )
		{
			m_currentUser = null ;
		}
		m_mainHandler.post( this::notifyListeners ) ;
	}

	public synchronized void addAuthStateListener( final AuthStateListener listener )
	{
		m_listeners.add( listener ) ;
		m_mainHandler.post( () ->
		{
			if ( isListening( listener ) )
				listener.onAuthStateChanged( this ) ;
		} ) ;
	}

	public synchronized void removeAuthStateListener( AuthStateListener listener )
	{
		m_listeners.remove( listener ) ;
	}

	private synchronized boolean isListening( AuthStateListener listener )
	{
		return m_listeners.contains( listener ) ;
	}

	private void notifyListeners()
	{
		List<AuthStateListener> listeners ;
		synchronized ( this )
		{
			listeners = new ArrayList<>( m_listeners ) ;
		}
		for ( AuthStateListener listener : listeners )
			listener.onAuthStateChanged( this ) ;
	}
}
