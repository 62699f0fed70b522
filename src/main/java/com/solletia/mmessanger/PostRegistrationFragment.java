/*
 * Builds one asset registration. The manufacturer and model spinners are filled from the form XML
 * for the chosen type, the trust ID is typed in, and barcodes arrive through addBarcode from the
 * scanner. The values live in fields rather than in the views, so they survive the scanner
 * replacing the view. Register checks the connection and the fields, stamps the asset with a new
 * id and sends it from a background task. The reply comes as a local broadcast and is used only
 * when its id equals the one last sent.
 */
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
import com.solletia.service.tcp.Parameter;
import com.solletia.service.tcp.TCPConnectionManager;
import com.solletia.util.WorkflowUtils;
import com.solletia.util.XmlUtil;

import java.util.ArrayList;
import java.util.function.Consumer;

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

    /**the form's values, kept while the scanner is on top and the view is gone*/
    private String manufacturer = "";
    private String model = "";
    private String trustId = "";
    private final ArrayList<String> barcodes = new ArrayList<>();

    /**views, null while the view is gone*/
    private EditText trustIdInput;
    private TextView barcodesView;

    /**
     * Static, so one counter serves every instance. Pre-increment, so the first register sends
     * 1849.
     */
    private static int deviceFetchID = 1848;
    private int lastRegistrationID = 0; ///<id of this form's last register, 0 before any

    /**
     * Listener for the data received broadcast (the only action registered) from the TCP
     * connection manager
     **/
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every broadcast of the registered action comes here, and onDataReceived filters by
            // id.
            onDataReceived(intent);
        }
    };

    public void setAssetType(String type)
    {
        this.assetType = type != null ? type : "";
    }

    public void setFormXml(String xml)
    {
        this.formXml = xml != null ? xml : "";
    }

    //region life cycle methods
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Registered in onAttach rather than with the view, so a reply that comes while the
        // scanner hides this form is still handled.
        LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver,
                new IntentFilter("com.solletia.ASSET_DATA_RECEIVED"));
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.post_registration_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.d(TAG, "onViewCreated " + assetType);
        super.onViewCreated(view, savedInstanceState);

        ((TextView) view.findViewById(R.id.post_reg_type)).setText(assetType);

        // the fields above are the form's state, so the views do not restore their own
        trustIdInput = view.findViewById(R.id.post_reg_trust_id);
        trustIdInput.setSaveEnabled(false);
        trustIdInput.setText(trustId);
        barcodesView = view.findViewById(R.id.post_reg_barcodes);
        // Rebuilt from the list each time the view comes back, including barcodes added while the
        // view was gone.
        barcodesView.setText(TextUtils.join(", ", barcodes));

        // a manufacturer fills the model spinner with its models; a new one drops the model chosen
        Spinner modelSpinner = view.findViewById(R.id.post_reg_model);
        // Filling the manufacturer spinner calls the callback at once, and the callback fills the
        // model spinner. Example: with manufacturer A and model M1 saved, A is selected again and
        // M1 stays selected. A later pick of B empties the model, and the model spinner then
        // selects B's first model.
        fillSpinner(view.findViewById(R.id.post_reg_manufacturer),
                XmlUtil.getManufacturersForType(formXml, assetType), manufacturer, chosen ->
        {
            if (!chosen.equals(manufacturer))
                model = "";
            manufacturer = chosen;
            fillSpinner(modelSpinner, XmlUtil.getModels(formXml, assetType, manufacturer), model,
                    chosenModel -> model = chosenModel);
        });

        view.findViewById(R.id.post_reg_scan).setOnClickListener(v -> onClickScan());
        view.findViewById(R.id.post_reg_register).setOnClickListener(v -> onClickRegister());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        //the up arrow leads back to the type list
        if (getActivity() instanceof DrawerActivity)
            ((DrawerActivity) getActivity()).setDrawerEnabled(false);
    }

    @Override
    public void onDestroyView()
    {
        //keep the typed trust ID for when the view comes back
        trustId = trustIdInput.getText().toString();
        // Nulled views tell addBarcode and onDataReceived to update only the fields.
        trustIdInput = null;
        barcodesView = null;
        super.onDestroyView();
    }
    //endregion

    /**
     * Shows the values with the given one selected (else the first), and hands the value selected
     * now and on each later selection to onSelected ("" when there is none)
     */
    private void fillSpinner(Spinner spinner, ArrayList<String> values, String selected, Consumer<String> onSelected)
    {
        // The adapter holds the values list itself, so positions from the listener index straight
        // into it.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(spinner.getContext(), android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // With state saving off, the spinner does not restore an old position over the one set
        // here.
        spinner.setSaveEnabled(false);
        spinner.setAdapter(adapter);
        // indexOf gives -1 for a value not in the list, and max turns it into 0. Example: values
        // [A, B] with selected C select A and hand A on.
        int position = Math.max(values.indexOf(selected), 0);
        if (!values.isEmpty())
            spinner.setSelection(position);
        // The callback runs at once, so the caller's field matches what the spinner shows even
        // before the user touches it; an empty list gives an empty string.
        onSelected.accept(values.isEmpty() ? "" : values.get(position));

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id)
            {
                onSelected.accept(values.get(pos));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                onSelected.accept("");
            }
        });
    }

    private void onClickScan()
    {
        // Offline, scanning is refused with a toast; otherwise the scanner opens on top of this
        // form through WorkflowUtils.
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
        // Duplicates are rejected with a toast, so each barcode appears once in the asset.
        if (barcodes.contains(barcode))
        {
            WorkflowUtils.showToast(R.string.duplicate_barcode);
        } else
        {
            barcodes.add(barcode);
            // Null while the scanner covers the form; onViewCreated then shows the full list when
            // the view returns.
            if (barcodesView != null)
                barcodesView.setText(TextUtils.join(", ", barcodes));
        }
    }

    private void onClickRegister()
    {
        if (!WorkflowUtils.connectionAvailable())
        {
            WorkflowUtils.showOfflineToast();
            return;
        }

        // Read from the view here because the field is otherwise updated only when the view is
        // destroyed. Trimming makes a blank entry count as empty.
        trustId = trustIdInput.getText().toString().trim();
        if (manufacturer.isEmpty() || model.isEmpty() || trustId.isEmpty() || barcodes.isEmpty())
        {
            Toast.makeText(getActivity(), R.string.form_not_filled, Toast.LENGTH_SHORT).show();
            return;
        }

        // The registration id is stored before sending, so even a quick reply finds it to match.
        // Example: two registrations from this form send 1849 and 1850, and a late reply to 1849
        // is then ignored.
        Asset asset = new Asset();
        asset.setType(assetType);
        asset.setManufacturer(manufacturer);
        asset.setModel(model);
        asset.setTrustID(trustId);
        // A copy, so clearing barcodes after a successful reply leaves the list given to the asset
        // unchanged.
        asset.setBarcodes(new ArrayList<>(barcodes));
        asset.setAssetID("");
        // the reply is matched by this id
        lastRegistrationID = ++deviceFetchID;
        asset.setDeviceFetchID(lastRegistrationID);

        Message message = new Message();
        message.setPriority(Parameter.MSG_PRIORITY_LOW);
        message.setAsset(asset);
        message.setInboxOutboxCloud(1);
        sendMessageToServer(message);
    }

    /**
     * Sends the registration message to the server in the background, like the SAMS form
     *
     * @param message the message holding the asset to register
     */
    private void sendMessageToServer(Message message)
    {
        Log.d(TAG, "sendMessageToServer");
        // The send runs on the thread pool, off the main thread, so network work does not block
        // the UI; the task's result is always null.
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
        AssetRegistry asset = XmlUtil.parseDataFetchResponse(response);

        // only the reply to this form's last register counts
        if (lastRegistrationID == 0 || asset.getDeviceFetchID() != lastRegistrationID)
            return;

        // Any response code other than 1 counts as failure, and the form stays filled so the user
        // can try again.
        if (asset.getResponseCode() != 1)
        {
            WorkflowUtils.showToast(R.string.registration_fail);
            return;
        }
        WorkflowUtils.showToast(R.string.registration_success);
        //ready for the next asset of this type
        barcodes.clear();
        // Manufacturer and model are left as chosen; only the trust ID and the barcodes are
        // emptied.
        trustId = "";
        if (trustIdInput != null)
        {
            trustIdInput.setText("");
            barcodesView.setText("");
        }
    }
}
