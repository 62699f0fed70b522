package com.solletia.mmessanger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solletia.model.Message;
import com.solletia.model.Status;
import com.solletia.model.Task;
import com.solletia.util.WorkflowUtils;

/**
 * Task type 7: confirm the task's single barcode. Scanning exactly that barcode completes the task.
 */
public class TaskType7Fragment extends Fragment implements TaskFragmentInterface {

    public static final String TAG = "TaskType7Fragment";

    private Message activeMessage;
    private boolean finished;

    private TextView titleView;
    private TextView expectedBarcodeView;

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

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        return inflater.inflate(R.layout.task_type7_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        titleView = view.findViewById(R.id.task7_title);
        expectedBarcodeView = view.findViewById(R.id.task7_expected_barcode);
        Button scanButton = view.findViewById(R.id.task7_scan_button);
        scanButton.setOnClickListener(v -> openScanner());

        refreshViews();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        super.onDestroyView();
        titleView = null;
        expectedBarcodeView = null;
    }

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
        if (getActivity() instanceof DrawerActivity) {
            ((DrawerActivity) getActivity()).setDrawerEnabled(false);
        }
        refreshViews();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(messageRespondedReceiver);
    }

    @Override
    public void barcodeFound(String barcode) {
        Log.d(TAG, "barcodeFound " + barcode);
        if (finished || getExpectedBarcode() == null) {
            return;
        }
        if (getExpectedBarcode().equals(barcode)) {
            completeTask();
        } else {
            WorkflowUtils.showToast(R.string.barcode_not_in_task);
        }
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

    private void completeTask() {
        Log.d(TAG, "completeTask");
        finished = true;
        activeMessage.setResponse(Status.StatusInt.COMPLETED, true);
        WorkflowUtils.showToast(R.string.task_completed);
        popScreen();
    }

    private void openScanner() {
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

    private void refreshViews() {
        Log.d(TAG, "refreshViews");
        if (activeMessage == null) {
            return;
        }
        if (titleView != null) {
            titleView.setText(activeMessage.getText());
        }
        if (expectedBarcodeView != null) {
            String expected = getExpectedBarcode();
            expectedBarcodeView.setText(getString(R.string.expected_barcode, expected == null ? "" : expected));
        }
    }

    private void onMessageResponded(Intent intent) {
        Log.d(TAG, "onMessageResponded");
        if (activeMessage == null) {
            return;
        }
        long serverMessageID = intent.getLongExtra("SERVER_MESSAGE_ID", 0);
        String status = intent.getStringExtra("MESSAGE_STATUS");
        if (serverMessageID == activeMessage.getServerMessageID() && "Cancelled".equalsIgnoreCase(status)) {
            taskCancelled();
        }
    }

    private String getExpectedBarcode() {
        Task task = activeMessage == null ? null : activeMessage.getTask();
        return task == null ? null : task.getBarcode();
    }
}
