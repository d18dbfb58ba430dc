/*
 * A singleton worker that, once enabled with a title, message and delay, sets a one-shot alarm
 * each time an activity stops and cancels it each time an activity starts, so the notification
 * only appears if the app stays in the background for the whole delay. On the first activity
 * creation on Android O and later it registers a high-importance notification channel whose id is
 * the package name plus ".notif", the same id the receiver posts on. Scheduling packs the
 * notification text, package, activity class and icon ids into a broadcast intent for
 * LocalNotificationReceiver. Cancelling rebuilds an intent for the same component with request
 * code 0, which the alarm service matches against the scheduled one because intent extras take no
 * part in that match.
 */
package com.dorrelio.admanager.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.dorrelio.admanager.utils.Log;
import com.dorrelio.admanager.worker.Worker;

import java.util.Calendar;

public class LocalNotificationManager extends Worker {
	private static final String TAG = "LocalNotificationManager";
	
	private static LocalNotificationManager m_singleton;
	
	/**
	 * Lazily creates the shared instance on the first call, so every later caller gets the same
	 * object and therefore the same enable state and settings.
	 */
	public static LocalNotificationManager getInstance() {
		if (m_singleton == null) {
			m_singleton = new LocalNotificationManager();
		}
		return m_singleton;
	}
	
	/**
	 * Settings stored by enableLocalNotification and read in onActivityStop each time the app goes
	 * to the background; they are cleared by disableLocalNotification.
	 */
	private boolean m_localNotificationEnabled;
	private String m_localNotificationTitle;
	private String m_localNotificationMessage;
	private int m_localNotificationDelay;
	private boolean m_initialized;

	@Override
	public void onActivityCreate(Activity activity) {
		// The flag keeps the channel setup to the first activity created for this instance; later
		// activities skip it.
		if (!m_initialized) {
			m_initialized = true;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				try {
					String packageName = activity.getApplicationContext().getPackageName();
					// Must stay equal to the channel id set in LocalNotificationReceiver,
					// otherwise notifications on Android O and later target a channel that was
					// never created.
					String channelId = packageName + ".notif";
					CharSequence channelName = "Notification";
					int importance = NotificationManager.IMPORTANCE_HIGH;
					NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);

					mChannel.setShowBadge(true);
					mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
					mChannel.enableLights(true);
					mChannel.enableVibration(true);

					NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
					if (mNotificationManager != null) {
						mNotificationManager.createNotificationChannel(mChannel);
					}
				} catch (Throwable t) {
					// Failures are only logged, so channel setup never stops the activity from
					// being created.
					Log.e(TAG, "error in onActivityCreate: " + t.toString(), t);
				}
			}
		}
	}

	@Override
	public void onActivityStart(Activity activity) {
		// The app is back in the foreground, so any reminder scheduled on the last stop is
		// dropped.
		if (m_localNotificationEnabled) {
			cancelLocalNotification(activity);
		}
	}
	
	@Override
	public void onActivityStop(Activity activity) {
		if (m_localNotificationEnabled) {
			// User data is always 0 on this path; the delay is the value given to
			// enableLocalNotification.
			scheduleLocalNotification(activity, m_localNotificationTitle, m_localNotificationMessage, m_localNotificationDelay, 0);
		}
	}

	public void disableLocalNotification(Activity activity) {
		// The alarm is only cancelled while enabled, since scheduling only happens while enabled.
		if (m_localNotificationEnabled) {
			cancelLocalNotification(activity);
		}
		
		m_localNotificationEnabled = false;
		m_localNotificationTitle = null;
		m_localNotificationMessage = null;
		m_localNotificationDelay = 0;
	}
	
	/**
	 * Only stores the settings; nothing is scheduled until the next onActivityStop.
	 */
	public void enableLocalNotification(Activity activity, String title, String message, int delay) {
		m_localNotificationEnabled = true;
		m_localNotificationTitle = title;
		m_localNotificationMessage = message;
		m_localNotificationDelay = delay;
		
	}

	private void scheduleLocalNotification(Activity activity, String title, String message, int delayInSeconds, int userData) {
		try {
			AlarmManager alarmService = (AlarmManager)activity.getSystemService(activity.ALARM_SERVICE);
			
			Calendar cal = Calendar.getInstance();
			activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			
			int iconResource = 0;
			try {
				ApplicationInfo appInfo = activity.getApplicationInfo();
				iconResource = appInfo.icon;
			} catch (Exception e) {
				
			}
			
			int smallIconResource = iconResource;
			try {
				// getIdentifier returns 0 when no mipmap of that name exists, and in that case the
				// app icon is used as the small icon instead.
				smallIconResource = activity.getResources().getIdentifier("local_notif_icon", "mipmap", activity.getPackageName());
				if (smallIconResource == 0) {
					smallIconResource = iconResource;
				}
			} catch (Exception e) {
				smallIconResource = iconResource;
			}
			
			// The delay is added to the current time; for example, a delay of 3600 sets the alarm
			// one hour after the activity stopped.
			cal.add(Calendar.SECOND, delayInSeconds);
			
			Intent intent = new Intent(activity, LocalNotificationReceiver.class);
			intent.putExtra("notif_title", title);
			intent.putExtra("notif_message", message);
			intent.putExtra("notif_package", activity.getApplicationContext().getPackageName());
			intent.putExtra("notif_activity", activity.getComponentName().getClassName());
			intent.putExtra("notif_iconresource", iconResource);
			intent.putExtra("notif_small_iconresource", smallIconResource);
			intent.putExtra("notif_userdata", userData);
			
			// FLAG_CANCEL_CURRENT drops any existing pending intent with the same request code and
			// component, so the new extras are the ones delivered.
			PendingIntent alarmIntent = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | getAdditionalFlags());
			
			// clear potential old alarms
			alarmService.cancel(alarmIntent);
			
			// set alarm
			alarmService.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), alarmIntent);
		} catch (Throwable t) {
			Log.e(TAG, "error in scheduleLocalNotification: " + t.toString(), t);
		}
	}

	private void cancelLocalNotification(Activity activity) {
		try {
			AlarmManager alarmService = (AlarmManager)activity.getSystemService(activity.ALARM_SERVICE);
			Intent intent = new Intent(activity, LocalNotificationReceiver.class);
			// The intent carries no extras because only the component and request code need to
			// match the scheduled alarm for it to be cancelled.
			PendingIntent alarmIntent = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | getAdditionalFlags());
			
			// clear potential old alarms
			alarmService.cancel(alarmIntent);
		} catch (Throwable t) {
			Log.e(TAG, "error in cancelLocalNotifications: " + t.toString(), t);
		}
	}
	
	/**
	 * Android 12 and later require every PendingIntent to state its mutability, so FLAG_IMMUTABLE
	 * is added there; older versions get no extra flag.
	 */
	private static int getAdditionalFlags()
	{
		int additionalFlags = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			additionalFlags = PendingIntent.FLAG_IMMUTABLE;
		}
		return additionalFlags;
	}
}
