// Replacement for a Realtime Database reference: a path in FirebaseDatabase's in-memory tree. Writes
// apply at once; listeners and the write's Task hear back later on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DatabaseReference
{
	private final FirebaseDatabase m_database ;
	private final List<String> m_path ;

	DatabaseReference( FirebaseDatabase database, List<String> path )
	{
		m_database = database ;
		m_path = Collections.unmodifiableList( path ) ;
	}

	public DatabaseReference child( String pathString )
	{
		List<String> path = new ArrayList<>( m_path ) ;
		// Any characters pass here. The real child() throws DatabaseException for '.', '#', '$',
		// '[' or ']'.
		for ( String segment : pathString.split( "/" ) )
		{
			if ( !segment.isEmpty() )
				path.add( segment ) ;
		}
		return new DatabaseReference( m_database, path ) ;
	}

	public Task<Void> setValue( Object value )
	{
		// The object itself is stored, unconverted and unchecked. The real SDK converts beans and
		// rejects unsupported types.
		m_database.write( m_path, value ) ;
		final TaskCompletionSource<Void> source = new TaskCompletionSource<>() ;
		new Handler( Looper.getMainLooper() ).post( () -> source.setResult( null ) ) ;
		return source.getTask() ;
	}

	public void addListenerForSingleValueEvent( final ValueEventListener listener )
	{
		new Handler( Looper.getMainLooper() ).post( () ->
		{
			String key = m_path.isEmpty() ? null : m_path.get( m_path.size() - 1 ) ;
			listener.onDataChange( new DataSnapshot( key, m_database.read( m_path ) ) ) ;
		} ) ;
	}
}
