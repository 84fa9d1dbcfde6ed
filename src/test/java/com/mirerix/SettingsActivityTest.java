/*
 * Robolectric tests drive SettingsActivity through its real views, then check what it stores
 * through UserData and what it asks the host to start, stop or show. Each test builds a fresh
 * activity with open(). Tests that need a running service call serviceRunning() before open(), so
 * that state is in place while the activity is being set up. Rows come straight from the list's
 * adapter, so tick and row act on views bound for that position.
 */
package com.mirerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Set before each test; activity is set only once a test calls open().
     */
    private Application app;
    private SettingsActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private void open() {
        // setup() runs the activity through creation to a resumed, visible state, so its list and
        // buttons can be clicked at once.
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * As the host: the service is running and stored as on.
     */
    private void serviceRunning() {
        // Arranges two things: the host's running-service list holds just this one service, and
        // the stored SERVICE_ON option is true.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, IncomingCallListenerActivatorService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        UserData.setOption(app, UserData.OptionType.SERVICE_ON, true);
    }

    private View row(int position) {
        ListView list = (ListView) activity.findViewById(R.id.listView1);
        // Passing a null convertView makes the adapter build a new row on every call, so a row
        // fetched after a click shows the state at that moment rather than a stale view.
        return list.getAdapter().getView(position, null, list);
    }

    private void tick(int position) {
        row(position).findViewById(R.id.item_checkBox).performClick();
    }

    private String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void serviceSwitchStartsAndStopsTheService() {
        open();
        // StartApp.views searches in layout order, so index 0 is the first Switch on the screen.
        Switch onOff = StartApp.views(activity.getWindow().getDecorView(), Switch.class).get(0);
        // While the service is off, row 0's text is grey; the test checks that the colour changes
        // once the switch is on.
        assertEquals(Color.GRAY, ((TextView) row(0).findViewById(R.id.item_text)).getCurrentTextColor());

        onOff.setChecked(true);
        assertTrue(UserData.getOption(app, UserData.OptionType.SERVICE_ON));
        // getNextStartedService removes the oldest recorded start, and that same intent is used
        // below to build the service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(IncomingCallListenerActivatorService.class.getName(), started.getComponent().getClassName());
        assertTrue(((TextView) row(0).findViewById(R.id.item_text)).getCurrentTextColor() != Color.GRAY);

        // create() and then startCommand with flags 0 and start id 1 run the service as the host
        // would, so it posts its foreground notification.
        ServiceController<IncomingCallListenerActivatorService> service = Robolectric.buildService(IncomingCallListenerActivatorService.class, started).create().startCommand(0, 1);
        assertEquals("service running", shadowOf(shadowOf(service.get()).getLastForegroundNotification()).getContentText());

        onOff.setChecked(false);
        assertFalse(UserData.getOption(app, UserData.OptionType.SERVICE_ON));
        assertEquals(started.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        service.destroy();
        // After stop and destroy, nothing remains under notification id 1.
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));
    }

    @Test
    public void optionRowsStoreTheirOption() {
        serviceRunning();
        open();
        // In these tests, row 0 stores AUTO_SPEAKER, row 3 SEND_SMS and row 5 REMIND_MISSED.
        tick(0);
        assertTrue(UserData.getOption(app, UserData.OptionType.AUTO_SPEAKER));

        tick(3);
        assertTrue(UserData.getOption(app, UserData.OptionType.SEND_SMS));
        assertEquals(app.getString(R.string.just_for_cell), latestDialogMessage());

        // Ticking row 4 disables and clears row 3's box on screen, yet the stored SEND_SMS stays
        // true.
        tick(4);
        CheckBox sms = (CheckBox) row(3).findViewById(R.id.item_checkBox);
        assertFalse(sms.isEnabled());
        assertFalse(sms.isChecked());
        assertTrue(UserData.getOption(app, UserData.OptionType.SEND_SMS));
    }

    @Test
    public void optionTickedWithServiceOffWarnsAndIsStored() {
        open();
        // No serviceRunning() here, so the service counts as off. The tick shows the no_on warning
        // but is still stored.
        tick(5);
        assertEquals(app.getString(R.string.no_on), latestDialogMessage());
        assertTrue(UserData.getOption(app, UserData.OptionType.REMIND_MISSED));
    }

    @Test
    public void restoreDefaultsClearsTheSixOptions() {
        // Every option is set, including SERVICE_ON, so the test can show that restoring defaults
        // leaves that one alone.
        for (UserData.OptionType option : UserData.OptionType.values()) {
            UserData.setOption(app, option, true);
        }
        serviceRunning();
        open();
        activity.findViewById(R.id.restore_defaults).performClick();
        // OptionType.get(0) through get(5) are the six list options, all cleared by the restore
        // button.
        for (int i = 0; i < 6; i++) {
            assertFalse(UserData.getOption(app, UserData.OptionType.get(i)));
        }
        assertTrue(UserData.getOption(app, UserData.OptionType.SERVICE_ON));
    }

    @Test
    public void smsDialogShowsAndSavesTheText() {
        open();
        activity.findViewById(R.id.buttonChangeSms).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText text = StartApp.views(dialog.getWindow().getDecorView(), EditText.class).get(0);
        assertEquals("Call you later. Sorry!", text.getText().toString());

        text.setText("In a meeting");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button queued on the main looper before the stored text is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("In a meeting", UserData.getText(app, Utils.SMS_TEXT_KEY));
    }

    @Test
    public void rateContactAndAboutOpenTheirScreens() {
        open();
        activity.findViewById(R.id.rate).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.mirerix", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.contact_us).performClick();
        // The started intent wraps the mail intent in its EXTRA_INTENT extra, so the address and
        // subject are read from the inner one.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@mail.example", email.getDataString());
        assertEquals("From MireRix", email.getStringExtra(Intent.EXTRA_SUBJECT));

        activity.findViewById(R.id.about).performClick();
        assertEquals(ActivityAbout.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void secondBackPressWithinTheIntervalCloses() {
        open();
        // The host's clock has run since boot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The first press only shows the double_click toast; a second press soon after finishes
        // the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(app.getString(R.string.double_click), ShadowToast.getTextOfLatestToast());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
