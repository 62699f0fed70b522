/*
 * Receives Firebase Cloud Messaging pushes and token refreshes. onMessageReceived passes the
 * sender and data map to parseMessage, which drops empty payloads and any message that arrives
 * while logged out. It then answers a prealert flag and, only when an mpriority field is present,
 * posts a notification through sendNotification and starts MediaPlayerService. sendNotification
 * wakes the screen if it is off, builds the notification with ServiceSMAP helpers and posts it
 * under the shared notificationID. onNewToken stores each new token under CLOUD_ID_KEY and resends
 * device info when logged in.
 */
package com.solletia.service.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.solletia.mmessanger.AppContext;
import com.solletia.mmessanger.ServiceSMAP;
import com.solletia.service.MediaPlayerService;
import com.solletia.service.tcp.Parameter;
import com.solletia.service.tcp.TCPConnectionManager;
import com.solletia.util.DbUtil;

import java.util.Map;

public class MyFcmListenerService extends FirebaseMessagingService {

    public static final String TAG = "Firebase notif";


    public MyFcmListenerService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG,"onMessageReceived");
        parseMessage(message.getFrom(),
                message.getData());
    }






    /**
     * messageData is a raw Map, so values are cast to String; a non-String value under "message"
     * or "mpriority" throws ClassCastException.
     */
    private void parseMessage(String from, Map messageData){

        Log.d(TAG,"parsing message ");

        if (messageData == null || messageData.isEmpty() || ServiceSMAP.getLoginState() == ServiceSMAP.LoginState.LOGGED_OUT) {
            return;
        }

            AppContext.getInstance().autoStartForegroundServiceIfRequired();

            String message = (String) messageData.get("message");
            String priority = (String) messageData.get("mpriority");

            // Putting the literal first makes a missing prealert key count as false instead of
            // throwing; only the exact lowercase "true" matches.
            boolean isPrealert = "true".equals(messageData.get("prealert"));
            if (isPrealert) {
                Log.d(TAG,"we have prealert and the timestamp is " + messageData.get("timestamp"));

                AppContext.getInstance().respondToPreAlert();

            }

            // Without mpriority nothing is shown or played, even if message is set; the prealert
            // reply above still runs. mpriority must be a decimal integer string, so "2" gives
            // MSG_PRIORITY_HIGH and a non-numeric value makes parseInt throw
            // NumberFormatException.
            if(priority != null) {
                int p = Integer.parseInt(priority);
                boolean isEmergency = AppContext.getInstance().getAppTypeSharedPreferences().getBoolean("alwaysEmergency", false);
                // The alwaysEmergency preference replaces whatever priority arrived with
                // MSG_PRIORITY_EMERGENCY.
                if(isEmergency) p = Parameter.MSG_PRIORITY_EMERGENCY;

                sendNotification(message, p);
                Intent sessionService = new Intent(this, MediaPlayerService.class);
                // the night mode flag is read but does not prevent the media service from starting
                DbUtil.getDbUtil().getBoolConfig(Parameter.NIGHT_MODE);
                startService(sessionService);

                Log.i(TAG, "Received: " + messageData.toString());
            }

    }



    private void sendNotification(String message, int priority) {
        Log.d(TAG,"sendNotif " + message + " p " + priority);
        PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);

        boolean screenOn = powerManager.isInteractive();
        Log.i(TAG, "screen on................................." + screenOn);
        // Wake locks are taken only when the screen is off; each acquire has a 10000 ms timeout,
        // so both locks lapse after ten seconds.
        if (!screenOn)
        {
            // full wake lock that turns the screen on and keeps it on briefly after release
            int on_flags = PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE;
            PowerManager.WakeLock wl = powerManager.newWakeLock(on_flags,"Workflow:MyLock");
            wl.acquire(10000);
            PowerManager.WakeLock wl_cpu = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"Workflow:MyCpuLock");
            wl_cpu.acquire(10000);
        }

        ServiceSMAP.registerNotificationChannel(this);

        Notification notification = ServiceSMAP.buildNotification(ServiceSMAP.configureBaseNotificationBuilder(this, priority)
                .setContentTitle("New Message")
                .setContentText(message)
                .setContentIntent(ServiceSMAP.generateNotificationContentIntent(this)), true);

        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under one fixed id means each new message replaces the earlier notification with
        // that id instead of adding another.
        notificationManager.notify(ServiceSMAP.notificationID, notification);
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        // The token is stored before the login check, so it is kept even while logged out.
        DbUtil.getDbUtil().setConfig(Parameter.CLOUD_ID_KEY,token);

        if (ServiceSMAP.getLoginState() == ServiceSMAP.LoginState.LOGGED_IN) {
            //send device info
            TCPConnectionManager.getTcpManager().sendMsg_deviceInfo();
        }
    }
}
