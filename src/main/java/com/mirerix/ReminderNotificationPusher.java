/*
 * Turns a reminder broadcast into a notification titled with the reminder string and showing the
 * contact extra. Tapping it opens the dialer with the number prefilled as a tel: URI. The
 * notification id comes from the extra and defaults to 0.
 */
package com.mirerix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ReminderNotificationPusher extends BroadcastReceiver {

    public static final String NOTIFICATION_ID = "notification-id";
    public static final String NUMBER = "number";
    public static final String CONTACT_TO_DISPLAY = "contact";

    @Override
    public void onReceive(Context context, Intent intent) {


        int id = intent.getIntExtra(NOTIFICATION_ID, 0);
        String number = intent.getExtras().getString(NUMBER);
        String contact = intent.getExtras().getString(CONTACT_TO_DISPLAY);


        Intent notificationIntent = new Intent(Intent.ACTION_DIAL);
        notificationIntent.setData(Uri.parse("tel:" + number));
        Utils.sendNotification(context, notificationIntent,R.drawable.ic_launcher_ver2_notification_f,context.getString(R.string.reminder),contact,id);


    }
}
