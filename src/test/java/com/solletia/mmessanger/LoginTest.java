/*
 * Signs in through AppHost against a fresh StubServer per test and checks what follows: the name
 * in the drawer, the login state kept by ServiceSMAP, field errors on the login screen, a task
 * pushed by the server, logout, and server notices. The StubServer pushes data on command strings
 * and records the lines it receives. The tests poll those records and the views with host.until
 * instead of sleeping for fixed times.
 */
package com.solletia.mmessanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solletia.model.Message;
import com.solletia.util.DbUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Login and logout against the server replacement, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private StubServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        host = AppHost.launch();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void loginOpensTheDrawerWithTheUsersName() {
        host.signIn("jsmith", "secret");
        DrawerActivity drawer = host.loggedIn();
        TextView name = drawer.findViewById(R.id.username_text_view);
        // The name is filled in after the drawer appears, so it is polled rather than read once.
        host.until(() -> "John Smith".equals(name.getText().toString()), 10000, "the user's name");
        assertEquals(ServiceSMAP.LoginState.LOGGED_IN, ServiceSMAP.getLoginState());
    }

    @Test
    public void wrongPasswordShowsThePasswordError() {
        LoginActivity login = host.signIn("jsmith", "wrong");
        EditText password = login.findViewById(R.id.password);
        // The error follows the server's refusal, so the wait is long, and ServiceSMAP stays
        // LOGGED_OUT.
        host.until(() -> password.getError() != null, 20000, "the password error");
        assertEquals(login.getString(R.string.error_incorrect_password), password.getError().toString());
        assertEquals(ServiceSMAP.LoginState.LOGGED_OUT, ServiceSMAP.getLoginState());
    }

    @Test
    public void emptyUserNameShowsTheRequiredError() {
        LoginActivity login = host.signIn("", "secret");
        // A 200 ms pump is enough here because the test waits for no server answer before reading
        // the error.
        host.pump(200);
        assertEquals(login.getString(R.string.error_field_required), ((EditText) login.findViewById(R.id.email)).getError().toString());
    }

    @Test
    public void pushedTaskIsStoredAndAnnounced() {
        // -1 marks "no broadcast yet". The receiver is registered before sign-in, so it cannot
        // miss the announcement.
        AtomicLong announced = new AtomicLong(-1);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.set(intent.getLongExtra("DEVICE_MESSAGE_ID", -1));
            }
        }, new IntentFilter("com.solletia.MESSAGE_ADDED"));
        host.signIn("jsmith", "secret");
        host.loggedIn();
        // The StubServer pushes a task with text and a barcode. The broadcast's DEVICE_MESSAGE_ID
        // is the local id used to read it back from DbUtil.
        server.command("task {\"type\": 7, \"text\": \"Check bed 4\", \"barcode\": \"BED-4\"}");
        host.until(() -> announced.get() > 0, 10000, "MESSAGE_ADDED");
        Message stored = DbUtil.getDbUtil().getMessage(announced.get());
        assertEquals("Check bed 4", stored.getText());
        assertEquals("BED-4", stored.getTask().getBarcode());
        // After storing the task, the app sends a line that the StubServer logs as "recv 17",
        // which the label calls the received ack.
        host.until(() -> server.saw("recv 17"), 10000, "the received ack at the server");
    }

    @Test
    public void logoutReturnsToTheLoginScreen() {
        host.signIn("jsmith", "secret");
        DrawerActivity drawer = host.loggedIn();
        host.pump(500);
        // Called directly on MainActivity. The outcome checked is the login screen, a "recv 9" at
        // the server, LOGGED_OUT and no current user.
        MainActivity.getInstance().logout(false);
        host.waitFor(LoginActivity.class, 10000);
        host.until(() -> server.saw("recv 9"), 10000, "the logout at the server");
        assertEquals(ServiceSMAP.LoginState.LOGGED_OUT, ServiceSMAP.getLoginState());
        assertNull(com.solletia.model.CurrentUser.getCurrentInstance());
        assertNotNull(drawer);
    }

    @Test
    public void serverNoticesReachTheUser() {
        host.signIn("jsmith", "secret");
        host.loggedIn();
        // The StubServer sends a notice that appears as the latest toast.
        server.command("message 1 Fire drill at noon");
        host.until(() -> "Fire drill at noon".equals(ShadowToast.getTextOfLatestToast()), 10000, "the generic message");
        // Called directly; the reconnecting status line must then show the server_busy text.
        MainActivity.getInstance().setLoginStatusToBusy();
        assertEquals(MainActivity.getInstance().getString(R.string.server_busy),
                ((TextView) MainActivity.getInstance().findViewById(R.id.reconnecting_status_message)).getText().toString());
        // A logout ordered by the server for the signed-in user also returns the app to the login
        // screen.
        server.command("logout jsmith");
        host.waitFor(LoginActivity.class, 10000);
        assertEquals(ServiceSMAP.LoginState.LOGGED_OUT, ServiceSMAP.getLoginState());
    }
}
