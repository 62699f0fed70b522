/*
 * Each barcode handed in by the scanner is sent to the server as a data fetch tagged with a new
 * ID, and that barcode is held as pending. The reply arrives as a local broadcast and is parsed,
 * but it counts only if its fetch ID matches the pending one. A valid asset is appended to assets,
 * and a fresh AssetListFragment is placed in the child container. That child can swipe rows away
 * and calls back to replace the list and free the barcode. Complete joins the first barcode of
 * each asset into the task's extra info, then finishes through TaskFragment.
 */
package com.solletia.mmessanger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solletia.model.AssetRegistry;
import com.solletia.model.Task;
import com.solletia.service.tcp.TCPConnectionManager;
import com.solletia.util.WorkflowUtils;
import com.solletia.util.XmlUtil;

import java.util.ArrayList;

/**
 * Task type 6: collect assets by scanning them. Each new barcode is fetched from the server; valid
 * answers are listed, and Complete sends the scanned barcodes with the task.
 */
public class TaskType6Fragment extends TaskFragment {

    public static final String TAG = "TaskType6Fragment";

    /**
     * Shared by every instance; pre-incremented, so the first fetch uses 901.
     */
    private static int fetchID = 900;

    /**
     * Every barcode sent or accepted, so none is fetched twice. An entry leaves only when its
     * fetch is superseded, its barcode is rejected by the server, or its asset is swiped away.
     */
    private ArrayList<String> alreadyScanned = new ArrayList<>();
    /**
     * The listed assets in order of arrival, handed to each new child list; setAssetList may
     * replace it with the child's list.
     */
    private ArrayList<AssetRegistry> assets = new ArrayList<>();

    // The fetch waiting for its reply; only the reply to the last fetch sent is used.
    private int pendingFetchID = -1;
    private String pendingBarcode;

    // Set when the list changed while the child fragment could not be replaced.
    private boolean assetListStale;

    private TextView titleView;
    private Button completeButton;

    private final BroadcastReceiver assetDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive asset data");
            if (intent != null && "com.solletia.ASSET_DATA_RECEIVED".equals(intent.getAction())) {
                onAssetDataReceived(intent);
            }
        }
    };

    /**
     * Called by AssetListFragment after a row was swiped away; the list is the one it shows.
     */
    public void setAssetList(ArrayList<AssetRegistry> assetList) {
        Log.d(TAG, "setAssetList " + (assetList == null ? 0 : assetList.size()));
        // Null becomes an empty list, so the isEmpty checks and the add in onAssetDataReceived
        // never meet null.
        this.assets = assetList == null ? new ArrayList<>() : assetList;
        refreshViews();
    }

    /**
     * Called by AssetListFragment with the first barcode of a swiped asset, so it can be scanned
     * again.
     */
    public void deleteFromAlreadyScanned(String barcode) {
        Log.d(TAG, "deleteFromAlreadyScanned " + barcode);
        alreadyScanned.remove(barcode);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Registered for the whole life of the fragment: replies arrive while the scanner is on top.
        IntentFilter filter = new IntentFilter("com.solletia.ASSET_DATA_RECEIVED");
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(assetDataReceiver, filter);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        return inflater.inflate(R.layout.task_type6_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        titleView = view.findViewById(R.id.task6_title);
        Button scanButton = view.findViewById(R.id.task6_scan_button);
        scanButton.setOnClickListener(v -> openScanner());
        completeButton = view.findViewById(R.id.task6_complete_button);
        completeButton.setOnClickListener(v -> completeTask());

        showAssetList();
        refreshViews();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        super.onDestroyView();
        titleView = null;
        completeButton = null;
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // A list change made while the state was saved is shown here, once the fragment resumes.
        if (assetListStale) {
            showAssetList();
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Pairs with the registration in onCreate; a reply arriving after this is dropped.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(assetDataReceiver);
        super.onDestroy();
    }

    @Override
    public void barcodeFound(String barcode) {
        Log.d(TAG, "barcodeFound " + barcode);
        // Empty and repeated barcodes send nothing, and nothing is sent once the task has ended.
        if (finished || barcode == null || barcode.isEmpty() || alreadyScanned.contains(barcode)) {
            return;
        }
        // A fetch still waiting is superseded: its reply will be ignored, so its barcode may be
        // scanned again.
        if (pendingBarcode != null) {
            alreadyScanned.remove(pendingBarcode);
        }
        alreadyScanned.add(barcode);
        pendingBarcode = barcode;
        // For example, with the counter at 900, scanning X sends 901 with X pending. Scanning Y
        // before the reply frees X and sends 902, so the later reply for 901 is ignored.
        pendingFetchID = ++fetchID;
        TCPConnectionManager.getTcpManager().sendMsg_dataFetch(pendingFetchID, barcode);
    }

    private void onAssetDataReceived(Intent intent) {
        Log.d(TAG, "onAssetDataReceived");
        AssetRegistry asset = XmlUtil.parseDataFetchResponse(intent);
        // Replies that fail to parse, arrive with nothing pending, or carry another fetch ID are
        // ignored, and the pending fetch stays in place.
        if (asset == null || pendingBarcode == null || asset.getDeviceFetchID() != pendingFetchID) {
            return;
        }
        String barcode = pendingBarcode;
        pendingBarcode = null;
        pendingFetchID = -1;

        // A nonzero error code rejects the scan, and the barcode is freed so it can be scanned
        // again.
        if (asset.getErrorCode() != 0) {
            WorkflowUtils.showToast(R.string.invalid_barcode);
            alreadyScanned.remove(barcode);
            return;
        }

        // The scanned barcode goes first: AssetListFragment reads getBarcodes().get(0) as the one
        // to forget when the row is swiped away, and Complete sends it.
        if (asset.getBarcodes() == null) {
            asset.setBarcodes(new ArrayList<>());
        }
        // Removing the barcode first keeps it from appearing twice if the server already listed
        // it.
        asset.getBarcodes().remove(barcode);
        asset.getBarcodes().add(0, barcode);

        assets.add(asset);
        showAssetList();
        refreshViews();
    }

    /**
     * Puts a new AssetListFragment for the current list in the container; the old one keeps the
     * list it was built with.
     */
    private void showAssetList() {
        Log.d(TAG, "showAssetList");
        // A child can be replaced only with a view and an unsaved state; otherwise the list is
        // marked stale and onResume rebuilds it.
        if (getView() == null || !isAdded() || getChildFragmentManager().isStateSaved()) {
            assetListStale = true;
            return;
        }
        assetListStale = false;
        AssetListFragment assetListFragment = new AssetListFragment();
        assetListFragment.setAssets(assets);
        assetListFragment.setCallingFragment(this);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.task6_asset_list_container, assetListFragment)
                .commit();
    }

    /**
     * Does nothing until an asset is listed; puts the scanned barcodes in the task's extra info first.
     */
    @Override
    void completeTask() {
        Log.d(TAG, "completeTask");
        if (finished || assets.isEmpty() || activeMessage == null) {
            return;
        }
        ArrayList<String> scannedBarcodes = new ArrayList<>();
        for (AssetRegistry asset : assets) {
            // Each asset's first barcode is the scanned one, placed there in onAssetDataReceived;
            // two assets give, for example, "X,Y".
            scannedBarcodes.add(asset.getBarcodes().get(0));
        }
        Task task = activeMessage.getTask();
        if (task != null) {
            task.setExtraInfo(TextUtils.join(",", scannedBarcodes));
        }
        super.completeTask();
    }

    @Override
    void refreshViews() {
        Log.d(TAG, "refreshViews");
        if (titleView != null && activeMessage != null) {
            titleView.setText(activeMessage.getText());
        }
        if (completeButton != null) {
            // Complete is usable only while at least one asset is listed.
            completeButton.setEnabled(!assets.isEmpty());
        }
    }
}
