// Replacement for Firebase Realtime Database: an in-memory tree of nested maps below one root, kept for
// the life of the process; no server.
package com.google.firebase.database;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseDatabase
{
	private static FirebaseDatabase s_instance ;

	private final Map<String, Object> m_root = new HashMap<>() ;

	/**
	 * No FirebaseApp is needed here. The real getInstance throws when the default app is not
	 * initialized.
	 */
	public static synchronized FirebaseDatabase getInstance()
	{
		if ( s_instance==null )
			s_instance = new FirebaseDatabase() ;
		return s_instance ;
	}

	public DatabaseReference getReference()
	{
		return new DatabaseReference( this, java.util.Collections.<String>emptyList() ) ;
	}

	@SuppressWarnings("unchecked")
	synchronized Object read( List<String> path )
	{
		// Values come back exactly as they were stored. The real SDK returns whole numbers as
		// Long, decimals as Double and objects as maps.
		Object node = m_root ;
		for ( String segment : path )
		{
			if ( !(node instanceof Map) )
				return null ;
			node = ((Map<String, Object>)node).get( segment ) ;
		}
		return node ;
	}

	/** Stores value at path; null removes the node, and parents left empty go with it. */
	@SuppressWarnings("unchecked")
	synchronized void write( List<String> path, Object value )
	{
		if ( path.isEmpty() )
		{
			m_root.clear() ;
			if ( value instanceof Map )
				m_root.putAll( (Map<String, Object>)value ) ;
			return ;
		}
		Map<String, Object> node = m_root ;
		for ( String segment : path.subList( 0, path.size() - 1 ) )
		{
			Object child = node.get( segment ) ;
			if ( !(child instanceof Map) )
			{
				if ( value==null )
					return ;
				child = new HashMap<String, Object>() ;
				node.put( segment, child ) ;
			}
			node = (Map<String, Object>)child ;
		}
		String last = path.get( path.size() - 1 ) ;
		if ( value==null )
		{
			node.remove( last ) ;
			if ( node.isEmpty() )
				write( path.subList( 0, path.size() - 1 ), null ) ;
		}
		else
			node.put( last, value ) ;
	}
}
