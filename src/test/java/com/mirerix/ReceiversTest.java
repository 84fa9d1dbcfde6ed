/*
 * Checks the broadcast receivers and the service teardown through the notifications they post. A
 * boot broadcast posts notification 0, and a reminder broadcast posts one under its
 * NOTIFICATION_ID extra. A service destroyed while SERVICE_ON is set posts notification 1 and
 * leaves no outgoing-call receiver registered. Each test sends its broadcast, idles the main
 * looper so the receivers run, then reads the shadow NotificationManager and the intent behind
 * each notification's content PendingIntent.
 */
package com.mirerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotification;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Intent opened(Notification notification) {
        // Returns the Intent saved in the notification's content PendingIntent, that is, what a
        // tap would open.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void bootPostsTheRestartNotificationOpeningSplash() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals(app.getString(R.string.restart_text), shadowOf(notification).getContentText());
        assertEquals(SplashScreen.class.getName(), opened(notification).getComponent().getClassName());
    }

    @Test
    public void reminderOpensTheDialerOnTheNumber() {
        Intent reminder = new Intent(app, ReminderNotificationPusher.class);
        reminder.putExtra(ReminderNotificationPusher.NUMBER, "5551234");
        reminder.putExtra(ReminderNotificationPusher.CONTACT_TO_DISPLAY, "Ann");
        reminder.putExtra(ReminderNotificationPusher.NOTIFICATION_ID, 7);
        app.sendBroadcast(reminder);
        ShadowLooper.idleMainLooper();

        // The notification id comes straight from the NOTIFICATION_ID extra, 7.
        ShadowNotification notification = shadowOf(shadowOf(notifications).getNotification(7));
        assertEquals("Reminder", notification.getContentTitle());
        assertEquals("Ann", notification.getContentText());
        Intent dial = opened(shadowOf(notifications).getNotification(7));
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // ACTION_DIAL with a tel URI opens the dialer with the number filled in, without placing
        // the call.
        assertEquals("tel:5551234", dial.getDataString());
    }

    @Test
    public void serviceStoppedWhileOnNotifiesAndSettingsCancelIt() {
        // With SERVICE_ON true, destroying the service is expected to post notification 1.
        UserData.setOption(app, UserData.OptionType.SERVICE_ON, true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // Started twice, with start ids 1 and 2, then destroyed. Afterwards no receiver for
        // NEW_OUTGOING_CALL may remain registered.
        Robolectric.buildService(IncomingCallListenerActivatorService.class).create().startCommand(0, 1).startCommand(0, 2).destroy();
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)).isEmpty());

        Notification killed = shadowOf(notifications).getNotification(1);
        assertEquals(app.getString(R.string.service_killed), shadowOf(killed).getContentText());
        assertEquals(SettingsActivity.class.getName(), opened(killed).getComponent().getClassName());

        Robolectric.buildActivity(SettingsActivity.class).setup();
        // Creating and resuming SettingsActivity removes both the restart notification and the
        // service-killed one.
        assertNull(shadowOf(notifications).getNotification(0));
        assertNull(shadowOf(notifications).getNotification(1));
    }
}
