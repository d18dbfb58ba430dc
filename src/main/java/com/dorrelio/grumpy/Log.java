/*
 * Each method copies m_logger into a local once, so a concurrent setLogger cannot change the
 * target between the null check and the call. Only d, v, w and two e forms exist here.
 */
package com.dorrelio.grumpy;

/**
 * Static log calls of the app. Lines go to android.util.Log until setLogger installs a Logger,
 * which then receives every later line.
 */
public class Log
{
	/**
	 * volatile so a logger set on one thread is seen by log calls on others.
	 */
	static private volatile Logger m_logger ;

	/**
	 * Passing null sends later lines back to android.util.Log.
	 */
	static public void	setLogger( Logger logger )
	{
		m_logger = logger ;
	}

	static public void	d( String tag, String msg )
	{
		Logger logger = m_logger ;
		if ( logger!=null )
			logger.d( tag, msg ) ;
		else
			android.util.Log.d( tag, msg ) ;
	}

	static public void	v( String tag, String msg )
	{
		Logger logger = m_logger ;
		if ( logger!=null )
			logger.v( tag, msg ) ;
		else
			android.util.Log.v( tag, msg ) ;
	}

	static public void	w( String tag, String msg )
	{
		Logger logger = m_logger ;
		if ( logger!=null )
			logger.w( tag, msg ) ;
		else
			android.util.Log.w( tag, msg ) ;
	}

	static public void	e( String tag, String msg )
	{
		Logger logger = m_logger ;
		if ( logger!=null )
			logger.e( tag, msg ) ;
		else
			android.util.Log.e( tag, msg ) ;
	}

	static public void	e( String tag, String msg, Throwable tr )
	{
		Logger logger = m_logger ;
		if ( logger!=null )
			logger.e( tag, msg, tr ) ;
		else
			android.util.Log.e( tag, msg, tr ) ;
	}
}
