/*
 * Shows the registry data of one asset looked up by barcode: sendDataFetchForBarcode sends a
 * data-fetch request over TCP under a fresh fetch id, shows a spinner and starts a timeout, and an
 * ASSET_DATA_RECEIVED broadcast brings the reply back. onAssetDataReceived parses the reply, hides
 * the spinner and applies the asset only when the reply's fetch id equals the latest one sent. All
 * displayed state lives in assetToDisplay and spinnerVisible, and refreshGUI repaints every view
 * from them, so each state change ends by calling it. The scanner opens on the first resume after
 * setFirstTimeShowed(true), and again when the first barcode row is tapped.
 */
package com.solletia.mmessanger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solletia.model.AssetRegistry;
import com.solletia.model.BarcodesListAdapter;
import com.solletia.service.tcp.TCPConnectionManager;
import com.solletia.util.WorkflowUtils;
import com.solletia.util.XmlUtil;

public class RetrieveAssetFragment extends Fragment {

    private String TAG = "RetrieveAssetFragment";
    private BarcodesListAdapter adapter;
    private String barcode;
    private String trustID;
    private String type;
    private String manufacturer;
    private String model;

    private ListView barcodesListView;
    private TextView trustIDView;
    private TextView manufacturerView;
    private TextView modelView;
    private TextView typeView;
    private TextView manufacturerLabel;
    private TextView modelLabel;
    private TextView typeLabel;
    private TextView trustIdLabel;
    private ProgressBar progressSpinner;

    private boolean spinnerVisible = false;
    private boolean firstTimeShow;

    /**
     * Static, so ids keep rising across instances; getFetchID pre-increments, so the first request
     * carries 501.
     */
    private static int fetchID = 500;
    /**
     * Starts empty, so the form shows blank values and greyed labels until a fetch succeeds.
     */
    private AssetRegistry assetToDisplay = new AssetRegistry();
    private CountDownTimer timer;


    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "received broadcast");
            if ("com.solletia.ASSET_DATA_RECEIVED".equals(intent.getAction())) {
                onAssetDataReceived(intent);
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        return inflater.inflate(R.layout.retrieve_asset_layout,container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        barcodesListView = view.findViewById(R.id.barcode_list);
        adapter = new BarcodesListAdapter(assetToDisplay.getBarcodes(), false);
        barcodesListView.setAdapter(adapter);
        barcodesListView.setOnItemClickListener((parent,itemView,position,id) -> {
            onClickBarcodeList(position);
        });

        typeView = view.findViewById(R.id.type_content);
        manufacturerView = view.findViewById(R.id.manufacturer_content);
        modelView = view.findViewById(R.id.model_content);
        trustIDView = view.findViewById(R.id.trust_id_content);
        progressSpinner = view.findViewById(R.id.pBar);
        // Hidden until a fetch starts; refreshGUI then keeps it in step with spinnerVisible.
        progressSpinner.setVisibility(View.INVISIBLE);

        this.trustIdLabel = view.findViewById(R.id.trust_id);
        this.modelLabel = view.findViewById(R.id.model);
        this.manufacturerLabel = view.findViewById(R.id.manufacturer);
        this.typeLabel = view.findViewById(R.id.type);

        // Paints the current state, so a recreated view shows the asset still held in
        // assetToDisplay.
        refreshGUI();

    }

    @Override
    public void onResume() {

        super.onResume();
        Log.d(TAG, "onResume");

        if(getActivity() instanceof DrawerActivity)
        {
            ((DrawerActivity)getActivity()).setDrawerEnabled(true);
        }

        // The flag is consumed once so coming back to this fragment does not reopen the scanner.
        if(firstTimeShow){
            loadBarcodeFragment();
            firstTimeShow = false;
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Listening from attach to detach, so a reply that comes while the scanner is still on top is heard.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solletia.ASSET_DATA_RECEIVED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mMessageReceiver, filter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        // A pending fetch's timeout would otherwise refresh the views of a detached fragment.
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void onAssetDataReceived(Intent i_intent) {

        Log.d(TAG, "onAssetDataReceived");

        AssetRegistry assetReg = XmlUtil.parseDataFetchResponse(i_intent);
        Log.d(TAG, "-----------" + assetReg.toString());
        // The spinner and timeout are cleared for any reply, including an error or one for an
        // older fetch id.
        hideSpinner();

        // A nonzero error code shows a toast and leaves the current form unchanged.
        if(assetReg.getErrorCode() != 0){
            //Error handling
            Toast.makeText(MainActivity.getInstance(),R.string.invalid_barcode,Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the reply to the latest request is applied; after two scans fetchID is 502, so a
        // late reply tagged 501 changes nothing.
        if(assetReg.getDeviceFetchID() == fetchID){
            // An empty asset name means the barcode is not registered, so the form is reset to an
            // empty asset.
            if(assetReg.getAssetName().equals("")){
                Toast.makeText(MainActivity.getInstance(),R.string.please_register_asset,Toast.LENGTH_SHORT).show();
                clearForm();
            }
            else{
                assetToDisplay = assetReg;
            }
            refreshGUI();
        }
    }

    private void clearForm(){
        assetToDisplay = new AssetRegistry();
        refreshGUI();
    }

    /**
     * Text fields are set directly, while the barcode adapter update goes through runOnUiThread,
     * which runs at once when already on the main thread and is skipped when no activity is
     * attached.
     */
    private void refreshGUI() {

        Log.d(TAG, "refreshGUI");

        typeView.setText(assetToDisplay.getTypeTitle());
        manufacturerView.setText(assetToDisplay.getManufacturerTitle());
        modelView.setText(assetToDisplay.getModelTitle());
        trustIDView.setText(assetToDisplay.getEstateID());
        if(getActivity() != null){
            getActivity().runOnUiThread(()-> {
                adapter.setBarcodes(assetToDisplay.getBarcodes());
                adapter.notifyDataSetChanged();
            });
        }

        // A non-empty manufacturer title counts as an asset being loaded: labels turn black,
        // otherwise they take the disabled colour.
        if (!assetToDisplay.getManufacturerTitle().isEmpty()) {
            this.typeLabel.setTextColor(Color.BLACK);
            this.manufacturerLabel.setTextColor(Color.BLACK);
            this.modelLabel.setTextColor(Color.BLACK);
            this.trustIdLabel.setTextColor(Color.BLACK);
        } else {
            this.typeLabel.setTextColor(getResources().getColor(R.color.workflow_disabled));
            this.manufacturerLabel.setTextColor(getResources().getColor(R.color.workflow_disabled));
            this.modelLabel.setTextColor(getResources().getColor(R.color.workflow_disabled));
            this.trustIdLabel.setTextColor(getResources().getColor(R.color.workflow_disabled));
        }
        if (spinnerVisible) {
            progressSpinner.setVisibility(View.VISIBLE);
        } else {
            progressSpinner.setVisibility(View.INVISIBLE);
        }
    }

    private void loadBarcodeFragment() {

        Log.d(TAG, "loadBarcodeFragment");
        WorkflowUtils.openScanner(getActivity().getSupportFragmentManager(), null, true);
    }

    public void setFirstTimeShowed(boolean i_firstTimeShow) {

        firstTimeShow = i_firstTimeShow;
    }

    /**
     * Each call takes a new id, so a reply to any earlier pending request will no longer match.
     */
    public void sendDataFetchForBarcode(String i_barcode) {

        Log.d(TAG, "sendDataFetchForBarcode " + i_barcode);
        TCPConnectionManager.getTcpManager().sendMsg_dataFetch(getFetchID(), i_barcode);
        showSpinner();
        refreshGUI();
    }

    public void showSpinner() {

        Log.d(TAG, "showSpinner");

        // Any earlier timer is cancelled first so only one timeout runs at a time.
        spinnerVisible = true;
        if(timer != null) {
            timer.cancel();
            timer = null;
        }

        // Ten seconds in total with ticks about every three seconds, each showing a Waiting toast;
        // onFinish hides the spinner and reports the timeout.
        timer = new CountDownTimer(10000L, 3000) {
            public void onTick(long millisUntilFinished) {
                Toast.makeText(MainActivity.getInstance(),"Waiting...",Toast.LENGTH_SHORT).show();
            }

            public void onFinish() {
                hideSpinner();
                Toast.makeText(MainActivity.getInstance(),"Request timed out.",Toast.LENGTH_SHORT).show();
            }
        };
        timer.start();
        refreshGUI();
    }

    /**
     * Cancelling the timer here stops a timeout toast from appearing after a reply has arrived.
     */
    public void hideSpinner() {

        Log.d(TAG, "hideSpinner");
        spinnerVisible = false;
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
        refreshGUI();
    }

    public static int getFetchID() {

        // Pre-increment: the value returned is also the value stored, which onAssetDataReceived
        // compares replies against.
        return ++fetchID;
    }

    private void onClickBarcodeList(int row) {

        Log.i(TAG, "onClickBarcodeList " + row);

        // Taps are ignored while a request is pending; row 0 reopens the scanner when a connection
        // is available, and other rows do nothing.
        if (!spinnerVisible) {
            switch (row) {
                case 0:
                    if(WorkflowUtils.connectionAvailable()) {
                        loadBarcodeFragment();
                    }
                    else{
                        WorkflowUtils.showOfflineToast();
                    }
                    break;
                default:
                    break;
            }
        } else {
            Log.d(TAG, "do nothing");
        }
    }
}
