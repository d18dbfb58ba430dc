// Stand-in for Facebook's app events logger: logs the activation it would send; no network.
package com.facebook.appevents;

import android.app.Application;
import android.util.Log;

public final class AppEventsLogger
{
	private AppEventsLogger() {}

	public static void activateApp( Application application )
	{
		Log.d( "FacebookStandIn", "activateApp " + application.getPackageName() ) ;
	}
}
