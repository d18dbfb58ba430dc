// Stand-in for Facebook's share dialog: posts nothing anywhere. canShow is true only when the Facebook
// app (package com.facebook.katana) is installed, which a test can arrange with Robolectric's package
// manager; show() then reports success later on the main thread through the registered callback.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog
{
	private static final String FACEBOOK_APP_PACKAGE = "com.facebook.katana" ;

	private FacebookCallback<Sharer.Result> m_callback ;

	public ShareDialog( Activity activity )
	{
	}

	public static boolean canShow( Class<?> contentType )
	{
		Context context = FacebookSdk.getApplicationContext() ;
		if ( context==null || contentType!=ShareLinkContent.class )
			return false ;
		try
		{
			context.getPackageManager().getPackageInfo( FACEBOOK_APP_PACKAGE, 0 ) ;
			return true ;
		}
		catch ( PackageManager.NameNotFoundException e )
		{
			return false ;
		}
	}

	/**
	 * The callbackManager is ignored here. The SDK delivers share results through its
	 * onActivityResult.
	 */
	public void registerCallback( CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback )
	{
		m_callback = callback ;
	}

	public void show( ShareLinkContent content )
	{
		// The content is never read, and every show reports success. The SDK can also report a
		// cancel or an error.
		final FacebookCallback<Sharer.Result> callback = m_callback ;
		new Handler( Looper.getMainLooper() ).post( () ->
		{
			if ( callback!=null )
				callback.onSuccess( new Sharer.Result() ) ;
		} ) ;
	}
}
