/*
 * Dispatches the three system screen broadcasts to empty hook methods that a subclass overrides;
 * any other action is ignored.
 */
package com.solletia.mmessanger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Turns the system's screen-on, screen-off and user-present broadcasts into calls that a screen
 * overrides.
 */
public class ScreenReceiver extends BroadcastReceiver {

    /**
     * Screen-on and screen-off broadcasts are delivered only to receivers registered at runtime,
     * so this filter is meant for registerReceiver.
     */
    public static IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            onScreenOn();
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            onScreenOff();
        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            onUserPresent();
        }
    }

    public void onScreenOn() {
    }

    public void onScreenOff() {
    }

    public void onUserPresent() {
    }
}
