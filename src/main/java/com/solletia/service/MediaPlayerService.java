/*
 * Plays the device's default notification sound once, then stops the service when the sound ends
 * or can't be loaded. A start that arrives while a player exists only returns, so overlapping
 * starts never restart the sound; onDestroy is the one place the player is released.
 */
package com.solletia.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.IBinder;
import android.util.Log;

/**
 * Plays the alert tone for a new message once, then stops itself.
 */
public class MediaPlayerService extends Service {

    private static final String TAG = "MediaPlayerService";
    private MediaPlayer mediaPlayer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (mediaPlayer == null) {
                Log.w(TAG, "no alert tone on this device");
                stopSelf();
                return START_NOT_STICKY;
            }
            mediaPlayer.setOnCompletionListener(mp -> stopSelf());
            mediaPlayer.start();
        }
        // START_NOT_STICKY means that if the process is killed mid-tone, the system does not
        // recreate the service to play it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
