/*
 * Drives the signed-in app under Robolectric against a StubServer and checks tasks end to end: the
 * stub pushes or cancels tasks on command, and the tests read the Active Tasks list, the accept
 * screen and the Completed Tasks list by laying out views and matching row text. The helpers share
 * the stub, the host, the drawer and an optional second-device socket, so signIn must run before
 * any helper that reads the drawer or its content. Frames the app sends back are checked by
 * awaiting the stub's lines that start with a given prefix, such as "recv 68". tearDown closes the
 * second-device socket before the stub.
 */
package com.solletia.mmessanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.solletia.model.Message;
import com.solletia.model.Status;
import com.solletia.model.Task;
import com.solletia.service.MediaPlayerService;
import com.solletia.service.tcp.Parameter;
import com.solletia.util.DbUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Tasks from the server replacement through the drawer's lists and the accept screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {

    /**
     * A new stub for each test, created in setUp and closed in tearDown.
     */
    private StubServer server;
    private AppHost host;
    private DrawerActivity drawer;
    /**
     * Stays null until the first otherDevice frame opens it, so tests that never act as a second
     * device leave nothing to close.
     */
    private Socket otherDevice;

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        // commit writes synchronously, so targetSystem is stored in the preference file named by
        // BuildConfig.FLAVOR before any test launches the app.
        RuntimeEnvironment.getApplication().getSharedPreferences(BuildConfig.FLAVOR, 0).edit()
                .putString("targetSystem", "Actrack").commit();
    }

    /** Signs in as jsmith from the app's start; the drawer opens on Active Tasks. */
    private void signIn() {
        host = AppHost.launch();
        host.signIn("jsmith", "secret");
        drawer = host.loggedIn();
        host.until(() -> content() instanceof InboxMessagesFragment, 10000, "Active Tasks");
    }

    @After
    public void tearDown() throws IOException {
        if (otherDevice != null) {
            otherDevice.close();
        }
        server.close();
    }

    private Fragment content() {
        // The screen changes as tests move around, so helpers look the fragment up each time
        // rather than keeping it.
        return drawer.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private <T extends View> T laidOut(int id) {
        T view = content().getView().findViewById(id);
        // A ListView creates child rows only during layout, so without measuring and laying it out
        // at a fixed 480 by 800 size getChildCount would be 0; only rows that fit in those 800
        // pixels become children and can be found.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        return view;
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The status line of the Active Tasks row with that text, or null when there is none. */
    private String activeRow(String task) {
        ListView list = laidOut(R.id.listViewMessagesInbox);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (task.equals(text(list.getChildAt(i), R.id.messageTextMessageRow))) {
                // dateTV holds the row's status line, which tests match with startsWith on the
                // status string plus a space.
                return text(list.getChildAt(i), R.id.dateTV);
            }
        }
        return null;
    }

    private String completedRow(String task) {
        ExpandableListView list = laidOut(R.id.listViewExpandableMessages);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The expandable list mixes group headers with task rows; headers have no
            // messageTextMessageRow, and the null check skips them so text() is never called on a
            // missing view.
            if (row.findViewById(R.id.messageTextMessageRow) != null && task.equals(text(row, R.id.messageTextMessageRow))) {
                return text(row, R.id.dateTV);
            }
        }
        return null;
    }

    private int push(int type, String task) {
        // The task text goes into the JSON unescaped, so it must contain no double quotes or
        // backslashes.
        server.command("task {\"type\": " + type + ", \"text\": \"" + task + "\"}");
        // The stub answers with a line such as "task 42"; substring(5) drops the five characters
        // of "task " and trim leaves "42", the server id later used as serverMessageID in
        // second-device frames.
        int id = Integer.parseInt(server.await("task ").substring(5).trim());
        host.until(() -> activeRow(task) != null, 10000, task + " in Active Tasks");
        return id;
    }

    /** Clicks the row; returns the screen it opens once shown. */
    private Fragment click(String task) {
        ListView list = laidOut(R.id.listViewMessagesInbox);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (task.equals(text(list.getChildAt(i), R.id.messageTextMessageRow))) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            }
        }
        // Waiting for both another fragment and its resumed state makes sure the returned screen
        // has its view before callers read it.
        host.until(() -> !(content() instanceof InboxMessagesFragment) && content().isResumed(), 5000, "the screen of " + task);
        return content();
    }

    /** Opens the task's accept screen and waits until it shows the stored task. */
    private View openAcceptScreen(String task) {
        assertTrue(click(task) instanceof AlertFragmentSupport);
        // A non-empty status line is the sign that the screen has loaded the stored task, not only
        // that the fragment exists.
        host.until(() -> content().getView() != null && text(content().getView(), R.id.status_text_view).length() > 0, 5000, "the accept screen");
        return content().getView();
    }

    private void drawerItem(int id) {
        ((NavigationView) drawer.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        // The 300 ms pump lets the fragment transaction started by the menu action run before the
        // caller checks content().
        host.pump(300);
    }

    private void back() {
        drawer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.pump(300);
    }

    private String status(int resId) {
        return drawer.getString(resId);
    }

    /** A frame from a second device, as TCPConnectionManager's class comment has it. */
    private void otherDevice(int msgType, String json) throws IOException {
        if (otherDevice == null) {
            // The first frame opens the socket on loopback to the stub's port and sends a type 0
            // frame with an empty object first; by then otherDevice is set, so the recursive call
            // does not reconnect.
            otherDevice = new Socket("127.0.0.1", server.port);
            otherDevice(0, "{}");
        }
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        DataOutputStream out = new DataOutputStream(otherDevice.getOutputStream());
        // DataOutputStream writes big-endian: a header short of 3 for type 0 and 8 otherwise, the
        // type, the body length, then the UTF-8 body. For type 68 and a 50-byte body the header
        // bytes are 00 08 00 44 00 00 00 32.
        out.writeShort(msgType == 0 ? 3 : 8);
        out.writeShort(msgType);
        out.writeInt(body.length);
        out.write(body);
        out.flush();
    }

    @Test
    public void pushedTaskIsAcceptedHeldResumedAndCompletedFromTheLists() {
        signIn();
        push(2, "Fetch wheelchair");
        assertTrue(activeRow("Fetch wheelchair").startsWith(status(R.string.status_new_task) + " "));
        View alert = openAcceptScreen("Fetch wheelchair");
        TextView button = alert.findViewById(R.id.progress_view_button);
        // A type 2 task is not accepted by opening it, so the button first offers accept.
        assertEquals(drawer.getString(R.string.sip_accept), button.getText().toString());

        button.performClick();
        // Accepting sends a type 68 frame with status ACCEPT, and the same button then turns into
        // complete.
        assertTrue(server.await("recv 68").contains("\"status\": \"ACCEPT\""));
        assertEquals(drawer.getString(R.string.complete), button.getText().toString());
        back();
        host.until(() -> content() instanceof InboxMessagesFragment, 5000, "back to Active Tasks");
        // The row takes the new status only after the list is shown again, so the test waits for
        // it instead of reading it once.
        host.until(() -> activeRow("Fetch wheelchair").startsWith(status(R.string.status_accepted) + " "), 5000, "Accepted in the row");

        alert = openAcceptScreen("Fetch wheelchair");
        button = alert.findViewById(R.id.progress_view_button);
        assertTrue(text(alert, R.id.status_text_view).startsWith(status(R.string.status_accepted)));
        SwitchCompat hold = alert.findViewById(R.id.on_hold_switch);
        hold.performClick();
        // Putting the task on hold sends Paused and disables the complete button; clearing the
        // switch sends Resumed and enables it again.
        assertTrue(server.await("recv 68").contains("\"status\": \"Paused\""));
        assertTrue(hold.isChecked());
        assertFalse(button.isEnabled());
        hold.performClick();
        assertTrue(server.await("recv 68").contains("\"status\": \"Resumed\""));
        assertTrue(button.isEnabled());

        button.performClick();
        assertTrue(server.await("recv 68").contains("\"status\": \"Completed\""));
        host.until(() -> content() instanceof InboxMessagesFragment, 5000, "the accept screen closed");
        host.pump(300);
        // A completed task closes the accept screen and drops out of Active Tasks.
        assertNull(activeRow("Fetch wheelchair"));
        DbUtil.getDbUtil().setConfig("customerLogo", "logouticon"); // as a server's login config names it
        drawerItem(R.id.expandableMessagesFragment);
        host.until(() -> content() instanceof ExpandableMessagesFragment, 5000, "Completed Tasks");
        assertTrue(completedRow("Fetch wheelchair").startsWith(status(R.string.status_completed) + " "));
        ImageView watermark = content().getView().findViewById(R.id.customer_logo);
        host.until(() -> watermark.getDrawable() != null, 5000, "the customer logo as the watermark");
        // The watermark must come from the drawable resource named by the customerLogo config set
        // above.
        assertEquals(R.drawable.logouticon, shadowOf(watermark.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void eachTaskTypeIsAnsweredOnTheAcceptScreen() {
        signIn();
        push(1, "Empty bins");
        View alert = openAcceptScreen("Empty bins");
        // type 1: opening accepts it, the button completes it
        assertTrue(server.await("recv 68").contains("\"status\": \"ACCEPT\""));
        TextView button = alert.findViewById(R.id.progress_view_button);
        assertEquals(drawer.getString(R.string.complete), button.getText().toString());
        button.performClick();
        assertTrue(server.await("recv 68").contains("\"status\": \"Completed\""));
        host.until(() -> content() instanceof InboxMessagesFragment, 5000, "the accept screen closed");

        // Indexed by task type, so screens[type] is the screen expected after accepting that type;
        // the null slots are never read.
        Class<?>[] screens = {null, null, null, TaskType3Fragment.class, null, null, TaskType6Fragment.class, TaskType7Fragment.class};
        for (int type : new int[]{3, 6, 7}) {
            push(type, "Type " + type);
            alert = openAcceptScreen("Type " + type);
            ((TextView) alert.findViewById(R.id.progress_view_button)).performClick();
            assertTrue(server.await("recv 68").contains("\"status\": \"ACCEPT\""));
            // For types 3, 6 and 7, accepting leads to the task's own screen rather than back to
            // the list.
            host.until(() -> screens[type].isInstance(content()), 5000, "the screen of type " + type);
            back();
            host.until(() -> content() instanceof InboxMessagesFragment && content().isResumed(), 5000, "Active Tasks");
        }
        // accepted: a click goes straight to the task's screen
        host.until(() -> activeRow("Type 3") != null, 5000, "the accepted task");
        // An accepted type 3 task skips the accept screen.
        assertTrue(click("Type 3") instanceof TaskType3Fragment);
    }

    @Test
    public void othersAnswersAndTheServersCancelsReachTheAcceptScreenAndTheLists() throws IOException {
        signIn();
        int pump = push(2, "Move pump");
        int bed = push(2, "Make bed");
        int cart = push(2, "Wash cart");
        int bins = push(2, "Empty bins");
        // Signs in a second device over its own socket; this first call also sends the opening
        // type 0 frame.
        otherDevice(1, "{\"userName\": \"mjones\", \"password\": \"pass123\", \"deviceID\": \"other\"}");
        View alert = openAcceptScreen("Move pump");
        SwitchCompat hold = alert.findViewById(R.id.on_hold_switch);
        TextView button = alert.findViewById(R.id.progress_view_button);
        otherDevice(68, "{\"serverMessageID\": " + pump + ", \"response\": 0, \"status\": \"Paused\"}");
        // Another device's Paused answer for this serverMessageID puts the open screen on hold.
        host.until(() -> hold.isChecked() && !button.isEnabled(), 5000, "the task on hold");
        host.pump(300);
        // The app must not echo the hold it received back to the server as its own type 68 frame.
        assertFalse("another's hold is not sent back", server.saw("recv 68 {\"serverMessageID\": " + pump + ", \"taskID\""));
        otherDevice(68, "{\"serverMessageID\": " + pump + ", \"response\": 0, \"status\": \"Resumed\"}");
        host.until(() -> !hold.isChecked() && button.isEnabled(), 5000, "the task resumed");
        // Response 2 with Completed from the other device closes the accept screen this device has
        // open.
        otherDevice(68, "{\"serverMessageID\": " + pump + ", \"response\": 2, \"status\": \"Completed\"}");
        host.until(() -> content() instanceof InboxMessagesFragment, 5000, "the accept screen closed");

        // A cancel for a task whose screen is not open only removes its row.
        server.command("cancel " + bins);
        host.until(() -> activeRow("Empty bins") == null, 5000, "the cancelled task off Active Tasks");
        openAcceptScreen("Make bed");
        // A cancel for the task on the open accept screen closes it, and a notification titled
        // with the cancelled status is posted.
        server.command("cancel " + bed);
        host.until(() -> content() instanceof InboxMessagesFragment, 5000, "the accept screen closed");
        host.pump(300);
        assertNull(activeRow("Make bed"));
        NotificationManager notifications = drawer.getSystemService(NotificationManager.class);
        assertTrue(shadowOf(notifications).getAllNotifications().stream().anyMatch(n ->
                status(R.string.status_cancelled).equals(n.extras.getString(Notification.EXTRA_TITLE))));

        drawerItem(R.id.expandableMessagesFragment);
        host.until(() -> content() instanceof ExpandableMessagesFragment, 5000, "Completed Tasks");
        assertTrue(completedRow("Move pump").startsWith(status(R.string.status_completed)));
        // Cancelled tasks are listed under Completed Tasks with their cancelled status.
        assertTrue(completedRow("Make bed").startsWith(status(R.string.status_cancelled)));
        otherDevice(68, "{\"serverMessageID\": " + cart + ", \"response\": 2, \"status\": \"Completed\"}");
        // A completion by another device while Completed Tasks is shown adds its row without the
        // screen being reopened.
        host.until(() -> completedRow("Wash cart") != null, 5000, "the task completed meanwhile");
    }

    @Test
    public void anAcceptScreenLeftWithoutATaskAtIdleTakesLaterStatusChanges() throws IOException {
        signIn();
        int bed = push(2, "Make bed");
        openAcceptScreen("Make bed");
        // Opening Settings stops the accept screen, so it does not see the completion that
        // follows.
        drawerItem(R.id.action_settings); // the accept screen stops under Settings and misses what follows
        SettingsActivity settings = host.waitFor(SettingsActivity.class, 5000);
        otherDevice(68, "{\"serverMessageID\": " + bed + ", \"response\": 2, \"status\": \"Completed\"}");
        // The completion by the other device must reach the database even while the accept screen
        // is stopped.
        host.until(() -> DbUtil.getDbUtil().getActiveMessages(true).isEmpty(), 5000, "the task completed by another");
        settings.onBackPressed();
        host.waitFor(DrawerActivity.class, 5000);
        // Running the idle task by hand makes the accept screen look for the top active task, and
        // there is none.
        new UserIdleTask(drawer).run(); // idle: the accept screen shows the top task, and there is none
        host.pump(300);
        server.command("cancel " + bed);
        // Awaiting the stub's cancel line confirms the command went out before the screen is
        // checked.
        server.await("cancel ");
        host.pump(300);
        assertTrue(content() instanceof AlertFragmentSupport);
        // The accept screen is still shown with an empty title and takes the later cancel without
        // failing.
        assertEquals("", text(content().getView(), R.id.alert_title));
    }

    @Test
    public void playButtonPlaysTheTasksAudioAndStopsIt() {
        signIn();
        push(2, "Listen");
        Message stored = DbUtil.getDbUtil().getActiveMessages(true).get(0);
        stored.setAudioPath("/sdcard/task.mp3");
        // The task is stored again with an audio path so the accept screen shows the play button.
        DbUtil.getDbUtil().insertMessage(stored);
        // Registers a 2000 ms clip for that path so the shadow media player can prepare and play
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/task.mp3"), new ShadowMediaPlayer.MediaInfo(2000, 0));
        View alert = openAcceptScreen("Listen");
        ImageButton play = alert.findViewById(R.id.play_button);
        assertEquals(View.VISIBLE, play.getVisibility());

        play.performClick();
        host.until(() -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.ic_action_stop, 5000, "the stop icon");
        // Moving the main looper 2100 ms forward passes the clip's 2000 ms end, so playback
        // completes and the icon goes back to play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        host.until(() -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.ic_action_play, 5000, "the play icon at the end");

        play.performClick();
        host.until(() -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.ic_action_stop, 5000, "the stop icon");
        // A second click while playing stops it early, and the icon must stay on play afterwards.
        play.performClick();
        host.until(() -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.ic_action_play, 5000, "the play icon after stop");
        host.pump(300);
        assertEquals(R.drawable.ic_action_play, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void responseAndNextStatusRules() {
        AppHost.reset();
        Task task = new Task();
        // Each row is type, current status, expected next status, with -1 as no status; for
        // example {1, 0, 2} means a type 1 task at status 0 goes next to 2, and type 6 has no next
        // status.
        int[][] next = {{1, -1, 0}, {1, 0, 2}, {1, 1, 2}, {1, 2, -1}, {3, -1, 0}, {3, 0, 1}, {3, 1, 2}, {3, 2, -1}, {6, -1, -1}};
        for (int[] rule : next) {
            task.setType(rule[0]);
            task.setStatusString(Status.getStatusStrFromStatus(rule[1]));
            assertEquals("type " + rule[0] + " from " + rule[1], rule[2], task.getNextStatus());
        }
        task.setOnHold(true);
        assertTrue(task.isOnHold());
        task.setOnHold(false);
        // Clearing a hold sets the task's status string to RESUMED.
        assertEquals(Status.StatusStr.RESUMED, task.getStatusString());

        Message message = new Message();
        message.setServerMessageID(9);
        message.setTask(task);
        DbUtil.getDbUtil().insertMessage(message);
        assertEquals(1, DbUtil.getDbUtil().getActiveMessages(true).size());
        // A COMPLETED response updates the task's status and moves the message from the active
        // messages to the responded ones in the database.
        message.setResponse(Status.StatusInt.COMPLETED, false);
        assertEquals(Status.StatusStr.COMPLETED, task.getStatusString());
        assertEquals(0, DbUtil.getDbUtil().getActiveMessages(true).size());
        Message stored = DbUtil.getDbUtil().getRespondedMessages().get(0);
        assertEquals(Status.StatusInt.COMPLETED, stored.getResponse());
        assertEquals(Status.StatusInt.COMPLETED, stored.getTask().getStatus());
        // a response that is no status leaves the task's status alone
        message.setResponse(9, false);
        assertEquals(Status.StatusStr.COMPLETED, DbUtil.getDbUtil().getMessage(message.getDeviceMessageID()).getTask().getStatusString());
    }

    @Test
    public void afterAReconnectTheToneStopsAndEachTaskIsListedOnce() throws Exception {
        // A 60 second notification tone keeps the tone service running across the reconnect unless
        // something stops it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        signIn();
        push(2, "Open");
        assertTrue(click("Open") instanceof AlertFragmentSupport);
        ((TextView) content().getView().findViewById(R.id.progress_view_button)).performClick();
        server.await("recv 68");
        back();
        // A new task's tone is still playing after its screen is closed.
        assertNotNull("the new task's tone", host.service(MediaPlayerService.class));

        server.restart();
        host.until(() -> ServiceSMAP.getLoginState() == ServiceSMAP.LoginState.LOGGED_IN_OFFLINE, 10000, "offline");
        // Moves the main looper forward by the reconnect interval, which is taken in seconds, so
        // the app tries to log in again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Parameter.TCP_FAIL_TRY_RECONNECT_INTERVAL));
        host.until(() -> ServiceSMAP.getLoginState() == ServiceSMAP.LoginState.LOGGED_IN, 10000, "the login again");
        // Waits for the app's type 17 frame after logging in again.
        server.await("recv 17");
        host.pump(500);
        assertNull("the login stops the tone", host.service(MediaPlayerService.class));
        // After the reconnect's re-sync the same task must appear once, not twice, and keep its
        // accepted status.
        assertEquals(1, ((ListView) laidOut(R.id.listViewMessagesInbox)).getChildCount());
        assertTrue(activeRow("Open").startsWith(status(R.string.status_accepted) + " "));
    }
}
