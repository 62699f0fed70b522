/*
 * Base for the task screens. A subclass gets its message through setActiveMessage, and its views
 * show that message on each resume. While started it listens for the local message-responded
 * broadcast and treats a Cancelled status for the same server message ID as the end of the task.
 * Cancellation and completion both set finished, show a toast and pop the activity's back stack.
 * openScanner pushes the scanner over the screen, which reports back through
 * TaskFragmentInterface.
 */
package com.solletia.mmessanger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solletia.model.Message;
import com.solletia.model.Status;
import com.solletia.util.WorkflowUtils;

/**
 * What the task screens (types 3, 6 and 7) share: the active message, the end of the task
 * (completed, or cancelled by the server while the screen is started), the scanner and the way back.
 */
abstract class TaskFragment extends Fragment implements TaskFragmentInterface {

    // Each screen logs under its own class name, which is its TAG.
    private final String TAG = getClass().getSimpleName();

    Message activeMessage;
    /**
     * Set once the task has ended; taskCancelled checks it, so a repeated cancellation shows no
     * second toast and pops nothing more.
     */
    boolean finished;

    private final BroadcastReceiver messageRespondedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive");
            if (intent != null && "com.solletia.MESSAGE_RESPONDED".equals(intent.getAction())) {
                onMessageResponded(intent);
            }
        }
    };

    public void setActiveMessage(Message message) {
        Log.d(TAG, "setActiveMessage");
        this.activeMessage = message;
    }

    /**
     * Shows the active message's current state in the views, if they exist.
     */
    abstract void refreshViews();

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
        IntentFilter filter = new IntentFilter("com.solletia.MESSAGE_RESPONDED");
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(messageRespondedReceiver, filter);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // The drawer is turned off while a task screen is in front, but only when the host is a
        // DrawerActivity.
        if (getActivity() instanceof DrawerActivity) {
            ((DrawerActivity) getActivity()).setDrawerEnabled(false);
        }
        refreshViews();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
        // Pairs with onStart, so a cancellation broadcast sent while the screen is stopped is not
        // seen here.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(messageRespondedReceiver);
    }

    @Override
    public void taskCancelled() {
        Log.d(TAG, "taskCancelled");
        if (finished) {
            return;
        }
        finished = true;
        WorkflowUtils.showToast(R.string.task_cancelled);
        popScreen();
    }

    void completeTask() {
        Log.d(TAG, "completeTask");
        finished = true;
        // Records the completed status on the message before the screen goes away; subclasses set
        // any extra task data before calling this.
        activeMessage.setResponse(Status.StatusInt.COMPLETED, true);
        WorkflowUtils.showToast(R.string.task_completed);
        popScreen();
    }

    void openScanner() {
        Log.d(TAG, "openScanner");
        if (getActivity() != null && activeMessage != null) {
            WorkflowUtils.openScanner(getActivity().getSupportFragmentManager(), activeMessage, false);
        }
    }

    private void popScreen() {
        Log.d(TAG, "popScreen");
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    private void onMessageResponded(Intent intent) {
        Log.d(TAG, "onMessageResponded");
        if (activeMessage == null) {
            return;
        }
        // A missing status is null and never matches. The compare ignores case, so "cancelled"
        // also ends the task.
        long serverMessageID = intent.getLongExtra("SERVER_MESSAGE_ID", 0);
        String status = intent.getStringExtra("MESSAGE_STATUS");
        if (serverMessageID == activeMessage.getServerMessageID() && "Cancelled".equalsIgnoreCase(status)) {
            taskCancelled();
        }
    }
}
