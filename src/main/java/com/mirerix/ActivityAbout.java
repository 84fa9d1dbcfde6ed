/*
 * Builds the about screen in code, with no layout file: one padded TextView holding the app name,
 * a version line and the about text. The version line formats the installed package's versionName
 * into the version string resource, and blank lines separate it from the about text.
 */
package com.mirerix;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The app's name, version and what it does.
 */
public class ActivityAbout extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup is not reported. The version argument becomes empty, so the version
            // line still shows, with nothing filled in.
            version = "";
        }
        TextView about = new TextView(this);
        // setPadding takes raw pixels, so the margin is 24 px on each side at any screen density.
        about.setPadding(24, 24, 24, 24);
        about.setText(getString(R.string.app_name) + "\n" + getString(R.string.version, version) + "\n\n" + getString(R.string.about_text));
        setContentView(about);
    }
}
