package com.solletia.mmessanger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solletia.model.Asset;
import com.solletia.model.AssetRegistry;
import com.solletia.model.Message;
import com.solletia.model.Row;
import com.solletia.model.User;
import com.solletia.service.tcp.TCPConnectionManager;
import com.solletia.util.WorkflowUtils;
import com.solletia.util.XmlUtil;

import java.util.ArrayList;

//region documentation tags
/**
 * Fragment holding the registration form of one asset type for every target system but SAMS:
 * manufacturer, model, trust ID and scanned barcodes. Register sends the same REGISTER message
 * as the SAMS form.
 */
//endregion
public class PostRegistrationFragment extends Fragment
{
    private String TAG = "PostRegistrationFragment"; ///<debugging purposes

    /**set by the store list before the fragment is shown*/
    private String assetType = "";
    private String formXml = "";

    /**the form's values, kept while the view is gone (scanner on top)*/
    private String selectedManufacturer = "";
    private String selectedModel = "";
    private String trustIdText = "";
    private final ArrayList<String> barcodes = new ArrayList<>(); ///<scanned barcodes

    /**the lists of the two spinners*/
    private final ArrayList<String> manufacturers = new ArrayList<>();
    private final ArrayList<String> models = new ArrayList<>();
    private ArrayAdapter<String> modelAdapter;

    /**views, null while the view is gone*/
    private Spinner modelSpinner;
    private EditText trustIdInput;
    private TextView barcodesView;

    /**
     * Static, so one counter serves every instance. Pre-increment, so the first register sends
     * 1849.
     */
    private static int deviceFetchID = 1848;
    private int lastRegistrationID = 0; ///<id of this form's last register, 0 before any

    /**
     * Listener for a data received broadcast from the TCP connection manager
     **/
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d(TAG, "received broadcast");
            if ("com.solletia.ASSET_DATA_RECEIVED".equals(intent.getAction()))
            {
                onDataReceived(intent);
            }
        }
    };

    //region required empty constructor
    /**Required empty public constructor
     */
    public PostRegistrationFragment()
    {
    }
    //endregion

    public void setAssetType(String type)
    {
        Log.d(TAG, "setAssetType " + type);
        this.assetType = type != null ? type : "";
    }

    public void setFormXml(String xml)
    {
        Log.d(TAG, "setFormXml");
        this.formXml = xml != null ? xml : "";
    }

    //region life cycle methods
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.d(TAG, "onAttach");
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.solletia.ASSET_DATA_RECEIVED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, mIntentFilter);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        Log.d(TAG, "onDetach");
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreateView");
        return inflater.inflate(R.layout.post_registration_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        TextView typeView = view.findViewById(R.id.post_reg_type);
        typeView.setText(assetType);

        // the fields below are the form's state, so the views do not restore their own
        trustIdInput = view.findViewById(R.id.post_reg_trust_id);
        trustIdInput.setSaveEnabled(false);
        trustIdInput.setText(trustIdText);
        barcodesView = view.findViewById(R.id.post_reg_barcodes);

        //manufacturer spinner, keeping the earlier choice when it is still listed
        manufacturers.clear();
        manufacturers.addAll(XmlUtil.getManufacturersForType(formXml, assetType));
        int manufacturerPos = Math.max(manufacturers.indexOf(selectedManufacturer), 0);
        selectedManufacturer = manufacturers.isEmpty() ? "" : manufacturers.get(manufacturerPos);

        Spinner manufacturerSpinner = view.findViewById(R.id.post_reg_manufacturer);
        manufacturerSpinner.setSaveEnabled(false);
        manufacturerSpinner.setAdapter(newSpinnerAdapter(view.getContext(), manufacturers));
        if (!manufacturers.isEmpty())
            manufacturerSpinner.setSelection(manufacturerPos);

        //model spinner, refilled on each manufacturer change
        modelSpinner = view.findViewById(R.id.post_reg_model);
        modelSpinner.setSaveEnabled(false);
        modelAdapter = newSpinnerAdapter(view.getContext(), models);
        modelSpinner.setAdapter(modelAdapter);
        refillModels();

        //listeners
        manufacturerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
            {
                String manufacturer = manufacturers.get(position);
                if (!manufacturer.equals(selectedManufacturer))
                {
                    //a new manufacturer clears the model
                    selectedManufacturer = manufacturer;
                    selectedModel = "";
                }
                refillModels();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                selectedManufacturer = "";
                selectedModel = "";
                refillModels();
            }
        });
        modelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
            {
                selectedModel = models.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                selectedModel = "";
            }
        });

        Button scanButton = view.findViewById(R.id.post_reg_scan);
        scanButton.setOnClickListener(v -> onClickScan());
        Button registerButton = view.findViewById(R.id.post_reg_register);
        registerButton.setOnClickListener(v -> onClickRegister());

        refreshBarcodes();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d(TAG, "onResume");

        //barcodes may have been added while the scanner was on top
        refreshBarcodes();

        //the up arrow leads back to the type list
        if (getActivity() instanceof DrawerActivity)
            ((DrawerActivity) getActivity()).setDrawerEnabled(false);
    }

    @Override
    public void onDestroyView()
    {
        Log.d(TAG, "onDestroyView");
        //keep the typed trust ID for when the view comes back
        if (trustIdInput != null)
            trustIdText = trustIdInput.getText().toString();
        trustIdInput = null;
        barcodesView = null;
        modelSpinner = null;
        modelAdapter = null;
        super.onDestroyView();
    }
    //endregion

    private ArrayAdapter<String> newSpinnerAdapter(Context context, ArrayList<String> values)
    {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Fills the models of the selected manufacturer, keeping the selected model when listed
     */
    private void refillModels()
    {
        Log.d(TAG, "refillModels");
        models.clear();
        if (!selectedManufacturer.isEmpty())
            models.addAll(XmlUtil.getModels(formXml, assetType, selectedManufacturer));

        int modelPos = Math.max(models.indexOf(selectedModel), 0);
        selectedModel = models.isEmpty() ? "" : models.get(modelPos);

        if (modelAdapter != null)
            modelAdapter.notifyDataSetChanged();
        if (modelSpinner != null && !models.isEmpty())
            modelSpinner.setSelection(modelPos);
    }

    /**
     * Shows the barcodes, joined by ", "
     */
    private void refreshBarcodes()
    {
        Log.d(TAG, "refreshBarcodes");
        if (barcodesView != null)
            barcodesView.setText(TextUtils.join(", ", barcodes));
    }

    private void onClickScan()
    {
        Log.d(TAG, "onClickScan");
        if (WorkflowUtils.connectionAvailable())
            WorkflowUtils.openScanner(getActivity().getSupportFragmentManager(), null, false);
        else
            WorkflowUtils.showOfflineToast();
    }

    /**
     * Saves a scanned barcode; called by the scanner while this fragment is on the back stack
     */
    public void addBarcode(String barcode)
    {
        Log.d(TAG, "addBarcode " + barcode);
        if (barcode == null || barcode.isEmpty())
            return;

        if (barcodes.contains(barcode))
        {
            WorkflowUtils.showToast(R.string.duplicate_barcode);
        } else
        {
            barcodes.add(barcode);
            refreshBarcodes();
        }
    }

    private void onClickRegister()
    {
        Log.d(TAG, "onClickRegister");
        if (!WorkflowUtils.connectionAvailable())
        {
            WorkflowUtils.showOfflineToast();
            return;
        }

        if (trustIdInput != null)
            trustIdText = trustIdInput.getText().toString().trim();

        if (assetDataComplete())
        {
            sendMessageToServer(generateMessage(generateAsset()));
        } else
        {
            Toast.makeText(getActivity(), R.string.form_not_filled, Toast.LENGTH_SHORT).show();
        }
    }

    private boolean assetDataComplete()
    {
        return !assetType.isEmpty() &&
                !selectedManufacturer.isEmpty() &&
                !selectedModel.isEmpty() &&
                !trustIdText.isEmpty() &&
                !barcodes.isEmpty();
    }

    /**
     * Pre-increment, so the value returned is the one kept as the last registration id
     */
    private static int getDeviceFetchID()
    {
        return ++deviceFetchID;
    }

    private Asset generateAsset()
    {
        Log.d(TAG, "generateAsset");
        Asset asset = new Asset();
        asset.setType(assetType);
        asset.setManufacturer(selectedManufacturer);
        asset.setModel(selectedModel);
        asset.setTrustID(trustIdText);
        asset.setBarcodes(barcodes);
        lastRegistrationID = getDeviceFetchID();
        asset.setDeviceFetchID(lastRegistrationID);
        asset.setAssetID("");
        return asset;
    }

    private Message generateMessage(Asset asset)
    {
        Log.d(TAG, "generateMessage");
        Message message = new Message();
        message.setPriority(4);
        message.setAsset(asset);
        message.setInboxOutboxCloud(1);
        return message;
    }

    /**
     * Sends the registration message to the server in the background, like the SAMS form
     *
     * @param message the message holding the asset to register
     */
    private void sendMessageToServer(Message message)
    {
        Log.d(TAG, "sendMessageToServer");
        new AsyncTask<Void, Void, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Void... params)
            {
                // The message goes out with a single user whose id is -1.
                ArrayList<Row> users = new ArrayList<>();
                User user = new User();
                user.setUserID(-1L);
                users.add(user);
                TCPConnectionManager.getTcpManager().sendMsg_messageToUsers(users, message, "REGISTER");
                return null;
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                super.onPostExecute(result);
                // the outcome arrives later as a reply matched by the registration id
                WorkflowUtils.showToast(R.string.asset_submittted);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onDataReceived(Intent response)
    {
        Log.d(TAG, "onDataReceived");
        AssetRegistry asset = XmlUtil.parseDataFetchResponse(response);

        // only the reply to this form's last register counts
        if (lastRegistrationID == 0 || asset.getDeviceFetchID() != lastRegistrationID)
        {
            Log.d(TAG, "not our registration: " + asset.getDeviceFetchID());
            return;
        }

        if (asset.getResponseCode() == 1)
        {
            WorkflowUtils.showToast(R.string.registration_success);
            //ready for the next asset of this type
            barcodes.clear();
            trustIdText = "";
            if (trustIdInput != null)
                trustIdInput.setText("");
            refreshBarcodes();
        } else
        {
            WorkflowUtils.showToast(R.string.registration_fail);
        }
    }
}
