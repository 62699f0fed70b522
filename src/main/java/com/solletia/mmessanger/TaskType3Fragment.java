/*
 * Shows the active message's text over a checked list of every barcode in its task, and the scan
 * button opens the scanner. Each barcode the scanner hands back is checked against the task. A
 * match is added to tickedBarcodes and the list is redrawn, while a miss gets a toast. The adapter
 * reads the ticks from that set on every row draw, so refreshViews only has to notify it. After
 * each tick the whole task list is checked, and the task completes once every barcode is ticked.
 */
package com.solletia.mmessanger;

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

import com.solletia.model.Task;
import com.solletia.util.WorkflowUtils;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Task type 3: a check list of the task's barcodes. Each scanned barcode of the task is ticked, and
 * the task completes once every barcode is ticked.
 */
public class TaskType3Fragment extends TaskFragment {

    public static final String TAG = "TaskType3Fragment";

    // Kept in the fragment, so the ticks survive the view being destroyed while the scanner is on top.
    private final HashSet<String> tickedBarcodes = new HashSet<>();

    private TextView titleView;
    private ListView barcodeListView;
    private ArrayAdapter<String> adapter;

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

        // Without a task the list stays empty and the screen shows no rows.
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
                // A recycled row keeps its last check state, so every row is set explicitly from
                // the set.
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
        // refreshViews checks these for null, so a scan arriving while the scanner is on top still
        // records its tick without touching views.
        titleView = null;
        barcodeListView = null;
        adapter = null;
    }

    @Override
    public void barcodeFound(String barcode) {
        Log.d(TAG, "barcodeFound " + barcode);
        Task task = getTask();
        // Scans after completion or cancellation are ignored.
        if (finished || task == null) {
            return;
        }
        if (barcode == null || !task.doesBarcodeMatch(barcode)) {
            WorkflowUtils.showToast(R.string.barcode_not_in_task);
            return;
        }
        // A barcode that is already ticked leaves the set unchanged, so a duplicate scan only
        // redraws.
        tickedBarcodes.add(barcode);
        refreshViews();

        // For example, with barcodes A and B, scanning A ticks one row; scanning B then finds both
        // ticked and completes.
        if (allBarcodesTicked(task)) {
            completeTask();
        }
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

    @Override
    void refreshViews() {
        Log.d(TAG, "refreshViews");
        if (titleView != null && activeMessage != null) {
            titleView.setText(activeMessage.getText());
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private Task getTask() {
        return activeMessage == null ? null : activeMessage.getTask();
    }
}
