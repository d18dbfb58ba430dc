/*
 * Runs once per process: the framework's own onCreate comes first, then the application object
 * goes to the provider manager's singleton.
 */
package com.dorrelio.mahjong;

import android.app.Application;

import com.dorrelio.admanager.provider.ProviderManager;

/**
 * The application class named in the manifest: starts attribution before any activity.
 */
public class MahjongApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate() ;
		ProviderManager.getInstance().onApplicationCreate( this ) ;
	}
}
