/*
 * Delivers cloud messages by calling onMessageReceived and onNewToken on a MyFcmListenerService
 * that Robolectric builds, then checks notifications, MediaPlayerService and what the StubServer
 * receives. setUp gives the default notification sound a 30-second length, so the test can advance
 * the clock past the tone's end. A message pushed while logged out must leave no notification and
 * start no tone. The same message after sign-in must notify, ring and send the prealert answer.
 */
package com.solletia.mmessanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.media.RingtoneManager;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.solletia.service.MediaPlayerService;
import com.solletia.service.fcm.MyFcmListenerService;
import com.solletia.service.tcp.Parameter;
import com.solletia.util.DbUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

/**
 * Cloud messages, as the Firebase messaging host hands them to MyFcmListenerService, and the
 * alert tone they start.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private StubServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        // MediaInfo(30000, 0) gives the default notification URI a 30 000 ms duration and no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(30000, 0));
        host = AppHost.launch();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void signIn() {
        host.signIn("jsmith", "secret");
        host.loggedIn();
        // Waits for the first "recv 70", labelled the device info, before any push.
        host.until(() -> server.saw("recv 70"), 10000, "the device info at login");
    }

    private MyFcmListenerService fcm() {
        // Each call builds and creates a new service instance, so no state carries over between
        // pushes through the service object.
        return Robolectric.buildService(MyFcmListenerService.class).create().get();
    }

    /**
     * Arguments are key and value pairs; an odd count makes the last key reach past the array and
     * throw.
     */
    private void push(String... data) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("to@gcm");
        for (int i = 0; i < data.length; i += 2) {
            builder.addData(data[i], data[i + 1]);
        }
        fcm().onMessageReceived(builder.build());
        host.pump(200);
    }

    private List<Notification> notifications() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void pushMessagesNotifyRingAndAnswerPrealertsOnceLoggedIn() {
        push("message", "Ward 3 needs you", "mpriority", "2");
        assertTrue("logged out: dropped", notifications().isEmpty());
        assertNull(host.service(MediaPlayerService.class));

        signIn();
        push("message", "Ward 3 needs you", "mpriority", "2", "prealert", "true");
        host.until(() -> server.saw("recv 76"), 5000, "the prealert answer");
        assertTrue(notifications().stream().anyMatch(n -> "Ward 3 needs you".equals(n.extras.getString(Notification.EXTRA_TEXT))));
        assertNotNull("the alert tone plays", host.service(MediaPlayerService.class));
        // Advancing 31 seconds passes the 30-second tone, after which MediaPlayerService must be
        // gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        host.until(() -> host.service(MediaPlayerService.class) == null, 5000, "the tone to stop at its end");

        // The new token is stored under CLOUD_ID_KEY and sent to the server in a "recv 70" line.
        fcm().onNewToken("token-42");
        assertEquals("token-42", DbUtil.getDbUtil().getStringConfig(Parameter.CLOUD_ID_KEY));
        assertTrue(server.await("recv 70").contains("token-42"));
    }
}
