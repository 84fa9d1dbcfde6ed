/*
 * Drives the call flow end to end under Robolectric. setUp resets both singletons, puts an
 * ordinary app's task on top and starts IncomingCallListenerActivatorService through
 * Utils.setDetectEnabled. Each test then changes the shadow TelephonyManager's call state or sends
 * a broadcast. It inspects the shadow WindowManager's views, the started services, alarms and sent
 * SMS, and the calls recorded by RecordingTelecom. Flipper intents are taken from the
 * started-service queue and run by hand, so their effect on PhoneStateListenerSingleton.callTask
 * shows only after runFlipper. Options are set through UserData before the state changes that read
 * them.
 */
package com.mirerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Calls as the host delivers them to the running IncomingCallListenerActivatorService.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallsTest.RecordingTelecom.class)
public class CallsTest {

    /**
     * Robolectric's own shadow records neither answering nor ending a call.
     */
    @Implements(TelecomManager.class)
    public static class RecordingTelecom extends ShadowTelecomManager {
        /**
         * Static so that the shadow instance Robolectric creates and the test code share one list.
         * setUp clears it, so each test sees only its own calls, in order.
         */
        static final List<String> calls = new ArrayList<String>();

        @Implementation
        @Override
        protected void acceptRingingCall() {
            calls.add("accept");
        }

        @Implementation
        @Override
        public boolean endCall() {
            calls.add("end");
            return true;
        }

        @Implementation
        @Override
        protected void silenceRinger() {
            calls.add("silence");
        }
    }

    private static final String NUMBER = "5551234";
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Each test is a new process: no listener or overlay is left from the one before.
        for (Class<?> singleton : new Class<?>[]{PhoneStateListenerSingleton.class, ViewsManagerSingleton.class}) {
            // Reflection is used because ourInstance is private. Nulling it makes the next
            // getInstance build a fresh object.
            Field instance = singleton.getDeclaredField("ourInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // callTask is a public static, so it would otherwise carry over from the previous test.
        PhoneStateListenerSingleton.callTask = null;
        RecordingTelecom.calls.clear();
        app = RuntimeEnvironment.getApplication();
        // Task 7 belongs to an ordinary app, so a ring shows the dialog and hands this task to the
        // flipper.
        onTop("com.other/.MainActivity", 7);
        Utils.setDetectEnabled(true, app);
        // setDetectEnabled only queues the start request. The service is built from that queued
        // intent and given onStartCommand with start id 1.
        Robolectric.buildService(IncomingCallListenerActivatorService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    private void onTop(String activity, int taskId) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // The shorthand .MainActivity expands to com.other.MainActivity.
        task.topActivity = ComponentName.unflattenFromString(activity);
        task.id = taskId;
        // Replaces the whole task list, so the given task becomes the only task and the topmost
        // one.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    private void callState(int state) {
        // The shadow passes NUMBER to the registered listeners as the caller's number.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, NUMBER);
    }

    /**
     * The host's setCallState passes no number off-hook; a device passes the answered call's.
     */
    private void answeredOffHook() {
        PhoneStateListenerSingleton.getInstance(app).onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, NUMBER);
    }

    private List<View> overlay() {
        return ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private View onlyOverlay() {
        // Fails unless exactly one window is shown, then returns that window.
        assertEquals(1, overlay().size());
        return overlay().get(0);
    }

    private Intent nextStartedFlipper() {
        // Pops the next queued start. Fails if the queue is empty or the start is for another
        // class.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(CallScreenInterceptorAndBackTaskFlipper.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void runFlipper(Intent intent) {
        // Runs onHandleIntent synchronously, then drains the main looper of anything the flipper
        // posted there.
        Robolectric.buildIntentService(CallScreenInterceptorAndBackTaskFlipper.class, intent).create().handleIntent();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void ringingOverAnotherAppShowsTheCallerAndStartsTheFlipper() {
        callState(TelephonyManager.CALL_STATE_RINGING);
        // No contact matches, so the dialog shows the raw number.
        assertEquals(NUMBER, ((TextView) onlyOverlay().findViewById(R.id.caller)).getText().toString());
        // The flipper receives task 7, the app that was on top when the call rang.
        assertEquals(7, ((ActivityManager.RunningTaskInfo) nextStartedFlipper().getParcelableExtra("currentTask")).id);

        // A further ring of the same call replaces the dialog.
        callState(TelephonyManager.CALL_STATE_RINGING);
        onlyOverlay();
    }

    @Test
    public void ringingOverTheLockScreenOrTheLauncherShowsNothing() {
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // Restricted input mode makes the keyguard report that the lock screen is showing.
        shadowOf(keyguard).setInRestrictedInputMode(true);
        callState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(overlay().isEmpty());

        callState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(keyguard).setInRestrictedInputMode(false);
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.launcher";
        // Registers com.launcher as the home app so that getHomeScreenName returns it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        onTop("com.launcher/.Home", 3);
        callState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(overlay().isEmpty());
        // setUp already emptied the queue, so null here means neither ring started a flipper.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void answerGivesTheControlBarAndTheFlipperReportsTheCallTask() {
        callState(TelephonyManager.CALL_STATE_RINGING);
        Intent atRing = nextStartedFlipper();
        // The stock ringing screen comes up over the app; the flipper finds it and reports its task.
        onTop("com.android.incallui/.InCallActivity", 9);
        runFlipper(atRing);
        // The flipper found the in-call screen and stored its task, 9.
        assertEquals(9, PhoneStateListenerSingleton.callTask.id);

        onlyOverlay().findViewById(R.id.answer).performClick();
        // The shadow only records the answer and changes no call state, hence the explicit
        // off-hook below.
        assertEquals(Collections.singletonList("accept"), RecordingTelecom.calls);
        // Cleared so that the next check proves the off-hook flipper found the task again on its
        // own.
        PhoneStateListenerSingleton.callTask = null;
        answeredOffHook();
        // bar_toggle exists only in the control bar, so finding it shows the dialog was replaced
        // by the bar.
        assertNotNull(onlyOverlay().findViewById(R.id.bar_toggle));
        runFlipper(nextStartedFlipper());
        assertEquals(9, PhoneStateListenerSingleton.callTask.id);
    }

    @Test
    public void ignoreSendsTheSmsAndSchedulesTheReminderOrEndsTheCall() {
        UserData.setOption(app, UserData.OptionType.SEND_SMS, true);
        UserData.setOption(app, UserData.OptionType.REMIND_MISSED, true);
        // Read before the ring so the reminder's id can be compared against it.
        int reminderId = PhoneStateListenerSingleton.notificationId;
        callState(TelephonyManager.CALL_STATE_RINGING);
        onlyOverlay().findViewById(R.id.ignore).performClick();

        assertTrue(overlay().isEmpty());
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(NUMBER, sms.getDestinationAddress());
        // No text was saved in this test, so this is the value UserData returns by default under
        // SMS_TEXT_KEY.
        assertEquals("Call you later. Sorry!", sms.getText());
        // The next scheduled alarm's PendingIntent holds the broadcast intent that ignoreCall
        // built.
        Intent reminder = shadowOf(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(ReminderNotificationPusher.class.getName(), reminder.getComponent().getClassName());
        // With no contact found, the name shown in the reminder is the number itself.
        assertEquals(NUMBER, reminder.getStringExtra(ReminderNotificationPusher.CONTACT_TO_DISPLAY));
        assertEquals(reminderId, reminder.getIntExtra(ReminderNotificationPusher.NOTIFICATION_ID, -1));
        // Exactly one id was taken from the counter.
        assertEquals(reminderId + 1, PhoneStateListenerSingleton.notificationId);

        // With END_IGNORE_CALL the call is ended instead of silenced, and no SMS goes.
        callState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        UserData.setOption(app, UserData.OptionType.END_IGNORE_CALL, true);
        callState(TelephonyManager.CALL_STATE_RINGING);
        onlyOverlay().findViewById(R.id.ignore).performClick();
        // The first ignore silenced and this one ended; the list is not cleared within the test.
        assertEquals(Arrays.asList("silence", "end"), RecordingTelecom.calls);
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    @Test
    public void controlBarFollowsAutoSpeakerAndCompactModeUntilIdle() {
        UserData.setOption(app, UserData.OptionType.AUTO_SPEAKER, true);
        UserData.setOption(app, UserData.OptionType.COMPACT_MODE, true);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        callState(TelephonyManager.CALL_STATE_RINGING);
        answeredOffHook();

        View bar = onlyOverlay();
        // AUTO_SPEAKER switched the speaker on when the bar was drawn.
        assertTrue(audio.isSpeakerphoneOn());
        // COMPACT_MODE was read for this incoming call, so the row starts hidden.
        assertEquals(View.GONE, bar.findViewById(R.id.bar_buttons).getVisibility());
        bar.findViewById(R.id.bar_toggle).performClick();
        assertEquals(View.VISIBLE, bar.findViewById(R.id.bar_buttons).getVisibility());
        bar.findViewById(R.id.speaker).performClick();
        assertFalse(audio.isSpeakerphoneOn());
        bar.findViewById(R.id.end_call).performClick();
        assertEquals(Collections.singletonList("end"), RecordingTelecom.calls);

        callState(TelephonyManager.CALL_STATE_IDLE);
        // Going idle removes every overlay.
        assertTrue(overlay().isEmpty());
    }

    @Test
    public void outgoingCallShowsTheCompactBarAndStoresTheCallTask() {
        UserData.setOption(app, UserData.OptionType.OUTGOING_CALL, true);
        onTop("com.android.incallui/.InCallActivity", 9);
        // The broadcast reaches the outgoing-call receiver registered while the service runs.
        // Idling runs that receiver, but no bar is drawn yet.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
        ShadowLooper.idleMainLooper();
        assertTrue(overlay().isEmpty());

        // Advancing the main looper's clock by 1500 ms runs the delayed work that draws the bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // The outgoing bar is compact even though COMPACT_MODE was never set in this test.
        assertEquals(View.GONE, onlyOverlay().findViewById(R.id.bar_buttons).getVisibility());
        assertEquals(9, PhoneStateListenerSingleton.callTask.id);
    }
}
