/*
 * Checks settings, the terms dialog and DrawerActivity's own duties. The app is launched through
 * AppHost, signed in against a StubServer where a test needs it, and then driven as a user would,
 * or by calling activity methods directly. Robolectric shadows report what the framework did:
 * shown dialogs and toasts, started activities and services, permission requests, registered
 * receivers and log lines. server stays null in tests that never sign in, so tearDown closes it
 * only when set. Reflection reads the drawer's private inactivityTimer and the JDK Timer's queue
 * to see which task is scheduled and when.
 */
package com.solletia.mmessanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.navigation.NavigationView;
import com.solletia.service.tcp.Parameter;
import com.solletia.util.DbUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Settings, terms and the drawer's own jobs (menu per target system, Settings, Logout, idle timer,
 * screen state, location), from the app's start against the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndDrawerTest {

    /**
     * Preferences named by BuildConfig.FLAVOR in this Application hold the settings the app reads
     * at launch.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private AppHost host;

    @Before
    public void setUp() {
        // play-services-basement reads the manifest meta-data once per JVM (GoogleExample)
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.close();
        }
    }

    private DrawerActivity signIn() throws Exception {
        // The server is created before launch, so it is listening when the app first connects.
        server = new StubServer();
        host = AppHost.launch();
        return signInFromLoginScreen();
    }

    private DrawerActivity signInFromLoginScreen() {
        host.signIn("jsmith", "secret");
        DrawerActivity drawer = host.loggedIn();
        // 300 ms lets the drawer run its first posted work before the test acts on it.
        host.pump(300);
        return drawer;
    }

    /** Taps a drawer item as the user does. */
    private void tap(DrawerActivity drawer, int itemId) {
        ((NavigationView) drawer.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        host.pump(200);
    }

    /**
     * Menu.size counts hidden items too, so these lists show that items are removed from the menu,
     * not merely hidden. Ids come in menu order, so comparisons check order as well.
     */
    private static List<Integer> menuIds(DrawerActivity drawer) {
        Menu menu = ((NavigationView) drawer.findViewById(R.id.nav_view)).getMenu();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            ids.add(menu.getItem(i).getItemId());
        }
        return ids;
    }

    private static PreferenceFragment settingsFragment(SettingsActivity settings) {
        // The settings screen is a framework PreferenceFragment placed in android.R.id.content.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    private static AlertDialog lastDialog() {
        // Returns the last of all dialogs shown in the test, or null when there are none; the cast
        // requires an AlertDialog.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        return shown.isEmpty() ? null : (AlertDialog) shown.get(shown.size() - 1);
    }

    @Test
    public void loginMenuOpensSettingsAndTheSavedAddressIsUsedForTheNextLogin() throws Exception {
        server = new StubServer();
        // Port 1 is saved before launch, so the login at the end succeeds only if the port typed
        // in Settings took effect.
        app.getSharedPreferences(BuildConfig.FLAVOR, 0).edit().putString("serverPort", "1").commit();
        host = AppHost.launch();
        LoginActivity login = host.waitFor(LoginActivity.class, 10000);
        // The options menu is built on an empty PopupMenu Menu and driven through the activity's
        // own callbacks.
        Menu menu = new PopupMenu(login, login.findViewById(R.id.sign_in_button)).getMenu();
        login.onCreateOptionsMenu(menu);
        login.onPrepareOptionsMenu(menu);
        assertTrue(login.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
        SettingsActivity settings = host.waitFor(SettingsActivity.class, 5000);
        EditTextPreference port = (EditTextPreference) settingsFragment(settings).findPreference("serverPort");
        // 70000 is above the TCP port maximum of 65535, so it is refused with invalid_port and
        // MainActivity.port keeps 1.
        port.setText("70000");
        host.pump(100);
        assertEquals(login.getString(R.string.invalid_port), toast());
        assertEquals(1, MainActivity.port);
        // A valid port takes effect at once, before the screen is left.
        port.setText(String.valueOf(server.port));
        host.pump(100);
        assertEquals(server.port, MainActivity.port);
        settings.onBackPressed();
        host.waitFor(LoginActivity.class, 5000);
        signInFromLoginScreen(); // port 1 would have failed
        // The trailing space keeps lines such as "recv 17" or "recv 127" from matching.
        server.await("recv 1 ");
    }

    @Test
    public void targetSystemChangedInSettingsRebuildsTheDrawer() throws Exception {
        DrawerActivity drawer = signIn();
        tap(drawer, R.id.action_settings); // no settings password from the server: straight in
        SettingsActivity settings = host.waitFor(SettingsActivity.class, 5000);
        ListPreference target = (ListPreference) settingsFragment(settings).findPreference("targetSystem");
        // The default is Sams. Store drops the asset items once the drawer is back in front.
        assertEquals("Sams", target.getValue());
        target.setValue("Store");
        host.pump(200);
        settings.onBackPressed();
        // menuIds reads the drawer instance obtained before Settings opened, so that same activity
        // must have rebuilt its menu.
        host.waitFor(DrawerActivity.class, 5000);
        assertEquals(Arrays.asList(R.id.messagesFragment, R.id.expandableMessagesFragment, R.id.action_settings,
                R.id.action_logout), menuIds(drawer));
    }

    @Test
    public void wrongSettingsPasswordShowsAToastAndOpensNothing() throws Exception {
        DrawerActivity drawer = signIn();
        // Set after login, so the next tap on Settings asks for the password in a dialog.
        DbUtil.getDbUtil().setConfig("settingsPassword", "4321");
        // The wrong code comes first: it closes the dialog with a toast and leaves the drawer on
        // top. The right code then opens SettingsActivity.
        for (String typed : new String[]{"1234", "4321"}) {
            tap(drawer, R.id.action_settings);
            AlertDialog dialog = lastDialog();
            ((EditText) dialog.findViewById(R.id.password)).setText(typed);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.pump(200);
            if (typed.equals("1234")) {
                assertEquals(drawer.getString(R.string.wrongPassword), toast());
                assertTrue(host.top() instanceof DrawerActivity);
                assertFalse(dialog.isShowing());
            }
        }
        host.waitFor(SettingsActivity.class, 5000);
    }

    private static List<AlertDialog> termsDialogs(Context context) {
        // Picks the terms dialogs out of all dialogs shown in the test by their title text.
        List<AlertDialog> terms = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (context.getString(R.string.terms_title).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                terms.add((AlertDialog) d);
            }
        }
        return terms;
    }

    @Test
    public void termsShowOnceAndTheirAcceptanceIsStored() {
        host = AppHost.launch(); // no server: nothing has accepted the terms yet
        LoginActivity login = host.waitFor(LoginActivity.class, 10000);
        // Exactly one terms dialog appears at first launch.
        assertEquals(1, termsDialogs(app).size());
        AlertDialog terms = termsDialogs(app).get(0);
        assertTrue(terms.isShowing());
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump(100);
        // Acceptance is stored as termsAndConditions in the flavour's preferences.
        assertTrue(app.getSharedPreferences(BuildConfig.FLAVOR, 0).getBoolean("termsAndConditions", false));
        // A second login screen must not add a terms dialog: the count stays at 1, the first
        // dialog.
        MainActivity.getInstance().startLoginScreen(); // the login screen once more
        host.until(() -> host.top() != login && host.top() instanceof LoginActivity, 5000, "the login screen again");
        host.pump(300);
        assertEquals(1, termsDialogs(app).size());
    }

    private static Object field(Class<?> cls, Object target, String name) throws ReflectiveOperationException {
        // getDeclaredField finds only fields declared on cls itself, so the declaring class must
        // be passed, not a subclass.
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** The tasks queued on a java.util.Timer (its heap starts at queue[1]). */
    private static List<TimerTask> queued(Timer timer) throws ReflectiveOperationException {
        // Reads Timer's private queue object, then that object's own size and array fields; this
        // depends on the JDK's internal field names.
        Object queue = field(Timer.class, timer, "queue");
        List<TimerTask> tasks = new ArrayList<>();
        for (int i = 1; i <= (int) field(queue.getClass(), queue, "size"); i++) {
            tasks.add((TimerTask) Array.get(field(queue.getClass(), queue, "queue"), i));
        }
        return tasks;
    }

    @Test
    public void theAppReportsIdleAfterTheDelay() throws Exception {
        DrawerActivity drawer = signIn();
        AtomicInteger idle = new AtomicInteger();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                idle.incrementAndGet();
            }
        }, new IntentFilter(Parameter.BROADCAST_USER_IDLE));
        assertFalse(AppContext.IS_IDLE);
        Timer timer = (Timer) field(DrawerActivity.class, drawer, "inactivityTimer");
        // Exactly one UserIdleTask is queued after sign-in.
        assertEquals(1, queued(timer).size());
        TimerTask task = queued(timer).get(0);
        assertTrue(task instanceof UserIdleTask);
        long delay = task.scheduledExecutionTime() - System.currentTimeMillis();
        // The delay must lie above MAX_WAIT_TIME minus 10 000 ms and at most MAX_WAIT_TIME,
        // allowing up to ten seconds since the timer started.
        assertTrue("delay " + delay, delay > Parameter.MAX_WAIT_TIME - 10000 && delay <= Parameter.MAX_WAIT_TIME);
        task.run(); // what the timer thread does when the delay is over
        host.until(() -> idle.get() == 1, 2000, "USER_IDLE");
        assertTrue(AppContext.IS_IDLE);

        long now = SystemClock.uptimeMillis();
        // A touch clears IS_IDLE, cancels the old timer's task and starts a new Timer whose
        // UserIdleTask again waits nearly the full delay.
        drawer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(AppContext.IS_IDLE);
        assertTrue("the old timer was cancelled", queued(timer).isEmpty());
        Timer restarted = (Timer) field(DrawerActivity.class, drawer, "inactivityTimer");
        assertNotSame(timer, restarted);
        assertTrue(queued(restarted).get(0) instanceof UserIdleTask);
        assertTrue(queued(restarted).get(0).scheduledExecutionTime() - System.currentTimeMillis() > Parameter.MAX_WAIT_TIME - 10000);
    }

    @Test
    public void unlockingClearsShowWhenLocked() throws Exception {
        DrawerActivity drawer = signIn();
        // The flag is set by hand. Screen off must leave it, while the user-present broadcast must
        // clear it and invalidate the options menu.
        drawer.setShowWhenLocked(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.pump(100);
        assertTrue(shadowOf(drawer).getShowWhenLocked()); // screen off leaves it
        // Clearing the log makes the later search find only lines written after unlocking.
        ShadowLog.clear();
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        host.pump(100);
        assertFalse(shadowOf(drawer).getShowWhenLocked());
        host.until(() -> logged("DrawerActivity", "In prepareOptions menu"), 3000, "the options menu invalidated");
    }

    @Test
    public void drawerMenuAndDefaultScreenPerTargetSystem() throws Exception {
        DrawerActivity drawer = signIn();
        List<Integer> full = Arrays.asList(R.id.messagesFragment, R.id.expandableMessagesFragment,
                R.id.registerAssetFragment, R.id.action_retrieve, R.id.action_settings, R.id.action_logout);
        // Each row holds a target system, the drawer ids in order, the fragment in content_frame
        // and the action bar title. The null row checks the state right after login, with the
        // preference unset.
        Object[][] cases = {
                {null, Arrays.asList(R.id.registerAssetFragment, R.id.action_retrieve, R.id.action_settings, R.id.action_logout),
                        AssetRegistrationSamsFragment.class, "Register New Asset"},
                {"Actrack", Arrays.asList(R.id.messagesFragment, R.id.expandableMessagesFragment, R.id.action_retrieve,
                        R.id.action_settings, R.id.action_logout), InboxMessagesFragment.class, "Active Tasks"},
                {"Store", Arrays.asList(R.id.messagesFragment, R.id.expandableMessagesFragment, R.id.action_settings,
                        R.id.action_logout), InboxMessagesFragment.class, "Active Tasks"},
                {"Orbis", full, InboxMessagesFragment.class, "Active Tasks"},
                {"Kiosk", full, InboxMessagesFragment.class, "Active Tasks"},
        };
        for (Object[] c : cases) {
            if (c[0] != null) { // null: the default, as the app starts
                app.getSharedPreferences(BuildConfig.FLAVOR, 0).edit().putString("targetSystem", (String) c[0]).commit();
                // The preference is written first, and the broadcast then makes the drawer apply
                // it.
                LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Parameter.BROADCAST_TARGET_SYSTEM_CHANGED));
                host.pump(200);
            }
            assertEquals("menu for " + c[0], c[1], menuIds(drawer));
            assertEquals(c[2], drawer.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
            assertEquals(c[3], drawer.getSupportActionBar().getTitle().toString());
        }
        TextView name = drawer.findViewById(R.id.username_text_view);
        // The user's name survives every rebuild.
        assertEquals("John Smith", name.getText().toString());
    }

    @Test
    public void logoutIsRefusedOfflineAndWithSavedLoginThenConfirmed() throws Exception {
        DrawerActivity drawer = signIn();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, logout is refused with offline_toast. The saved NetworkInfo is
        // put back afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        tap(drawer, R.id.action_logout);
        assertEquals(drawer.getString(R.string.offline_toast), toast());
        shadowOf(cm).setActiveNetworkInfo(network);

        int dialogs = ShadowDialog.getShownDialogs().size();
        // With a user name and password saved, logout is refused with userNamePasswordSaved and no
        // new dialog is shown.
        app.getSharedPreferences(BuildConfig.FLAVOR, 0).edit().putString("userName", "JSmith").putString("password", "secret").commit();
        tap(drawer, R.id.action_logout);
        assertEquals(drawer.getString(R.string.userNamePasswordSaved), toast());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // An empty password lets logout ask for confirmation. Confirming logs out at the server,
        // destroys the drawer and leaves no ScreenReceiver registered.
        app.getSharedPreferences(BuildConfig.FLAVOR, 0).edit().putString("password", "").commit();
        tap(drawer, R.id.action_logout);
        AlertDialog confirm = lastDialog();
        assertEquals(drawer.getString(R.string.logout_dialog_title), String.valueOf(shadowOf(confirm).getTitle()));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitFor(LoginActivity.class, 10000);
        host.until(() -> server.saw("recv 9"), 10000, "the logout at the server");
        assertTrue(drawer.isDestroyed());
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            assertFalse("screen receiver left registered", w.getBroadcastReceiver() instanceof ScreenReceiver);
        }
    }

    @Test
    public void drawerWithoutTheRunningAppRestartsItAndTheServiceStartsOnlyForALoggedInUser() {
        AppHost.reset(); // a new process: no service, no MainActivity
        // A DrawerActivity without a running MainActivity starts MainActivity in a new, cleared
        // task.
        Robolectric.buildActivity(DrawerActivity.class).setup();
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));

        // ServiceSMAP is started only once WAS_LOGGED_IN_BEFORE is true; the first call starts
        // nothing.
        AppContext.getInstance().autoStartForegroundServiceIfRequired();
        assertNull(shadowOf(app).getNextStartedService());
        DbUtil.getDbUtil().setConfig(Parameter.WAS_LOGGED_IN_BEFORE, true);
        AppContext.getInstance().autoStartForegroundServiceIfRequired();
        assertEquals(ServiceSMAP.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** Nothing in this flavour calls requestLocationPermissionsAndSettings: what a caller gets. */
    @Test
    public void locationAsksForPermissionThenChecksTheSettings() throws Exception {
        DrawerActivity drawer = signIn();
        // Without the permission, the call requests fine location. A denied result shows the
        // permission_denied_explanation snackbar.
        drawer.requestLocationPermissionsAndSettings();
        ShadowActivity.PermissionsRequest request = shadowOf(drawer).getLastRequestedPermission();
        // the system's permission dialog, which answers through onRequestPermissionsResult
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(request.requestedPermissions));
        drawer.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        host.pump(100);
        TextView snackbar = drawer.findViewById(R.id.snackbar_text);
        assertEquals(drawer.getString(R.string.permission_denied_explanation), snackbar.getText().toString());

        // With the permission granted, the second call makes no new request, so the last request
        // stays the same object.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLog.clear();
        drawer.requestLocationPermissionsAndSettings();
        // Play services is not installed here: the settings client logs that the location service is missing
        host.until(() -> logged("GoogleApiManager", "location"), 5000, "the location settings check");
        assertSame("no new permission request", request, shadowOf(drawer).getLastRequestedPermission());
    }

    private static boolean logged(String tag, String text) {
        // True when any log line has exactly this tag and contains the text. ShadowLog keeps lines
        // until cleared, which is why callers clear it first.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (tag.equals(item.tag) && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
