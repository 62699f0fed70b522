/*
 * Two Robolectric tests of the app's start. The first is a launch with no StubServer and so no
 * server settings, checked through its toast, the login fields, the logged-out state and the
 * Settings dialog. The second logs in against StubServer, then calls AppHost.reset between two
 * launches, so only the database carries over into the second launch.
 */
package com.solletia.mmessanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start: first run, and a restart of a user who logged in before.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsTheLoginScreen() {
        AppHost host = AppHost.launch();
        // The toast is read right after launch and before waitFor, so it comes from the start
        // itself, with no server settings written.
        assertEquals(host.top().getString(R.string.setting_are_empty), ShadowToast.getTextOfLatestToast());
        LoginActivity login = host.waitFor(LoginActivity.class, 10000);
        assertEquals(View.VISIBLE, login.findViewById(R.id.email).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.password).getVisibility());
        assertEquals(ServiceSMAP.LoginState.LOGGED_OUT, ServiceSMAP.getLoginState());

        // the start screen's Settings item asks for the password in a dialog over that screen
        MainActivity main = MainActivity.getInstance();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertNotNull(main.findViewById(R.id.reconnecting_status));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.password));
    }

    @Test
    public void restartOfALoggedInUserGoesOfflineThenReconnects() throws Exception {
        try (StubServer server = new StubServer()) {
            AppHost host = AppHost.launch();
            host.signIn("jsmith", "secret");
            host.loggedIn();
            // Makes sure the server has printed a "recv 1 " line from the first login before the
            // reset; the relaunch later waits for the same prefix again.
            server.await("recv 1 ");

            AppHost.reset(); // a new process: the database stays, the rest starts afresh
            assertEquals(ServiceSMAP.LoginState.LOGGED_IN_OFFLINE, ServiceSMAP.getLoginState());
            host = AppHost.launch();
            DrawerActivity drawer = host.loggedIn();
            // saw does not block, so until keeps the app running while the relaunched app logs in
            // again.
            host.until(() -> server.saw("recv 1 "), 20000, "the login again");
            // The offline state asserted after the reset must turn into LOGGED_IN within 20 s of
            // the second launch.
            host.until(() -> ServiceSMAP.getLoginState() == ServiceSMAP.LoginState.LOGGED_IN, 20000, "LOGGED_IN");
            assertNotNull(drawer.findViewById(R.id.nav_view));
        }
    }
}
