/*
 * Shows the active message's text and the barcode its task expects, with a button that opens the
 * scanner. A scan that matches that barcode exactly completes the task, and any other scan shows a
 * toast. The view references exist only between onViewCreated and onDestroyView, so refreshViews
 * checks each one for null and does nothing while no message is active. The expected barcode is
 * read fresh from the active message's task on every use.
 */
package com.solletia.mmessanger;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solletia.model.Task;
import com.solletia.util.WorkflowUtils;

/**
 * Task type 7: confirm the task's single barcode. Scanning exactly that barcode completes the task.
 */
public class TaskType7Fragment extends TaskFragment {

    public static final String TAG = "TaskType7Fragment";

    private TextView titleView;
    private TextView expectedBarcodeView;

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

        // Fills the views from a message that is already active; with no message the views keep
        // their inflated contents.
        refreshViews();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        super.onDestroyView();
        // Dropped once the views are destroyed; a later refreshViews then skips them instead of
        // touching views that are gone.
        titleView = null;
        expectedBarcodeView = null;
    }

    @Override
    public void barcodeFound(String barcode) {
        Log.d(TAG, "barcodeFound " + barcode);
        // Scans are ignored once the task is finished or when there is no task barcode to compare
        // against.
        if (finished || getExpectedBarcode() == null) {
            return;
        }
        // The match is exact and case-sensitive: for an expected "A12", a scan of "a12" shows the
        // toast.
        if (getExpectedBarcode().equals(barcode)) {
            completeTask();
        } else {
            WorkflowUtils.showToast(R.string.barcode_not_in_task);
        }
    }

    @Override
    void refreshViews() {
        Log.d(TAG, "refreshViews");
        if (activeMessage == null) {
            return;
        }
        if (titleView != null) {
            titleView.setText(activeMessage.getText());
        }
        if (expectedBarcodeView != null) {
            String expected = getExpectedBarcode();
            // A missing barcode fills the format with an empty text, so the label never reads
            // "null".
            expectedBarcodeView.setText(getString(R.string.expected_barcode, expected == null ? "" : expected));
        }
    }

    /**
     * Returns null when there is no active message or the message has no task.
     */
    private String getExpectedBarcode() {
        Task task = activeMessage == null ? null : activeMessage.getTask();
        return task == null ? null : task.getBarcode();
    }
}
