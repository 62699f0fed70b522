/*
 * Acts as the entry screen: it reads the saved server address, then on each resume uses the
 * ServiceSMAP login state and the stored wasLoggedInBefore flag to open the login screen, enter
 * offline mode or start DrawerActivity. The static instance lets other classes reach this activity
 * to show toasts and alerts, toggle the reconnecting view, log out or start an app update.
 * getInstance returns null until onCreate has run. Several methods call ServiceSMAP.getService()
 * directly, so they expect the service to be running. Logout shuts the service down, closes the
 * other open screens and returns to LoginActivity.
 */
package com.solletia.mmessanger;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.solletia.mmessanger.ServiceSMAP.LoginState;
import com.solletia.mmessanger.bubbles.BubblesActivity;
import com.solletia.model.User;
import com.solletia.service.MediaPlayerService;
import com.solletia.service.tcp.Parameter;
import com.solletia.service.tcp.TCPConnectionManager;
import com.solletia.util.DbUtil;
import com.solletia.util.Foreground;
import com.solletia.util.UpdateApp;
import com.solletia.util.Util;

public class MainActivity extends AppCompatActivity  {
    /**
     * Assigned only in onCreate and not cleared in onDestroy, so it keeps pointing at the last
     * created activity.
     */
    private static MainActivity instance;
    private TextView mLoginStatusMessageView;
    private View mLoginStatusView;
    private User demoUser;
    /**
     * Reset to false on every onResume and set to true by setupApp after it loads the GUI offline;
     * loadGUI uses it with TabActivity to avoid starting the GUI twice.
     */
    private boolean isOfflineModeLoaded;
    /**
     * serverIp and port are static, so every instance shares them; they are written only through
     * setServerIp and setPort.
     */
    public static String serverIp;
    public static int port;
    /**
     * Set through setManualConnection. connectToServer asks the service to connect only while it
     * is true, and logout treats a true value as a failed login attempt and resets it.
     */
    public static boolean isTryingToConnect;
    /**
     * Request code passed to requestPermissions when updateClicked asks for storage access.
     */
    private final int REQUEST_CODE_ASK_STORAGE_PERMISSIONS = 654;
    /**
     * Set in onCreate and consumed by the first onResume after it, so UPDATE_AVAILABLE is cleared
     * once per creation rather than on every resume.
     */
    private boolean isFirstRun = false;
    /**
     * Holds the application context; updateClicked uses it for the unreachable-server toast.
     */
    Context context;



    private static final String TAG = "MainActivity";

    private FirebaseAnalytics mFirebaseAnalytics;
    String regid;


    /**
     * Builds the fixed demo User on the first call and caches it, so later calls return the same
     * object.
     */
    public User getDemoUser() {
        if (demoUser == null) {
            demoUser = new User();
            demoUser.setUserID(6943L);
            demoUser.setFirstName("John");
            demoUser.setLastName("Smith");
            demoUser.setDepartment("IT");
            demoUser.setPosition("Manager");
            demoUser.setType(4);
            demoUser.setStatus(4);

        }
        return demoUser;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("MAIN", "On Create");
        isFirstRun = true;

        // The saved bundle is only logged; no state is restored from it.
        if (savedInstanceState != null) {
            Log.d(TAG, "Msg is "+savedInstanceState.getString("message"));
        }

        // Must run before the Foreground.get(...).isForeground() checks in loggedIn, setupApp,
        // showLoginScreen and loadGUI.
        Foreground.init(getApplication());
        if (AppContext.SECURE_FLAG_ENABLED) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_main);
        // Assigned after setContentView, so callers that reach the activity through getInstance
        // find the layout and its views already in place.
        instance = this;
        context = getApplicationContext();
        mLoginStatusView = findViewById(R.id.reconnecting_status);
        mLoginStatusMessageView = findViewById(R.id.reconnecting_status_message);

        SharedPreferences appTypeSharedPreferences = AppContext.getInstance().getAppTypeSharedPreferences();

        // These locals shadow the static serverIp field, and both values are read as strings.
        String serverIp = appTypeSharedPreferences.getString("serverIp", "");
        String serverPort = appTypeSharedPreferences.getString("serverPort", "");


        Log.i("MAIN", "Cloud reg: " + regid);




        // Both values must be non-empty. Otherwise the static fields keep their earlier values
        // (null and 0 on a fresh process) and a warning toast is shown. A stored port of "5000" is
        // parsed to 5000 and then range-checked by setPort.
        if (!(serverIp.isEmpty() || serverPort.isEmpty())) {
            setServerIp(serverIp);

            setPort(Integer.parseInt(serverPort));
        } else {
            Toast toast = Toast.makeText(getApplicationContext(), getResources().getText(R.string.setting_are_empty), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, null);
        // Lifts all StrictMode thread restrictions for the main thread, so blocking disk or
        // network calls made on it are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

    }

    /**
     *
     * @return null if we couldn't get instance
     */
    public static MainActivity getInstance () {
        // Returns null before the first onCreate, so callers must check the result.
        if (instance == null) {
            Log.i(TAG, "Bug bug main is null");
        }
        return instance;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back button moves the app to the background
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Sends the task to the background instead of letting the default back handling finish
            // the activity, so the static instance stays alive.
            moveTaskToBack(true);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected");
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Shows the password layout in a bare dialog; this method wires no buttons or input
        // handling for it.
        if (id == R.id.action_settings) {
			 View view = getLayoutInflater().inflate(R.layout.dialog_enter_password, null);
             new AlertDialog.Builder(this).setView(view).show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Always starts ServiceSMAP. It asks the service to connect only for a manual attempt, and for
     * that it needs ServiceSMAP.getService() to be non-null already.
     */
    public void connectToServer() {
        Log.i(TAG, "Main :: connect to server");
        Intent intent = new Intent(this, ServiceSMAP.class);
        startService(intent);
        if (isTryingToConnect) {
            ServiceSMAP.getService().connectToServer();
        }
    }

    /**
     * Blocks the calling thread, polling every 200 ms until the service's static instance appears.
     * An interrupt is logged and polling continues. onResume calls this from a worker thread so
     * the main thread is not held.
     */
    public void startServiceIfNotRunning() {
        if (ServiceSMAP.getService() == null) {
            Intent intent = new Intent(this, ServiceSMAP.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
            // Wait until service is up before continuing
            while (ServiceSMAP.getService() == null) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public String getID() {
        // Returns the per-device ANDROID_ID from the system secure settings.
        String androidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidID;
    }

    /**
     * Stops MediaPlayerService first. The GUI is loaded and the progress view hidden only when the
     * app is in the foreground and the user had logged in before; both steps are posted to the UI
     * thread because this may be called from another thread.
     */
    public void loggedIn() {
        Log.i(TAG, "loggedIn :: Main");


        Intent stopIntent = new Intent(this, MediaPlayerService.class);
        stopService(stopIntent);


        if (Foreground.get(getApplication()).isForeground()) {

            boolean wasLoggedInBefore = DbUtil.getDbUtil().getBoolConfig("wasLoggedInBefore");
            Log.i(TAG, "loggedIn :: wasLoggedInBefore " + wasLoggedInBefore);

            if (wasLoggedInBefore) {
                runOnUiThread(() -> {
					 loadGUI();
                    showProgress(false);
                });
            }
            Log.i(TAG, "loggedIn :: Main. setting lost connection to false");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isOfflineModeLoaded = false;

        // Clearing UPDATE_AVAILABLE on the first resume makes the next updateClicked query the
        // server before downloading anything.
        if(isFirstRun) {
            Log.d(TAG, "first run. resetting updates");
            isFirstRun = false;
            DbUtil.getDbUtil().setConfig("UPDATE_AVAILABLE", "false");
        }

        Log.i(TAG, "On resume 1 ");

        // If the service already exists, setup runs directly. Otherwise a worker thread starts the
        // service and waits for it, unless the user is logged out, and then posts setupApp(false)
        // to the main looper so the UI work happens on the main thread. When logged out, the
        // service is not started and setupApp sees LOGGED_OUT, which leads to the login screen.
        if (ServiceSMAP.getService() != null) {
            setupApp(true);  // App is already running
        }
        else {  // App is starting
            Thread menuThread = new Thread(() -> {
                Handler handler = new Handler(Looper.getMainLooper());

                if (!shouldShowLoginScreen()) {
                    startServiceIfNotRunning();
                }
                handler.post(() -> {
                    setupApp(false);
                });
            });
            menuThread.start();
        }
    }


    /**
     * Sets up the app.  Based on user status will load login screen, offline mode, or the GUI
     *
     * @param appIsAlreadyRunning - true if the app was already running before this activity started
     */
    private void setupApp(boolean appIsAlreadyRunning) {
        LoginState loginState = ServiceSMAP.getLoginState();

        // A cold start (appIsAlreadyRunning false) or no network forces LOGGED_IN_OFFLINE and asks
        // the service to connect. The user then gets the offline GUI below while the connection is
        // tried. The local loginState is refreshed so the branches below see the forced state.
        if (DbUtil.getDbUtil().getBoolConfig("wasLoggedInBefore")) {         // Did user login before and did not manually logout
            boolean loadOfflineMode = false;
            if (!appIsAlreadyRunning || !ServiceSMAP.isNetworkAvailable()) {
                ServiceSMAP.setLoginState(LoginState.LOGGED_IN_OFFLINE);
                loginState = ServiceSMAP.getLoginState();
                loadOfflineMode = true;
            }
            if (loadOfflineMode) {
                Log.i(TAG, "ReCreating main :: calling lostConnection");
                Log.i(TAG, "MainActivity - - -");
                ServiceSMAP.getService().connectToServer();
            }

        }

        // The state is checked again through shouldShowLoginScreen before the login screen opens.
        if (loginState == LoginState.LOGGED_OUT) {
            Log.i(TAG, "Main 2 : starting login intent");
			 if (shouldShowLoginScreen()) {
                showLoginScreen();
            }
        }
        else if (SettingsFragment.demoMode || loginState.ordinal() > LoginState.NOT_CONNECTED.ordinal()) {
            if (loginState == LoginState.LOGGED_IN_OFFLINE) {
                Log.i(TAG, "in onResume and offline mode");
                ServiceSMAP.getService().loadOfflineMode();
            } else {
                showProgress(true);
            }
            // The GUI starts only while the app is in the foreground. Marking offline mode as
            // loaded makes a later loadGUI call skip a second DrawerActivity start while
            // TabActivity exists.
            if (Foreground.get(getApplication()).isForeground()) {
                Log.w(TAG, "Starting tab activity 3");

                loadGUI();

                if(loginState == LoginState.LOGGED_IN_OFFLINE) {
                    isOfflineModeLoaded = true;
                }

            }
        }
    }

    /**
     * Does nothing in the background, so no login screen opens over other apps.
     */
    private void showLoginScreen() {
        if (Foreground.get(getApplication()).isForeground()) {
            Log.i(TAG, "Main 3 : starting login intent");
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
    }

    private boolean shouldShowLoginScreen() {
        return ServiceSMAP.getLoginState() == LoginState.LOGGED_OUT;
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.i(TAG, "Main: on pause");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Forwards the callback to the running service; requires ServiceSMAP.getService() to be
     * non-null.
     */
    public void setCallBack(TCPConnectionManager.TCPConnectionManagerCallback callBack) {
        ServiceSMAP.getService().setCallBack(callBack);
    }

    /**
     * Does nothing in offline mode. The fade is posted to the UI thread, so any thread may call
     * this, and the visibility changes only when the fade ends. For example, show=false fades
     * alpha to 0 over the platform's short animation time, then sets GONE.
     */
    public void showProgress(final boolean show) {
        Log.i(TAG, "In show progress " + show);
        if (ServiceSMAP.getLoginState() == LoginState.LOGGED_IN_OFFLINE) {
            return;
        }

        runOnUiThread(() -> {
                int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

                mLoginStatusView.animate().setDuration(shortAnimTime).alpha(
                        show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
        });
    }



    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        MainActivity.serverIp = serverIp;
    }



    public int getPort() {
        return port;
    }

    /**
     * An out-of-range port leaves the previous static value unchanged and shows a toast.
     */
    public void setPort(int port) {
        if (isValidPort(port)) {
            MainActivity.port = port;
        } else {
            Toast.makeText(this, R.string.invalid_port, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The UI teardown is posted to the UI thread, but the audio stop and task deletion at the end
     * run on the calling thread at once, so from a background thread they may run before the
     * teardown. The task deletion gets its own thread so the database work does not block the
     * caller.
     */
    public void logout(boolean logoutByServer) {

        runOnUiThread(() -> {
                Log.i(TAG, "Logging out!  MainActivity byServer " + logoutByServer);
                try {
                    // A manual connect in progress is reported to LoginActivity as a failed login
                    // and skips the shutdown branch.
                    if (isTryingToConnect) {
                        Log.d(TAG, "isTryingToConnect");
                        isTryingToConnect = false;
                        if (LoginActivity.getLoginActivity() != null) {
                            LoginActivity.getLoginActivity().loginFailed(65);
                        }
                    }

                    else if (ServiceSMAP.getLoginState().ordinal() >= LoginState.LOGGED_OUT.ordinal()) {
                        if (!SettingsFragment.demoMode && ServiceSMAP.getService() != null) {

                            Log.d(TAG, "Going to Shutdown service");
                            ServiceSMAP.getService().shutDown(logoutByServer);
                            Log.d(TAG, "shutDown");

                        }
                        ServiceSMAP.setLoginState(LoginState.LOGGED_OUT);
                    }

                    // Runs for every branch. Any exception in this block is only logged, so
                    // screens listed after the failing step may stay open.
                    Log.d(TAG, "starting login activity");
                    Log.i(TAG, "A1235 starting login activity and in foreground");
                    Intent intent = new Intent(MainActivity.getInstance(), LoginActivity.class);
                    startActivity(intent);

                    if (NewMessageActivity.getNewMessageActivity() != null) {
                        NewMessageActivity.getNewMessageActivity().finish();
                    }
                    if (MessagesFragment.getMessagesFragment() != null) {
                        MessagesFragment.getMessagesFragment().clearMessages();
                    }
                    if (BubblesActivity.bubblesActivity != null) {
                        BubblesActivity.bubblesActivity.finish();
                    }
                    if (InboxOutboxMessageActivity.getInboxOutboxMessageActivity() != null) {
                        InboxOutboxMessageActivity.getInboxOutboxMessageActivity().finish();
                    }
                    if (TabActivity.getTabActivity() != null) {
                        TabActivity.getTabActivity().stopKioskMode();
                        TabActivity.getTabActivity().finish();
                    }

                    // Sent through the local broadcast manager with the DrawerActivity class name
                    // as action and a FINISH extra, so any receiver registered for that action in
                    // this process gets it.
                    Intent drawerActivityFinish = new Intent();
                    drawerActivityFinish.setAction(DrawerActivity.class.getName());
                    drawerActivityFinish.putExtra("FINISH", "FINISH");
                    Log.d(TAG, "Sending Drawer Activity Finish broadcast");
                    LocalBroadcastManager.getInstance(AppContext.getAppContext()).sendBroadcast(drawerActivityFinish);

                } catch (Exception e) {
                    Log.e(TAG, "error while logging out " + e.getMessage());
                }


        });
        ServiceSMAP.getService().stopPlayingAudio(true, true);
        Thread thread = new Thread(() -> DbUtil.getDbUtil().deleteAllTasks());
        thread.start();
    }


    public void setManualConnection(boolean manual) {
        isTryingToConnect = manual;
    }

    /**
     * Posted to the UI thread so any thread can call it; this resource variant is short, the
     * string variant long, and both are centred vertically.
     */
    public void showToast(final int resId) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(MainActivity.getInstance(), getResources().getText(resId), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
        });
    }

    public void showToast(final String text) {
        runOnUiThread(() -> {
                Toast toast = Toast.makeText(MainActivity.getInstance(), text, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
        });
    }

    /**
     * Toast and OK-popup modes both become a long toast; yes/no and inbox modes do nothing;
     * unknown modes are logged.
     */
    public void showGenericMessage(int mode, String text, Context aContext) {
        switch (mode) {
            case Parameter.MESSAGE_TYPE_TOAST:
                showToast(text);
                break;
            case Parameter.MESSAGE_TYPE_POPUP_OK:
                showToast(text);
                break;
            case Parameter.MESSAGE_TYPE_POPUP_YES_NO:
            case Parameter.MESSAGE_TYPE_INBOX:
                break;
            default:
                Log.i(TAG, "Case is not in the switch "+mode);
        }
    }

    /**
     * Sets the view text directly, so it must be called on the UI thread.
     */
    public void setLoginStatusToBusy() {
        Log.i(TAG, "MainActivity :: server is busy");
        this.mLoginStatusMessageView.setText(R.string.server_busy);

    }

    /**
     * The state is set before connectToServer so the service and setupApp treat the session as
     * offline; any open login screen is then closed.
     */
    public void loadOfflineMode() {
        Log.i(TAG, "Loading offline mode");
        ServiceSMAP.setLoginState(LoginState.LOGGED_IN_OFFLINE);
        connectToServer();
        if (LoginActivity.getLoginActivity() != null) {
            Log.d(TAG, "Removing loginActivity 1");
            LoginActivity.getLoginActivity().finish();
        }


    }

    /**
     * Opens LoginActivity only in offline or logged-out state; other states are ignored.
     */
    public void startLoginScreen() {
        Log.w(TAG, "startLoginScreen");
        LoginState loginState = ServiceSMAP.getLoginState();
        if (loginState == LoginState.LOGGED_IN_OFFLINE || loginState == LoginState.LOGGED_OUT) {
            Log.w(TAG, "startLoginScreen user is logged out");
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    /**
     * Only logs when the app is not exempt from battery optimisation; nothing else changes.
     */
    public void androidMGoingBackground() {
        if (!isIgnoringBatteryOptimization()) {
            Log.w(TAG, "going to background and we are not ignoring optimization");
        }
    }

    /**
     * Before Android 6 there is no battery optimisation to check, so true is returned.
     */
    private boolean isIgnoringBatteryOptimization() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            return pm.isIgnoringBatteryOptimizations(getPackageName());
        }
        return true;
    }

    /**
     * Builds a non-cancelable dialog that only its OK button dismisses.
     */
    private AlertDialog generateAlertDialog(String title, String message, Context aContext) {
        AlertDialog.Builder builder = new AlertDialog.Builder(aContext);
        builder.setTitle(title);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK",
                        (dialog, id) -> dialog.cancel());


        return builder.create();
    }

    public void showAlert(String title, String message,Context aContext) {
        AlertDialog alertDialog = generateAlertDialog(title, message,aContext);
        alertDialog.show();
    }

    public void showAlert(String title, String message){
        // A window above other apps needs the overlay permission (and its own type from Android 8);
        // without it the alert shows on this activity.
        boolean overlay = Settings.canDrawOverlays(this);
        // An application-context window is not tied to this activity, which is why the overlay
        // type must be set before show.
        AlertDialog alertDialog = generateAlertDialog(title, message, overlay ? getApplicationContext() : this);
        if (overlay)
            alertDialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alertDialog.show();
    }

    /**
     * Skips the start when offline mode already loaded the GUI and TabActivity exists.
     * DrawerActivity is started from the application context. On API levels up to M it adds
     * FLAG_ACTIVITY_NEW_TASK, which those versions need when an activity is started from a
     * non-activity context.
     */
    private void loadGUI() {
        Log.d(TAG, "Loading GUI");

        if (isOfflineModeLoaded && TabActivity.getTabActivity()!= null) {
            Log.d(TAG, "offline mode already loaded so not starting activity again");
            return;
        }


        Log.d(TAG, "Flavor Workflow");
        Log.d(TAG, "Starting Tasks GUI");
        Intent intent = new Intent(getApplicationContext(), DrawerActivity.class);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {

             intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(intent);


    }

    public void updateClicked(ProgressBar progressBar) {

        if (!DbUtil.getDbUtil().getBoolConfig("UPDATE_AVAILABLE")) {
            // If no updates are available from DB then kick off a Util.checkForUpdate
            Log.d(TAG, "DDA Checking for updates on server");
            Util.checkForUpdate(this,true);
        } else {
            //get the filename of the update
            String fileName = SettingsFragment.updateFileName;

            String theUrl = "http://" + DbUtil.getDbUtil().getStringConfig("theGuiIP") + ("/" + fileName);
            Log.d(TAG, "DDA DB say there are updates.  Going to download : " + theUrl);

            // An unreachable URL stops here with a toast, before any permission request or
            // download.
            if(!Util.isUrlReachable(theUrl)){
                Toast toast = Toast.makeText(context,(getString(R.string.server_not_rechable)) , Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
                return;
            }

            try {
                // From Android 6 the storage permission is checked at run time. If it is missing,
                // the request is made and this call starts no download. Older versions grant it at
                // install time and download at once. UpdateApp runs on the thread pool executor so
                // it can run alongside other AsyncTasks.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int permissionCheck = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

                        requestPermissions(
                                new String[]{
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                },
                                REQUEST_CODE_ASK_STORAGE_PERMISSIONS);

                    } else {

                        UpdateApp updateApp = new UpdateApp();
                        updateApp.setContext(getApplicationContext());
                        updateApp.setProgressBar(progressBar);
                        updateApp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, theUrl);
                    }
                } else {
                    UpdateApp updateApp = new UpdateApp();
                    updateApp.setContext(getApplicationContext());
                    updateApp.setProgressBar(progressBar);
                    updateApp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, theUrl);
                }
            } catch (Exception e) {
                Log.e(TAG, "DDA " + e.getMessage());
            }

        }
    }

    /**
     * The lower bound is exclusive and the upper bound inclusive: MIN_PORT itself is rejected,
     * MAX_PORT accepted.
     */
    private boolean isValidPort(int port) {
        return port > Parameter.MIN_PORT && port <= Parameter.MAX_PORT;
    }

}
