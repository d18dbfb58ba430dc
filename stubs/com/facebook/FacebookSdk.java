// Stand-in for the Facebook SDK's entry point: keeps the application context and suffix; no network.
package com.facebook;

import android.content.Context;

public final class FacebookSdk
{
	private static Context s_context ;
	private static String s_suffix ;

	private FacebookSdk() {}

	public static synchronized void sdkInitialize( Context context )
	{
		s_context = context.getApplicationContext() ;
	}

	public static synchronized void setApplicationSuffix( String suffix )
	{
		s_suffix = suffix ;
	}

	/** Context kept by sdkInitialize, or null before it. */
	public static synchronized Context getApplicationContext()
	{
		// The SDK throws here when it is not initialized, rather than returning null.
		return s_context ;
	}
}
