/*
 * Counts the app's resumed activities through Activity lifecycle callbacks registered on the
 * Application, so any code can ask whether one is on screen. init must run with the Application
 * before the count means anything. get does the same, so either call registers the one shared
 * tracker.
 */
package com.solletia.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tracks whether an activity of the app is resumed, i.e. whether the app is in the foreground.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

    private static Foreground instance;
    private int resumed;

    /**
     * Registers the tracker once; later calls return the same one.
     */
    public static synchronized Foreground init(Application application) {
        if (instance == null) {
            instance = new Foreground();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public static Foreground get(Application application) {
        return init(application);
    }

    public boolean isForeground() {
        return resumed > 0;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumed++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Clamped at zero. If tracking begins while an activity is already resumed, its pause
        // arrives without a matching resume, so the count stays 0 instead of going to -1, and the
        // next resume brings it to 1.
        resumed = Math.max(0, resumed - 1);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
