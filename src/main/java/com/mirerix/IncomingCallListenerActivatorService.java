package com.mirerix;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Foreground service that keeps the call-state listener and the outgoing-call receiver registered
 * while it runs.
 */
public class IncomingCallListenerActivatorService extends Service {


    /**
     * Replaced on every start command, after the one before is unregistered. onDestroy unregisters
     * whatever instance is stored here.
     */
    public static OutgoingCallReceiver outgoingReceiver;
    private String TAG = "IncomingCallListenerActivatorService";
    private Context context;
    private PhoneStateListenerSingleton phoneListener;
    private static TelephonyManager telephony;


    public IncomingCallListenerActivatorService() {
    }

    @Override
    public void onCreate() {
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);
        // On a repeated start, the receiver that the previous start registered goes first.
        if (context != null) {
            context.unregisterReceiver(outgoingReceiver);
        }
        this.context = this;
        // The singleton gives back the same listener each time, so repeated starts re-register one
        // object.
        this.phoneListener = PhoneStateListenerSingleton.getInstance(context);
        outgoingReceiver = new OutgoingCallReceiver();

        telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        //register to listen call state
        telephony.listen(phoneListener, phoneListener.LISTEN_CALL_STATE);
        //register to listen outgoing call
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL);
        context.registerReceiver(outgoingReceiver, intentFilter);



        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        CharSequence msg = "service running";
        Intent notificationIntent = new Intent(this,SettingsActivity.class);

        Notification notification;
        if (currentapiVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN) {

            NotificationCompat.Builder mBuilder = Utils.createNotificationListBuilder(this,notificationIntent,R.drawable.ic_lnch_hdpi,"MireRix", msg, false, false);
            notification = mBuilder.build();

        }
        else {

           notification = Utils.createNotificationICS(this,notificationIntent,R.drawable.ic_lnch_hdpi,"MireRix", msg, false, false);
        }



        // startId is at least 1, which meets startForeground's non-zero id requirement.
        startForeground(startId, notification);


      // If the process is killed, the system restarts the service and delivers the last intent
      // again.
      return START_REDELIVER_INTENT;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The foreground notification's id is startId, which is 1 on the first start: it goes
        // first, so that removing it does not take the "killed" notification (id 1) along.
        stopForeground(true);
        // Relies on onStartCommand having set context.
        telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telephony.listen(phoneListener, phoneListener.LISTEN_NONE);
        Log.v("onDestroy",Boolean.toString(UserData.getOption(context,UserData.OptionType.SERVICE_ON)));
        // The settings switch clears SERVICE_ON before stopping the service. A true value here
        // therefore means the stop did not come from that switch, and the user is notified.
        if (UserData.getOption(getApplicationContext(), UserData.OptionType.SERVICE_ON)) {
            String msg = getString(R.string.service_killed);
            Intent notificationIntent = new Intent(context, SettingsActivity.class);
            Utils.sendNotification(context, notificationIntent, R.drawable.ic_launcher_ver2_x_f, "MireRix", msg,1);
        }

        context.unregisterReceiver(outgoingReceiver);



    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
