// Stand-in for Facebook's CallbackManager: logins and shares here open no Facebook activity, so no
// result is ever pending for it.
package com.facebook;

import android.content.Intent;

public interface CallbackManager
{
	boolean onActivityResult( int requestCode, int resultCode, Intent data ) ;

	class Factory
	{
		public static CallbackManager create()
		{
			return new CallbackManager()
			{
				@Override
				public boolean onActivityResult( int requestCode, int resultCode, Intent data )
				{
					return false ;
				}
			} ;
		}
	}
}
