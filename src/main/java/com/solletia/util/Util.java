/*
 * Stateless static helpers: date formatting in the device locale, drawable look-up by resource
 * name, a reachability probe over HTTP and a log line with the server's update flag.
 */
package com.solletia.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers shared by the screens.
 */
public class Util {

    private static final String TAG = "Util";

    /**
     * "dd/MM HH:mm", or with the year as well when withYear is set.
     */
    public static String getShortDate(long timestamp, boolean withYear) {
        // A new SimpleDateFormat is made per call, since that class is not thread-safe. With
        // withYear false, 14:07 on 5 March in the default time zone gives 05/03 14:07.
        return new SimpleDateFormat(withYear ? "dd/MM/yyyy HH:mm" : "dd/MM HH:mm", Locale.getDefault()).format(new Date(timestamp));
    }

    /**
     * The app's drawable of that name, or null when there is none.
     */
    public static Drawable getDrawableByName(Context context, String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        // getIdentifier returns 0 when the package has no drawable of that name, and that 0 is
        // mapped to null.
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return id == 0 ? null : ContextCompat.getDrawable(context, id);
    }

    public static boolean isUrlReachable(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(3000);
            // Only a 200 answer to the HEAD request counts, so a redirect, a 204 or an error code
            // gives false. Any exception also gives false, including a bad URL or a connect that
            // takes longer than 3 seconds.
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Updates are announced by the server in the UPDATE_AVAILABLE config; nothing is fetched here.
     */
    public static void checkForUpdate(Context context, boolean manual) {
        Log.d(TAG, "update available: " + DbUtil.getDbUtil().getBoolConfig("UPDATE_AVAILABLE"));
    }
}
