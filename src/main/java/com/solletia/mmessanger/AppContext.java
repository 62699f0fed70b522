/*
 * Keeps one application-wide instance, set in onCreate, that the static helpers read, so
 * getInstance and getAppContext work only after the platform has created the application. It also
 * builds pieces that other classes reuse: the flavour-named settings file, a restart into a fresh
 * task, location requests that take their intervals from Parameter, and a start of ServiceSMAP.
 * That start happens only when no service instance is live and the stored login flag is set.
 */
package com.solletia.mmessanger;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.android.gms.location.LocationRequest;
import com.solletia.service.tcp.Parameter;
import com.solletia.service.tcp.TCPConnectionManager;
import com.solletia.util.DbUtil;

/**
 * The application: reachable from anywhere through getInstance(), it holds the user's settings
 * and starts the connection service when a logged-in user comes back.
 */
public class AppContext extends Application {

    /** When set, the screens cannot be captured. */
    public static boolean SECURE_FLAG_ENABLED = false;
    /** Set while the user leaves the app alone; the alert screen then shows the most urgent task. */
    public static volatile boolean IS_IDLE = false;

    /**
     * Assigned once in onCreate and null until then, so getAppContext throws if it is called
     * earlier.
     */
    private static AppContext instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static AppContext getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    /**
     * The user's settings (serverIp, serverPort, userName, password, targetSystem, alwaysEmergency,
     * termsAndConditions), kept per app flavour.
     */
    public SharedPreferences getAppTypeSharedPreferences() {
        // Private mode, so only this app can read the file.
        return getSharedPreferences(getAppTypeSharedPreferencesName(), MODE_PRIVATE);
    }

    public static String getAppTypeSharedPreferencesName() {
        // The build flavour name doubles as the file name, so each flavour keeps its own separate
        // set of settings.
        return BuildConfig.FLAVOR;
    }

    /**
     * Back to MainActivity in a fresh task.
     */
    public void restartApp() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TASK removes the existing task's activities, and it works only together with
        // NEW_TASK, which a start from the application context needs anyway.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * A high-accuracy request that asks for the given number of updates.
     */
    public LocationRequest createLocationRequest(int numUpdates) {
        return LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(Parameter.UPDATE_INTERVAL)
                .setFastestInterval(Parameter.FASTEST_UPDATE_INTERVAL)
                .setNumUpdates(numUpdates);
    }

    /**
     * Starts the connection service when it is not running and the user is logged in.
     */
    public void autoStartForegroundServiceIfRequired() {
        // ServiceSMAP.getService is non-null only between the service's onCreate and onDestroy, so
        // the start is skipped while an instance lives.
        if (ServiceSMAP.getService() == null && DbUtil.getDbUtil().getBoolConfig(Parameter.WAS_LOGGED_IN_BEFORE)) {
            Intent intent = new Intent(this, ServiceSMAP.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O a background start must go through startForegroundService, and
                // ServiceSMAP answers it by calling startForeground in its onCreate.
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
    }

    /**
     * Answers a pre-alert push: tells the server that this device is up.
     */
    public void respondToPreAlert() {
        TCPConnectionManager.getTcpManager().sendMsg_preAlertResponse();
    }
}
