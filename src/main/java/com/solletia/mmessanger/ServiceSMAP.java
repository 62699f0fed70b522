/*
 * A foreground service that keeps the TCP connection to the server and tracks the login state. It
 * also shows task notifications, plays message audio one message at a time from a queue, and holds
 * the cloud message list. The static getService and getLoginState let other classes reach it;
 * service is set in onCreate and cleared in onDestroy. Connecting runs on its own thread, a
 * dropped link schedules a reconnect on the main looper unless shutDown has begun, and the audio
 * methods share mediaPlayer and playingMessage under the service's lock and report through local
 * broadcasts.
 */
package com.solletia.mmessanger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solletia.model.Message;
import com.solletia.service.MediaPlayerService;
import com.solletia.service.tcp.Parameter;
import com.solletia.service.tcp.TCPConnectionManager;
import com.solletia.util.DbUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The service that owns the connection to the server while a user is logged in. It also keeps
 * the notifications, the queue of message audio, and the cloud messages.
 */
public class ServiceSMAP extends Service {

    private static final String TAG = "ServiceSMAP";
    /**
     * registerNotificationChannel creates this channel with high importance, and every
     * notification built here uses it.
     */
    private static final String CHANNEL_ID = "workflow_tasks";

    /**
     * In order: MainActivity compares ordinals, the logged-in states come last.
     */
    public enum LoginState {
        LOGGED_OUT,
        NOT_CONNECTED,
        LOGGED_IN_OFFLINE,
        LOGGED_IN
    }

    /** The id of the new-message notification, which each new message replaces. */
    public static final int notificationID = 1;
    /**
     * Id of the ongoing foreground notification; the cancelled-task ids start above it.
     */
    private static final int FOREGROUND_ID = 2;

    /**
     * Volatile, so threads other than the main one see the current instance.
     */
    private static volatile ServiceSMAP service;
    /**
     * Null until first read; getLoginState then fills it from the stored login flag.
     */
    private static volatile LoginState loginState;

    /**
     * A synchronized list, and its head is the message that is playing or plays next.
     */
    private final List<Message> playQueue = Collections.synchronizedList(new ArrayList<>());
    private final ArrayList<Message> cloudMessages = new ArrayList<>();
    /**
     * Ids given to the notification manager for cancelled tasks, so
     * clearAllCancelledTaskNotifications removes exactly those.
     */
    private final ArrayList<Integer> cancelledTaskNotifications = new ArrayList<>();
    /**
     * A main-looper handler used to delay reconnect attempts.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private Message playingMessage;
    /**
     * -1 until a message plays, and setVolumeToCurrentVolume does nothing until then.
     */
    private int currentVolume = -1;
    /**
     * Set by shutDown and reset by connectToServer. connectionLost and the pending retry check it,
     * so no reconnect follows a logout.
     */
    private boolean shuttingDown;

    public static ServiceSMAP getService() {
        return service;
    }

    /**
     * On a new start of the app, a user who logged in before and did not log out is offline until
     * the connection is back.
     */
    public static LoginState getLoginState() {
        if (loginState == null) {
            // Example: after a restart with the stored flag true the state is LOGGED_IN_OFFLINE;
            // with it false the state is LOGGED_OUT.
            loginState = DbUtil.getDbUtil().getBoolConfig(Parameter.WAS_LOGGED_IN_BEFORE) ? LoginState.LOGGED_IN_OFFLINE : LoginState.LOGGED_OUT;
        }
        return loginState;
    }

    public static void setLoginState(LoginState state) {
        Log.d(TAG, "login state " + state);
        loginState = state;
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) AppContext.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as not connected.
        return info != null && info.isConnected();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerNotificationChannel(this);
        // A service started with startForegroundService must call startForeground promptly, hence
        // its place in onCreate. The notification is ongoing because alert is false.
        startForeground(FOREGROUND_ID, buildNotification(configureBaseNotificationBuilder(this, Parameter.MSG_PRIORITY_LOW)
                .setContentTitle(getString(R.string.app_name))
                .setContentIntent(generateNotificationContentIntent(this)), false));
        // Published only after the foreground call, so getService stays null until that step is
        // done.
        service = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it; the intent is not
        // used.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients use getService instead.
        return null;
    }

    @Override
    public void onDestroy() {
        // Closes the link even when the service is stopped without shutDown.
        TCPConnectionManager.getTcpManager().disconnect();
        stopPlayingAudio(true, true);
        service = null;
        super.onDestroy();
    }

    public void setCallBack(TCPConnectionManager.TCPConnectionManagerCallback callBack) {
        TCPConnectionManager.getTcpManager().setCallback(callBack);
    }

    /**
     * Connects (and so logs in) to the server of the settings, off the calling thread.
     */
    public void connectToServer() {
        // Clearing the flag lets connectionLost schedule retries again after an earlier shutDown.
        shuttingDown = false;
        // Read now on the calling thread, so the new thread connects with the settings of this
        // moment.
        String ip = MainActivity.serverIp;
        int port = MainActivity.port;
        new Thread(() -> TCPConnectionManager.getTcpManager().connect(ip, port), "tcp-connect").start();
    }

    /**
     * A user who logged in before works offline until the connection is back.
     */
    public void loadOfflineMode() {
        if (getLoginState() != LoginState.LOGGED_IN) {
            setLoginState(LoginState.LOGGED_IN_OFFLINE);
        }
    }

    /**
     * The connection dropped: a logged-in user goes offline and it is tried again later.
     */
    public void connectionLost() {
        // No retry after a logout, or when no user has logged in before.
        if (shuttingDown || !DbUtil.getDbUtil().getBoolConfig(Parameter.WAS_LOGGED_IN_BEFORE)) {
            return;
        }
        setLoginState(LoginState.LOGGED_IN_OFFLINE);
        // Example: with an interval of 5 the retry runs after 5000 ms. The flag and the state are
        // checked again then, so a shutDown or a change of state in the meantime cancels it.
        handler.postDelayed(() -> {
            if (!shuttingDown && loginState == LoginState.LOGGED_IN_OFFLINE) {
                connectToServer();
            }
        }, Parameter.TCP_FAIL_TRY_RECONNECT_INTERVAL * 1000);
    }

    /**
     * Ends the session: tells the server unless it was the server that logged us out, forgets the
     * login so that it is not made again, and stops.
     */
    public void shutDown(boolean logoutByServer) {
        Log.i(TAG, "shutDown byServer " + logoutByServer);
        // Set first, so connectionLost and any pending retry bail out from now on.
        shuttingDown = true;
        TCPConnectionManager tcp = TCPConnectionManager.getTcpManager();
        if (!logoutByServer) {
            // Sent before the callback is removed and the link is closed, while the connection is
            // still up.
            tcp.sendMsg_logout();
        }
        tcp.setCallback(null);
        tcp.disconnect();
        DbUtil.getDbUtil().clearTempTables();
        setLoginState(LoginState.LOGGED_OUT);
        stopPlayingAudio(true, true);
        stopForeground(true);
        stopSelf();
    }

    public static void registerNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not duplicate it, so this can run on
            // every start.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    /**
     * A builder with the app's channel and icon; an emergency (priority 1) or high priority
     * message gets a high-priority notification.
     */
    public static NotificationCompat.Builder configureBaseNotificationBuilder(Context context, int priority) {
        // Example: MSG_PRIORITY_LOW maps to default priority, while any value at or below
        // MSG_PRIORITY_HIGH maps to high.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setPriority(priority <= Parameter.MSG_PRIORITY_HIGH ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT);
    }

    /**
     * @param alert the notification tells of a new message: it is dismissed on a tap and makes a sound
     */
    public static Notification buildNotification(NotificationCompat.Builder builder, boolean alert) {
        if (alert) {
            builder.setAutoCancel(true).setCategory(NotificationCompat.CATEGORY_MESSAGE).setDefaults(Notification.DEFAULT_ALL);
        } else {
            // Ongoing, so the user cannot swipe the foreground notification away.
            builder.setOngoing(true);
        }
        return builder.build();
    }

    public static PendingIntent generateNotificationContentIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // SINGLE_TOP reuses MainActivity when it is already on top. The request code is always 0,
        // so all these notifications share one PendingIntent, and UPDATE_CURRENT refreshes it.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * A task from the server: a notification and the alert tone.
     */
    public void notifyNewMessage(Message message) {
        Notification notification = buildNotification(configureBaseNotificationBuilder(this, message.getPriority())
                .setContentTitle(getString(R.string.new_task))
                .setContentText(message.getText())
                .setContentIntent(generateNotificationContentIntent(this)), true);
        // The fixed id makes each new task replace the previous notification instead of stacking.
        getSystemService(NotificationManager.class).notify(notificationID, notification);
        // MediaPlayerService plays the alert tone, and stopUnreadMessagesAlert stops it.
        startService(new Intent(this, MediaPlayerService.class));
    }

    /**
     * A notification that a task was cancelled, kept until the user comes back to the app.
     */
    public void notifyTaskCancelled(Message message) {
        if (message == null) {
            return;
        }
        // Offsets the server message id so that, for non-negative ids, these ids stay clear of 1
        // and 2. Example: server message 5 gets id 8.
        int id = FOREGROUND_ID + 1 + (int) message.getServerMessageID();
        getSystemService(NotificationManager.class).notify(id, buildNotification(configureBaseNotificationBuilder(this, message.getPriority())
                .setContentTitle(getString(R.string.status_cancelled))
                .setContentText(message.getText())
                .setContentIntent(generateNotificationContentIntent(this)), true));
        // The same lock as the clearing, so an id added during a clear is kept for the next one.
        synchronized (cancelledTaskNotifications) {
            cancelledTaskNotifications.add(id);
        }
    }

    public void clearAllCancelledTaskNotifications() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        synchronized (cancelledTaskNotifications) {
            for (int id : cancelledTaskNotifications) {
                manager.cancel(id);
            }
            cancelledTaskNotifications.clear();
        }
    }

    /**
     * Stops the alert tone of unread messages.
     */
    public void stopUnreadMessagesAlert() {
        stopService(new Intent(this, MediaPlayerService.class));
    }

    public List<Message> getPlayQueue() {
        return playQueue;
    }

    /**
     * Plays the message's audio file now; the listener runs when it ends.
     */
    public synchronized void playMessageSpeech(Message message, MediaPlayer.OnCompletionListener onCompletion) throws IOException {
        // Only one player exists at a time: any earlier one is released and its message forgotten
        // before the new one starts.
        releasePlayer();
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Remembers the media volume so setVolumeToCurrentVolume can restore it later.
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        playingMessage = message;
        player.setDataSource(message.getAudioPath());
        player.setOnCompletionListener(mp -> {
            synchronized (this) {
                // Skips the release when a newer playback has already replaced this player.
                if (mediaPlayer == mp) {
                    releasePlayer();
                }
            }
            // The finished message is still in the queue at this point, so one entry or fewer
            // means it was the last.
            announcePlaying(message, false, playQueue.size() <= 1);
            onCompletion.onCompletion(mp);
        });
        // prepare is synchronous and throws IOException for an unreadable path, which reaches the
        // caller.
        player.prepare();
        player.start();
        message.setIsAudioPlaying(true, true, false);
        announcePlaying(message, true, false);
    }

    /**
     * Plays the next queued message, if nothing is playing.
     */
    public void playQueuedMessages() {
        Message next;
        synchronized (this) {
            // Returns while something plays; the completion callback calls this method again, so
            // the queue drains one message at a time.
            if (mediaPlayer != null || playQueue.isEmpty()) {
                return;
            }
            // The head is read, not removed; it leaves the queue when its playback ends or fails.
            next = playQueue.get(0);
        }
        try {
            playMessageSpeech(next, mp -> {
                next.setIsAudioPlaying(false, true, false);
                removeMessageFromPlayQueue(next);
                playQueuedMessages();
            });
        } catch (IOException e) {
            Log.e(TAG, "cannot play " + next.getAudioPath() + ": " + e.getMessage());
            removeMessageFromPlayQueue(next);
            playQueuedMessages();
        }
    }

    public void removeMessageFromPlayQueue(Message message) {
        playQueue.remove(message);
    }

    /**
     * Stops the message's audio if it is the one playing.
     *
     * @param markStopped     clear its playing flag, in the queue's copies too; when it was playing,
     *                        announce MESSAGE_PLAYING_FINISHED for it
     * @param removeFromQueue also take it out of the queue
     * @param announce        announce MESSAGE_PLAYING_FINISHED
     */
    public void stopPlayingMessageAudio(Message message, boolean markStopped, boolean removeFromQueue, boolean announce) {
        boolean wasPlaying;
        synchronized (this) {
            // Compared with equals, so a different object equal to the playing message still
            // matches.
            wasPlaying = message.equals(playingMessage);
            if (wasPlaying) {
                releasePlayer();
            }
        }
        if (markStopped) {
            message.setIsAudioPlaying(false, true, wasPlaying);
        }
        if (removeFromQueue) {
            removeMessageFromPlayQueue(message);
        }
        if (announce) {
            // The queue is checked after any removal, so wasLastMessage is true once nothing
            // remains.
            announcePlaying(message, false, playQueue.isEmpty());
        }
    }

    /**
     * @param stopSpeech also stop the alert tone
     * @param clearQueue forget the queued messages
     */
    public void stopPlayingAudio(boolean stopSpeech, boolean clearQueue) {
        synchronized (this) {
            if (playingMessage != null) {
                // The flag is cleared before the release, while playingMessage still points at the
                // message.
                playingMessage.setIsAudioPlaying(false, true, false);
            }
            releasePlayer();
        }
        if (stopSpeech) {
            stopUnreadMessagesAlert();
        }
        if (clearQueue) {
            playQueue.clear();
        }
    }

    /**
     * Puts the media volume back to where it was before the message played.
     */
    public void setVolumeToCurrentVolume() {
        // -1 means no message has played yet, so there is nothing to restore.
        if (currentVolume >= 0) {
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Cleared even when there is no player, so stopPlayingMessageAudio no longer matches the
        // old message.
        playingMessage = null;
    }

    /**
     * MESSAGE_PLAYING_STARTED or MESSAGE_PLAYING_FINISHED for the message.
     */
    public void announcePlaying(Message message, boolean playing, boolean wasLastMessage) {
        Intent intent = new Intent(playing ? Parameter.BROADCAST_MESSAGE_PLAYING_STARTED : Parameter.BROADCAST_MESSAGE_PLAYING_FINISHED);
        intent.putExtra(Parameter.EXTRA_DEVICE_MESSAGE_ID, message.getDeviceMessageID());
        intent.putExtra(Parameter.EXTRA_SPEECH_PLAYING, playing);
        intent.putExtra(Parameter.EXTRA_WAS_LAST_MESSAGE, wasLastMessage);
        // Sent through LocalBroadcastManager, so only receivers in this app get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public ArrayList<Message> getCloudMessages() {
        return cloudMessages;
    }

    public void addMessageToCloud(Message message) {
        cloudMessages.add(message);
    }

    public void deleteCloudMessage(Message message) {
        // The server is told before the local copy is removed, and the removal matches by equals.
        TCPConnectionManager.getTcpManager().sendMsg_deleteCloud(message.getCloudMessageID());
        cloudMessages.remove(message);
    }
}
