/*
 * When the OUTGOING_CALL option is on, each broadcast schedules work 1.5 seconds later on a
 * Handler bound to the looper of the thread running onReceive. That work switches the views to
 * compact mode and shows the call control bar. It then checks the front task for up to one second
 * and stores the first in-call task found in PhoneStateListenerSingleton.callTask. The option is
 * read when the broadcast arrives, not when the delayed work runs.
 */
package com.mirerix;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

public class OutgoingCallReceiver extends BroadcastReceiver {

    private String TAG = "OutgoingCallReceiver";
    private static final int DELAY_DURATION = 1500;


    public OutgoingCallReceiver() {
    }

    @Override
    public void onReceive(final Context context, Intent intent) {


            boolean outgoingCall = UserData.getOption(context, UserData.OptionType.OUTGOING_CALL);
            if (outgoingCall) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ViewsManagerSingleton viewsManager = ViewsManagerSingleton.getInstance(context);
                        viewsManager.compacted_mode_current_state = true;
                        viewsManager.displayCallControlBar(true);
                        long startTime = System.currentTimeMillis();

                        // The do-while checks at least once; if no in-call screen appears within
                        // one second, callTask keeps its old value.
                        do {
                            ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                            ActivityManager.RunningTaskInfo runningTask = mActivityManager.getRunningTasks(1).get(0);

                            if (runningTask.topActivity.flattenToShortString().contains("InCallActivity") || runningTask.topActivity.flattenToShortString().contains("InCallScreen") || runningTask.topActivity.flattenToShortString().toLowerCase().contains("incallui")) {
                                PhoneStateListenerSingleton.callTask = runningTask;
                                Log.v(TAG + " found ", runningTask.topActivity.flattenToShortString());
                                return;

                            }
                        } while (System.currentTimeMillis() - startTime <= 1000);
                    }
                }, DELAY_DURATION);
            }


    }


}
