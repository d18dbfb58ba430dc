// Replacement for a Realtime Database snapshot: the key and the value read at one path.
package com.google.firebase.database;

public class DataSnapshot
{
	private final String m_key ;
	private final Object m_value ;

	DataSnapshot( String key, Object value )
	{
		m_key = key ;
		m_value = value ;
	}

	public String getKey()
	{
		return m_key ;
	}

	/** The stored value, or null when nothing is stored there; a value of another type throws. */
	public <T> T getValue( Class<T> valueType )
	{
		// This only casts the value. The real SDK converts numbers and maps objects to the
		// requested type.
		return valueType.cast( m_value ) ;
	}
}
