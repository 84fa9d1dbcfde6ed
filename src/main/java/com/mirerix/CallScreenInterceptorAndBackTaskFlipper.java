/*
 * Runs on the IntentService worker thread, handling one intent at a time. It reads the task that
 * was in front when a call rang. It then keeps checking the front task until an in-call screen is
 * on top or 2.5 seconds pass. On a match it moves the saved task back in front and broadcasts the
 * in-call task; on timeout it sends nothing.
 */
package com.mirerix;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CallScreenInterceptorAndBackTaskFlipper extends IntentService {

    /**
     * Action of the result broadcast; PhoneStateListenerSingleton listens for it with
     * CATEGORY_DEFAULT, which sendResultToPhoneListener adds to the intent.
     */
    public static final String ACTION_RESULT = "com.mirerix.result";
    private static final String TAG = "StockCallInterceptor";


    public CallScreenInterceptorAndBackTaskFlipper() {
        super("CallScreenInterceptorAndBackTaskFlipper");

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.v(TAG,"onHandleIntent");
        // The "currentTask" extra is put by PhoneStateListenerSingleton.fireCallScreenInterceptor;
        // an intent with no extras makes getExtras() return null and this line throw.
        ActivityManager.RunningTaskInfo currentTask = intent.getExtras().getParcelable("currentTask");

        boolean polling = true;
        long startTime = System.currentTimeMillis();
        ActivityManager mActivityManager;

         mActivityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

        // Poll until the stock in-call screen is on top, then bring the previous task back to front
        while (polling) {

            ActivityManager.RunningTaskInfo runningTask = mActivityManager.getRunningTasks(1).get(0);

            // The third test lower-cases the name first, so "InCallUI" in any casing matches.
            if (runningTask.topActivity.flattenToShortString().contains("InCallScreen") || runningTask.topActivity.flattenToShortString().contains("InCallActivity") || runningTask.topActivity.flattenToShortString().toLowerCase().contains("incallui")) {
                Log.v("RUUNING TASK", runningTask.topActivity.flattenToShortString());
                polling = false;
                mActivityManager.moveTaskToFront(currentTask.id, ActivityManager.MOVE_TASK_NO_USER_ACTION);
                sendResultToPhoneListener(runningTask);


            }


            // 2.5 seconds timeout
            if ((System.currentTimeMillis() - startTime) > 2500) {
                polling = false;
            }
        }

    }


    private void sendResultToPhoneListener(ActivityManager.RunningTaskInfo task) {

            Intent intentUpdate = new Intent();
            intentUpdate.setAction(ACTION_RESULT);
            intentUpdate.addCategory(Intent.CATEGORY_DEFAULT);
            intentUpdate.putExtra("callTask", task);
            sendBroadcast(intentUpdate);


    }


}
