/*
 * Checks the local reminder flow. enableLocalNotification arms it, stopping the activity schedules
 * one alarm through AlarmManager, and firing that alarm's PendingIntent posts a notification whose
 * tap reopens the activity that was stopped. Each test reads scheduled alarms through the shadow
 * captured in launch. The last test shows that restarting clears the pending alarm and that after
 * disableLocalNotification a stop schedules nothing.
 */
package com.dorrelio.admanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dorrelio.TestHost;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.mahjong.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private ActivityController<MainActivity> m_controller;
    /**
     * Shadow of the launched activity's AlarmManager, so it can only be fetched once launch has
     * created the activity.
     */
    private ShadowAlarmManager m_alarms;

    @Before
    public void launch() throws Exception {
        TestHost.reset();
        m_controller = TestHost.launch(); // outside the EEA the ad manager starts
        m_alarms = shadowOf((AlarmManager) m_controller.get().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void stopSchedulesAndTheAlarmPostsTheNotification() throws Exception {
        // The last argument is a delay in seconds: 3600 means the alarm should fall one hour after
        // the stop.
        MainActivity.enableLocalNotification("Your daily puzzle is waiting", "Free gift", 3600);
        // Read before stop so that the lower bound of the check holds even though scheduling reads
        // the clock a little later.
        long before = System.currentTimeMillis();
        m_controller.pause().stop();

        ShadowAlarmManager.ScheduledAlarm alarm = m_alarms.getNextScheduledAlarm();
        long ahead = alarm.triggerAtTime - before;
        // The alarm must lie between 3,600,000 and 3,610,000 ms ahead of the time read before
        // stop, which allows up to 10 s of test run time.
        assertTrue(ahead >= 3600 * 1000L && ahead < 3610 * 1000L);

        // the device fires the alarm
        alarm.operation.send();
        // The alarm's broadcast is handled on the main looper, so the notification only exists
        // after idling.
        TestHost.idle();
        Context context = m_controller.get().getApplicationContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The title is the second argument framed by the same escaped sequence on both sides; the
        // body below is the first argument unchanged.
        assertEquals("\uD83C\uDF81 Free gift \uD83C\uDF81", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your daily puzzle is waiting", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(context.getPackageName() + ".notif", notification.getChannelId());
        // Requires that the channel was actually created, not only named on the notification.
        assertTrue(manager.getNotificationChannel(notification.getChannelId()) != null);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void tapOpensAnActivityOfASubPackage() throws Exception {
        // A component name inside the app's package, given to a plain Activity; the tap intent
        // must carry this name, which shows the target follows the activity passed to onStop.
        String name = "com.dg.dorrelio.mahjong.countrycorner.ui.Main";
        Activity activity = Robolectric.buildActivity(Activity.class, new Intent().setClassName(m_controller.get(), name)).create().get();
        MainActivity.enableLocalNotification("Contents", "Header", 60);
        // Calls the ad manager's onStop directly, with the plain activity in place of
        // MainActivity.
        ProviderManager.getInstance().onStop(activity);
        m_alarms.getNextScheduledAlarm().operation.send();
        TestHost.idle();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(name, tap.getComponent().getClassName());
    }

    @Test
    public void startCancelsAndDisableSchedulesNothing() {
        MainActivity.enableLocalNotification("Contents", "Header", 60);
        m_controller.pause().stop();
        assertEquals(1, m_alarms.getScheduledAlarms().size());
        // Restarting leaves no alarm pending, although one was scheduled by the stop just before.
        m_controller.restart();
        assertNull(m_alarms.getNextScheduledAlarm());

        ProviderManager.getInstance().disableLocalNotification(m_controller.get());
        // Another full stop after disabling, which would schedule an alarm if the reminder were
        // still armed.
        m_controller.resume().pause().stop();
        assertNull(m_alarms.getNextScheduledAlarm());
    }
}
