// Replacement for a Realtime Database error; the in-memory tree raises none.
package com.google.firebase.database;

public final class DatabaseError
{
	private final String m_message ;

	DatabaseError( String message )
	{
		m_message = message ;
	}

	@Override
	public String toString()
	{
		return "DatabaseError: " + m_message ;
	}
}
