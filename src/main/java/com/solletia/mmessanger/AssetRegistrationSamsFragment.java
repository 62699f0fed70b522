package com.solletia.mmessanger;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solletia.model.Asset;
import com.solletia.model.AssetRegistry;
import com.solletia.model.BarcodesListAdapter;
import com.solletia.model.Message;
import com.solletia.model.Row;
import com.solletia.model.User;
import com.solletia.service.tcp.Parameter;
import com.solletia.service.tcp.TCPConnectionManager;
import com.solletia.util.WorkflowUtils;
import com.solletia.util.XmlUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

//region documentation tags
/**
 * Fragment holding the asset registration form for the SAMS target system.
 */
//endregion
public class AssetRegistrationSamsFragment extends Fragment
{
    private String TAG = "AssetRegistrationSamsFragment"; ///<debugging purposes
    private String xmlRaw = ""; ///<the string representing the data sent from the server

    /**selectable fields on the asset registration form*/
    private TextView assetType,
                     assetManufacturer,
                     assetModel;
    private EditText trustID; ///<trust section on the form

    /**asset form's labels*/
    private TextView typeLabel,
                     manufacturerLabel,
                     trustIDLabel,
                     modelLabel;

    /**button which allows for the submitting of the asset*/
    private Button submitButton;

    /**the selectable list which displays all scanned barcodes*/
    private ListView barcodesListView;

    /**boolean to flag if a barcode was scanned and approved*/
    private boolean wasBarcodeScanned = false;

    /**asset data saved in the general form and changed dynamically*/
    private String estateID = "";
    private String selectedType = "";
    private String selectedManufacturer = "";
    private String selectedModel = "";
    private String assetId;
    private ArrayList<String> barcodes = new ArrayList<>(); ///<list of all scanned & approved barcodes

    private BarcodesListAdapter adapter; ///<the adapter used to show the barcode list in arrayList

    /**progress spinner in the corner which displays on data fetch, submit and other events*/
    private ProgressBar progressSpinner;
    private CountDownTimer timer; ///<timer used for the spinner

    private boolean spinnerVisible = false; ///<flag to check visibility of spinner

    private FragmentManager fragmentManager; ///<reference to manager for replacing the fragments

    /**
     * Static, so one counter serves every instance of this fragment. A response is only acted on
     * when it carries the latest value, so any older request still in flight has its reply
     * dropped.
     */
    private static int FETCH_ID = 0; ///<tag so as to be able to match a response to a request
    /**
     * Registration ids are taken by pre-increment, so the first submit sends 849. Only the reply
     * to the newest submit matches in onDataReceived.
     */
    private static int deviceFetchID = 848;

    private boolean inUpdateMode = false; ///<flag to check if the screen loaded is in update mode or not

    /**
     * Listener for a data received broadcast from the TCP connection manager
     **/
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d(TAG, "received broadcast");
            // The filter registered in onAttach carries only this action. The check still keeps
            // other intents away from the parser.
            if ("com.solletia.ASSET_DATA_RECEIVED".equals(intent.getAction()))
            {
                onDataReceived(intent);
            }
        }
    };

    //region required empty constructor
    /**Required empty public constructor
     */
    public AssetRegistrationSamsFragment()
    {
    }

    //endregion

    public int getDeviceFetchID() {
        // The counter moves before it is read, so each call returns a new id. The field always
        // holds the id of the last submit.
        return ++deviceFetchID;
    }

    //region life cycle methods

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreateView");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.asset_registration_sams_fragment, container, false);

        // Keep the fragment manager used for replacing fragments
        fragmentManager = getActivity().getSupportFragmentManager();

        return view;
    }//endregion

    //region view creation

    /**
     * Creates the view to be displayed, with all it's dynamic sections
     *
     * @param view the page view
     * @param savedInstanceState the saved instance
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        //region page content assigning

        //page content
        assetType = view.findViewById(R.id.type_content);
        assetManufacturer = view.findViewById(R.id.manufacturer_content);
        assetModel = view.findViewById(R.id.model_content);
        trustID = view.findViewById(R.id.trust_id_input);

        //label content
        typeLabel = view.findViewById(R.id.type);
        manufacturerLabel = view.findViewById(R.id.manufacturer);
        trustIDLabel = view.findViewById(R.id.trust_id);
        modelLabel = view.findViewById(R.id.model);

        //buttons
        submitButton = view.findViewById(R.id.done);

        //barcode list
        barcodesListView = view.findViewById(R.id.barcode_list);

        // The adapter's first and last rows are action rows, not barcodes. A tap on row 0 opens
        // the scanner and a tap on the last row clears the list.
        adapter = new BarcodesListAdapter(barcodes,true);
        barcodesListView.setAdapter(adapter);

        //spinner
        progressSpinner = view.findViewById(R.id.pBar);
        progressSpinner.setVisibility(View.INVISIBLE);

        //endregion

        //region listeners creation

        //adding listeners to the barcode list
        barcodesListView.setOnItemClickListener((parent, itemView, position, id) ->
                onClickBarcodeList(position));

        barcodesListView.setOnItemLongClickListener((parent, itemView, position, id) ->
                onLongClickBarcodeList(position));

        //adding listeners to ends
        submitButton.setOnClickListener(v -> onClickSubmit());

        //adding listener to content sections
        assetType.setOnClickListener(v -> openTypeSelection());
        assetManufacturer.setOnClickListener(v -> openManufacturerSelection());
        assetModel.setOnClickListener(v -> openModelSelection());
        // The trust ID is copied into estateID only when focus leaves the field. saveUserInput
        // copies it again on submit, in case focus never moved.
        trustID.setOnFocusChangeListener((v, hasFocus) ->
        {
            if (!hasFocus)
            {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                estateID = trustID.getText().toString();
            }
        });

        //endregion

        //refresh page with data
        refreshGUI();
    }

    //endregion

    /**
     * Attach to the activity
     *
     * @param context the activity context
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.d(TAG, "onAttach");
        // The receiver is registered before the first fetch goes out, so that fetch's reply cannot
        // arrive unheard. It is unregistered in onDetach.
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.solletia.ASSET_DATA_RECEIVED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, mIntentFilter);

        // An empty barcode asks for the general form data. The reply has an empty asset name and
        // is stored as xmlRaw, which feeds the type, manufacturer and model lists.
        TCPConnectionManager.getTcpManager().sendMsg_dataFetchFieldID(getFetchID(),"");
    }

    /**
     * Detach from activity and unregister from incoming intents
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        Log.d(TAG, "onDetach");
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        // a pending request's timeout would otherwise refresh a detached form
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    //region onResume method
    @Override
    public void onResume()
    {
        super.onResume();
        Log.d(TAG, "onResume");

        // This form serves only the SAMS target system. Otherwise it swaps itself for the other
        // registration fragment on every resume.
        if (!WorkflowUtils.usingSamsTargetSystem())
        {
            //start the registration process for actrack
            WorkflowUtils.replaceRegistrationFragment(
                    getActivity().getSupportFragmentManager(), false);
        }else
        {
            //enable the drawer
            if(getActivity() instanceof DrawerActivity)
                ((DrawerActivity)getActivity()).setDrawerEnabled(true);
        }

    }//endregion

    //endregion

    private void onClickBarcodeList(int pos)
    {
        // Taps are ignored while a request is pending. A new scan would raise FETCH_ID and cause
        // the pending reply to be dropped.
        Log.i(TAG, "onClickBarcodeList " + pos);

        //check if the spinnerVisible
        if (!spinnerVisible)
        {
            //check position of the choice
            if (pos == 0)
            {
                //open the scanner to register a new barcode
                if (WorkflowUtils.connectionAvailable())
                    WorkflowUtils.openScanner(fragmentManager,null,false);
                else
                    WorkflowUtils.showOfflineToast();

            } else if (pos == adapter.getCount() - 1)
            {
                //clear the barcodes list; a known asset's data goes with its barcodes
                if (inUpdateMode)
                    clearForm();
                else
                    clearAllBarcodes();
            }
        } else
        {
            //don't make any clicks
            Log.d(TAG, "don't do anything");
        }
    }

    /**
     * Sets the selectable options for a long click event on the barcode list
     * @param pos the position of the barcode list item
     * @return return true to mark the event consumed and not reach other listeners
     */
    private boolean onLongClickBarcodeList(int pos)
    {
        // Returning false for the scanner row and the clear row leaves the event unconsumed.
        // Returning true while the spinner shows swallows it.
        Log.d(TAG, "onLongClickBarcodeList" + pos);
        //check if the spinnerVisible
        if (!spinnerVisible)
        {
            //check position of the choice
            if(pos == 0 || pos == adapter.getCount()-1)
            {
                //throw the other listeners
                return false;
            }else
            {
                //long click action on a barcode is to delete it
                showDeleteBarcodeDialog(pos);
                return true;
            }

        } else
        {
            //don't make any clicks
            Log.d(TAG, "don't do anything");
            return true;
        }
    }

    /**
     * Deletes barcode from the barcodes list
     */
    private void deleteBarcode(int pos)
    {
        Log.d(TAG,"deleteBarcode "+pos);
        // Callers may be off the main thread, such as timer or broadcast paths. The adapter is
        // changed on the UI thread, and the change is skipped once the fragment has no activity.
        if(getActivity()!=null)
            getActivity().runOnUiThread(() ->
        {
            adapter.removeBarcode(pos);
            adapter.notifyDataSetChanged();
        });

    }

    //region spinner methods
    /**
     * Shows the spinner for waiting seconds before timing out
     */
    public void showSpinner()
    {
        Log.d(TAG, "showSpinner");

        spinnerVisible = true;
        // Any earlier timeout is cancelled, so only one countdown runs. A new request restarts the
        // full 10 s window.
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }

        // The timer runs 10 s in total and ticks every 3 s, so a few "Waiting..." toasts show
        // before onFinish times out the request.
        timer = new CountDownTimer(10000,3000)
        {
            public void onTick(long millisUntilFinished)
            {
                //show a toast waiting
                Toast.makeText(MainActivity.getInstance(),"Waiting...",Toast.LENGTH_SHORT).show();
            }

            public void onFinish()
            {
                hideSpinner();

                Toast.makeText(MainActivity.getInstance(),"Request timed out.",Toast.LENGTH_SHORT).show();

                // The guard keeps the index from reaching -1 on an empty list. The removed entry
                // is the barcode whose lookup got no reply; moving FETCH_ID on drops a late reply.
                if(barcodes.size()>=1)
                {
                    //no response arrived for the last barcode scanned
                    deleteBarcode(barcodes.size()-1);
                }
                ++FETCH_ID;
            }
        }.start();

        refreshGUI();
    }

    /**
     * Hides the spinner
     */
    public void hideSpinner()
    {
        Log.d(TAG, "hideSpinner");
        spinnerVisible = false;
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
        refreshGUI();
    }//endregion

    //region barcode methods

    /**
     * Shows the dialog box to delete a barcode associated with the asset. This method is called on a long click
     * action on the barcode list
     *
     * @param pos the position of the barcode in the array
     */
    private void showDeleteBarcodeDialog(int pos)
    {
        //region dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Row 0 of the list is the scanner row, so barcode index = row - 1. For example, a long
        // press on row 2 deletes barcode 1.
        builder.setTitle("Delete barcode")
                .setMessage("Are you sure you want to delete barcode " + adapter.getItem(pos) + "?")
                .setPositiveButton("Yes", (dialog, which) -> deleteBarcode(pos-1))
                .setNegativeButton("No", null); //null listener

        //endregion

        //show the built dialog
        builder.show();
    }

    //endregion

    /**
     * Refresh the page on various events and scenarios
     */
    private void refreshGUI()
    {
        // Colours and enabled states follow a cascade. The trust ID and type unlock once barcodes
        // exist, the manufacturer once a type is chosen, and the model once a manufacturer is
        // chosen. The open*Selection methods apply the same rules.
        Log.d(TAG,"refreshGUI");

        //region spinner status

        if (spinnerVisible)
            progressSpinner.setVisibility(View.VISIBLE);
        else
            progressSpinner.setVisibility(View.INVISIBLE);

        //endregion

        //region asset status
        if (!barcodeHasBeenScanned())
        {
            //disable the sections while waiting for the barcode scan
            typeLabel.setTextColor(getResources().getColor(R.color.workflow_disabled));
            manufacturerLabel.setTextColor(getResources().getColor(R.color.workflow_disabled));
            modelLabel.setTextColor(getResources().getColor(R.color.workflow_disabled));
            trustIDLabel.setTextColor(getResources().getColor(R.color.workflow_disabled));
            trustID.setEnabled(false);

        } else if(inUpdateMode) {
            // In update mode the known asset's values are shown but every section stays greyed
            // out. The selection methods also refuse to open while inUpdateMode is set.
            assetType.setText(selectedType);
            assetManufacturer.setText(selectedManufacturer);
            assetModel.setText(selectedModel);
            trustID.setText(estateID);
            trustID.setEnabled(false);

            trustIDLabel.setTextColor(getResources().getColor(R.color.workflow_disabled));
            typeLabel.setTextColor(getResources().getColor(R.color.workflow_disabled));
            modelLabel.setTextColor(getResources().getColor(R.color.workflow_disabled));
            manufacturerLabel.setTextColor(getResources().getColor(R.color.workflow_disabled));
        } else
            {

            //barcode scanned is approved and the form is dynamically changed
            if(adapter.getBarcodes().isEmpty())
            {
                //barcodes list empty
                typeLabel.setTextColor(getResources().getColor(R.color.workflow_disabled));
                trustIDLabel.setTextColor(getResources().getColor(R.color.workflow_disabled));
                trustID.setEnabled(false);
            }else
            {
                //barcodes list filled
                trustIDLabel.setTextColor(Color.BLACK);
                trustID.setEnabled(true);
                typeLabel.setTextColor(Color.BLACK);
            }

            //sets the values on the selectable fields
            assetType.setText(selectedType);
            assetManufacturer.setText(selectedManufacturer);
            assetModel.setText(selectedModel);
            trustID.setText(estateID);

            //dynamic changes based on previous selection
            if (selectedType.equals(""))
            {
                //manufacturer not touched
                manufacturerLabel.setTextColor(getResources().getColor(R.color.workflow_disabled));

            } else
            {
                //manufacturer is touched
                manufacturerLabel.setTextColor(Color.BLACK);
            }

            // The model label keys on the manufacturer only, as openModelSelection also needs a
            // manufacturer. The type is already required for a manufacturer to be set.
            if (selectedManufacturer.equals(""))
            {
                //model not selected
                modelLabel.setTextColor(getResources().getColor(R.color.workflow_disabled));

            } else
            {
                //model is touched
                modelLabel.setTextColor(Color.BLACK);
            }
        }
        //endregion
    }

    /**
     * This flag is set by the first accepted scan and is not reset by clearForm.
     */
    private boolean barcodeHasBeenScanned()
    {
        return wasBarcodeScanned;
    }

    private void clearAllBarcodes()
    {
        Log.d(TAG,"clearAllBarcodes");

        if(getActivity()!=null)
            getActivity().runOnUiThread(() ->
        {
            adapter.clearAllBarcodes();
            adapter.notifyDataSetChanged();
        });
    }

    private void replaceBarcodes(ArrayList<String> barcodes)
    {
        Log.d(TAG,"replaceBarcodes");

        //clear the barcodes list and fill it up with the new barcodes

        if(getActivity()!=null)
            getActivity().runOnUiThread(() ->
            {
                adapter.replaceBarcodes(barcodes);
                adapter.notifyDataSetChanged();
            });
    }

    /**
     * Saves barcode associated with this asset to the list
     */
    public void addBarcode(String barcode)
    {
        Log.d(TAG,"addBarcode");
        // The duplicate check runs against the adapter's list, so a repeat scan sends no fetch and
        // shows no spinner.
        if (isDuplicateBarcode(barcode))
        {
            //show a toast of duplicate barcode
            WorkflowUtils.showToast(R.string.duplicate_barcode);
        }
        else
        {
            //save barcode to the list
            saveBarcodeToList(barcode);
        }
    }

    private boolean isDuplicateBarcode(String barcode)
    {
        return adapter.isDuplicateBarcode(barcode);
    }

    private void saveBarcodeToList(String barcode)
    {
        //indicate that a barcode has been scanned
        wasBarcodeScanned = true;

        // The barcode is listed at once, before the server checks it. An error reply or a timeout
        // later removes the last entry again.
        if(getActivity()!=null)
            getActivity().runOnUiThread(() ->
        {
            adapter.addBarcode(barcode);
            adapter.notifyDataSetChanged();
        });

        //fetch data from the server
        TCPConnectionManager.getTcpManager().sendMsg_dataFetch(getFetchID(),barcode);

        //show spinner
        showSpinner();
    }

    private void openModelSelection()
    {
        // The models come from xmlRaw, filtered by both the chosen type and the chosen
        // manufacturer. Without the first form fetch the lists come from an empty string.
        Log.d(TAG, "openModelSelection");
        //check if data has been set on the manufacturer
        if (!selectedManufacturer.equals("") && !selectedType.equals("") && !inUpdateMode)
        {
            //break down the asset retrieved xml to get the list of models
            ArrayList<String> modelsList = XmlUtil.getModels(xmlRaw, selectedType, selectedManufacturer);
            //show the models list
            loadListFragment(modelsList, "Model");
        } else
        {
            //do nothing
            Log.d(TAG, "manufacturer not selected");
        }
    }

    private void openManufacturerSelection()
    {
        Log.d(TAG, "openManufacturerSelection");
        //check if data has been set on the type
        if (!selectedType.equals("") && !inUpdateMode)
        {
            //break down the asset retrieved xml to get the list of manufacturers
            ArrayList<String> manufacturersList = XmlUtil.getManufacturersForType(xmlRaw, selectedType);

            //show the manufacturers list
            loadListFragment(manufacturersList, "Manufacturer");
        } else
        {
            //do nothing
            Log.d(TAG, "type not selected");
        }
    }

    private void openTypeSelection()
    {
        Log.d(TAG, "openTypeSelection");
        //check if you have data recorded in barcodes
        if (!adapter.getBarcodes().isEmpty() && !inUpdateMode)
        {
            //break down the asset retrieved xml to get the list of asset types
            ArrayList<String> typesList = XmlUtil.getAssetTypes(xmlRaw);

            //show the asset types list
            loadListFragment(typesList, "Type");
        } else
        {
            //do nothing
            Log.d(TAG, "too bad");
        }
    }

    private void loadListFragment(ArrayList<String> dataToPass, String attrType)
    {
        // An existing list fragment found by tag is reused rather than built again. The tag is the
        // text form of the resource id.
        AssetRegistrationsSamsListFragment listFragment = (AssetRegistrationsSamsListFragment)
                fragmentManager.findFragmentByTag(String.valueOf(R.id.samsListFragment));

        if (listFragment == null)
            listFragment = new AssetRegistrationsSamsListFragment();

        listFragment.setAttributeType(attrType);
        listFragment.setAttributeValues(dataToPass);

        // Adding to the back stack lets Back return to this form. The chosen value comes back
        // through the setSelected* setters, and onViewCreated shows it via refreshGUI.
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, listFragment, String.valueOf(R.id.samsListFragment))
                .addToBackStack(null)
                .commit();
    }

    /**
     * Resets all data and clears the form fields
     */
    private void clearForm()
    {
        // The list is cleared on the UI thread, while the fields are reset here at once.
        // refreshGUI therefore already sees the empty strings.
        Log.d(TAG,"clearForm");
        //clear the barcodes list
        clearAllBarcodes();

        //clear all the fields
        selectedType = "";
        selectedManufacturer = "";
        selectedModel = "";
        estateID = "";
        assetId="";
        inUpdateMode=false;
        trustID.setText("");

        //refresh the page
        refreshGUI();
    }

    /**
     * Checks if asset data has been properly recorded
     *
     * @return true if it is
     */
    private boolean assetDataComplete()
    {
        // All four text fields must be non-empty and at least one barcode must be listed before
        // anything is sent.
        return !estateID.equals("") &&
                !selectedManufacturer.equals("") &&
                !selectedModel.equals("") &&
                !selectedType.equals("") &&
                !adapter.getBarcodes().isEmpty();
    }

    /**
     * Execute on click of the submit button
     */
    private void onClickSubmit()
    {
        Log.d(TAG, "onClickSubmit");
        // Nothing is read or sent while offline; the form keeps its values.
        if (WorkflowUtils.connectionAvailable())
        {
            saveUserInput();
            processAssetData();
        }else
        {
            WorkflowUtils.showOfflineToast();
        }
    }

    private void saveUserInput()
    {
        Log.d(TAG, "saveUserInput");

        // This reads the field on submit, since the focus listener may never have fired.
        if (trustID.getText() != null)
        {
            estateID = trustID.getText().toString();
        }
    }

    private void processAssetData()
    {
        Log.d(TAG, "processDataEntered");

        // Update mode is left by a complete submit, or by clearing the barcode list (clearForm).
        if (assetDataComplete())
        {
            //data has been entered properly
            inUpdateMode=false;
            registerAsset();

        } else
        {
            //show a toast message
            Toast.makeText(MainActivity.getInstance(), "Form not filled", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Generates the asset to be registered on the system
     */
    private Asset generateAsset()
    {
        Log.d(TAG,"generateAsset");
        Asset asset = new Asset();
        asset.setType(selectedType);
        asset.setManufacturer(selectedManufacturer);
        asset.setModel(selectedModel);
        asset.setBarcodes(adapter.getBarcodes());
        asset.setTrustID(estateID);
        // Each submit draws a new registration id. The reply is matched against it in
        // onDataReceived.
        asset.setDeviceFetchID(getDeviceFetchID());
        asset.setAssetID(assetId);

        return asset;
    }

    /**
     * Generate a message with all details for an asset
     *
     * @return the message object
     */
    private Message generateMessage(Asset asset)
    {
        Log.d(TAG,"generateMessage");
        Message message = new Message();
        message.setPriority(Parameter.MSG_PRIORITY_LOW);
        message.setAsset(asset);
        message.setInboxOutboxCloud(1);

        return message;
    }

    /**
     * Sends the outbox message to the server
     */
    private void registerAsset()
    {
        Log.d(TAG,"registerAsset");
        Message message = generateMessage(generateAsset());
        sendMessageToServer(message);

    }

    /**
     * Sends the registration message to the server in the background, then shows a
     * notification and clears the form
     *
     * @param message the message holding the asset to register
     */
    private void sendMessageToServer(Message message)
    {
        // The send runs on a pool thread to keep network work off the UI thread. onPostExecute
        // then runs on the UI thread, where the form may be touched.
        new AsyncTask<Void, Void, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Void... params)
            {
                // The message goes out with a single user whose id is -1.
                ArrayList<Row> users = new ArrayList<>();

                /**set dummy user*/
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

                // The form is cleared after the send returns, whatever the server later answers.
                // The outcome arrives as a separate reply matched by deviceFetchID.
                if(MainActivity.getInstance()!=null)
                    MainActivity.getInstance().showToast(R.string.asset_submittted);

                //clear form once the message has been sent
                clearForm();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setSelectedType(String type)
    {
        Log.d(TAG,"setSelectedType");
        this.selectedType = type;
    }

    public void setSelectedManufacturer(String manufacturer)
    {
        this.selectedManufacturer = manufacturer;
    }

    public void setSelectedModel(String model)
    {
        this.selectedModel = model;
    }

    /**
     * Populates the form with the data in the asset and refreshes the gui
     */
    private void prepopulateFormWithAssetData(AssetRegistry asset)
    {
        // Update mode is set first, so the refresh below shows the values locked.
        inUpdateMode=true;
        setSelectedType(asset.getTypeTitle());
        setSelectedManufacturer(asset.getManufacturerTitle());
        setSelectedModel(asset.getModelTitle());
        // The server's barcode list replaces the scanned ones rather than adding to them.
        replaceBarcodes(asset.getBarcodes());
        estateID = asset.getEstateID();
        refreshGUI();
    }

    private void showBarcodeInUseDialog()
    {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.barcode_in_use)
                .setTitle(R.string.barcode_in_use_title)
                .setPositiveButton(R.string.OK, null)
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Pre-increment, so the value returned is the one onDataReceived will compare against.
     */
    private static int getFetchID()
    {
        //increment the id by one and send to the server, storing it for receival
        ++FETCH_ID;
        return FETCH_ID;
    }

    private void onDataReceived(Intent response)
    {
        // Three kinds of reply arrive here: a reply to the latest form or barcode fetch, a reply
        // to the latest registration, or a stale reply, which is only logged.
        Log.d(TAG, "onDataReceived");

        //first extract the asset
        AssetRegistry asset = XmlUtil.parseDataFetchResponse(response);

        //check if the request response is the same as the request sent
        if(asset.getDeviceFetchID()==FETCH_ID)
        {
            //hide the dialog
            hideSpinner();

            //either in field data fetch or form field fetch
            Log.d(TAG,"same request");

            // assetId is only overwritten by a non-empty id. A later reply without one keeps the
            // known id for the next submit.
            if(asset.getAssetId()!=null &&
                    !asset.getAssetId().isEmpty())
                assetId = asset.getAssetId();

            //first check for an error
            if(asset.getErrorCode()!=0)
            {
                //toast for invalid barcode
                Toast.makeText(MainActivity.getInstance(),R.string.invalid_barcode,Toast.LENGTH_SHORT).show();

                //delete the last barcode
                deleteBarcode(barcodes.size()-1);

            } else if(asset.getAssetName().equals(""))
            {
                //it is a regular form fetch, fill the selectable fields
                extractDataFetchResponse(response);

            } else
            {
                //the asset is already known, so show its data on the form
                prepopulateFormWithAssetData(asset);
            }
        }else if(asset.getDeviceFetchID()==deviceFetchID)  {

            // A response code of 1 counts as success. Any other value is reported as a failure.
            if (asset.getResponseCode() == 1)
                WorkflowUtils.showToast(R.string.registration_success);
            else if (asset.getResponseCode() != 1)
                WorkflowUtils.showToast(R.string.registration_fail);
        }else
            {
            Log.d(TAG,"fetch id expected " + FETCH_ID +", received: "+asset.getDeviceFetchID());
        }

        //log the response for debug purposes
        Log.d(TAG,"asset: "+asset.toString());

    }

    /**
     * Parse the response received from the server
     *
     * @param response the intent holding the json response with the form data xml
     */
    private void extractDataFetchResponse(Intent response)
    {
        // The payload is expected as {"DataFetchResponse": {"data": "<xml>"}}. A JSONException
        // leaves xmlRaw unchanged.
        Log.d(TAG,"extractDataFetchResponse");

        //retrieve intent data and create the xml from it
        String jsonString = response.getStringExtra("data");
        String xmlFound;

        try
        {
            JSONObject jsonObject = new JSONObject(jsonString);

            //break down json object to data fetch response tag
            jsonObject = jsonObject.getJSONObject("DataFetchResponse");

            xmlFound = jsonObject.getString("data");
            Log.d(TAG, "xml is " + xmlFound);

            //keep only the first xml received
            if(xmlRaw.equals(""))
            {
                // Only the first XML is kept, so later form replies never replace the lists
                // already in use.
                Log.d(TAG,"assigning to xml the string "+xmlFound);
                xmlRaw = xmlFound;
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

}
