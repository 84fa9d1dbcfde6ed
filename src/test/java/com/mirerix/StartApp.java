/*
 * Launches the app as the launcher does and follows it from the splash screen to the settings
 * screen, asserting each step. It then prints the settings title, switch state, list rows and
 * plain buttons. The launch intent and the splash's next intent both go through start(), so each
 * becomes a fully set-up activity. SettingsActivityTest also uses views() to find switches and
 * text fields.
 */
package com.mirerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: does the host's part as when the launcher icon is tapped, then prints the screen
 * the app shows. It asserts the way there, so it is also the launch job's test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void launcherOpensSettingsThroughSplash() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity splash = start(launch);
        assertEquals(SplashScreen.class, splash.getClass());

        // Moves the main-looper clock on two seconds so the splash's delayed work runs. The splash
        // is then finishing and has started its next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(splash.isFinishing());
        Activity settings = start(shadowOf(splash).getNextStartedActivity());
        assertEquals(SettingsActivity.class, settings.getClass());

        ListView list = (ListView) settings.findViewById(R.id.listView1);
        // The settings list shows six option rows, the same six that SettingsActivityTest ticks.
        assertEquals(6, list.getAdapter().getCount());

        System.out.println("Screen: " + settings.getClass().getSimpleName() + " (" + settings.getTitle() + ")");
        Switch service = views(settings.getWindow().getDecorView(), Switch.class).get(0);
        System.out.println("Service switch: " + (service.isChecked() ? "on" : "off"));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            CheckBox tick = (CheckBox) row.findViewById(R.id.item_checkBox);
            System.out.println("[" + (tick.isChecked() ? "x" : " ") + "] " + ((TextView) row.findViewById(R.id.item_text)).getText());
        }
        for (Button button : views(settings.findViewById(android.R.id.content), Button.class)) {
            // Switch and CheckBox are subclasses of CompoundButton, which extends Button, so this
            // filter leaves only plain buttons.
            if (!(button instanceof CompoundButton)) {
                System.out.println("Button: " + button.getText());
            }
        }
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // Needs an explicit component. asSubclass throws ClassCastException if the named class is
        // not an Activity. The intent is passed on so the activity can read it through getIntent.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The views of the given type below root, in layout order.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        // Pre-order, depth-first: the root is checked before its children, and a matching
        // ViewGroup still has its children searched. So get(0) is the first match on the screen.
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(views(group.getChildAt(i), type));
            }
        }
        return found;
    }
}
