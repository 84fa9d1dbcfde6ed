/*
 * Settings screen. The action-bar switch turns detection on or off and stores SERVICE_ON, and the
 * list shows the option checkboxes through OptionsItemsArrayAdapter. Buttons open the store
 * listing, a support email, the About screen, the SMS text dialog and a reset of all options. A
 * banner ad and an interstitial are requested in onCreate; the interstitial is shown, once loaded,
 * on start, on About and on each back press. Back must be pressed twice within the interval to
 * leave, and onRestart replaces the activity with a fresh instance.
 */
package com.mirerix;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;

public class SettingsActivity extends Activity {
    /**
     * Holds the activity itself; it serves as the Context for UserData and Utils calls, including
     * inside the listeners.
     */
    private Context context = this;
    private Switch onOff;

    private ListView lv;
    private OptionsItemsArrayAdapter adapter;
    private Toast toast;
    /**
     * Compared with System.nanoTime differences, so it is in nanoseconds, about 1.44 seconds.
     */
    private static final long DOUBLE_PRESS_INTERVAL = 1442268014;
    private long lastPressTime;
    AdView mAdView;
    AdRequest adRequest;
    private InterstitialAd interstitial;





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        setContentView(R.layout.activity_settings);
        ActionBar bar = getActionBar();
        bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#222222")));

        // Loaded once here; displayInterstitial does nothing until loading finishes, so earlier
        // calls show no ad.
        interstitial = new InterstitialAd(this);

        interstitial.setAdUnitId("YOUR_AD_UNIT_ID");
        AdRequest adRequestInterstitial = new AdRequest.Builder().build();
        interstitial.loadAd(adRequestInterstitial);



        mAdView = (AdView) findViewById(R.id.adView);
        adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        Utils.CancelNotification(context);

        final Button rateUsButton = (Button) findViewById(R.id.rate);
        rateUsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // Opens this app's store listing, built from getPackageName(), in whatever app
                // handles ACTION_VIEW.
                i.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                startActivity(i);

            }
        });
        final Button contactUsButton = (Button) findViewById(R.id.contact_us);
        contactUsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.sendEmail(context, "support@mail.example", "From MireRix", "");


            }
        });

        final Button aboutButton = (Button) findViewById(R.id.about);
        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(SettingsActivity.this, ActivityAbout.class);
                startActivity(intent);
                displayInterstitial();

            }
        });

        Button setSms = (Button) findViewById(R.id.buttonChangeSms);
        setSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Utils.smsDialog(context, "MireRix", true);
            }
        });


        lv = (ListView) findViewById(R.id.listView1);

        // The array order must follow OptionType, because the adapter maps row i to
        // OptionType.get(i).
        String[] optionsList = getResources().getStringArray(R.array.SettingsOptions);
        final ArrayList<String> listOfOptions = new ArrayList<String>();
        listOfOptions.addAll(Arrays.asList(optionsList));

        adapter = new OptionsItemsArrayAdapter(SettingsActivity.this, R.layout.list_item, listOfOptions);
        lv.setAdapter(adapter);

        Utils.setListViewHeightBasedOnChildren(lv);



        Button restoreDefaults = (Button) findViewById(R.id.restore_defaults);

        restoreDefaults.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Six entries, one for each option before SERVICE_ON, so row i gets defaultOpts[i]
                // and the service flag is left alone.
                boolean[] defaultOpts = {false, false, false, false, false,false};

                for (int i = 0; i < adapter.getCount(); i++)
                    UserData.setOption(context, UserData.OptionType.get(i), defaultOpts[i]);
                adapter.notifyDataSetChanged();


            }
        });



    }

    @Override
    public void onBackPressed() {
        displayInterstitial();
        // Example: presses 1.0 s apart differ by 1,000,000,000 ns, within the interval, so the
        // activity finishes; presses 2.0 s apart show the toast again. The previous toast is
        // cancelled first so toasts do not queue up.
        long pressTime = System.nanoTime();
        if (pressTime - lastPressTime <= DOUBLE_PRESS_INTERVAL)
            finish();
        else {
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(this, R.string.double_click, Toast.LENGTH_SHORT);
            toast.show();
        }
        lastPressTime = pressTime;


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        onOff = (Switch) menu.findItem(R.id.enableSreviceToggle).getActionView();
        onOff.setPadding(0,0,15,0);

        // The switch is set from whether the service is running before its listener is attached,
        // so this neither stores SERVICE_ON nor toggles detection.
        onOff.setChecked(Utils.isMyServiceRunning(context));

        Boolean userState = UserData.getOption(context, UserData.OptionType.SERVICE_ON);
        Boolean buttonState = onOff.isChecked();

        // Both values are boxed through Boolean.valueOf, which returns the shared TRUE and FALSE
        // objects, so != compares values. The flag only changes when it is stored true while the
        // service is not running; it then becomes false.
        if (userState != buttonState) {
            UserData.setOption(context, UserData.OptionType.SERVICE_ON, false);
        }

        onOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override

            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                UserData.setOption(context, UserData.OptionType.SERVICE_ON, isChecked);
                Utils.setDetectEnabled(isChecked, context);
                // Redraws the option rows so their grey-out follows the new SERVICE_ON.
                adapter.notifyDataSetChanged();

            }
        });

        return true;
    }


    @Override
    protected void onRestart() {
        super.onRestart();

        // Finishes and restarts itself with its own intent and no transition animation, so coming
        // back always runs onCreate and onCreateOptionsMenu again.
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();

        overridePendingTransition(0, 0);
        startActivity(intent);

    }
    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }



    @Override
    public void onResume() {
        super.onResume();


    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with activityStop in onStop.
        EasyTracker.getInstance(context).activityStart(this);
        displayInterstitial();
    }

    @Override
    public void onStop() {
        super.onStop();

        EasyTracker.getInstance(context).activityStop(this);
    }



    /**
     * Runs Utils.reportBug off the main thread, then shows the toast on the main thread in
     * onPostExecute.
     */
    private class SenderTask extends AsyncTask<String, Void, Void> {

        @Override

        protected Void doInBackground(String... uri) {


            Utils.reportBug(context);


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(SettingsActivity.this, "Bug report sent", Toast.LENGTH_SHORT);
            toast.show();
            super.onPostExecute(result);
        }


    }


}
