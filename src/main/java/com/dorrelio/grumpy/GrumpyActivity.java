/*
 * The queue is a static ConcurrentLinkedQueue, so enqueueUserEvent and pollUserEvent may run on
 * different threads without locks. Nothing in this class drains it; the game side takes events
 * through the static pollUserEvent. The root layout exists only from onCreate on, so getRootLayout
 * returns null before that.
 */
package com.dorrelio.grumpy;

import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Base activity of the game. Its content view is one RelativeLayout (getRootLayout) that the
 * subclass adds its views to, and it queues the events that the game takes with pollUserEvent.
 */
public class GrumpyActivity extends AppCompatActivity
{
	/**
	 * Static, so events queued by one instance are still taken after the activity is recreated.
	 */
	static private final ConcurrentLinkedQueue<String[]> m_userEvents = new ConcurrentLinkedQueue<>() ;

	private RelativeLayout m_rootLayout ;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState ) ;

		m_rootLayout = new RelativeLayout( this ) ;
		setContentView( m_rootLayout ) ;
	}

	public RelativeLayout	getRootLayout()
	{
		return m_rootLayout ;
	}

	/**
	 * Safe insets of the display cutout as {top, bottom} in pixels; 0 where there is none, and
	 * before the window is attached.
	 */
	public int[]	getDisplayCutoutHeights()
	{
		int[] heights = new int[] { 0, 0 } ;

		// DisplayCutout exists from API 28, so older devices always get {0, 0}.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P )
		{
			WindowInsets insets = getWindow().getDecorView().getRootWindowInsets() ;
			DisplayCutout cutout = (insets == null) ? null : insets.getDisplayCutout() ;
			if ( cutout!=null )
			{
				// Example: a cutout with a 90 px safe top inset and none at the bottom gives {90,
				// 0}.
				heights[0] = cutout.getSafeInsetTop() ;
				heights[1] = cutout.getSafeInsetBottom() ;
			}
		}

		return heights ;
	}

	/**
	 * Queues an event for the game; may be called from any thread. value may be null.
	 */
	public void	enqueueUserEvent( String name, String value )
	{
		// The queue has no size limit, so events wait until polled however many pile up.
		m_userEvents.add( new String[] { name, value } ) ;
	}

	/**
	 * The game's way to take the next event: {name, value} in the order queued, or null when
	 * none is waiting.
	 */
	static public String[]	pollUserEvent()
	{
		return m_userEvents.poll() ;
	}
}
