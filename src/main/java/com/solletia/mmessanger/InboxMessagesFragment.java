/*
 * Shows the inbox list of active messages and sends a tapped row either to an alert/accept screen
 * or to a screen for its task type, each swapped into content_frame. It fills in hooks of
 * MessagesFragmentSupport (broadcast actions and handling, loading rows, adding rows, row clicks)
 * and shares that class's messagesListAdapter, whose rows back the list. When a broadcast says an
 * image was downloaded, the watermark is rebuilt. When it says a message was responded to, that
 * message is loaded in the background and a callback then prunes or refreshes the list. Deleting a
 * message removes its database row and media files, then the row on the UI thread.
 */
package com.solletia.mmessanger;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.solletia.model.CurrentUser;
import com.solletia.model.Message;
import com.solletia.model.MessagesListAdapter;
import com.solletia.model.Status;
import com.solletia.util.AsyncTaskUtil;
import com.solletia.util.DbUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class InboxMessagesFragment extends MessagesFragmentSupport implements View.OnClickListener{

    public static final String TAG = "InboxMessageFrag";
    public boolean firstRun = true;

    private View rootView;
    private ImageView customerLogoImgView;

    /**
     * Positions in R.array.long_click_message_array, matched against the which index in
     * showLongClickDialog; the array order must agree with these values.
     */
    private static final int DELETE = 0;
    private static final int ADD_TO_CLOUD = 1;
    private Drawable watermarkBackground;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tell the system to call onCreateOptionsMenu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.live_messages_list_layout, container, false);

        customerLogoImgView = rootView.findViewById(R.id.customer_logo);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        Log.i(TAG, "onViewCreated");

        //set watermark
        cancelAllTasksOfType(AsyncTaskUtil.SetWatermarkBackgroundTask.class);
        // Earlier watermark tasks are cancelled before a new one starts drawing into the logo view
        // captured in onCreateView.
        executeTask(new AsyncTaskUtil.SetWatermarkBackgroundTask(customerLogoImgView));
    }



    @Override
    public void onResume(){
        super.onResume();
        // The tags are the resource IDs as strings, the same tags the load methods use; removing
        // leftover task fragments here makes the next tap build a fresh one, since
        // findFragmentByTag then returns null.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        TaskType6Fragment taskType6Fragment = (TaskType6Fragment) fragmentManager.findFragmentByTag(String.valueOf(R.id.taskType6Fragment));
        if (taskType6Fragment != null)
             fragmentManager.beginTransaction().remove(taskType6Fragment).commit();

        TaskType3Fragment taskType3Fragment = (TaskType3Fragment) fragmentManager.findFragmentByTag(String.valueOf(R.id.taskType3Fragment));
        if (taskType3Fragment != null)
            fragmentManager.beginTransaction().remove(taskType3Fragment).commit();

        TaskType7Fragment taskType7Fragment = (TaskType7Fragment) fragmentManager.findFragmentByTag(String.valueOf(R.id.taskType7Fragment));
        if (taskType7Fragment != null)
            fragmentManager.beginTransaction().remove(taskType7Fragment).commit();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void addBroadcastActions(IntentFilter filter){
        super.addBroadcastActions(filter);
        // Both actions are handled in onBroadcastReceived below; the base class adds its own
        // actions first.
        filter.addAction("com.solletia.IMAGE_DOWNLOADED");
        filter.addAction("com.solletia.MESSAGE_RESPONDED");
    }

    @Override
    protected void onBroadcastReceived(BroadcastReceiver receiver,  Intent intent) {
        Log.d(TAG, "onBroadcastReceived");
        // The base class handles its own actions before this method looks at the inbox-specific
        // ones.
        super.onBroadcastReceived(receiver, intent);

        String action = intent.getAction();
        if (action == null)
            return;

        switch (action){
            case "com.solletia.IMAGE_DOWNLOADED":
                String imageName = intent.getStringExtra("ImageName");

              //set watermark
                cancelAllTasksOfType(AsyncTaskUtil.SetWatermarkBackgroundTask.class);
                // The PendingResult from goAsync is handed to the task, letting the broadcast stay
                // open after this method returns while the watermark work runs.
                AsyncTaskUtil.SetWatermarkBackgroundTask task = new AsyncTaskUtil.SetWatermarkBackgroundTask(
                    customerLogoImgView, receiver.goAsync());
                // imageName is null when the broadcast carries no ImageName extra.
                executeTask(task, imageName);
                break;

            case "com.solletia.MESSAGE_RESPONDED":
                // A device ID wins over a server ID when both are present; with neither, msgID
                // stays null and no task runs. The 0 defaults are never used because hasExtra is
                // checked first.
                Long msgID = null;
                if (intent.hasExtra("DEVICE_MESSAGE_ID"))
                    msgID = intent.getLongExtra("DEVICE_MESSAGE_ID", 0);
                else if (intent.hasExtra("SERVER_MESSAGE_ID"))
                    msgID = intent.getLongExtra("SERVER_MESSAGE_ID", 0);

                if (msgID != null) {
                    // The task loads the message by its ID and passes it to
                    // MessageRespondedCallback, which updates the shared adapter.
                    AsyncTaskUtil.GetMessageTask smapAsyncTask = new AsyncTaskUtil.GetMessageTask(
                        new MessageRespondedCallback(messagesListAdapter), receiver.goAsync());
                    executeTask(smapAsyncTask, msgID);
                }
                break;

            default:
                break;
        }
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The inbox hides the delete-all action that the prepared menu would otherwise show.
        menu.removeItem(R.id.action_delete_all);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();

        switch (itemID) {
            // Home is consumed here and does nothing, so the base class never handles it.
            case android.R.id.home:
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Returns true for locked tasks (NOT_RESPONDED, PAUSED or RESUMED) and for types 1 and 2. For
     * any other task it returns true only when the task is ACCEPTED by a different user and
     * isAcceptedAlready is false. Example: a type-3 task ACCEPTED by user 5, viewed by user 7 and
     * not yet accepted, gives true; the same task accepted by user 7 gives false and opens the
     * type-3 screen.
     */
    private boolean shouldShowAcceptScreen(Message message) {
        boolean res = false;
        boolean answeredByAnotherUser = false;

        if ((message.getTask().getStatus() == Status.StatusInt.ACCEPTED) &&
                (message.getUserIDResponded() != CurrentUser.getCurrentInstance().getUserID()))
            answeredByAnotherUser = true;

        boolean isTaskLock = false;
        if ((message.getTask().getStatus() == Status.StatusInt.NOT_RESPONDED) ||
                (message.getTask().getStatus() == Status.StatusInt.PAUSED) ||
                (message.getTask().getStatus() == Status.StatusInt.RESUMED))
            isTaskLock = true;

        // locked tasks and task types 1 and 2 always go to the accept screen
        if (!isTaskLock && (message.getTask().getType() != 1)
                && (message.getTask().getType() != 2)) {
            if (answeredByAnotherUser && !message.getTask().isAcceptedAlready())
                res = true;
        }
        else {
            res = true;
        }
        return res;
    }


    /**
     * Chooses the screen for a tapped message: the alert fragment when shouldShowAcceptScreen says
     * so, otherwise the fragment for task type 3, 6 or 7.
     */
    private void onMessageListItemClickedWorkflow(Message message, FragmentActivity activity){
        Log.d(TAG, "onMessageListItemClickedWorkflow");
        Log.d(TAG, "task status is " + message.getTask().getStatus() + " task type is " + message.getTask().getType()
        + " alreadyAccepted: " + message.getTask().isAcceptedAlready());
        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        if (shouldShowAcceptScreen(message)) {
            //show the alert popup screen
            AlertFragmentSupport alertFragment = (AlertFragmentSupport) fragmentManager.
                findFragmentByTag(String.valueOf(R.id.alertFragment));

            // An alert fragment already registered under its tag is given the new message, and the
            // top back-stack entry is popped instead of adding another.
            if (alertFragment != null) {
                alertFragment.setActiveMessage(message);
                fragmentManager.popBackStack();
            }
            else {
                alertFragment = new AlertFragmentSupport();
                alertFragment.setActiveMessage(message);

                // The alert replaces the list in content_frame and is put on the back stack, so
                // Back returns to the inbox.
                fragmentManager.beginTransaction().
                    replace(R.id.content_frame, alertFragment,
                        String.valueOf(R.id.alertFragment)).
                    addToBackStack(String.valueOf(R.id.alertFragment)).
                    commit();
            }
        }
        else {
            // Types other than 3, 6 and 7 that reach here open no screen.
            switch (message.getTask().getType()){
                case 3:
                    loadTaskType3Fragment(fragmentManager, message);
                    break;

                case 6:
                    loadTaskType6Fragment(fragmentManager, message);
                    break;

                case 7:
                    loadTaskType7Fragment(fragmentManager, message);
                    break;
            }
        }
    }


    /**
     * Reuses a fragment already registered under the type-3 tag or creates one. It sets the
     * message before the transaction and adds a back-stack entry named by the same tag.
     * loadTaskType6Fragment and loadTaskType7Fragment follow the same steps with their own tags.
     */
    public void loadTaskType3Fragment(FragmentManager fragmentManager, Message message){
        Log.d(TAG, "loadTaskType3Fragment");

        TaskType3Fragment checkListFragment = (TaskType3Fragment) fragmentManager.
            findFragmentByTag(String.valueOf(R.id.taskType3Fragment));
        if (checkListFragment == null)
            checkListFragment = new TaskType3Fragment();

        checkListFragment.setActiveMessage(message);

        fragmentManager.
            beginTransaction().
            replace(R.id.content_frame, checkListFragment,
                String.valueOf(R.id.taskType3Fragment)).
            addToBackStack(String.valueOf(R.id.taskType3Fragment)).
            commit();
    }



    public void loadTaskType6Fragment(FragmentManager fragmentManager, Message message){
        Log.d(TAG, "loadTaskType6Fragment");

        TaskType6Fragment taskType6Fragment = (TaskType6Fragment) fragmentManager.
                findFragmentByTag(String.valueOf(R.id.taskType6Fragment));

        if (taskType6Fragment == null)
            taskType6Fragment = new TaskType6Fragment();
        taskType6Fragment.setActiveMessage(message);

        fragmentManager.
                beginTransaction().
                replace(R.id.content_frame, taskType6Fragment,
                        String.valueOf(R.id.taskType6Fragment)).
                addToBackStack(String.valueOf(R.id.taskType6Fragment)).
                commit();
    }



    public void loadTaskType7Fragment(FragmentManager fragmentManager, Message message){
        Log.d(TAG, "loadTaskType7Fragment");

        TaskType7Fragment taskType7Fragment = (TaskType7Fragment) fragmentManager.
                findFragmentByTag(String.valueOf(R.id.taskType7Fragment));

        if (taskType7Fragment == null)
            taskType7Fragment = new TaskType7Fragment();
        taskType7Fragment.setActiveMessage(message);

        fragmentManager.
                beginTransaction().
                replace(R.id.content_frame, taskType7Fragment,
                        String.valueOf(R.id.taskType7Fragment)).
                addToBackStack(String.valueOf(R.id.taskType7Fragment)).
                commit();
    }


    /**
     * Updates the list after GetMessageTask finishes. The adapter is held through a WeakReference,
     * so a pending task does not keep the adapter from being garbage-collected.
     */
    private static class MessageRespondedCallback implements
            AsyncTaskUtil.SmartAsyncTask.OnPostExecuteCallback<Message> {

        private WeakReference<MessagesListAdapter> listAdapterRef;

        public MessageRespondedCallback(MessagesListAdapter listAdapter){
            setListAdapter(listAdapter);
        }

        public void setListAdapter(MessagesListAdapter listAdapter){
            this.listAdapterRef = new WeakReference<>(listAdapter);
        }

        @Override
        public void onPostExecute(Message message) {
            Log.d(TAG, "messageRespondedCallback onPostExecute");
            if (listAdapterRef == null)
                return;

            // The adapter may already have been collected, and then the list is left alone.
            MessagesListAdapter listAdapter = listAdapterRef.get();
            if (listAdapter == null)
                return;

            if ((message != null) && (message.getTask() != null)){
                Log.d(TAG, "messageRespondedPostExecute status is " + message.getTask().getStatus());
                if (message.getTask().getStatus() == Status.StatusInt.ACCEPTED){
                    long userID = message.getUserIDResponded();
                    long currUserID = CurrentUser.getCurrentInstance().getUserID();
                }
                else if ((message.getTask().getStatus() == Status.StatusInt.COMPLETED) || (message.getTask().getStatus() == Status.StatusInt.CANCELLED)){
                    // List.remove relies on Message.equals to match the freshly loaded message
                    // against the row already in the list.
                    listAdapter.getRows().remove(message); //delete from active messages
                }
                else if ((message.getTask().getStatus() == Status.StatusInt.PAUSED) ||
                    (message.getTask().getStatus() == Status.StatusInt.RESUMED)){
                    Log.d(TAG, "message paused or resumed");
                }
            }
            // Runs even when the loaded message is null, so the list is redrawn in every case
            // where the adapter is still alive.
            listAdapter.notifyDataSetChanged();
        }
    }



    private void onMessageListItemClickedLiteFamily(Message message){
        // Only messages whose getInboxOutboxCloud() is 0 open a screen; taps on any others are
        // ignored.
        if ((message.getInboxOutboxCloud() == 0)) {
            FragmentActivity activity = getActivity();

            // getActivity() returns null once the fragment is detached, and then the tap is
            // dropped.
            if (activity != null) {
                onMessageListItemClickedWorkflow(message, activity);
            }
        }
    }



    @Override
    protected void onMessagesListItemClicked(AdapterView<?> parent, View view, int position, long id){
        Log.d(TAG, "onMessagesListItemClicked");
        // Only clicks whose view has the messageRowId ID are treated as row taps.
        if (view.getId() == R.id.messageRowId){
            Message selectedMessage = (Message)parent.getItemAtPosition(position);
            onMessageListItemClickedLiteFamily(selectedMessage);
        }
    }


        @Override
        public void onClick(View view) {
            int viewID = view.getId();

            switch (viewID) {
                case R.id.accepted_alerts_button:
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                    // The expandable fragment is reused by tag or created, then replaces
                    // content_frame with no back-stack entry.
                    Fragment expandableFragment = fragmentManager.
                        findFragmentByTag(String.valueOf(R.id.expandableMessagesFragment));
                    if (expandableFragment == null)
                        expandableFragment = new ExpandableMessagesFragment();

                    fragmentManager.
                        beginTransaction().
                        replace(R.id.content_frame, expandableFragment,
                            String.valueOf(R.id.expandableMessagesFragment)).
                        commit();
                    break;
            }
        }


        protected ArrayList<Message> getMessages(){
            Log.d(TAG, "getMessages");
            // Rows for the list come from the database's active messages.
            return DbUtil.getDbUtil().getActiveMessages(true);
        }

        public void addMessage( Message message){
            // Uses the same inbox check as taps. Messages that have been responded to, or that
            // fail the check, are dropped without notice.
            if ((message.getInboxOutboxCloud() == 0) && (!message.hasResponded()))
                super.addMessage(message);
        }


        public void updateMessageWithStatus(long messageID, int newStatus){
        }


    /**
     * The database row goes first, then the audio and image files, then the list row. File.delete
     * results are ignored, so a missing file does not stop the rest.
     */
    public void deleteMessage(final Message message){
        Log.d(TAG, "deleteMessage " + message.getDeviceMessageID());

        DbUtil.getDbUtil().deleteMessage(message.getDeviceMessageID());

        if (message.getAudioPath() != null){
            File audioFile = new File(message.getAudioPath());
            audioFile.delete();
        }

        if (message.getImagePath() != null){
            File imageFile = new File(message.getImagePath());
            imageFile.delete();
        }
        // runOnUiThread runs at once when already on the UI thread and posts otherwise, so the
        // adapter is only changed on the UI thread.
        getActivity().runOnUiThread(() -> {
                messagesListAdapter.getRows().remove(message);
                messagesListAdapter.notifyDataSetChanged();
        });
    }


    /**
     * Deletes the media files of every row in the adapter, clears the list on the UI thread, then
     * clears the stored messages through DbUtil.
     */
    protected void deleteAllMessages(){
        for (Message message : messagesListAdapter.getRows()){
            if (message.getAudioPath() != null){
                File audioFile = new File(message.getAudioPath());
                audioFile.delete();
            }

            if (message.getImagePath() != null){
                File imageFile = new File(message.getImagePath());
                imageFile.delete();
            }
        }
        getActivity().runOnUiThread(() -> {
            messagesListAdapter.getRows().clear();
            messagesListAdapter.notifyDataSetChanged();
        });
        DbUtil.getDbUtil().deleteAllMessages(0);
    }


    protected void showLongClickDialog(final Message message){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.choose_actions).
            setItems(R.array.long_click_message_array,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index of the chosen entry in long_click_message_array,
                        // compared with DELETE and ADD_TO_CLOUD.
                        switch (which) {
                            case DELETE:
                                showDeleteDialog(message);
                                break;

                            case ADD_TO_CLOUD:
                                // contains relies on Message.equals; a message already in the
                                // cloud list shows a toast instead of being added again.
                                if (ServiceSMAP.getService().getCloudMessages().contains(message))
                                    MainActivity.getInstance().showToast(R.string.message_already_in_cloud);
                                else
                                    ServiceSMAP.getService().addMessageToCloud(message);
                                break;

                        }
                    }
                }).
            setNegativeButton(R.string.cancel,
                (dialogInterface, i) -> dialogInterface.dismiss());
        builder.show();
    }


    protected void showDeleteDialog(final Message message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.delete_message_dialog_title);
        // setCancelable(false) means Back and outside taps cannot close the dialog; the user must
        // choose yes or no.
        builder.setMessage(getActivity().getString(R.string.delete_message_dialog_message)).setCancelable(false).
                setPositiveButton(R.string.yes,
                        (dialog, id) -> {
                            deleteMessage(message);
                            dialog.cancel();

                            // The tab badge is refreshed after the deletion, and only when a
                            // TabActivity instance is available.
                            if (TabActivity.getTabActivity() != null)
                                TabActivity.getTabActivity().updateTabBadge();
                        }).
                setNegativeButton(R.string.no, (dialog, id) -> {
                    Log.i(TAG, "No clicked");
                    dialog.cancel();
        });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Always returns true without doing anything, so a long press is consumed and no dialog opens
     * from this handler.
     */
    protected boolean onMessagesListItemLongClicked(AdapterView<?> parent,
        View view,
            int position,
                final long id) {
        return true;
    }

}
