/*
 * Posts notification id 0 with the restart text on any broadcast it receives, without checking the
 * action; tapping it opens SplashScreen.
 */
package com.mirerix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent notificationIntent = new Intent(context,SplashScreen.class);
        Utils.sendNotification(context, notificationIntent, R.drawable.ic_launcher_ver2_x_f, "MireRix", context.getString(R.string.restart_text),0);

    }
}
