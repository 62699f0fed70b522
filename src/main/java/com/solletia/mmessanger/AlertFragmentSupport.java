/*
 * Shows one alert message with its title, text, date, play button, on-hold switch and response
 * button, and moves the message's task through its statuses. The message is loaded off the UI
 * thread by the async tasks below. Their weak-reference callbacks hand it back through
 * setActiveAlert, or through setActiveMessage plus updateFromActiveMessage, and a null result
 * falls back to the top priority message or to a blank watermark view. Local broadcasts received
 * between onStart and onStop trigger reloads, play-icon changes, hold changes or a back-stack pop.
 * Because setUpForWorkflow reads the message's task when the view is created, setActiveMessage
 * must supply a message with a task before this fragment is shown.
 */
package com.solletia.mmessanger;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solletia.model.AlertSkin;
import com.solletia.model.CurrentUser;
import com.solletia.model.Message;
import com.solletia.model.Status;
import com.solletia.model.Task;
import com.solletia.model.User;
import com.solletia.service.tcp.Parameter;
import com.solletia.util.AsyncTaskUtil;
import com.solletia.util.DbUtil;
import com.solletia.util.Util;
import com.solletia.util.WorkflowUtils;
import com.solletia.util.floatingMenu.FloatingActionsMenu;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Handles view clicks itself, and onClick routes them by view id. Of the views wired here, only
 * the play button is registered with this listener; the response button has its own lambda, and
 * progressView reaches onClick only through the direct call in updateFromTaskData.
 */
public class AlertFragmentSupport extends Fragment implements View.OnClickListener {

    public static final String TAG = "AlertFragmentSupport";

    /**
     * The activity's support fragment manager, captured in onCreate. It pops the back stack and
     * swaps fragments in content_frame.
     */
    private FragmentManager fragmentManager;
    /**
     * Inflated in onCreateView. Every view field below is looked up from it, so UI methods assume
     * the view has been created.
     */
    private View rootView;

    private ImageView progressViewImage;
    private TextView progressViewButton;
    private ImageButton playButton;
    private TextView alertTitleTv;
    private TextView alertContentTv;
    private TextView alertDateTv;
    private ImageView customerLogoImgView;
    private ConstraintLayout alertLayout;
    private Drawable watermarkBackground;
    /**
     * Tracks the async tasks this fragment starts so they can be cancelled by type, as the
     * watermark reloads do before starting a new one.
     */
    private AsyncTaskUtil.AsyncTaskSet runningTasks = new AsyncTaskUtil.AsyncTaskSet();
    private LinearLayout progressView;
    private FloatingActionsMenu menuMultipleActions;
    private View toastLayout;
    /**
     * The hint toast built by showHintToast. It is kept so cancelHintToast can stop it from
     * onPause or before a new one is built.
     */
    private Toast hintToast;
    /**
     * Re-shows hintToast on each tick so the hint stays up for about five seconds. It is cleared
     * in onFinish and in cancelHintToast.
     */
    private CountDownTimer hintToastTimer;
    private TextView statusTextView;
    private SwitchCompat onHoldSwitch;

    private ArrayList<Pair<String, String>> availabilities = new ArrayList<>();
    /**
     * Choices for the response selector dialog. Each pair's second value is the label shown and
     * written to the button. While this list is non-empty, the skin's button title is not used.
     */
    private ArrayList<Pair<String, String>> responses = new ArrayList<>();

    /**
     * The message on screen. Null means the no-message view, with a blank background and the
     * watermark.
     */
    private Message activeMessage;
    /**
     * Formats timestamps as day, full month name, year and 24-hour time in the device locale.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy HH:mm", Locale.getDefault());
    private boolean firstRun = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs after the fragment is attached, so getActivity is available here.
        fragmentManager = getActivity().getSupportFragmentManager();
    }

    /**
     * Binds the view fields, applies the task's hold state and wires the response button. It needs
     * activeMessage and its task to be non-null; otherwise the first getTask call fails.
     */
    private void setUpForWorkflow() {
        Log.d(TAG, "setUpForWorkflow");

        progressViewImage = rootView.findViewById(R.id.progress_view_image);
        progressViewButton = rootView.findViewById(R.id.progress_view_button);

        playButton = rootView.findViewById(R.id.play_button);
        playButton.setOnClickListener(this);
        progressView = rootView.findViewById(R.id.progress_view);
        alertTitleTv = rootView.findViewById(R.id.alert_title);
        alertContentTv = rootView.findViewById(R.id.alert_content);
        alertDateTv = rootView.findViewById(R.id.alert_date);
        alertLayout = rootView.findViewById(R.id.alert_const_layout);
        customerLogoImgView = rootView.findViewById(R.id.customer_logo);
        statusTextView = rootView.findViewById(R.id.status_text_view);
        onHoldSwitch = rootView.findViewById(R.id.on_hold_switch);

        progressViewButton = rootView.findViewById(R.id.progress_view_button);
        // Starts the button with the enabled background. setOnHold just below swaps it for the
        // disabled one when the task is on hold.
        progressViewButton.setBackgroundResource(R.drawable.rounded_corners);

        // The switch listener is only attached in onResume, so checking the switch here does not
        // reach switchToggled and sends nothing.
        setOnHold(activeMessage.getTask().isOnHold());

        // Reads activeMessage at click time, so a message replaced after setup is the one
        // responded to.
        progressViewButton.setOnClickListener(view -> onAcceptClickWorkflow(activeMessage.getTask()));

        // A type 1 task that is already accepted needs only completing, so the label changes from
        // its default.
        if (activeMessage.getTask().getType() == 1 && activeMessage.getTask().getStatus() == Status.StatusInt.ACCEPTED) {
            progressViewButton.setText("Complete");
        }
    }

    /**
     * Checks the connection first. When offline, only a toast is shown and the task's status is
     * left unchanged.
     */
    private void onAcceptClickWorkflow(Task task) {
        Log.d(TAG, "onAcceptClickWorkflow");
        if (WorkflowUtils.connectionAvailable())
            acceptTask(task);
        else
            WorkflowUtils.showOfflineToast();
    }

    /**
     * Chooses the response by task type. Type 1 goes straight to completed. Type 2 takes two
     * presses, accept and then complete. Types 3, 6 and 7 record acceptance in the database, send
     * ACCEPTED and replace this fragment with a type-specific one. Any other type does nothing.
     */
    private void acceptTask(Task task) {
        Log.d(TAG, "acceptTask");

        switch (task.getType()) {

            case 1:
                Log.d(TAG, "task type 1");
                task.setStatusString("Completed");
                activeMessage.setResponse(Status.StatusInt.COMPLETED, true);
                break;

            case 2:
                Log.d(TAG, "task type 2");
                // A negative status is treated as not yet responded. For example, a status below
                // zero sends ACCEPTED and relabels the button, while a status of zero or more
                // sends COMPLETED.
                if (task.getStatus() < 0) {
                    task.setStatusString("ACCEPT");
                    activeMessage.setResponse(Status.StatusInt.ACCEPTED, true);
                    progressViewButton.setText("Complete");
                } else {
                    task.setStatusString("Completed");
                    activeMessage.setResponse(Status.StatusInt.COMPLETED, true);
                }
                break;

            case 3:
                Log.d(TAG, "task type 3");

                task.setStatusString("ACCEPT");
                // The accepted flag is written to the database before the response is sent and
                // before the type 3 fragment takes over.
                DbUtil.getDbUtil().setTaskAcceptedAlready(task.getTaskID(), true);
                activeMessage.setResponse(Status.StatusInt.ACCEPTED, true);

                // Replaces this fragment in content_frame. That transaction is not added to the
                // back stack.
                loadTaskType3Fragment();
                break;

            case 6:
                Log.d(TAG, "task type 6");

                DbUtil.getDbUtil().setTaskAcceptedAlready(task.getTaskID(), true);

                task.setStatusString("ACCEPT");
                activeMessage.setResponse(Status.StatusInt.ACCEPTED, true);

                loadTaskType6Fragment();
                break;

            case 7:
                Log.d(TAG, "task type 7");

                DbUtil.getDbUtil().setTaskAcceptedAlready(task.getTaskID(), true);
                task.setStatusString("ACCEPT");
                activeMessage.setResponse(Status.StatusInt.ACCEPTED, true);

                loadTaskType7Fragment();
                break;

            default:
        }
    }

    /**
     * Updates only the local task and the UI; it writes nothing to the database and sends nothing
     * to the server. Callers that need that do it themselves, as switchToggled does, while
     * server-driven pauses and resumes arrive here already decided.
     */
    private void setOnHold(boolean onHold) {
        Log.d(TAG, "setOnHold " + onHold);
        activeMessage.getTask().setOnHold(onHold);
        onHoldSwitch.setChecked(onHold);

        if (onHold) {
            // The switch track is tinted with the on-hold colour, and the response button is
            // disabled so no status can be sent while the task is paused.
            onHoldSwitch.getTrackDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.workflow_switch), PorterDuff.Mode.SRC_IN);
            progressViewButton.setEnabled(false);
            progressViewButton.setBackgroundResource(R.drawable.rounded_corners_disabled);
        } else {
            onHoldSwitch.getTrackDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.workflow_switch_off), PorterDuff.Mode.SRC_IN);
            progressViewButton.setEnabled(true);
            progressViewButton.setBackgroundResource(R.drawable.rounded_corners);
        }
    }

    /**
     * Handles the user moving the on-hold switch. When online, it updates the UI and the task,
     * then the database, then the server. When offline, it puts the switch back and shows a toast.
     */
    private void switchToggled(boolean onHold) {
        Log.d(TAG, "switchToggled " + onHold);
        // setOnHold marks the task before it moves the switch, so a state the task already has
        // (a hold announced by the server, or the offline flip-back below) is not sent again.
        if (onHold == activeMessage.getTask().isOnHold())
            return;

        if (WorkflowUtils.connectionAvailable()) {
            // setOnHold runs first, so the task already holds the new state when the database and
            // server updates follow.
            setOnHold(onHold);
            DbUtil.getDbUtil().setTaskOnHold(activeMessage.getTask().getTaskID(), onHold);
            activeMessage.sendTaskOnHoldStatusString(onHold);
        } else {
            onHoldSwitch.setChecked(!onHold);
            WorkflowUtils.showOfflineToast();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.alert_layout, container, false);
        // The hint toast's layout. showHintToast later sets its text and shows it below the
        // response button for type 3 tasks being scanned.
        toastLayout = inflater.inflate(R.layout.toast_layout, getActivity().findViewById(R.id.custom_toast_container));

        // Runs after inflation because every lookup in setUpForWorkflow goes through rootView.
        setUpForWorkflow();

        return rootView;
    }

    /**
     * The receiver is registered here and unregistered in onStop, so broadcasts are handled only
     * while the fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        // This method is protected, so a subclass can add actions. onBroadcastReceived has no
        // default case, so actions it does not name are ignored.
        addBroadcastActions(intentFilter);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, intentFilter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The navigation drawer is turned off while an alert is on screen.
        if (getActivity() instanceof DrawerActivity)
            ((DrawerActivity) getActivity()).setDrawerEnabled(false);

        if (activeMessage != null) {
            // update the active message in case its contents have changed and is different from
            // the one in the database
            runningTasks.executeTask(new AsyncTaskUtil.GetMessageTask(new GetMessageCallback(this), runningTasks), activeMessage.getDeviceMessageID());
        } else {
            updateFromTopPriorityMessage();
        }

        // Attached after setUpForWorkflow has set the switch's initial state, so that state is not
        // sent back as a user toggle. Each resume replaces the previous listener.
        onHoldSwitch.setOnCheckedChangeListener((switchView, isChecked) -> switchToggled(isChecked));

        // Cleared after the first resume.
        firstRun = false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the repeating hint toast so it does not keep appearing over other screens after
        // this fragment leaves the foreground.
        cancelHintToast();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    protected void addBroadcastActions(IntentFilter intentFilter) {
        // Custom local broadcast actions this fragment reacts to. The matching cases in
        // onBroadcastReceived decide what each one does.
        intentFilter.addAction("com.solletia.IMAGE_DOWNLOADED");
        intentFilter.addAction("com.solletia.MESSAGE_ADDED");
        intentFilter.addAction("com.solletia.MESSAGE_RESPONDED");
        intentFilter.addAction("com.solletia.USER_IDLE");
        intentFilter.addAction("com.solletia.MESSAGE_PLAYING_STARTED");
        intentFilter.addAction("com.solletia.MESSAGE_PLAYING_FINISHED");
        intentFilter.addAction("userStatus");
        intentFilter.addAction("com.solletia.MESSAGES_DELETED");
    }

    /**
     * Forwards only intents that carry an action. It passes itself along so the handlers can call
     * goAsync and keep the broadcast pending while their async task runs.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "AlertFragment: Received broadcast");

            if (intent != null && intent.getAction() != null) {
                onBroadcastReceived(this, intent);
            }
        }
    };

    /**
     * Dispatches each known action to its handler. userStatus is listened for but does nothing
     * here.
     */
    protected void onBroadcastReceived(BroadcastReceiver receiver, Intent intent) {
        String intentAction = intent.getAction();
        if (intentAction != null) {
            Log.d(TAG, "Broadcast Received: " + intentAction);
            switch (intentAction) {
                case "com.solletia.IMAGE_DOWNLOADED":
                    onBroadcastImageDownloaded(receiver, intent);
                    break;
                case "com.solletia.MESSAGE_ADDED":
                    onBroadcastMessageAdded(receiver);
                    break;
                case "com.solletia.MESSAGE_RESPONDED":
                    onBroadcastMessageResponded(receiver, intent);
                    break;
                case "userStatus":
                    break;
                case "com.solletia.USER_IDLE":
                    // if user becomes idle and we are in the offline messages, we want to
                    // update to the top priority message of the set of all messages
                    // (including offline messages)
                    updateFromTopPriorityMessage();
                    break;
                case "com.solletia.MESSAGES_DELETED":
                    // Retrieve the top priority message and set it to active message
                    updateFromTopPriorityMessage();
                    break;
                case "com.solletia.MESSAGE_PLAYING_STARTED":
                    onBroadcastMessagePlayingStarted(receiver, intent);
                    break;
                case "com.solletia.MESSAGE_PLAYING_FINISHED":
                    onBroadcastMessagePlayingFinished(intent);
                    break;
            }
        }
    }

    /**
     * When the last queued message finishes and the user is idle, it reloads the top priority
     * message. In every case, it then resets the play icon.
     */
    private void onBroadcastMessagePlayingFinished(Intent intent) {
        if (intent.hasExtra("WAS_LAST_MESSAGE") && intent.getBooleanExtra("WAS_LAST_MESSAGE", false) && AppContext.IS_IDLE) {
            updateFromTopPriorityMessage();
        }

        // Now that we are done playing the message audio, make sure we are not displaying Stop button
        if (intent.hasExtra("DEVICE_MESSAGE_ID")) {
            // A missing id reads as 0. The id overload accepts any id of zero or more, so 0 is
            // compared with the active message's id.
            setIsPlayingAudio(intent.getLongExtra("DEVICE_MESSAGE_ID", 0L), false);
        } else {
            // A null literal can only match the Message overload, because a long cannot be null.
            // That overload shows the play icon whenever the message is null.
            setIsPlayingAudio(null, false);
        }
    }

    /**
     * Ignores intents without a positive DEVICE_MESSAGE_ID. When idle, the playing message becomes
     * the active alert; otherwise, only the play or stop icon is updated for it.
     */
    private void onBroadcastMessagePlayingStarted(BroadcastReceiver receiver, Intent intent) {
        if (intent.hasExtra("DEVICE_MESSAGE_ID")) {
            long deviceMessageId = intent.getLongExtra("DEVICE_MESSAGE_ID", 0L);
            if (deviceMessageId > 0) {
                if (AppContext.IS_IDLE) {
                    // Retrieve the message by its ID and make it the active alert
                    AsyncTaskUtil.GetMessageTask task = new AsyncTaskUtil.GetMessageTask(new GetMessageCallback(this), receiver.goAsync());
                    runningTasks.executeTask(task, deviceMessageId);
                } else {
                    /**
                     * We want to update the audio playing state for this message, to be either Play or Stop
                     * only if we don't need to immediately update to a new message that interrupts any message audio from playing
                     */
                    if (intent.hasExtra("SPEECH_PLAYING")) {
                        setIsPlayingAudio(deviceMessageId, intent.getBooleanExtra("SPEECH_PLAYING", false));
                    }
                }
            }
        }
    }

    /**
     * The receiver is not used on this path; the workflow handler needs only the intent.
     */
    private void onBroadcastMessageResponded(BroadcastReceiver receiver, Intent intent) {
            onBroadcastMessageRespondedWorkflow(intent);
    }

    /**
     * Handles a status change announced for a message. Cancelled or Completed leaves this screen.
     * Paused or Resumed only changes the local hold state through setOnHold, which sends nothing
     * back.
     */
    private void onBroadcastMessageRespondedWorkflow(Intent intent) {
        Log.d(TAG, "onBroadcastMessageRespondedWorkflow");

        // A missing SERVER_MESSAGE_ID reads as 0. With no active message (a top priority reload
        // found none) there is nothing to update.
        if (activeMessage != null && intent.getLongExtra("SERVER_MESSAGE_ID", 0L) == activeMessage.getServerMessageID()) {
            String status = intent.getStringExtra("MESSAGE_STATUS");
            if ("Cancelled".equalsIgnoreCase(status) || "Completed".equalsIgnoreCase(status)) {
                // Case is ignored, so "completed" and "COMPLETED" both pop the back stack.
                fragmentManager.popBackStack();
            } else if ("Paused".equalsIgnoreCase(status)) {
                setOnHold(true);
            } else if ("Resumed".equalsIgnoreCase(status)) {
                setOnHold(false);
            }
        }
    }

    private void onBroadcastMessageAdded(BroadcastReceiver receiver) {
        // Start retrieving the top priority message, set it to active message, and update its the view appearance
        // If we are currently playing audio for the current message or if we are playing audio for any other message,
        // we want to keep any potential new speech queued
        if (activeMessage == null || (!activeMessage.isAudioPlaying() && AppContext.IS_IDLE)) {
            Log.d(TAG, "RUNNING THE TASK");
            // This constructor passes no task set to the task, unlike
            // updateFromTopPriorityMessage, and the broadcast stays pending through goAsync.
            GetTopPriorityMessageTask task = new GetTopPriorityMessageTask(new GetTopPriorityMessageCallback(this), receiver.goAsync());
            runningTasks.executeTask(task);
        }
    }

    /**
     * Acts only while a message is shown. Any watermark task still running is cancelled first, so
     * an older load cannot overwrite the newly downloaded image.
     */
    private void onBroadcastImageDownloaded(BroadcastReceiver receiver, Intent intent) {
        if (activeMessage != null){
            String imageName = intent.getStringExtra("ImageName");
            runningTasks.cancelAllTasksOfType(AsyncTaskUtil.SetWatermarkBackgroundTask.class);
            // Start setting the watermark background image
            AsyncTaskUtil.SetWatermarkBackgroundTask task = new AsyncTaskUtil.SetWatermarkBackgroundTask(customerLogoImgView, runningTasks, receiver.goAsync());
            runningTasks.executeTask(task, imageName);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home button leaves the alert by popping the back stack.
        switch (item.getItemId()) {
            case android.R.id.home:
                Log.d(TAG, "Back stack popped");
                fragmentManager.popBackStack();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Simply sets the watermark so that it can be shown if there is no message active
     * @param drawable the drawable image to display
     */
    public void setWatermarkBackground(Drawable drawable) {
        this.watermarkBackground = drawable;
    }

    /**
     * Loads the top priority message in the background. GetTopPriorityMessageCallback then stores
     * it and redraws, and a null result shows the no-message view without starting another reload.
     */
    public void updateFromTopPriorityMessage() {
        runningTasks.executeTask(new GetTopPriorityMessageTask(new GetTopPriorityMessageCallback(this), runningTasks, null));
    }

    /**
     * Can be called from any thread: off the main thread it re-posts itself to the UI thread, and
     * the call is dropped if the fragment has no activity. A null message triggers a top priority
     * reload, which ends in the no-message view if that is also null.
     */
    public void setActiveAlert(final Message message) {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> setActiveAlert(message));
            }
        } else {
            this.activeMessage = message;
            if (activeMessage != null) {
                updateFromActiveMessage();
            } else {
                updateFromTopPriorityMessage();
            }
        }
    }

    /**
     * Stores the message without touching any view. It is used before the fragment's view exists,
     * such as on a new fragment about to be committed.
     */
    public void setActiveMessage(Message message) {
        this.activeMessage = message;
    }

    /**
     * Picks the message or no-message appearance. It must run on the UI thread because both
     * branches change views.
     */
    public void updateFromActiveMessage() {
        if (activeMessage != null) {
            setViewAppearanceForMessage();
        } else {
            setViewAppearanceForNoMessage();
        }
    }

    /**
     * Changes the fragment view appearance based on the activeMessage. Call from the UI/Main thread.
     */
    private void setViewAppearanceForMessage() {

        // May be null when no skin exists for this priority. Each use below checks for that.
        AlertSkin alertSkin = DbUtil.getDbUtil().getSkinForPriority(activeMessage.getPriority());

        // Clears any watermark left from the no-message view.
        customerLogoImgView.setImageDrawable(null);
        // INVISIBLE, not GONE, keeps the button's space in the layout when the message has no
        // audio.
        playButton.setVisibility(activeMessage.getAudioPath() != null ? View.VISIBLE : View.INVISIBLE);
        if (activeMessage.isAudioPlaying()) {
            Log.d(TAG, "We are playing: show STOP icon");
            playButton.setImageResource(R.drawable.ic_action_stop);
        } else {
            Log.d(TAG, "We are stopped: show PLAY icon");
            playButton.setImageResource(R.drawable.ic_action_play);
        }

        // A message with a task takes its title, status line and button label from the task. Only
        // messages without a task use the skin or priority title.
        if (activeMessage.getTask() != null) {
            updateFromTaskData();
        } else {
            // Takes the title from the skin when it has one; otherwise, the priority decides. For
            // example, a null skin on an emergency-priority message shows the emergency title.
            if (alertSkin != null && !alertSkin.getTitle().isEmpty()) {
                alertTitleTv.setText(alertSkin.getTitle());
            } else {
                setAlertTitleFromPriority(activeMessage.getPriority());
            }

            // The skin's button label is used only when there are no response choices. Otherwise,
            // the default accept label is shown.
            if (alertSkin != null && !alertSkin.getButtonTitle().isEmpty() && responses.size() == 0) {
                progressViewButton.setText(alertSkin.getButtonTitle());
            } else {
                progressViewButton.setText(R.string.sip_accept);
            }

            // Set the text for the view
            alertContentTv.setText(activeMessage.getText());
            alertDateTv.setText(dateFormat.format(activeMessage.getTimestamp()));

            //Until we know otherwise, enable the progress view
            progressView.setEnabled(true);
        }
    }

    /**
     * Changes the fragment view appearance when there is no message. Call from the UI/Main thread.
     */
    private void setViewAppearanceForNoMessage() {
        // Blanks the title, content and date, so nothing from the previous message stays on
        // screen.
        alertTitleTv.setText("");

        alertContentTv.setText("");
        alertDateTv.setText("");

        playButton.setVisibility(View.INVISIBLE);

        // Show a blank white background
        alertLayout.setBackgroundColor(Color.WHITE);

        // While the watermark is reloading or if there is no watermark to construct a drawable
        // from, set this to null or to the saved drawable if we have one
        customerLogoImgView.setImageDrawable(watermarkBackground);

        // Cancel any running tasks for getting the watermark
        runningTasks.cancelAllTasksOfType(AsyncTaskUtil.SetWatermarkBackgroundTask.class);

        // Reload the watermark
        AsyncTaskUtil.SetWatermarkBackgroundTask task = new AsyncTaskUtil.SetWatermarkBackgroundTask(new SetWatermarkCallback(this, customerLogoImgView), runningTasks, null);
        runningTasks.executeTask(task);

    }


    /**
     * Delivers a loaded watermark. Weak references keep a task that is still running from holding
     * the fragment or its view in memory.
     */
    private static class SetWatermarkCallback implements AsyncTaskUtil.SmartAsyncTask.OnPostExecuteCallback<Drawable> {
        private WeakReference<AlertFragmentSupport> fragmentRef;
        private WeakReference<ImageView> customerLogoImgViewRef;

        public SetWatermarkCallback(AlertFragmentSupport fragment, ImageView customerLogoImgView) {
            setAlertFragment(fragment);
            setImageView(customerLogoImgView);
        }

        public void setAlertFragment(AlertFragmentSupport fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        public void setImageView(ImageView customerLogoImgView) {
            this.customerLogoImgViewRef = new WeakReference<>(customerLogoImgView);
        }

        @Override
        public void onPostExecute(Drawable drawable) {
            AlertFragmentSupport fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.setWatermarkBackground(drawable);
            }

            if (customerLogoImgViewRef != null){
                ImageView imageView = customerLogoImgViewRef.get();
                if (imageView != null) {
                    imageView.setImageDrawable(drawable);
                }
            }
        }
    }

    /**
     * Ignores a null message and any message not equal to the active one. A match replaces the
     * stored reference, so the workflow below reads the newer instance's response and responder.
     */
    public void onMessageResponded(Message message) {
        if (message == null || (!message.equals(this.activeMessage))) {
            return;
        }

        activeMessage = message;

        onMessageRespondedForWorkflow(activeMessage);
    }

    /**
     * Chooses the follow-up from the task type and the new response, and pops the back stack once
     * at the end when a case requests it. A message without a task counts as type 0 and falls to
     * the default case.
     */
    private void onMessageRespondedForWorkflow(Message message) {
        Log.d(TAG, "onMessageRespondedForWorkflow");

        boolean popBackStack = false;
        int taskType = activeMessage.getTask() == null ? 0 : activeMessage.getTask().getType();
        int response = message.getResponse();
        // Distinguishes this device's user from another responder. Another user accepting a type
        // 1, 2 or 3 task makes this screen leave.
        boolean currentUserResponded = activeMessage.getUserIDResponded() == CurrentUser.getCurrentInstance().getUserID();

        switch (taskType) {
            case 1:
                // Type 1: if this user accepted, the response view is enabled again so the task
                // can be completed. Another user's acceptance, or completion by anyone, pops the
                // back stack.
                if (response != Status.StatusInt.ACCEPTED) {
                    if (response == Status.StatusInt.COMPLETED) {
                        popBackStack = true;
                    }
                } else {
                    if (currentUserResponded) {
                        progressView.setEnabled(true);
                    } else {
                        popBackStack = true;
                    }
                }
                break;
            case 2:
                // Type 2: when this user accepts, a fresh AlertFragmentSupport for the same
                // message replaces this one, so setUpForWorkflow rebuilds the button with the
                // Complete label.
                if (response != Status.StatusInt.ACCEPTED) {
                    if (response == Status.StatusInt.COMPLETED) {
                        popBackStack = true;
                    }
                } else {
                    if (currentUserResponded) {
                        AlertFragmentSupport alertFragment = new AlertFragmentSupport();
                        alertFragment.setActiveMessage(message);

                        Log.d(TAG, "Back Stack popped");
                        // This one is popped first, so the new fragment takes its place instead of
                        // stacking above it. The replace is added to the back stack, so Back
                        // leaves the new fragment.
                        fragmentManager.popBackStack();

                        fragmentManager.beginTransaction()
                                .replace(R.id.content_frame, alertFragment, String.valueOf(R.id.alertFragment))
                                .setTransition(android.app.FragmentTransaction.TRANSIT_NONE)
                                .addToBackStack(null)
                                .commit();
                    } else {
                        popBackStack = true;
                    }
                }
                break;
            case 3:
                // Type 3: IN_PROGRESS opens the barcode scanner and switches the button to Scan.
                // This user's acceptance opens the type 3 fragment.
                if (response != Status.StatusInt.ACCEPTED) {
                    if (response == Status.StatusInt.IN_PROGRESS) {
                        loadBarcodeFragment();
                        progressViewButton.setText(R.string.scan);
                        progressView.setEnabled(true);
                    }
                } else {
                    if (currentUserResponded) {
                        loadTaskType3Fragment();
                    } else {
                        popBackStack = true;
                    }
                }
                break;
            default:
                // Messages that are not type 1, 2 or 3 leave the screen on ACCEPTED or DECLINED.
                // Any other response keeps them shown.
                if (response == Status.StatusInt.ACCEPTED || response == Status.StatusInt.DECLINED) {
                    popBackStack = true;
                }
        }

        if (popBackStack) {
            Log.d(TAG, "Back Stack popped");
            fragmentManager.popBackStack();
        }
    }

    /**
     * Sets a fixed title for each known priority. Priority 0 and any unknown value leave the title
     * as it was. Case labels in a switch must differ, so none of the priority constants equals 0.
     */
    private void setAlertTitleFromPriority(int priority) {
        switch (priority) {
            case 0:
            default:
                break;
            case Parameter.MSG_PRIORITY_EMERGENCY:
                alertTitleTv.setText(R.string.call_emergency);
                break;
            case Parameter.MSG_PRIORITY_HIGH:
                alertTitleTv.setText(R.string.assistance_alert);
                break;
            case Parameter.MSG_PRIORITY_NORMAL:
                alertTitleTv.setText(R.string.call_alert);
                break;
            case Parameter.MSG_PRIORITY_LOW:
                alertTitleTv.setText(R.string.low_priority);
                break;
        }
    }

    private void updateFromTaskData() {

        Task task = activeMessage.getTask();

        // For task messages, the message text is the title; the skin title is not used.
        alertTitleTv.setText(activeMessage.getText());

        if (statusTextView != null) {
            statusTextView.setVisibility(View.VISIBLE);
            int taskStatus = task.getStatus();
            long date = activeMessage.getTimestamp();
            // A negative status means the task was never responded to, so the message's creation
            // timestamp is shown. A status of zero or more shows the last-updated time next to the
            // status name.
            if (taskStatus >= 0)
                date = activeMessage.getTimestampLastUpdated();
            statusTextView.setText(Status.getLocaleStrFromStatus(taskStatus) + " " + Util.getShortDate(date, false));
        }

        if (task != null) {
            switch (task.getType()) {
                case 1:
                    progressViewButton.setText(R.string.complete);
                    // A type 1 task that is not yet responded to is answered as soon as it is
                    // shown. The view is disabled, then onClick runs onClickProgressView, which
                    // sends the task's next status if the user is logged in.
                    if (task.getStatus() == Status.StatusInt.NOT_RESPONDED) {
                        progressView.setEnabled(false);
                        onClick(progressView);
                    } else {
                        progressView.setEnabled(true);
                    }
                    break;

                case 2:
                    // Type 2 labels follow the status: not responded shows Accept, and accepted or
                    // in progress shows Complete. Any other status keeps the current label.
                    switch (task.getStatus()) {
                        case Status.StatusInt.NOT_RESPONDED:
                            progressViewButton.setText(R.string.sip_accept);
                            break;
                        case Status.StatusInt.ACCEPTED:
                            progressViewButton.setText(R.string.complete);
                            break;
                        case Status.StatusInt.IN_PROGRESS:
                            progressViewButton.setText(R.string.complete);
                            break;
                    }
                    break;

                case 3:

                    switch (task.getStatus()) {
                        case Status.StatusInt.NOT_RESPONDED:
                            progressViewButton.setText(R.string.sip_accept);
                            break;
                        // While a type 3 scan is in progress, the button becomes Scan and the hint
                        // toast appears below the response view. showHintToast waits for layout if
                        // the view is not yet on screen.
                        case Status.StatusInt.IN_PROGRESS:
                            progressViewButton.setText(R.string.scan);
                            progressView.setEnabled(true);
                            progressViewImage.setVisibility(View.VISIBLE);
                            TextView textToast = toastLayout.findViewById(R.id.text);
                            textToast.setText(R.string.press_to_rescan);
                            showHintToast(toastLayout, progressView, getActivity().getWindow());
                            break;
                        case Status.StatusInt.COMPLETED:
                            Log.d(TAG, "Back Stack popped");
                            // A completed type 3 task has nothing left to do here, so the screen
                            // is left.
                            fragmentManager.popBackStack();
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        Log.d(TAG, "onClick " + view.getId());
        // The identity check means only this fragment's own progressView starts a response, not
        // another view that happens to share the id.
        if (view.getId() == R.id.progress_view && view == progressView) {
            onClickProgressView();
        } else if (view.getId() == R.id.play_button) {
            onClickPlayButton();
        } else if (view.getId() == R.id.live_alerts_button) {
            onClickLiveAlerts();
        } else if (view.getId() == R.id.progress_view_selector) {
            onClickResponseSelector();
        }
    }

    /**
     * Sends the task's next status when logged in; otherwise, it shows an offline toast. The view
     * is disabled first to block repeated presses. The work runs on a plain thread, so anything it
     * calls that touches the UI must post to the UI thread.
     */
    private void onClickProgressView() {
        Log.d(TAG, "onClickProgressView");
        if (activeMessage != null) {
            if (ServiceSMAP.getLoginState() == ServiceSMAP.LoginState.LOGGED_IN) {
                progressView.setEnabled(false);
                new Thread(() -> {
                    // A message without a task is simply accepted.
                    int nextStatus = Status.StatusInt.ACCEPTED;
                    boolean canPerformAction = true;
                    if (activeMessage.getTask() != null) {
                        Task task = activeMessage.getTask();
                        nextStatus = task.getNextStatus();
                        // Type 3 needs the camera before moving to IN_PROGRESS or COMPLETED. In
                        // both cases, nextStatus is reset to the current status, so the press
                        // re-sends the current status instead of advancing it. For example, a next
                        // status of IN_PROGRESS with permission granted re-sends the status the
                        // task already has.
                        if (task.getType() == 3) {
                            if (nextStatus == Status.StatusInt.IN_PROGRESS) {
                                canPerformAction = checkCameraPermission();
                                nextStatus = task.getStatus();
                            }
                            if (nextStatus == Status.StatusInt.COMPLETED) {
                                canPerformAction = checkCameraPermission();
                                nextStatus = task.getStatus();
                            }
                        }
                    }
                    if (canPerformAction) {
                        if (nextStatus == Status.StatusInt.ACCEPTED) {
                            // Accepting also marks the message as read.
                            activeMessage.setRead(true, true, true);
                        }
                        // For an int, this holds only for the value 1. That status is written
                        // straight to the database with the current user and time, and any other
                        // status goes through the message's setResponse.
                        if (nextStatus >= 1 && nextStatus < 2) {
                            User currentUser = CurrentUser.getCurrentInstance();
                            DbUtil.getDbUtil().setMessageResponse(activeMessage.getServerMessageID(), true, nextStatus, System.currentTimeMillis(), currentUser.getUserID(), currentUser.getDisplayName(), true);
                        } else {
                            activeMessage.setResponse(nextStatus, true);
                        }
                    }
                }).start();
            } else {
                // MainActivity's instance is the toast's context.
                Toast.makeText(MainActivity.getInstance(), R.string.response_while_offline, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void onClickPlayButton() {
        Log.d(TAG, "onClickPlayButton");
        // Captured at click time so the background thread keeps working on this message even if
        // activeMessage changes meanwhile.
        Message message = activeMessage;
        new Thread(() -> {
            // Read before the stop call below, which clears the playing state. The play button
            // works as a toggle.
            boolean messageWasPlaying = message.isAudioPlaying();

            // Stop any audio playing for this message
            ServiceSMAP.getService().stopPlayingMessageAudio(message, true, false, false);

            if (messageWasPlaying) {
                // If the message was already playing, the press means stop, and any queued
                // messages play next.
                ServiceSMAP.getService().playQueuedMessages();
            } else {
                // All other audio is stopped so this message's speech plays alone.
                ServiceSMAP.getService().stopPlayingAudio(false, true);
                try {
                    // Called when the speech finishes. It restores the volume, clears the playing
                    // flag, resets the icon, drops the message from the queue and resumes the
                    // queue.
                    ServiceSMAP.getService().playMessageSpeech(message, mediaPlayer -> {
                        ServiceSMAP.getService().setVolumeToCurrentVolume();

                        // Set isAudioPlaying state in original message and any duplicates
                        message.setIsAudioPlaying(false, true, true);

                        setIsPlayingAudio(message, false);

                        ServiceSMAP.getService().removeMessageFromPlayQueue(message);

                        ServiceSMAP.getService().playQueuedMessages();
                    });
                } catch (IOException e) {
                    // Does the same cleanup as normal completion, so a failed start does not leave
                    // the stop icon showing or block the queue.
                    ServiceSMAP.getService().setVolumeToCurrentVolume();

                    // Set isAudioPlaying state in original message and any duplicates
                    message.setIsAudioPlaying(false, true, true);

                    setIsPlayingAudio(message, false);

                    ServiceSMAP.getService().removeMessageFromPlayQueue(message);

                    ServiceSMAP.getService().playQueuedMessages();
                }
            }
        }).start();
    }

    private void onClickLiveAlerts() {
        Log.d(TAG, "onClickLiveAlerts");

        Log.d(TAG, "Back Stack popped");
        // Leaves the alert by popping the back stack.
        fragmentManager.popBackStack();
    }

    /**
     * Lists each response's label in a dialog. Picking one sets the message's response from that
     * pair and writes the label onto the button.
     */
    private void onClickResponseSelector() {
        Log.d(TAG, "onClickResponseSelector");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Choose Response");

        List<String> strings = new ArrayList<>();

        // Labels are added in list order, so a dialog position maps to the same index in
        // responses.
        for (Pair<String, String> pair : responses) {
            strings.add(pair.second);
        }

        final PairListAdapter arrayAdapter = new PairListAdapter(getActivity(), strings, responses);

        builder.setAdapter(arrayAdapter, (dialog, which) -> {
            Pair<String, String> choice = arrayAdapter.getPairAtPosition(which);

            activeMessage.setResponseStatus(choice);

            progressViewButton.setText(choice.second);
        });

        builder.show();
    }

    /**
     * Shows the labels but returns the whole pair for a tapped position. It relies on strings and
     * pairList having the same order and length.
     */
    private static class PairListAdapter extends ArrayAdapter<String> {
        private final ArrayList<Pair<String, String>> pairList;

        public PairListAdapter(Context context, List<String> strings, ArrayList<Pair<String, String>> pairArrayList) {
            super(context, android.R.layout.select_dialog_item, strings);
            pairList = pairArrayList;
        }

        public Pair<String, String> getPairAtPosition(int position) {
            return pairList.get(position);
        }
    }

    private boolean checkCameraPermission() {
        // Checked against the application context, so it works from the background thread in
        // onClickProgressView.
        boolean hasPermission = ContextCompat.checkSelfPermission(AppContext.getAppContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            // The request is not waited for: this call returns false, and the user must press
            // again after granting.
            ActivityCompat.requestPermissions(MainActivity.getInstance(), new String[]{Manifest.permission.CAMERA}, 0);
            // onClickProgressView calls this from a plain thread: the toast goes to the UI thread.
            MainActivity.getInstance().runOnUiThread(() -> Toast.makeText(MainActivity.getInstance(), R.string.permission_denied_camera, Toast.LENGTH_SHORT).show());
        }
        return hasPermission;
    }

    /**
     * Opens the scanner only when the camera permission is granted. An existing barcode fragment
     * is reused and given the active message, and the replace is added to the back stack so Back
     * returns here.
     */
    private void loadBarcodeFragment() {
        Log.d(TAG, "loadBarcodeFragment");

        if (checkCameraPermission()) {
            // Reuse an existing barcode fragment if there is one
            BarcodeFragment barcodeFragment = (BarcodeFragment) fragmentManager.findFragmentByTag(String.valueOf(R.id.barcodeFragment));
            if (barcodeFragment == null) {
                barcodeFragment = new BarcodeFragment();
            }
            barcodeFragment.setActiveMessage(activeMessage);

            fragmentManager.beginTransaction().replace(R.id.content_frame, barcodeFragment, String.valueOf(R.id.barcodeFragment)).addToBackStack(null).commit();
        }
    }

    public void loadTaskType3Fragment() {
        Log.d(TAG, "loadTaskType3Fragment");

        // Remove any existing instance and show a fresh one for the active message

        TaskType3Fragment taskType3Fragment = (TaskType3Fragment) fragmentManager.findFragmentByTag(String.valueOf(R.id.taskType3Fragment));

        if (taskType3Fragment != null) {
            // The old instance is removed in its own commit before the replace below adds the new
            // one under the same tag.
            fragmentManager.beginTransaction().remove(taskType3Fragment).commit();
        }

        taskType3Fragment = new TaskType3Fragment();

        taskType3Fragment.setActiveMessage(activeMessage);

        // This replace is not added to the back stack, so Back does not undo it.
        fragmentManager.beginTransaction().replace(R.id.content_frame, taskType3Fragment, String.valueOf(R.id.taskType3Fragment)).commit();
    }

    public void loadTaskType6Fragment() {
        Log.d(TAG, "loadTaskType6Fragment");

        // Remove any existing instance and show a fresh one for the active message

        TaskType6Fragment taskType6Fragment = (TaskType6Fragment) fragmentManager.findFragmentByTag(String.valueOf(R.id.taskType6Fragment));

        if (taskType6Fragment != null) {
            fragmentManager.beginTransaction().remove(taskType6Fragment).commit();
        }

        taskType6Fragment = new TaskType6Fragment();

        taskType6Fragment.setActiveMessage(activeMessage);

        // Like type 3, this replace is not added to the back stack.
        fragmentManager.beginTransaction().replace(R.id.content_frame, taskType6Fragment, String.valueOf(R.id.taskType6Fragment)).commit();
    }

    public void loadTaskType7Fragment() {
        Log.d(TAG, "loadTaskType7Fragment");

        // Remove any existing instance and show a fresh one for the active message

        TaskType7Fragment taskType7Fragment = (TaskType7Fragment) fragmentManager.findFragmentByTag(String.valueOf(R.id.taskType7Fragment));

        if (taskType7Fragment != null) {
            fragmentManager.beginTransaction().remove(taskType7Fragment).commit();
        }

        taskType7Fragment = new TaskType7Fragment();

        taskType7Fragment.setActiveMessage(activeMessage);

        // Like type 3, this replace is not added to the back stack.
        fragmentManager.beginTransaction().replace(R.id.content_frame, taskType7Fragment, String.valueOf(R.id.taskType7Fragment)).commit();
    }

    /**
     * Sets the playButton state to play or stop based on the isPlaying value.
     *
     * @param message     The message to set the playing state for
     * @param isPlaying the playing state of the message
     */
    public void setIsPlayingAudio(final Message message, final boolean isPlaying) {
        // Can be called from any thread, such as the playback callbacks in onClickPlayButton. Off
        // the main thread, it re-posts itself and does nothing if the fragment has no activity.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> setIsPlayingAudio(message, isPlaying));
            }
        } else {
            if (activeMessage != null && message != null) {
                // Matched with equals. A different non-null message leaves the icon unchanged.
                if (activeMessage.equals(message)) {
                    if (isPlaying) {
                        Log.d(TAG, "We are playing: show STOP icon");
                        playButton.setImageResource(R.drawable.ic_action_stop);
                    } else {
                        Log.d(TAG, "We are not playing: show PLAY icon");
                        playButton.setImageResource(R.drawable.ic_action_play);
                    }
                }
            } else {
                // Without a message to compare against, fall back to showing the play icon
                Log.d(TAG, "We are not playing: show PLAY icon");
                playButton.setImageResource(R.drawable.ic_action_play);
            }
        }
    }

    /**
     * Overload that matches the message by its deviceMessageID to set the playButton state
     *
     * @param deviceMessageID the deviceMessageID of the message to set the playing state for
     * @param isPlaying     the playing state of the message
     */
    public void setIsPlayingAudio(final long deviceMessageID, final boolean isPlaying) {
            Log.d(TAG, "setIsPlayingAudio");

            if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> setIsPlayingAudio(deviceMessageID, isPlaying));
                }
            } else {
                // A negative id, or no active message, resets to the play icon. A non-negative id
                // that does not match the active message changes nothing.
                if (activeMessage != null && deviceMessageID >= 0) {
                    if (activeMessage.getDeviceMessageID() == deviceMessageID) {
                        if (isPlaying) {
                            Log.d(TAG, "We are playing: show STOP icon");
                            playButton.setImageResource(R.drawable.ic_action_stop);
                        } else {
                            Log.d(TAG, "We are not playing: show PLAY icon");
                            playButton.setImageResource(R.drawable.ic_action_play);
                        }
                    }
                } else {
                    Log.d(TAG, "We are not playing: show PLAY icon");
                    playButton.setImageResource(R.drawable.ic_action_play);
                }
            }

    }

    /**
     * Loads the top priority message from the database in the background and passes it, possibly
     * null, to the callback. The two constructors differ only in whether a task set is supplied.
     */
    public static class GetTopPriorityMessageTask extends AsyncTaskUtil.SmartAsyncTask<Void, Void, Message> {
        public GetTopPriorityMessageTask(AsyncTaskUtil.SmartAsyncTask.OnPostExecuteCallback<Message> callback, BroadcastReceiver.PendingResult pendingResult) {
            super(callback, null, pendingResult);
        }

        public GetTopPriorityMessageTask(AsyncTaskUtil.SmartAsyncTask.OnPostExecuteCallback<Message> callback, AsyncTaskUtil.AsyncTaskSet asyncTaskSet, BroadcastReceiver.PendingResult pendingResult) {
            super(callback, asyncTaskSet, pendingResult);
        }

        @Override
        protected Message doInBackground(Void... voids) {
            return DbUtil.getDbUtil().getTopPriorityMessage();
        }
    }

    /**
     * Delivers a message loaded by id. Nothing happens if the fragment has been collected or is no
     * longer attached. It uses setActiveAlert, so a null result starts a top priority reload.
     */
    private static class GetMessageCallback implements AsyncTaskUtil.SmartAsyncTask.OnPostExecuteCallback<Message> {
        private WeakReference<AlertFragmentSupport> fragmentRef;

        public GetMessageCallback(AlertFragmentSupport fragment) {
            setFragment(fragment);
        }

        public void setFragment(AlertFragmentSupport fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onPostExecute(Message message) {
            if (fragmentRef != null) {
                AlertFragmentSupport fragment = fragmentRef.get();
                if (fragment != null && fragment.getContext() != null) {
                    fragment.setActiveAlert(message);
                }
            }
        }
    }

    /**
     * Stores the top priority message and redraws. Unlike GetMessageCallback, a null result goes
     * straight to the no-message view, so a reload that finds nothing does not loop.
     */
    private static class GetTopPriorityMessageCallback implements AsyncTaskUtil.SmartAsyncTask.OnPostExecuteCallback<Message> {
        private WeakReference<AlertFragmentSupport> fragmentRef;

        public GetTopPriorityMessageCallback(AlertFragmentSupport fragment) {
            setAlertFragment(fragment);
        }

        public void setAlertFragment(AlertFragmentSupport fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onPostExecute(Message message) {
            AlertFragmentSupport fragment = fragmentRef.get();
            // A fragment without a context is detached, and its views must not be updated.
            if (fragment != null && fragment.getContext() != null) {
                fragment.setActiveMessage(message);
                fragment.updateFromActiveMessage();
            }
        }
    }

    /**
     * Shows a toast just below anchorView while the root view is on screen. Otherwise, it waits
     * for the next layout pass and tries again.
     */
    private void showHintToast(final View toastLayout, final View anchorView, final Window window) {
        Log.d(TAG, "showHintToast");

        if (rootView.isShown()) {
            // Any previous hint and its timer are stopped first, so only one timer re-shows a
            // toast at a time.
            cancelHintToast();

            hintToast = new Toast(MainActivity.getInstance());

            hintToast.setView(toastLayout);

            Rect rectangle = new Rect();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            int[] ownLocation = new int[2];
            anchorView.getLocationInWindow(ownLocation);
            int y = ownLocation[1];


            // The offset runs from the top of the visible display frame to the top of the anchor.
            // Adding the anchor's height below then places the toast under it. For example, an
            // anchor top of 400, a frame top of 60 and an anchor height of 120 give an offset of
            // 460.
            int yOffset = y - rectangle.top;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            window.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(displayMetrics.widthPixels, View.MeasureSpec.UNSPECIFIED);
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels, View.MeasureSpec.UNSPECIFIED);

            hintToast.getView().measure(widthMeasureSpec, heightMeasureSpec);

            yOffset += anchorView.getHeight();

            hintToast.setGravity(Gravity.TOP, 0, yOffset);

            // Lasts five seconds with one-second ticks, and each tick shows the toast again so it
            // stays visible past its own duration. onFinish cancels the toast and clears both
            // fields.
            hintToastTimer = new CountDownTimer(5000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    hintToast.show();
                }

                @Override
                public void onFinish() {
                    hintToast.cancel();
                    hintToast = null;
                    hintToastTimer = null;
                }
            }.start();
        } else if (!rootView.isShown()) {
            // The alert fragment isn't currently showing on screen, so wait until the fragment is re-rendered to display
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed before retrying so the listener fires only once. If the view is
                    // still not shown, the retry registers a new one.
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    showHintToast(toastLayout, anchorView, window);
                }
            });
        }
    }

    /**
     * Can be called more than once: each field is cancelled only if set, then cleared, so onPause
     * and showHintToast can both call it freely.
     */
    private void cancelHintToast() {
        if (hintToast != null) {
            hintToast.cancel();
            hintToast = null;
        }
        if (hintToastTimer != null) {
            hintToastTimer.cancel();
            hintToastTimer = null;
        }
    }

}
