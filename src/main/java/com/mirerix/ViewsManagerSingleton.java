/*
 * Draws the call overlays into the WindowManager and handles their buttons. displayCallDialog and
 * displayCallControlBar each inflate a layout and wire its clicks to TelecomManager, AudioManager
 * and UserData options. Both pass the view to showView, which adds it as a non-focusable
 * phone-type window and records it in shownViews; RootContainerRemoveALLViews later removes every
 * recorded view. Ignore runs ignoreCall, which ends or silences the call, may text the caller and
 * may set an alarm that broadcasts to ReminderNotificationPusher. compacted_mode_current_state is
 * shared by the bar's toggle, showBarMode and outside callers.
 */
package com.mirerix;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The overlay windows drawn over the stock call screen: the call dialog while ringing and the
 * control bar during a call. One per process; it keeps the context from the first getInstance
 * call.
 */
public class ViewsManagerSingleton {

    /**
     * How long after an ignored call its reminder is posted.
     */
    private static final long REMIND_DELAY = 10 * 60 * 1000;
    /**
     * The tests null this field through reflection so that each case starts with a fresh instance
     * and an empty shownViews.
     */
    private static ViewsManagerSingleton ourInstance = null;

    private Context context;
    private WindowManager windowManager;
    private LayoutInflater inflater;
    private TelecomManager telecomManager;
    private AudioManager audioManager;
    /**
     * Every overlay view shown, so that RootContainerRemoveALLViews can remove them all.
     */
    private List<View> shownViews = new ArrayList<View>();
    /**
     * When true, the bar's button row is hidden. showBarMode reads it each time the bar is drawn
     * or toggled.
     */
    public boolean compacted_mode_current_state;


    public static ViewsManagerSingleton getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new ViewsManagerSingleton(context);
        }
        return ourInstance;
    }

    /**
     * The system services are fetched once here and reused for every overlay and every call.
     */
    private ViewsManagerSingleton(Context context) {
        this.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.compacted_mode_current_state = false;
    }


    /**
     * phoneRinged is true when the dialog of this call already shows; it is replaced, not stacked.
     */
    public void displayCallDialog(final String number, boolean phoneRinged) {
        // This removes every shown overlay, not only the dialog, before the new one is added. A
        // repeated ring of one call therefore leaves exactly one window.
        if (phoneRinged) {
            RootContainerRemoveALLViews();
        }
        View dialog = inflater.inflate(R.layout.call_dialog, null);
        // The name is resolved once and captured, so the ignore path reuses it for the reminder
        // instead of querying the contacts again.
        final String caller = contactName(number);
        ((TextView) dialog.findViewById(R.id.caller)).setText(caller);

        dialog.findViewById(R.id.answer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The off-hook state that follows swaps the dialog for the control bar.
                telecomManager.acceptRingingCall();
            }
        });
        dialog.findViewById(R.id.ignore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay is removed first, then the call is handled.
                RootContainerRemoveALLViews();
                ignoreCall(number, caller);
            }
        });

        showView(dialog, WindowManager.LayoutParams.MATCH_PARENT, Gravity.CENTER);
    }

    /**
     * For an outgoing call compacted_mode_current_state keeps what the caller set.
     */
    public void displayCallControlBar(boolean outgoing) {
        // For an incoming call the saved COMPACT_MODE option resets the mode each time a bar is
        // drawn. A toggle made on an earlier bar is discarded.
        if (!outgoing) {
            compacted_mode_current_state = UserData.getOption(context, UserData.OptionType.COMPACT_MODE);
        }
        // This only ever switches the speaker on. With AUTO_SPEAKER off, the current speaker state
        // is left as it is.
        if (UserData.getOption(context, UserData.OptionType.AUTO_SPEAKER)) {
            audioManager.setSpeakerphoneOn(true);
        }

        View bar = inflater.inflate(R.layout.control_bar, null);
        final Button toggle = (Button) bar.findViewById(R.id.bar_toggle);
        final View buttons = bar.findViewById(R.id.bar_buttons);
        final Button speaker = (Button) bar.findViewById(R.id.speaker);
        // The initial visibility and labels come from the field and from the live speaker state
        // before any click happens.
        showBarMode(toggle, buttons);
        showSpeakerState(speaker);

        toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                compacted_mode_current_state = !compacted_mode_current_state;
                showBarMode(toggle, buttons);
            }
        });
        speaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the live speaker state rather than a stored flag, then refreshes the label
                // to match.
                audioManager.setSpeakerphoneOn(!audioManager.isSpeakerphoneOn());
                showSpeakerState(speaker);
            }
        });
        bar.findViewById(R.id.end_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                telecomManager.endCall();
            }
        });
        bar.findViewById(R.id.call_screen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // callTask stays null until an in-call screen has been found.
                if (PhoneStateListenerSingleton.callTask != null) {
                    ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).moveTaskToFront(PhoneStateListenerSingleton.callTask.id, 0);
                }
            }
        });

        // The bar is sized to its content and pinned to the top right corner, while the dialog
        // spans the full width at the center.
        showView(bar, WindowManager.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
    }

    public void RootContainerRemoveALLViews() {
        // Each recorded view was added by showView, so each removeView pairs with one addView.
        // Clearing the list afterwards keeps a second call from removing the same views again.
        for (View view : shownViews) {
            windowManager.removeView(view);
        }
        shownViews.clear();
    }


    private void showView(View view, int width, int gravity) {
        // TYPE_PHONE places the window above other apps, which requires the overlay permission.
        // FLAG_NOT_FOCUSABLE leaves key input with the app below, and touches outside the window
        // pass through to it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = gravity;
        windowManager.addView(view, params);
        // The view is recorded only after addView returns, so a failed add is never removed later.
        shownViews.add(view);
    }

    private void showBarMode(Button toggle, View buttons) {
        // Example: with the field true, the row is GONE and the toggle shows the expand string.
        // One click flips the field to false, which shows the row and the compact string.
        buttons.setVisibility(compacted_mode_current_state ? View.GONE : View.VISIBLE);
        toggle.setText(compacted_mode_current_state ? R.string.expand : R.string.compact);
    }

    private void showSpeakerState(Button speaker) {
        speaker.setText(audioManager.isSpeakerphoneOn() ? R.string.speaker_off : R.string.speaker_on);
    }

    /**
     * The contact's name from the phone book, else the number.
     */
    private String contactName(String number) {
        // Uri.encode escapes characters such as + so the number fits into the filter URI's path.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        // Falls back to the number when the cursor is null or has no rows. Only the first match is
        // used.
        String name = number;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        return name;
    }

    /**
     * The SMS goes only where the call is not ended: the settings show SEND_SMS unticked while
     * END_IGNORE_CALL is on.
     */
    private void ignoreCall(String number, String caller) {
        // Example: with END_IGNORE_CALL on, the call ends whatever SEND_SMS says. With it off,
        // only the ringer is silenced, and the text goes out if SEND_SMS is on.
        if (UserData.getOption(context, UserData.OptionType.END_IGNORE_CALL)) {
            telecomManager.endCall();
        } else {
            telecomManager.silenceRinger();
            if (UserData.getOption(context, UserData.OptionType.SEND_SMS)) {
                // Sends the text stored under SMS_TEXT_KEY as one message, with no sent or
                // delivery callbacks.
                SmsManager.getDefault().sendTextMessage(number, null, UserData.getText(context, Utils.SMS_TEXT_KEY), null, null);
            }
        }

        if (UserData.getOption(context, UserData.OptionType.REMIND_MISSED)) {
            // Post-increment: a counter at 5 gives this reminder id 5 and leaves 6 for the next
            // one. The same id is the alarm's request code and the notification id.
            int id = PhoneStateListenerSingleton.notificationId++;
            Intent intent = new Intent(context, ReminderNotificationPusher.class);
            intent.putExtra(ReminderNotificationPusher.NUMBER, number);
            intent.putExtra(ReminderNotificationPusher.CONTACT_TO_DISPLAY, caller);
            intent.putExtra(ReminderNotificationPusher.NOTIFICATION_ID, id);
            // Its own request code keeps each reminder's PendingIntent apart.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP counts wall-clock time and wakes the device. The broadcast fires 600000
            // ms after the tap.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + REMIND_DELAY, pendingIntent);
        }
    }
}
