/*
 * Receives the alarm broadcast, builds an intent that reopens the activity that scheduled it, and
 * posts a high-priority notification with the title and message from the intent's extras. The
 * notification always uses id 0, so a new one replaces any earlier one still shown. On Android O
 * and later it is posted on the package name plus ".notif" channel that LocalNotificationManager
 * creates. Any exception or error is logged, and no notification is posted.
 */
package com.dorrelio.admanager.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.dorrelio.admanager.utils.Log;

public class LocalNotificationReceiver extends BroadcastReceiver {
	private static final String TAG = "LocalNotificationReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String message = intent.getStringExtra("notif_message");
		
		try {
			int userdata = intent.getIntExtra("notif_userdata", 0);
			
			NotificationManager notificationMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				
			String packageName = null;
			String activityName = null;
				
			Intent trampoline = new Intent();
			packageName = intent.getStringExtra("notif_package");
			activityName = intent.getStringExtra("notif_activity");
			// Turns a short class name into a full one. With package "a.b", "Main" becomes
			// "a.b.Main" and ".Main" becomes "a.b.Main", while "a.b.Main" stays as it is. A
			// missing activity extra throws here and is logged by the catch below.
			if (activityName.contains(".") == false) {
				activityName = packageName + "." + activityName;
			} else if (activityName.startsWith(".")) {
				activityName = packageName + activityName;
			}
			
			Log.d(TAG, "received local notification");
			
			trampoline.setClassName(packageName, activityName);
			trampoline.putExtra("notif_userdata", userdata);
			// Marks the launch so the opened activity can tell it was started from the
			// notification; user data is passed through unchanged.
			trampoline.putExtra("notif_is_notification", 1);
			// Auto-cancel is off, so tapping opens the activity but leaves the notification in the
			// shade.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
	        .setContentIntent(PendingIntent.getActivity(context, 0, trampoline, PendingIntent.FLAG_UPDATE_CURRENT | getAdditionalFlags()))
	        .setAutoCancel(false)
	        .setContentTitle(intent.getStringExtra("notif_title"))
	        .setContentText(message)
	        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
	        .setDefaults(NotificationCompat.DEFAULT_ALL)
	        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
	        .setSmallIcon(intent.getIntExtra("notif_small_iconresource", 0))
	        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), intent.getIntExtra("notif_iconresource", 0)))
	        .setTicker(intent.getStringExtra("notif_title"))
			.setWhen(System.currentTimeMillis())
			.setShowWhen(true);
	        // Priority and the settings below apply to devices before Android O; from O on, the
	        // channel's importance decides instead.
	        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
	        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        	builder.setCategory(NotificationCompat.CATEGORY_EVENT);
	        	builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
	        }
	        
	        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				builder.setChannelId(packageName + ".notif");
			}
	        
			// Id 0 is reused for every post, so only one notification from this receiver is shown
			// at a time.
			notificationMgr.notify(0, builder.build());
		} catch (java.lang.Exception e) {
			Log.e(TAG, "exception receiving notification: " + e.toString(), e);
		} catch(java.lang.Error e){
			Log.e(TAG, "error receiving notification: " + e.toString(), e);
		}
	}
	
	private static int getAdditionalFlags()
	{
		int additionalFlags = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			additionalFlags = PendingIntent.FLAG_IMMUTABLE;
		}
		return additionalFlags;
	}
}
