/*
 * Runs the sign-in screen: it checks the typed user name and password, stores them in the DbUtil
 * config, and starts a UserLoginTask. That task starts a thread that asks MainActivity to connect,
 * then polls isWaitingForServer until a TCPConnectionManager callback (loggedInSuccessfully or
 * loginFailed) clears it. onPostExecute then either closes the screen or shows a field error
 * chosen by errorCode. On creation it may skip the form by comparing credentials saved in shared
 * preferences with those in the config, then connecting or loading offline mode. It also shows a
 * terms dialog until accepted and asks, at most three times, to ignore battery optimizations.
 */
package com.solletia.mmessanger;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.solletia.service.tcp.TCPConnectionManager;
import com.solletia.util.DbUtil;
import com.solletia.util.Util;

/**
 * A login screen that offers login via user name/password.
 */
public class LoginActivity extends AppCompatActivity implements TCPConnectionManager.TCPConnectionManagerCallback
{

    // UI references.
    private EditText mUserNameView;
    private EditText mPasswordView;
    private View mLoginFormView;
    private View mLoginStatusView;
    private TextView mLoginStatusMessageView;
    /**
     * Holds the most recently created instance; set in onCreate and returned by getLoginActivity.
     */
    private static LoginActivity loginActivity;
    private String mUserName;
    private String mPassword;
    /**
     * Always the same object as this; the login thread passes it to MainActivity.setCallBack,
     * because inside the anonymous Thread, this would be the thread.
     */
    private LoginActivity callbackRegister;
    /**
     * Volatile because loginFailed and loggedInSuccessfully can run on other threads (loginFailed
     * is called from the login thread itself), while the UserLoginTask loop reads it on a
     * background thread.
     */
    private volatile boolean isWaitingForServer;
    /**
     * -1 means no failure reported; loginFailed stores the server code, which onPostExecute maps
     * to a field error (0 unknown, 1 device, 2 password, 3 user name, 4 licence).
     */
    private int errorCode;
    private FirebaseAnalytics mFirebaseAnalytics;
    private ProgressBar bar;
    private static final String TAG = "LoginActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (AppContext.SECURE_FLAG_ENABLED) {
            // FLAG_SECURE keeps the login screen out of screenshots and the recent-apps preview.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

       // Much of this screen reaches MainActivity.getInstance(), so the app is restarted when no
       // MainActivity exists.
       if(MainActivity.getInstance()==null)
       {
            AppContext.getInstance().restartApp();
        }
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP)
        {
            // Masking screenLayout leaves only the size bits, so small and normal screens are
            // locked to portrait; large and xlarge screens may still rotate. This applies only
            // above API 21.
            if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)<=Configuration.SCREENLAYOUT_SIZE_NORMAL)//small or normal screen size: portrait only
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            }
        }

        setContentView(R.layout.activity_login);
        SettingsFragment.loadSettings();

        callbackRegister=this;
        loginActivity=this;
        // Set up the login form.
        mUserNameView = findViewById(R.id.email);

        mPasswordView = findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent)
            {
                // IME_NULL is the id received when Enter is pressed on a hardware keyboard, so
                // both that and the soft-keyboard Done key submit the form.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL)
                {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        mLoginFormView = findViewById(R.id.login_form);
        mLoginStatusView = findViewById(R.id.login_status);
        mLoginStatusMessageView = findViewById(R.id.login_status_message);

        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
            // Demo mode skips the network and server-address checks and goes straight to
            // validation.
            if(SettingsFragment.demoMode)
            {
                attemptLogin();
            }
            else if(ServiceSMAP.isNetworkAvailable())
            {
                SharedPreferences saved = AppContext.getInstance().getAppTypeSharedPreferences();
                String serverIp = saved.getString("serverIp", "");
                String serverPort = saved.getString("serverPort", "");

                // A login needs both a server IP and a port in the preferences; if either is
                // empty, only a toast is shown and no attempt is made.
                if(serverIp.isEmpty() || serverPort.isEmpty())
                {
                    //Just show a toast to say one or more of the settings is not set.
                    Toast toast = Toast.makeText(getApplicationContext(), getResources().getText(R.string.setting_are_empty), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                }
                else
                {
                    Log.d(TAG, "We have port and ip " + serverIp + " " + serverPort);
                    if(MainActivity.getInstance()!=null)
                    {
                        // Marks this as a user-started connection; onPostExecute resets it to
                        // false after a successful login.
                        MainActivity.getInstance().setManualConnection(true);
                    }

                    // Stores the typed credentials and a lastLogIn timestamp before validation;
                    // attemptLogin stores the credentials again once they pass its checks.
                    DbUtil.getDbUtil().setConfig("userNameA",mUserNameView.getText().toString());
                    DbUtil.getDbUtil().setConfig("passwordA",mPasswordView.getText().toString());
                    DbUtil.getDbUtil().setConfig("lastLogIn", System.currentTimeMillis());

                    attemptLogin();
                }
            }
            else
            {
                Toast.makeText(AppContext.getAppContext(), getResources().getText(R.string.no_internet), Toast.LENGTH_LONG).show();
            }
            }
        });

        SharedPreferences saved = AppContext.getInstance().getAppTypeSharedPreferences();

        // userName/password in preferences are the credentials saved in settings;
        // userNameA/passwordA in the config are the ones last used to log in.
        String userNameSaved = saved.getString("userName", "");

        String passwordSaved = saved.getString("password", "");
        String userName =DbUtil.getDbUtil().getStringConfig("userNameA");
        String password = DbUtil.getDbUtil().getStringConfig("passwordA");

        ImageView customerLogoView = findViewById(R.id.customer_logo);
        String customerLogo=DbUtil.getDbUtil().getStringConfig("customerLogo");
        if(customerLogo!=null && customerLogo.equals("")==false)
            customerLogoView.setImageDrawable(Util.getDrawableByName(this,customerLogo));
        else
            customerLogoView.setImageDrawable(null);

        // With credentials saved in settings, this screen does not wait for input. It clears temp
        // data if they differ from the last login, then connects when no login is stored, loads
        // offline mode when a localID exists, and otherwise connects.
        if(!userNameSaved.isEmpty() && !passwordSaved.isEmpty())
        {
            Log.i(TAG, "not checking 24 as userName and password are filled in the settings");
            if(userName.isEmpty() && password.isEmpty())
            {
                Log.d(TAG,"AAAB they are empty but why");
            }
            // Both comparisons ignore case, so "Bob" versus "bob" keeps the temp tables, while a
            // changed password such as "abc" versus "abd" clears them.
            if(userNameSaved.equalsIgnoreCase(userName) == false || passwordSaved.equalsIgnoreCase(password) == false)
            {
                Log.i(TAG,"userName and password are filled in the settings BUT not the same as logged in user.  Clearing data");
                DbUtil.getDbUtil().clearTempTables();
            }
            Toast.makeText(getApplicationContext(), R.string.userNamePasswordSaved, Toast.LENGTH_LONG).show();

            // Re-reads the config, so the copy below runs when no login has been stored yet; the
            // saved credentials then become the stored ones before connecting.
            if(DbUtil.getDbUtil().getStringConfig("userNameA").isEmpty())
            {
                Log.d(TAG,"AAAB they are empty but why - Filling them in");
                DbUtil.getDbUtil().setConfig("userNameA",userNameSaved);
                DbUtil.getDbUtil().setConfig("passwordA",passwordSaved);
                MainActivity.getInstance().connectToServer();
            }
            else if(DbUtil.getDbUtil().getIntConfig("localID") != -1)
            {
                MainActivity.getInstance().loadOfflineMode();
            }
            else
            {
                MainActivity.getInstance().connectToServer();
            }
        }
        else
        {
            // Without credentials in settings, offline mode loads only when the config still holds
            // both a user name and a password from an earlier login and MainActivity exists.
            userName = DbUtil.getDbUtil().getStringConfig("userNameA");
            password = DbUtil.getDbUtil().getStringConfig("passwordA");
            if(userName.isEmpty()==false && password.isEmpty()==false)
            {
                if (MainActivity.getInstance() != null) {
                    MainActivity.getInstance().loadOfflineMode();

                }
            }
            else
            {
                Log.i(TAG, "password or user name are empty! ");
            }
        }

        // The progress bar is looked up last; it is only used by updateClicked.
        showTandC();
        bar = findViewById(R.id.progressBar);
    }

    public static LoginActivity getLoginActivity()
    {
        return loginActivity;
    }

    protected void onResume()
    {
        super.onResume();
        SharedPreferences saved= AppContext.getInstance().getAppTypeSharedPreferences();
        // Refills the form from the saved settings on every resume, but only when both values are
        // set; this replaces anything typed before the pause.
        String userName = saved.getString("userName", "");
        String password = saved.getString("password", "");
        if(userName.isEmpty()==false && password.isEmpty()==false)
        {
            mUserNameView.setText(userName);
            mPasswordView.setText(password);
        }
    }


    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onStart() {
        super.onStart();

        //Battery optimizations of any kind were added in Android M (API 23)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            /*get 'ignore battery optimizations' option for this app*/
            /*if it's not disabled we have to ask the user to disable it*/
            int iNumberOfAlertBoxesForBatteryOptimizations =DbUtil.getDbUtil().getIntConfig("numberOfRequestsForBattery");
            // The counter is read here only as a gate; the background task re-reads it, and it is
            // incremented only when optimizations are not ignored. With a stored value of 2 the
            // prompt shows once more, the counter becomes 3, and later starts skip the check.
            if (iNumberOfAlertBoxesForBatteryOptimizations < 3) {
                AsyncTask<Void,Void,Boolean> bIsBatteryOptimizationIgnoredTask
                        =   (new AsyncTask<Void,Void,Boolean>()
                {

                    @Override
                    protected Boolean doInBackground(Void... voids) {
                        if(isIgnoringBatteryOptimization()){
                            Log.i(TAG,"We are ignoring battery optimizations");

                            return true;
                        } else {
                            //ask the user to ignore battery optimizations
                            int iNumberOfAlertBoxesForBatteryOptimizations =DbUtil.getDbUtil().getIntConfig("numberOfRequestsForBattery");

                            // A negative stored count is treated as 0, so -1 becomes 1 after the
                            // increment below.
                            if (iNumberOfAlertBoxesForBatteryOptimizations < 0) {
                                iNumberOfAlertBoxesForBatteryOptimizations = 0;
                            }
                            iNumberOfAlertBoxesForBatteryOptimizations++;
                            DbUtil.getDbUtil().setConfig("numberOfRequestsForBattery", iNumberOfAlertBoxesForBatteryOptimizations);
                            Log.i(TAG,"We are not ignoring battery optimizations - about to show alert");
                            return false;
                        }
                    }

                    @Override
                    protected void onPostExecute(Boolean isBatteryOptimizationIgnored) {
                        // onPostExecute runs on the main thread, so the alert can be built here
                        // and not in doInBackground.
                        if (!isBatteryOptimizationIgnored) {
                            //ask the user to ignore battery optimizations
                            showAlertForOptimizations(R.string.optimizationsAlertTitle,R.string.optimizationsAlertMessage);
                        }
                    }
                });
                // The thread pool executor keeps this check from waiting behind other AsyncTasks
                // on the default serial executor.
                bIsBatteryOptimizationIgnoredTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }


    }
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login, menu);

        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem menuItem)
    {

        int itemId = menuItem.getItemId();
        // The settings item opens SettingsActivity; any other item goes to the default handling.
        if(itemId == R.id.action_settings)
        {
            Intent i = new Intent(this,SettingsActivity.class);
            startActivity(i);
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem settingsItem = menu.findItem(R.id.action_settings);
        //Drop the update item and always show settings in the action bar
        menu.removeItem(R.id.action_update);
        settingsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back moves the whole task to the background instead of finishing this screen, so the
            // user cannot return past the login.
            moveTaskToBack(true);
            return true;
        }
        else
            return super.onKeyDown(keyCode, event);

    }

    /**
     * Non-null only while a login is running; attemptLogin refuses to start another, and
     * onPostExecute or onCancelled set it back to null.
     */
    private UserLoginTask mAuthTask = null;
    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    public void attemptLogin()
    {
        Log.i(TAG, "LoginActivity :: attemptLogin");
        if (mAuthTask != null)
        {
            return;
        }
        boolean cancel=false;

        // Reset errors.
        mUserNameView.setError(null);
        mPasswordView.setError(null);

        mUserName = mUserNameView.getText().toString();
        mPassword = mPasswordView.getText().toString();

        View focusView = null;
        // In demo mode the user name must be exactly "androiduser" and the password must equal one
        // fixed string; the empty-field checks below can still replace these errors.
        if(SettingsFragment.demoMode==true)
        {
            if(mUserName.equals("androiduser")==false)
            {
                mUserNameView.setError(getString(R.string.error_incorrect_user_name));
                cancel = true;
                focusView = mUserNameView;
            }
            else
            {
                if(!mPassword.equals("DEMO_PASSWORD_PLACEHOLDER"))
                {
                    mPasswordView.setError(getString(R.string.error_incorrect_password));
                    cancel = true;
                    focusView = mPasswordView;
                }
            }
        }

        // Check for a valid password.
        if (TextUtils.isEmpty(mPassword))
        {
            // The password is checked before the user name, so when both fields are empty the
            // focus ends on the user name field.
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check for a valid user name.
        if (TextUtils.isEmpty(mUserName))
        {
            mUserNameView.setError(getString(R.string.error_field_required));
            focusView = mUserNameView;
            cancel = true;
        }

        // focusView is always set wherever cancel becomes true, so requestFocus here has a view.
        if (cancel)
        {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        }
        else
        {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            MainActivity.isTryingToConnect=true;
            Log.i(TAG, "LoginActivity - - - ");
            // The login state is reset to NOT_CONNECTED, and the validated credentials are stored
            // before the task starts, so the connection started by the task sees the values just
            // typed.
            ServiceSMAP.setLoginState(ServiceSMAP.LoginState.NOT_CONNECTED);

            DbUtil.getDbUtil().setConfig("userNameA",mUserName);
            DbUtil.getDbUtil().setConfig("passwordA",mPassword);
            mLoginStatusMessageView.setText(R.string.creating_secure_session);
            mAuthTask = new UserLoginTask();
            // Runs on the thread pool so the login is not queued behind other AsyncTasks; the
            // progress UI is shown right after the task starts.
            mAuthTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(Void) null);

            showProgress(true);
        }
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show)
    {
        // The keyboard is hidden only when the progress UI appears, so the spinner is not covered.
        if(show)
            hideKeyboard();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
            // for very easy animations. If available, use these APIs to fade-in
            // the progress spinner.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Both views are made visible first so the cross-fade can be seen; each listener sets
            // the final visibility when its fade ends. For show=true the status fades to alpha 1
            // and stays VISIBLE, while the form fades to 0 and then becomes GONE.
            mLoginStatusView.setVisibility(View.VISIBLE);
            mLoginStatusView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            mLoginFormView.setVisibility(View.VISIBLE);
            mLoginFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        }
        else
        {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    private void hideKeyboard()
    {
        // check if no view has focus:
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // getCurrentFocus returns null when no view has focus; without a focused view there is no
        // window token to pass to hideSoftInputFromWindow.
        View view = this.getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void gotSessionCreated()
    {
        // The callback can arrive off the main thread, so the text change goes through
        // runOnUiThread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mLoginStatusMessageView.setText(R.string.login_progress_signing_in);
            }
        });
    }

    @Override
    public void loggedInSuccessfully()
    {
        // Clearing the flag ends the polling loop; errorCode is still -1, so doInBackground
        // reports success.
        isWaitingForServer=false;
    }

    @Override
    public void loginFailed(int errCode)
    {
        // The code is stored before the volatile flag is cleared, so the polling loop sees the
        // error code once it sees false.
        errorCode=errCode;
        isWaitingForServer=false;
    }

    @Override
    public void serverBusy()
    {
        // Only changes the status message; the login task keeps waiting for a success or failure
        // callback.
        Log.i(TAG,"serverBusy");
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mLoginStatusMessageView.setText(R.string.server_busy);
            }
        });
    }

    public void updateClicked(MenuItem item)
    {
        Log.d(TAG,"update clicked");
        // Passes this screen's progress bar so MainActivity can show update progress on it.
        MainActivity.getInstance().updateClicked(bar);
    }



    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean>
    {

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // The flag is set before the login thread starts, so a failure reported at once is not
            // overwritten back to true, which would leave the loop waiting.
            isWaitingForServer=true;
            errorCode=-1;
            Thread loginThread=new Thread()
            {
                public void run()
                {
                    try
                    {
                        Log.i(TAG, "Running user login task");
                        // Outside demo mode, the thread only starts the service, registers this
                        // activity for callbacks and asks for a connection; the result comes later
                        // through loggedInSuccessfully or loginFailed.
                        if(SettingsFragment.demoMode==false)
                        {
                            Log.i(TAG,"LoginActivity :: about to try and login");
                            MainActivity.getInstance().startServiceIfNotRunning();
                            MainActivity.getInstance().setCallBack(callbackRegister);
                            MainActivity.getInstance().connectToServer();
                        }
                        else
                        {
                            MainActivity.getInstance().loggedIn();
                        }
                    }
                    catch (Exception err)
                    {
                        // Any exception while starting the connection is reported as error 0,
                        // which ends the wait and shows the unknown-error message.
                        Log.e(TAG, err.getMessage() + " catch in login . setting login to failed with unknown error. ");
                        loginFailed(0);
                    }
                }
            };
            loginThread.start();
            try
            {
                // Wait until the server callback reports success or failure
                while (isWaitingForServer)
                {
                    // Polls every 500 ms; the loop ends only when a callback clears the flag, or
                    // in demo mode.
                    Thread.sleep(500);
                    // In demo mode the first 500 ms sleep is followed by 4000 ms more, so a demo
                    // login succeeds after about 4.5 seconds whatever the callbacks do.
                    if(SettingsFragment.demoMode==true)
                    {
                        Thread.sleep(4000);
                        isWaitingForServer=false;
                        return true;
                    }
                }
            }
            catch (InterruptedException err)
            {
                Log.e(TAG,"catch in login 456");
                return false;
            }

            // Success means no failure code was reported while waiting.
            if (errorCode != -1)
            {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success)
        {
            // Clearing mAuthTask first lets a later attemptLogin start a new task; the form
            // returns in both outcomes.
            mAuthTask = null;
            showProgress(false);

            if (success)
            {
                MainActivity.getInstance().setManualConnection(false);

                // On success the screen closes.
                finish();

            }
            else
            {
                Log.i(TAG,"Error in log in.  Clearing username and password.");
                // On failure the login state becomes LOGGED_OUT and temp data is cleared before
                // the error is shown. Codes outside 0 to 4 (including -1 after an interruption)
                // set no field error.
                ServiceSMAP.setLoginState(ServiceSMAP.LoginState.LOGGED_OUT);
                DbUtil.getDbUtil().clearTempTables();

                switch (errorCode)
                {
                    case 1: //Device licence error
                        mUserNameView.setError(getString(R.string.error_invalid_device));
                        mUserNameView.requestFocus();
                        break;
                    case 2: // Incorrect password
                        mPasswordView.setError(getString(R.string.error_incorrect_password));
                        mPasswordView.requestFocus();
                        break;
                    case 3: // Incorrect username
                        mUserNameView.setError(getString(R.string.error_incorrect_user_name));
                        mUserNameView.requestFocus();
                        break;
                    case 4: // Licence Error
                        mUserNameView.setError(getString(R.string.error_invalid_license));
                        mUserNameView.requestFocus();
                        break;
                    case 0:
                        mUserNameView.setError(getString(R.string.error_unknown));
                        mUserNameView.requestFocus();
                        break;
                }
                if(ServiceSMAP.getService()!=null)
                {
                    // The running service, if any, is shut down after a failed login.
                    ServiceSMAP.getService().shutDown(true);
                }
            }
        }

        @Override
        protected void onCancelled()
        {
            // A cancelled task also clears the guard and restores the form, so the user can try
            // again.
            mAuthTask = null;
            showProgress(false);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /*check whether the app is ignoring battery optimizations or not*/
    private boolean isIgnoringBatteryOptimization() {
        // Starts as true so that below API 23, where battery optimizations do not exist, no prompt
        // is ever shown.
        boolean isIgnoring = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            isIgnoring = powerManager.isIgnoringBatteryOptimizations(this.getPackageName());
            /*call powerManager.isIgnoringBatteryOptimizations with an argument having the name of the app package,
        it returns boolean value true or false*/
        }

        return isIgnoring;
    }

    /*request the user to allow app to ignore battery optimizations*/

    private void showAlertForOptimizations(int titleId, int messageId){

        // Any exception while building or showing the dialog is caught and the prompt is skipped.
        try{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(titleId);

            builder.setMessage(messageId)
                    .setCancelable(false)

                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {

                            // Not cancelable, so OK is the only way out; it closes the dialog and
                            // then opens the system request.
                            dialog.cancel();
                            Intent intent = new Intent();
                            Log.w(TAG, "We are not ignoring battery optimizations");
                            // This system action, with a package: URI naming this app, opens the
                            // dialog where the user allows or denies ignoring battery
                            // optimizations for it.
                            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            //this action opens a system dialog where the user can decide to allow or deny the request
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                        }
                    })

            ;
            final AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {

        }

    }

    private void showTandC()
    {
        SharedPreferences preferences = AppContext.getInstance().getAppTypeSharedPreferences();
        // The terms dialog appears on each creation until accepted; it cannot be cancelled, and
        // its only button stores the acceptance through TermsAcceptedListener.
        if (!preferences.getBoolean("termsAndConditions", false))
        {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.terms_title)
                    .setMessage(R.string.terms_text)
                    .setCancelable(false)
                    .setPositiveButton(R.string.OK, new TermsAcceptedListener(this, preferences))
                    .show();
        }
    }
}
