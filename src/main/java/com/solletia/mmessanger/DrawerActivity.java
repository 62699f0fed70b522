/*
 * Hosts the app's main screen: a navigation drawer whose items depend on the stored target system,
 * with the chosen item's fragment swapped into the content frame. Drawer taps and the startup
 * default both go through onOptionsItemSelected and then onDrawerItemSelected, while settings and
 * logout open a password prompt, the settings screen or a confirmation dialog instead of a
 * fragment. Local broadcasts can finish or restart the activity, refresh the user name in the
 * drawer header, or rebuild the menu, and screen lock events schedule a delayed options-menu
 * refresh. A Timer, restarted on resume and on every user interaction, flags the user as idle
 * after Parameter.MAX_WAIT_TIME. Location permission and settings checks report their outcome by
 * replaying onActivityResult to every attached fragment.
 */
package com.solletia.mmessanger;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.solletia.mmessanger.sip.NumpadFragment;
import com.solletia.model.CurrentUser;
import com.solletia.model.Message;
import com.solletia.model.Row;
import com.solletia.service.tcp.Parameter;
import com.solletia.service.tcp.TCPConnectionManager;
import com.solletia.util.DbUtil;
import com.solletia.util.WorkflowUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DrawerActivity extends AppCompatActivity {

    /**
     * Result codes handed to onActivityResult by the location permission flow; FAILED has the same
     * value, 0, as Activity.RESULT_CANCELED.
     */
    public final static int FAILED = 0;
    public final static int SUCCESS = 1;
    private static final String TAG = "DrawerActivity";
    /**
     * Fully qualified class name, used as the local broadcast action that asks this activity to
     * finish.
     */
    private final String className = DrawerActivity.class.getName();
    /**
     * Code used in requesting runtime permissions.
     */
    private static final int REQUEST_LOCATION_PERMISSIONS = 100;
    /**
     * Code used in requesting gps service.
     */
    private static final int REQUEST_LOCATION_SETTINGS = 101;
    private static final int REQUEST_SETTINGS_REQUEST_CODE = 849;
    private Toolbar toolbar;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private NavigationView navigationView;
    private FragmentManager fragmentManager;
    private Menu drawerNavigationMenu;
    /**
     * Runs UserIdleTask once Parameter.MAX_WAIT_TIME has passed. startTimer replaces it and
     * onPause cancels it, so only one countdown is pending at a time.
     */
    private Timer inactivityTimer;
    /**
     * Handles three kinds of local broadcast: one whose action equals this class name and carries
     * FINISH, "userStatus" with CONFIG_VALUE, and "com.solletia.TARGET_SYSTEM_CHANGED".
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            if (actionName == null) return;
            Log.d(TAG, "Broadcast Received: " + intent.getAction());
            // A broadcast with this class's action but no FINISH extra falls through to the switch
            // below, which has no case for it, so it is ignored.
            if (className.equals(intent.getAction())) {
                if (intent.getStringExtra("FINISH") != null) {
                    Log.d(TAG, "Going to finish");
                    if (intent.getStringExtra("CLOSE_GUI") != null) {
                        // With CLOSE_GUI the whole task is moved to the background before the
                        // activity finishes.
                        moveTaskToBack(true);
                    }
                    finish();
                    if (intent.getStringExtra("RESTART_ACTIVITY") != null) {
                        // With RESTART_ACTIVITY a new instance is launched from the same intent
                        // that started this one, after finish() has already been requested.
                        startActivity(getIntent());
                    }
                    return;
                }
            }
            switch (actionName) {
                case "userStatus":
                    if (intent.hasExtra("CONFIG_VALUE")) {
                        // CONFIG_VALUE must be a decimal integer string; anything else throws
                        // NumberFormatException here. The parsed value is only logged by
                        // refreshToolbarUserTitle, which reloads the current user either way.
                        refreshToolbarUserTitle(Integer.parseInt(intent.getStringExtra("CONFIG_VALUE")));
                    }
                    break;
                case "com.solletia.TARGET_SYSTEM_CHANGED":
                    // Rebuilds the drawer for the new target system, which also selects that
                    // system's default fragment again.
                    createDrawerMenu();
                    break;
            }
        }
    };
    /**
     * Responsible for handling screen state changes
     * for example when the screen toggles from off/on
     * or it is on but becomes locked.
     */
    private ScreenReceiver screenReceiver = new ScreenReceiver() {

        @Override
        public void onUserPresent() {
            super.onUserPresent();
            Log.d(TAG, "USER PRESENT");
            Log.d(TAG, "UNLOCKED, NOT SHOWING WHEN LOCKED");
            // Once the device is unlocked, the window stops being shown over the keyguard.
            setShowOnLockScreen(false);

            runLockScreenStateChangeTimer();
        }

        @Override
        public void onScreenOff() {
            super.onScreenOff();
            Log.d(TAG, "SCREEN OFF");
            Log.d(TAG, "SCREEN OFF OR LOCKED, SHOWING WHEN LOCKED");

            runLockScreenStateChangeTimer();
        }

        @Override
        public void onScreenOn() {
            super.onScreenOn();
            Log.d(TAG, "SCREEN ON");

            runLockScreenStateChangeTimer();
        }

        /**
         * Sometimes when onUserPresent is triggered or screen toggles
         * there could be multiple events triggered so we keep the
         * last time and we make sure when we execute the refresh
         * that there is at least 200 millisecond window between
         * those.
         *
         * See case when android.intent.action.USER_PRESENT and android
         * .intent.action.SCREEN_ON are triggered one after another
         * at the same time due to lock screen state being enabled.
         */
        private void runLockScreenStateChangeTimer() {
            // Cancelling the pending timer and scheduling a new one 300 ms out collapses a burst
            // of events into one refresh. Example: USER_PRESENT at t and SCREEN_ON at t+50 ms
            // leave only the task due at t+350 ms.
            if (onLockScreenStateChangeTimer != null) {
                onLockScreenStateChangeTimer.cancel();
            }
            onLockScreenStateChangeTimer = new Timer();
            onLockScreenStateChangeTimer.schedule(new TimerTask() {
                                                      private long timestamp = 0;

                                                      @Override
                                                      public void run() {
                                                          long currentTimestamp = System.currentTimeMillis();
                                                          if (timestamp + 200 < currentTimestamp) {
                                                              Log.d(TAG, "About to invalidate options menu");
                                                              invalidateOptionsMenu();
                                                              timestamp = System.currentTimeMillis();
                                                          } else {
                                                              Log.d(TAG, "Too soon to invalidate");
                                                          }
                                                      }
                                                  }
                    , 300);
        }
    };
    /**
     * Debounce timer shared by the screen receiver callbacks. onDestroy cancels and clears it so
     * that no refresh runs after the activity is gone.
     */
    private Timer onLockScreenStateChangeTimer;

    @SuppressLint("WrongConstant")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "drawerActivity: onCreate");
        // If the background service or MainActivity is not running, the app is restarted, but
        // setup below still continues in this instance.
        if (ServiceSMAP.getService() == null || MainActivity.getInstance() == null) {
            AppContext.getInstance().restartApp();
        }
        // allow only portrait mode
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (AppContext.SECURE_FLAG_ENABLED) {
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager
                    .LayoutParams.FLAG_SECURE);
        }
        // Both receivers registered here are unregistered in onDestroy. The message receiver uses
        // the in-process LocalBroadcastManager, while the screen receiver listens for system
        // broadcasts through the filter ScreenReceiver builds.
        IntentFilter messageFilter = new IntentFilter();
        messageFilter.addAction(className);
        messageFilter.addAction("userStatus");
        messageFilter.addAction("com.solletia.TARGET_SYSTEM_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, messageFilter);
        registerReceiver(screenReceiver, ScreenReceiver.createIntentFilter());

        fragmentManager = getSupportFragmentManager();

        setContentView(R.layout.activity_drawer);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mDrawerLayout = findViewById(R.id.drawer_layout);

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string
                .navigation_drawer_close) {
            // Forcing slide offset 0 on close and 1 on open snaps the toggle icon to its end
            // state.
            public void onDrawerClosed(View view) {
                super.onDrawerSlide(view, 0);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerSlide(drawerView, 1);
            }
        };

        mDrawerLayout.addDrawerListener(mDrawerToggle);

        // Must run after the toolbar, drawer layout and toggle exist, because building the menu
        // selects a default item at once, and that path uses all three.
        createDrawerMenu();
    }

    private void createDrawerMenu() {
        Log.d(TAG, "createDrawerMenu");
        // Looked up again on each call because this also runs on a target-system-change broadcast.
        // Drawer taps are routed through onOptionsItemSelected and are always reported as handled.
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(
                item -> {
                    onOptionsItemSelected(item);
                    return true;
                }
        );

        drawerNavigationMenu = navigationView.getMenu();
        // Clearing first keeps a rebuild from appending a second copy of every item.
        drawerNavigationMenu.clear(); // Clear manually added menu items
        setUpMenuItemsForWorkflow();

        navigationView.invalidate();
    }

    private void setUpMenuItemsForWorkflow() {
        Log.d(TAG, "setUpMenuItemsForWorkflow");
        MenuItem tabMessages = null;
        MenuItem tabOthers = null;

        SharedPreferences prefs = AppContext.getInstance().getAppTypeSharedPreferences();
        // Defaults to Sams when unset and is matched case-insensitively against entries 0 to 3 of
        // target_system_array. Each comparison that is reached needs its index to exist in the
        // array, or ArrayIndexOutOfBoundsException is thrown.
        String targetSystem = prefs.getString("targetSystem", "Sams");
        Log.d(TAG, "target system is " + targetSystem);
        String[] targetSystems = DrawerActivity.this.getResources().getStringArray(R.array.target_system_array);

        // Entry 0 gets only the asset, settings and logout items. Entries 1 to 3 and any unmatched
        // value begin with the Active and Completed Tasks lists. Example: a value matching entry 2
        // yields Active Tasks, Completed Tasks, Settings, Logout.
        if (targetSystem.equalsIgnoreCase(targetSystems[0])) {
            tabOthers = drawerNavigationMenu.add(0, R.id.registerAssetFragment, 0, "Register New Asset");
            drawerNavigationMenu.add(0, R.id.action_retrieve, 0, "Retrieve Asset Details");

            tabMessages = drawerNavigationMenu.add(0, R.id.action_settings, Menu.NONE, R.string.action_settings);
            drawerNavigationMenu.add(0, R.id.action_logout, 0,
                    R.string.logout_dialog_title);
        } else if (targetSystem.equalsIgnoreCase(targetSystems[1])) {
            tabMessages = drawerNavigationMenu.add(0, R.id.messagesFragment, 0, "Active Tasks");
            drawerNavigationMenu.add(0, R.id.expandableMessagesFragment, 0, "Completed Tasks");
            drawerNavigationMenu.add(0, R.id.action_retrieve, 0, "Retrieve Asset Details");
            tabOthers = drawerNavigationMenu.add(0, R.id.action_settings, Menu.NONE, R.string.action_settings);
            drawerNavigationMenu.add(0, R.id.action_logout, 0,
                    R.string.logout_dialog_title);
        } else if (targetSystem.equalsIgnoreCase(targetSystems[2])) {
            tabMessages = drawerNavigationMenu.add(0, R.id.messagesFragment, 0, "Active Tasks");
            drawerNavigationMenu.add(0, R.id.expandableMessagesFragment, 0, "Completed Tasks");
            tabOthers = drawerNavigationMenu.add(0, R.id.action_settings, Menu.NONE, R.string.action_settings);
            drawerNavigationMenu.add(0, R.id.action_logout, 0,
                    R.string.logout_dialog_title);
        } else if (targetSystem.equalsIgnoreCase(targetSystems[3])) {
            tabMessages = drawerNavigationMenu.add(0, R.id.messagesFragment, 0, "Active Tasks");
            drawerNavigationMenu.add(0, R.id.expandableMessagesFragment, 0, "Completed Tasks");
            tabOthers = drawerNavigationMenu.add(0, R.id.registerAssetFragment, 0, "Register New Asset");
            drawerNavigationMenu.add(0, R.id.action_retrieve, Menu.NONE, "Retrieve Asset Details");
            drawerNavigationMenu.add(0, R.id.action_settings, Menu.NONE, R.string.action_settings);
            drawerNavigationMenu.add(0, R.id.action_logout, 0,
                    R.string.logout_dialog_title);
        } else {
            tabMessages = drawerNavigationMenu.add(0, R.id.messagesFragment, Menu.NONE, "Active Tasks");
            drawerNavigationMenu.add(0, R.id.expandableMessagesFragment, 0, "Completed Tasks");
            tabOthers = drawerNavigationMenu.add(0, R.id.registerAssetFragment, Menu.NONE, "Register New Asset");
            drawerNavigationMenu.add(0, R.id.action_retrieve, Menu.NONE, "Retrieve Asset Details");
            drawerNavigationMenu.add(0, R.id.action_settings, Menu.NONE, R.string.action_settings);
            drawerNavigationMenu.add(0, R.id.action_logout, Menu.NONE,
                    R.string.logout_dialog_title);
        }

        // Title and default selection use tabOthers (Register New Asset) for entry 0 and
        // tabMessages (Active Tasks) for every other value; every branch above assigns both.
        if (getSupportActionBar() != null) {
            if (targetSystem.equalsIgnoreCase(targetSystems[0])) {
                getSupportActionBar().setTitle(tabOthers.getTitle());
            } else {
                getSupportActionBar().setTitle(tabMessages.getTitle());
            }
        }

        //set default view
        if (targetSystem.equalsIgnoreCase(targetSystems[0])) {
            toolbar.setTitle(tabOthers.getTitle());
            // Selecting in code follows the same path as a tap, so the matching fragment is placed
            // in the content frame and the drawer is closed.
            onOptionsItemSelected(tabOthers);
        } else {
            toolbar.setTitle(tabMessages.getTitle());
            onOptionsItemSelected(tabMessages);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // A null status only reloads the current user for the drawer header; if no user is loaded,
        // the activity finishes.
        refreshToolbarUserTitle(null);
        // Restarts the idle countdown that onPause cancelled.
        startTimer();
        if (ServiceSMAP.getService() != null) {
            ServiceSMAP.getService().clearAllCancelledTaskNotifications();
        }
    }

    /**
     * Set or clear Show on lock screen flag
     * based on whether we intend to show it when locked.
     *
     * @param showOnLockScreen
     */
    @SuppressLint("WrongConstant")
    private void setShowOnLockScreen(boolean showOnLockScreen) {
        // API 27 and up use the activity-level setShowWhenLocked; older releases toggle
        // FLAG_SHOW_WHEN_LOCKED on the window instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(showOnLockScreen);
        } else {
            if (showOnLockScreen) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }
        }
    }

    /**
     * Sets screen on and off based on the specified parameter
     * turnScreenOn
     *
     * @param turnScreenOn
     */
    private void setScreenOn(boolean turnScreenOn) {
        // On either API branch, FLAG_TURN_SCREEN_ON is added when turnScreenOn is true and cleared
        // when it is false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            if (turnScreenOn) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }
        } else {
            if (turnScreenOn) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the foreground counts as idle at once, without waiting for the timer, and the
        // pending countdown is dropped.
        AppContext.IS_IDLE = true;

        if (inactivityTimer != null) {
            inactivityTimer.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "drawerActivity: onDestroy");
        // Matches the two registrations made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        unregisterReceiver(screenReceiver);
        if (onLockScreenStateChangeTimer != null) {
            onLockScreenStateChangeTimer.cancel();
            onLockScreenStateChangeTimer = null;
        }
        super.onDestroy();
    }

    public void startTimer() {
        // Marks the user active and replaces any pending countdown. The delay is in milliseconds,
        // and UserIdleTask runs once on the Timer's own thread unless another call restarts the
        // countdown first.
        AppContext.IS_IDLE = false;
        if (inactivityTimer != null) {
            inactivityTimer.cancel();
        }
        inactivityTimer = new Timer();
        inactivityTimer.schedule(new UserIdleTask(this), Parameter.MAX_WAIT_TIME);
    }

    public void setDrawerEnabled(boolean enabled) {
        if (mDrawerLayout != null && mDrawerToggle != null) {
            // When disabled, the drawer is locked shut and the hamburger becomes an up arrow that
            // pops the fragment back stack; enabling reverses this. getSupportActionBar is taken
            // as non-null because onCreate installs the toolbar.
            mDrawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            if (enabled) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                mDrawerToggle.setDrawerIndicatorEnabled(true);
                mDrawerToggle.setToolbarNavigationClickListener(null);
            } else {
                mDrawerToggle.setDrawerIndicatorEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                mDrawerToggle.setToolbarNavigationClickListener(v -> {
                    Log.d(TAG, "Back stack popped");
                    fragmentManager.popBackStack();
                });
            }
        }
    }

    public void refreshToolbarUserTitle(final Integer userStatus) {
        Log.d(TAG, "refreshToolbarUserTitle " + userStatus);
        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, CurrentUser> userLoadingAsyncTask = new AsyncTask<Void, Void, CurrentUser>() {

            @Override
            protected CurrentUser doInBackground(Void... params) {
                // If no user is loaded, a server connection is started, but null is still
                // returned, so onPostExecute finishes the activity.
                CurrentUser user = CurrentUser.getCurrentInstance();
                if (user == null && ServiceSMAP.getService() != null) {
                    ServiceSMAP.getService().connectToServer();
                }
                return user; // Long running operation
            }

            @Override
            protected void onPostExecute(final CurrentUser user) {
                if (user == null) {
                    if (DrawerActivity.this != null) {
                        DrawerActivity.this.finish();
                    }
                } else {
                    // String concatenation turns a null name part into the text null. Example:
                    // first name Ann and last name Lee give Ann Lee.
                    final String fullName = user.getFirstName() + " " + user.getLastName();
                    // The name view lives in the first header of the NavigationView.
                    TextView nameTextView = navigationView.getHeaderView(0).findViewById(R.id.username_text_view);
                    if (nameTextView != null) {
                        nameTextView.setText(fullName);
                    }
                }
            }
        };

        // The thread pool executor lets this run alongside other AsyncTasks rather than waiting in
        // the serial queue.
        userLoadingAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Read before popping. With an empty back stack the pop does nothing, and the task
                // is moved to the background instead of the activity being finished. Back is
                // always consumed.
                final boolean lastBackPress = fragmentManager.getBackStackEntryCount() < 1;
                Log.d(TAG, "Back stack popped");
                fragmentManager.popBackStack(); // Reset last fragment to null or inflate next position if any
                if (lastBackPress) {
                    moveTaskToBack(true); // Forward the activity in background without closing it completely.
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Brings the drawer indicator in line with the drawer's open or closed state once creation
        // and state restoration are done.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Returning true without adding items leaves the options menu empty but still lets it be shown
     * and prepared.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // DO NOT create OPTION MENU
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // stop unread messages alarm
        if (ServiceSMAP.getService() != null) {
            // Any selection, including drawer taps and the startup default, silences the unread
            // messages alert.
            ServiceSMAP.getService().stopUnreadMessagesAlert();
        }
        // get onDrawerSlide
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // get onDrawerItemSlected
        onDrawerItemSelected(item);
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs again whenever invalidateOptionsMenu is called from the lock screen timer; returning
     * true keeps the empty menu displayable.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.d(TAG, "In prepareOptions menu");
        super.onPrepareOptionsMenu(menu);

        return true;
    }

    /**
     * Select Fragment view from NavigationDrawer
     *
     * @param item selected Menu Item
     */
    private void onDrawerItemSelected(MenuItem item) {
        Fragment fragment = null;
        // fragmentId starts as the item id, and each fragment case replaces it with the fragment's
        // own id. It becomes the transaction tag, so a later selection finds the same instance by
        // tag and reuses it.
        int fragmentId = item.getItemId();
        switch (item.getItemId()) {
            case R.id.phoneFragment:
                fragment = fragmentManager.findFragmentByTag(String.valueOf(R.id.phoneFragment));
                fragmentId = R.id.phoneFragment;
                if (fragment == null) { // Do not create again if exists in stack already
                    fragment = new NumpadFragment();
                }
                toolbar.setTitle(item.getTitle());
                break;
            case R.id.contactsFragment:
                fragment = fragmentManager.findFragmentByTag(String.valueOf(R.id.contactsFragment));
                fragmentId = R.id.contactsFragment;
                if (fragment == null) { // Do not create again if exists in stack already
                    fragment = new ContactsFragment();
                }
                toolbar.setTitle(item.getTitle());
                break;
            case R.id.messagesFragment:
                fragment = fragmentManager.findFragmentByTag(String.valueOf(R.id.messagesFragment));
                fragmentId = R.id.messagesFragment;
                if (fragment == null) { // Do not create again if exists in stack already
                    fragment = new InboxMessagesFragment();
                }
                toolbar.setTitle(item.getTitle());
                break;
            case R.id.expandableMessagesFragment:
                fragment = fragmentManager.findFragmentByTag(String.valueOf(R.id.expandableMessagesFragment));
                fragmentId = R.id.expandableMessagesFragment;
                if (fragment == null) { // Do not create again if exists in stack already
                    fragment = new ExpandableMessagesFragment();
                }
                toolbar.setTitle(item.getTitle());
                break;
            case R.id.convMessagesFragment:
                fragment = fragmentManager.findFragmentByTag(String.valueOf(R.id.convMessagesFragment));
                fragmentId = R.id.convMessagesFragment;
                if (fragment == null) { // Do not create again if exists in stack already
                    fragment = new ConversationMessagesFragment();
                }
                toolbar.setTitle(item.getTitle());
                break;
            case R.id.profileFragment:
                fragment = fragmentManager.findFragmentByTag(String.valueOf(R.id.profileFragment));
                fragmentId = R.id.profileFragment;
                if (fragment == null) { // Do not create again if exists in stack already
                    fragment = new StatusFragment();
                }
                toolbar.setTitle(item.getTitle());
                break;
            case R.id.templatesFragment:
                fragment = fragmentManager.findFragmentByTag(String.valueOf(R.id.templatesFragment));
                fragmentId = R.id.templatesFragment;
                if (fragment == null) { // Do not create again if exists in stack already
                    fragment = new TemplatesFragment();
                }
                toolbar.setTitle(item.getTitle());
                break;
            case R.id.registerAssetFragment:
                SharedPreferences prefs = AppContext.getInstance().getAppTypeSharedPreferences();
                String targetSystem = prefs.getString("targetSystem", "Sams");
                // This check is exact and case-sensitive, unlike the case-insensitive matching
                // used to build the menu; the same Sams default applies when unset.
                if ("Sams".equals(targetSystem)) {
                    fragment = fragmentManager.findFragmentByTag(String.valueOf(R.id.registerAssetSamsFragment));
                    fragmentId = R.id.registerAssetSamsFragment;
                    if (fragment == null) { // Do not create again if exists in stack already
                        fragment = new AssetRegistrationSamsFragment();
                    }
                } else {
                    fragment = fragmentManager.findFragmentByTag(String.valueOf(R.id.registerAssetStoreFragment));
                    fragmentId = R.id.registerAssetStoreFragment;
                    if (fragment == null) { // Do not create again if exists in stack already
                        fragment = new AssetRegistrationStoreListFragment();
                    }
                }

                toolbar.setTitle(item.getTitle());
                break;
            case R.id.webViewFragment:
                fragment = fragmentManager.findFragmentByTag(String.valueOf(R.id.webViewFragment));
                fragmentId = R.id.webViewFragment;
                if (fragment == null) { // Do not create again if exists in stack already
                    fragment = new WebViewFragment();
                }
                toolbar.setTitle(item.getTitle());
                break;
            case R.id.action_retrieve:
                // Retrieve Asset Details maps to the retrieveAssetFragment tag.
                // setFirstTimeShowed(true) is applied on every selection, to a reused instance as
                // well as a new one.
                fragment = fragmentManager.findFragmentByTag(String.valueOf(R.id.retrieveAssetFragment));
                fragmentId = R.id.retrieveAssetFragment;
                if (fragment == null) { // Do not create again if exists in stack already
                    fragment = new RetrieveAssetFragment();

                }
                ((RetrieveAssetFragment) fragment).setFirstTimeShowed(true);
                toolbar.setTitle(item.getTitle());
                break;
            case R.id.action_settings:
                // Settings and logout leave fragment null, so the content frame stays as it is.
                settingsClicked(item);
                break;
            case R.id.action_logout:
                logoutClicked(item);
                break;
            // Item id 3 builds a low-priority Task Trigger message addressed only to the current
            // user and sends it over the TCP connection without changing the view.
            case 3:
                ArrayList<Row> rows = new ArrayList<Row>();
                rows.add(CurrentUser.getCurrentInstance());
                Message message = new Message();
                message.setPriority(Parameter.MSG_PRIORITY_LOW);
                message.setText("Task Trigger");
                message.setInboxOutboxCloud(1);
                TCPConnectionManager.getTcpManager()
                        .sendMsg_messageToUsers(rows, message, null);
                break;
            default:
                break;
        }

        if (fragment != null) {
            // replace removes whatever content_frame holds, and no back stack entry is added here.
            // commitAllowingStateLoss avoids IllegalStateException when this runs after state is
            // saved, but the change is lost if the activity is later restored.
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, String.valueOf(fragmentId)).commitAllowingStateLoss();
        }
        // The drawers close after every selection, even when nothing new is shown.
        mDrawerLayout.closeDrawers();
    }

    public void settingsClicked(MenuItem item) {
        Log.d(TAG, "settingsClicked");
        // Check here if password protection is enabled for Settings and if yes, ask user for password
        String settingsPassw = DbUtil.getDbUtil().getStringConfig("settingsPassword");
        // Protection counts as enabled only when the settingsPassword config value is non-null and
        // non-empty.
        if ((settingsPassw != null) && (!settingsPassw.isEmpty())) { // Password protection is enabled
            askForPassword();
        } else { // Password protection is disabled
            openSettings();
        }
    }

    private void askForPassword() {
        Log.d(TAG, "settingsClicked");
        LayoutInflater factory = LayoutInflater.from(this);
        final View view = factory.inflate(R.layout.dialog_enter_password, null);
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setView(view);
        final EditText inputTxt = view.findViewById(R.id.password);
        // Not cancelable, so the dialog closes only through OK or Cancel. On OK the expected
        // password is read from config again and compared exactly, case-sensitive. If the config
        // is empty at that moment, a built-in default is expected instead.
        alertDialog.setCancelable(false)
                .setPositiveButton("OK", (dialog, id) -> {
                    String password = inputTxt.getText().toString();
                    String settingsPassw = DbUtil.getDbUtil().getStringConfig("settingsPassword");
                    if ((settingsPassw == null) || (settingsPassw.isEmpty())) { // Default pass
                        settingsPassw = "SETTINGS_PASSWORD_PLACEHOLDER";
                    }
                    if (settingsPassw.equals(password)) {
                        openSettings();
                    } else {
                        Log.d(TAG, "wrong password");
                        Toast.makeText(DrawerActivity.this, R.string.wrongPassword, Toast.LENGTH_LONG)
                                .show();
                    }
                })
                .setNegativeButton("Cancel", (dialog, id) -> {
                    dialog.dismiss();
                });

        AlertDialog alert = alertDialog.create();
        alert.show();
        // Show the dialog over the lock screen and turn the screen on
        alert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    private void openSettings() {
        Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
        startActivity(intent);
    }

    public void logoutClicked(MenuItem item) {
        Log.d(TAG, "logout clicked");
        // Being offline stops logout before any credential check.
        if (!WorkflowUtils.connectionAvailable()) {
            WorkflowUtils.showOfflineToast();
        } else { // Has internet connection
            // Check if user name and password non-empty and compare those with the ones saved in the config
            SharedPreferences prefs = AppContext.getInstance().getAppTypeSharedPreferences();
            String userName = prefs.getString("userName", "");
            String password = prefs.getString("password", "");

            // Config values may be null, and equalsIgnoreCase(null) is false, so a missing config
            // value never blocks logout. Example: if the saved user name and password both match
            // the configured ones ignoring case, logout is refused with a toast.
            String userNameA = DbUtil.getDbUtil().getStringConfig("userNameA");
            String passwordA = DbUtil.getDbUtil().getStringConfig("passwordA");
            if ((!userName.isEmpty()) && (!password.isEmpty()) && (userName.equalsIgnoreCase(userNameA)) && (password.equalsIgnoreCase(passwordA))) {
                // User not allowed to log out because the saved user name and password match the configured ones
                Toast.makeText(DrawerActivity.this, R.string.userNamePasswordSaved, Toast.LENGTH_LONG)
                        .show();
            } else {
                // Ask for logout confirmation
                showLogoutDialog();
            }
        }
    }

    private void showLogoutDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DrawerActivity.this);
        alertDialogBuilder.setTitle(R.string.logout_dialog_title);
        alertDialogBuilder
                .setMessage(R.string.logout_dialog_message)
                .setCancelable(false)
                .setPositiveButton(R.string.yes,
                        (dialog, id) -> {
                            // Connectivity is checked again at confirmation, since it can change
                            // while the dialog is open.
                            if (!WorkflowUtils.connectionAvailable()) {
                                WorkflowUtils.showOfflineToast();
                            } else { // Has internet connection
                                //Logout
                                MainActivity.getInstance().logout(false);
                                dialog.cancel();
                            }
                        })
                .setNegativeButton(R.string.no,
                        (dialog, id) -> {
                            Log.i(TAG, "No clicked");
                            dialog.cancel();
                        });
        // Create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // Display a message on screen
        alertDialog.show();

    }

    /**
     * Check if the permission is granted at the run time
     *
     * @return
     */
    public boolean checkLocationPermissions() {
        // Only ACCESS_FINE_LOCATION is checked, so holding coarse location alone counts as not
        // granted.
        return PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }


    private void startLocationPermissionRequest(int requestCode) {
        // Below API 23, location permission is granted at install time, so no request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(DrawerActivity.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
        }
    }

    public void requestLocationPermissionsAndSettings() {
        if (!checkLocationPermissions()) {
            // Both branches end in the same permission request; the rationale case only adds a log
            // line.
            boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
            if (shouldProvideRationale) {
                Log.i(TAG, "Displaying permission rationale to provide additional context.");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ActivityCompat.requestPermissions(DrawerActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            REQUEST_LOCATION_PERMISSIONS);
                }
            } else {
                Log.i(TAG, "Requesting permission");
                startLocationPermissionRequest(REQUEST_LOCATION_PERMISSIONS);
            }
        } else {
            // With the permission already held, the device location settings are checked directly
            // and reported under REQUEST_LOCATION_SETTINGS.
            checkAndRequestLocationSettings(REQUEST_LOCATION_SETTINGS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i(TAG, "onRequestPermissionResult");
        // Any request code of 100 or more is handled here. On a grant, the settings check reuses
        // that same code, so fragments see, for example, 100 with RESULT_OK rather than
        // REQUEST_LOCATION_SETTINGS.
        if (requestCode >= REQUEST_LOCATION_PERMISSIONS) {
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and we
                // receive empty arrays.
                Log.i(TAG, "User interaction was cancelled.");
                Intent intent = new Intent(DrawerActivity.this, DrawerActivity.class);
                // An interrupted request, with empty results, is forwarded to the fragments as
                // FAILED under the same request code.
                onActivityResult(requestCode, FAILED, intent);
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted
                checkAndRequestLocationSettings(requestCode);
            } else {
                // Permission denied.
                // Notify the user via a SnackBar that they have rejected a core permission for the
                // app
                // which makes the Activity useless. In a real app, core permissions would
                // typically be best requested during a welcome-screen flow.

                // Additionally, it is important to remember that a permission might have been
                // rejected without asking the user for permission (device policy or "Never ask
                // again" prompts). Therefore, a user interface affordance is typically implemented
                // when permissions are denied. Otherwise, your app could appear unresponsive to
                // touches or interactions which have required permissions.
                showSnackbar(R.string.permission_denied_explanation,
                        R.string.settings, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The snackbar action stays available for ten seconds and asks for
                                // the permission again.
                                startLocationPermissionRequest(REQUEST_LOCATION_PERMISSIONS);
                            }
                        });
            }
        }
    }

    public void checkAndRequestLocationSettings(final int requestCode) {
        // The location request built by AppContext.createLocationRequest(1) serves only to
        // describe what the device settings must allow.
        LocationRequest locationRequest = AppContext.getInstance().createLocationRequest(1);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(DrawerActivity.this).checkLocationSettings(builder.build());
        task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                try {
                    // getResult throws ApiException when the settings do not meet the request.
                    // Otherwise success is reported by replaying onActivityResult with RESULT_OK
                    // to the fragments.
                    task.getResult(ApiException.class);
                    Intent intent = new Intent(DrawerActivity.this, DrawerActivity.class);
                    onActivityResult(requestCode, Activity.RESULT_OK, intent);
                } catch (ApiException exception) {
                    // Only RESOLUTION_REQUIRED is handled: the system dialog is shown, and its
                    // real result comes back to onActivityResult under REQUEST_LOCATION_SETTINGS.
                    // Other status codes produce no result at all.
                    switch (exception.getStatusCode()) {
                        case LocationSettingsStatusCodes
                                .RESOLUTION_REQUIRED:
                            try {
                                // Cast to a resolvable exception.
                                ResolvableApiException resolvable = (ResolvableApiException) exception;
                                // Show the dialog by calling startResolutionForResult(),
                                // and check the result in onActivityResult().
                                resolvable.startResolutionForResult(DrawerActivity.this, REQUEST_LOCATION_SETTINGS);
                            } catch (Exception e) {
                                // Ignore, should be an impossible error.
                            }
                            break;
                    }
                }
            }
        });
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch, key or trackball event restarts the idle countdown.
        startTimer();
    }

    /**
     * on Activity onActivityResult pass to all attached fragments
     *
     * @param requestCode request Code used in request
     * @param resultCode  result Code corresponds Service result
     * @param data        throw intent with data
     */
    @Override
    protected void onActivityResult
    (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //This is needed to pass the result to the “current fragment” by the activity invoking it.
        for (Fragment fragment : fragmentManager.getFragments()) {
            // Every fragment in the manager gets the result, not only the one on screen, so each
            // fragment receives codes it did not request and has to check requestCode.
            fragment.onActivityResult(requestCode, resultCode, data);
        }

    }

    private void showSnackbar(final int mainTextStringId, final int actionStringId, View.OnClickListener listener) {
        // The explicit 10000 ms duration keeps the snackbar up for ten seconds. It is tinted
        // orange, and its text may wrap to five lines.
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), getString(mainTextStringId), 10000)
                .setAction(getString(actionStringId), listener);
        snackbar.getView().setBackgroundColor(Color.rgb(255, 165, 0));
        ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(5);
        snackbar.setActionTextColor(Color.WHITE);
        snackbar.show();
    }
}
