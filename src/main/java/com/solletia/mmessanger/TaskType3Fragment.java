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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solletia.model.Message;
import com.solletia.model.Status;
import com.solletia.model.Task;
import com.solletia.util.WorkflowUtils;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Task type 3: a check list of the task's barcodes. Each scanned barcode of the task is ticked, and
 * the task completes once every barcode is ticked.
 */
public class TaskType3Fragment extends Fragment implements TaskFragmentInterface {

    public static final String TAG = "TaskType3Fragment";

    private Message activeMessage;

    // Kept in the fragment, so the ticks survive the view being destroyed while the scanner is on top.
    private final HashSet<String> tickedBarcodes = new HashSet<>();
    private boolean finished;

    private TextView titleView;
    private ListView barcodeListView;
    private ArrayAdapter<String> adapter;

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
        return inflater.inflate(R.layout.task_type3_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        titleView = view.findViewById(R.id.task3_title);
        barcodeListView = view.findViewById(R.id.task3_barcode_list);
        Button scanButton = view.findViewById(R.id.task3_scan_button);
        scanButton.setOnClickListener(v -> openScanner());

        ArrayList<String> barcodes = new ArrayList<>();
        Task task = getTask();
        if (task != null) {
            barcodes = task.getAllBarcodes();
        }
        // The list view's choice mode is left off: the ticks come from tickedBarcodes only, so
        // tapping a row changes nothing.
        adapter = new ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_checked, barcodes) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                CheckedTextView row = (CheckedTextView) super.getView(position, convertView, parent);
                row.setChecked(tickedBarcodes.contains(getItem(position)));
                return row;
            }
        };
        barcodeListView.setAdapter(adapter);

        refreshViews();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        super.onDestroyView();
        titleView = null;
        barcodeListView = null;
        adapter = null;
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
        Task task = getTask();
        if (finished || task == null) {
            return;
        }
        if (barcode == null || !task.doesBarcodeMatch(barcode)) {
            WorkflowUtils.showToast(R.string.barcode_not_in_task);
            return;
        }
        tickedBarcodes.add(barcode);
        refreshViews();

        if (allBarcodesTicked(task)) {
            completeTask();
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

    private boolean allBarcodesTicked(Task task) {
        Log.d(TAG, "allBarcodesTicked");
        for (String barcode : task.getAllBarcodes()) {
            if (!tickedBarcodes.contains(barcode)) {
                return false;
            }
        }
        return true;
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
        if (titleView != null && activeMessage != null) {
            titleView.setText(activeMessage.getText());
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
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

    private Task getTask() {
        return activeMessage == null ? null : activeMessage.getTask();
    }
}
