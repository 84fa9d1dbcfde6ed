/*
 * Static helpers shared by the activities and services, with no state of their own. They build and
 * post notifications, start or stop IncomingCallListenerActivatorService and check whether it is
 * running, and show an OK dialog or an editor for the SMS text that UserData stores under
 * SMS_TEXT_KEY. They also open an email chooser, which reportBug fills with device details, size a
 * ListView to its rows, and query the screen state and the default home app. sendNotification and
 * CancelNotification meet only through the integer id handed to NotificationManager.
 */
package com.mirerix;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

public class Utils {

    /**
     * The key of the SMS text sent to ignored callers.
     */
    public static final String SMS_TEXT_KEY = "sms_text";


    /**
     * Both sendNotification and createNotificationICS go through this builder. The PendingIntent
     * always uses request code 0 with FLAG_UPDATE_CURRENT. Two notifications whose intents differ
     * only in extras therefore share one PendingIntent, and the later call overwrites its extras.
     */
    public static NotificationCompat.Builder createNotificationListBuilder(Context context, Intent intent, int icon, String title, CharSequence text, boolean sound, boolean vibrate) {
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // defaults is a bit mask. With sound and vibrate both true it ends as DEFAULT_SOUND |
        // DEFAULT_VIBRATE. With both false it stays 0, so neither default is applied.
        int defaults = 0;
        if (sound) {
            defaults |= Notification.DEFAULT_SOUND;
        }
        if (vibrate) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        return new NotificationCompat.Builder(context)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setDefaults(defaults);
    }

    /**
     * For systems before Jelly Bean.
     */
    public static Notification createNotificationICS(Context context, Intent intent, int icon, String title, CharSequence text, boolean sound, boolean vibrate) {
        return createNotificationListBuilder(context, intent, icon, title, text, sound, vibrate).build();
    }

    /**
     * A notification under the same id replaces the one before. It is cancelled when tapped.
     */
    public static void sendNotification(Context context, Intent intent, int icon, String title, String text, int id) {
        // Posted with sound on and vibration off, whatever the caller wants.
        Notification notification = createNotificationListBuilder(context, intent, icon, title, text, true, false)
                .setAutoCancel(true)
                .build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notification);
    }

    /**
     * Cancels the restart (0) and service-killed (1) notifications. Reminders stay.
     */
    public static void CancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(0);
        notificationManager.cancel(1);
    }

    /**
     * Starting a service that already runs only delivers another onStartCommand to it. Stopping
     * one that is not running has no effect.
     */
    public static void setDetectEnabled(boolean enable, Context context) {
        Intent intent = new Intent(context, IncomingCallListenerActivatorService.class);
        if (enable) {
            context.startService(intent);
        } else {
            context.stopService(intent);
        }
    }

    public static boolean isMyServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service. The match is on the fully qualified
        // class name, so any running instance of the listener service makes this return true.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (IncomingCallListenerActivatorService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The OK button has no listener, so it only dismisses the dialog. cancelable decides whether
     * Back can also close it.
     */
    public static void showMyDialog(Context context, String title, String message, boolean cancelable) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Edits the SMS text sent to ignored callers.
     */
    public static void smsDialog(final Context context, String title, boolean cancelable) {
        final EditText input = new EditText(context);
        // The field starts with the stored text. Save writes whatever the field holds at that
        // moment; Cancel leaves the stored value unchanged.
        input.setText(UserData.getText(context, SMS_TEXT_KEY));
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(input)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UserData.saveText(context, input.getText().toString(), SMS_TEXT_KEY);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static void sendEmail(Context context, String to, String subject, String body) {
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        Intent chooser = Intent.createChooser(intent, subject);
        // NEW_TASK is required when context is not an activity, for example a service or the
        // application.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * A list inside a ScrollView shows only one row, so its height is set to all of its rows.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        // The list must already have an adapter and layout params. Each row is built fresh by the
        // adapter and measured with no size limit, which gives its natural height.
        ListAdapter adapter = listView.getAdapter();
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(unspecified, unspecified);
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows, hence count minus one. For example, three rows of 40 px
        // with a 2 px divider give 120 + 2 * 2 = 124 px.
        params.height = totalHeight + listView.getDividerHeight() * (adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    public static boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isScreenOn();
    }

    /**
     * Null when no home-screen app is installed.
     */
    public static String getHomeScreenName(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // resolveActivity returns the activity the system would start for the home intent, and its
        // package name is what the method returns.
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo == null ? null : resolveInfo.activityInfo.packageName;
    }

    public static void reportBug(Context context) {
        String version;
        try {
            // Same lookup as on the about screen, but here a failure reads as unknown in the
            // report.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "unknown";
        }
        // The body has three lines: manufacturer and model, the Android release, and the app's
        // version.
        String report = "Device: " + Build.MANUFACTURER + " " + Build.MODEL
                + "\nAndroid: " + Build.VERSION.RELEASE
                + "\nMireRix: " + version;
        sendEmail(context, "support@mail.example", "Bug report", report);
    }
}
