/*
 * Reacts to call state changes as one shared listener instance. On ringing it saves the front task
 * in currentTask. It then starts CallScreenInterceptorAndBackTaskFlipper and shows the call
 * dialog, but only if the screen is on and unlocked, the front app is neither the home screen nor
 * an in-call screen, and no outgoing call is active. Answering such a call clears the views, shows
 * the control bar and starts the interceptor again; going idle clears the views and resets the
 * flags. Each interceptor start registers InterceptorReceiver, which stores the returned in-call
 * task in the static callTask and unregisters itself.
 */
package com.mirerix;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.List;

public class PhoneStateListenerSingleton extends PhoneStateListener {

    private Context appContext;
    /**
     * Written on every RINGING, whether or not the call is intercepted, and passed to the
     * interceptor as the task to bring back.
     */
    public static ActivityManager.RunningTaskInfo currentTask;
    /**
     * Set both by InterceptorReceiver and by OutgoingCallReceiver.
     */
    public static ActivityManager.RunningTaskInfo callTask;
    /**
     * True only once a ring was intercepted; OFFHOOK repeats the interception only then, and IDLE
     * clears it.
     */
    private boolean phoneRinged;
    private int callCounter;
    private ViewsManagerSingleton viewsManager;
    public static int notificationId = 2;
    private boolean outgoingCall;
    private static PhoneStateListenerSingleton ourInstance = null;
    private static String TAG  = "PhoneStateListenerSingleton";

    private InterceptorReceiver callTaskReceiver;


    /**
     * Only the context from the first call is kept; later calls return the same instance whatever
     * context they pass.
     */
    public static PhoneStateListenerSingleton getInstance(Context context) {
        if (ourInstance == null) {
            Log.v(TAG,"getInstance");
            ourInstance = new PhoneStateListenerSingleton(context);
        }
        return ourInstance;
    }

    private PhoneStateListenerSingleton(Context context) {

        Log.v(TAG,"constructor");
        this.appContext = context;
        this.phoneRinged = false;
        this.outgoingCall=false;
        this.callCounter =0;
        this.viewsManager = ViewsManagerSingleton.getInstance(context);
        this.callTaskReceiver = new InterceptorReceiver();

    }


    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        Log.v(TAG,"onCallStateChanged");


        KeyguardManager keyguardManager = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);
        String launcherApp = Utils.getHomeScreenName(appContext);
        // Only runningTasks.get(0) is used, and only in the RINGING case.
        final List<ActivityManager.RunningTaskInfo> runningTasks = ((ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(2);


        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:

                Log.v(TAG, "onCallStateChanged IDLE");

                viewsManager.RootContainerRemoveALLViews();
                callCounter = 0;
                this.phoneRinged = false;
                outgoingCall = false;


                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Log.v(TAG, "onCallStateChanged OFFHOOK");



                // A null number on OFFHOOK is taken as an outgoing call, which blocks interception
                // of any ring until IDLE.
                if (incomingNumber == null) {
                    outgoingCall =true;

                }else  {

                    if(phoneRinged) {
                        viewsManager.RootContainerRemoveALLViews();
                        viewsManager.displayCallControlBar(false);
                        callCounter++;
                        fireCallScreenInterceptor(currentTask);
                    }
                }
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                currentTask = runningTasks.get(0);

                Log.v(TAG,"onCallStateChanged - CALL_STATE_RINGING : " + currentTask.topActivity.flattenToShortString());


                if(!keyguardManager.inKeyguardRestrictedInputMode()&&Utils.isScreenOn(appContext)&&!currentTask.topActivity.getPackageName().equals(launcherApp)&&!currentTask.topActivity.flattenToShortString().contains("InCallScreen")&&!currentTask.topActivity.flattenToShortString().contains("InCallActivity")&&!outgoingCall){

                    fireCallScreenInterceptor(currentTask);
                    // phoneRinged is passed before it is set, so the first intercepted ring passes
                    // false and later rings before IDLE pass true.
                    viewsManager.displayCallDialog(incomingNumber,this.phoneRinged);
                    this.phoneRinged = true;
                }

                break;
        }


    }



    private void fireCallScreenInterceptor(ActivityManager.RunningTaskInfo task) {

        Intent serviceIntent = new Intent(this.appContext, CallScreenInterceptorAndBackTaskFlipper.class);
        serviceIntent.putExtra("currentTask", task);
        appContext.startService(serviceIntent);

        IntentFilter intentFilter = new IntentFilter(CallScreenInterceptorAndBackTaskFlipper.ACTION_RESULT);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        appContext.registerReceiver(callTaskReceiver, intentFilter);

    }





    public class InterceptorReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {


            callTask = intent.getExtras().getParcelable("callTask");
            Log.v("InterceptorReceiver",callTask.topActivity.flattenToShortString());

            // Unregistering here lets the next fireCallScreenInterceptor register the same
            // receiver again.
            appContext.unregisterReceiver(callTaskReceiver);

        }
    }


}
