/*
 * Launcher screen that shows the app name in large centered text. After SPLASH_DURATION
 * milliseconds it starts SettingsActivity and finishes itself, so pressing Back from the settings
 * does not return to the splash.
 */
package com.mirerix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The launcher activity: shows the app's name briefly, then opens SettingsActivity.
 */
public class SplashScreen extends Activity {

    /**
     * In milliseconds, so 1500 is one and a half seconds.
     */
    private static final int SPLASH_DURATION = 1500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView name = new TextView(this);
        name.setText(R.string.app_name);
        name.setTextSize(32);
        name.setGravity(Gravity.CENTER);
        setContentView(name);

        // new Handler() binds to the looper of the thread running onCreate, which is the main
        // thread, so the runnable later runs there.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SplashScreen.this, SettingsActivity.class));
                // Finishing removes the splash from the back stack once the settings screen has
                // been started.
                finish();
            }
        }, SPLASH_DURATION);
    }
}
