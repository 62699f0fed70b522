/*
 * Runs a continuous camera barcode scan and sends each decoded value to one of three consumers,
 * each found by tag in the fragment back stack: the task fragment for the active message's task
 * type, an asset lookup screen when the lookup flag is set, or an asset registration screen chosen
 * by a stored target-system preference. Callers set the message and the lookup flag before the
 * fragment starts, because onCreateView, onStart and the scan callback all read them. A local
 * broadcast receiver, registered in onStart and removed in onStop, watches for responses to the
 * active message. It closes the screen when that message is cancelled or completed, and it reloads
 * the message on a background task so that onMessageResponded can decide whether to leave, stay or
 * switch to an alert screen.
 */
package com.solletia.mmessanger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.ViewfinderView;
import com.solletia.model.CurrentUser;
import com.solletia.model.Message;
import com.solletia.model.Status;
import com.solletia.model.Task;
import com.solletia.util.AsyncTaskUtil;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Implements OnClickListener so the torch button and the confirm button share one onClick, which
 * dispatches by view ID.
 */
public class BarcodeFragment extends Fragment implements View.OnClickListener{

    public static final String TAG = "BarcodeFragment";

    /**
     * Reassigned before use by most methods, sometimes from the activity's manager and sometimes
     * from the parent manager; onOptionsItemSelected and the confirm click pop whichever manager
     * was stored last.
     */
    private FragmentManager fragmentManager;

    private ImageButton torchButton;
    private Button confirmButton;
    private BarcodeView barcodeScanner;
    private ViewfinderView viewfinderView;

    private Message activeMessage;
    private TextView messageTitle;

    private Toast noMatchToast;

    private ConstraintLayout messageLayout;
    /**
     * Set only when the confirm button is tapped, from the text shown in barcodeTextView; null
     * until then.
     */
    private String lastScannedBarcode;
    private TextView barcodeTextView;


    /**
     * Read only when there is no active task: true sends the next scan to asset lookup, false to
     * asset registration. sendBarcodeToAssetLookup clears it, so one lookup request covers one
     * scan.
     */
    private boolean isLookup;

    public void setIsLookup(boolean isLookup){
        this.isLookup = isLookup;
    }

    /**
     * Consumer fragments are tagged with the string form of their layout ID, so the tag is built
     * the same way; for a type 6 task the search uses String.valueOf(R.id.taskType6Fragment). Any
     * other type gives tag "0", which finds nothing, and the screen then stays open. This path
     * uses the activity's manager, while the asset paths use the parent manager.
     */
    private void barcodeMatched(String barcode) {
        Log.d(TAG,"barcodeMatched");
        fragmentManager = getActivity().getSupportFragmentManager();
        int fragmentId = 0;
        switch(activeMessage.getTask().getType()){
            case 3:
                fragmentId = R.id.taskType3Fragment;
                break;
            case 6:
                fragmentId = R.id.taskType6Fragment;
                break;
            case 7:
                fragmentId = R.id.taskType7Fragment;
                break;
            default:
                fragmentId = 0;
                break;
        }

        TaskFragmentInterface tfi = (TaskFragmentInterface) fragmentManager.findFragmentByTag(String.valueOf(fragmentId));
        if(tfi != null){
            // The barcode is handed over before the pop, so the task fragment already has it when
            // it is back on top.
            tfi.barcodeFound(barcode);
            fragmentManager.popBackStack();
        }
    }

    /**
     * Uses the same type-to-ID mapping as barcodeMatched but returns -1 when there is no message,
     * no task or an unlisted type; only the cancellation workflow calls it.
     */
    private int findFragmentId() {
        int fragmentId = -1;

        if(activeMessage != null && activeMessage.getTask() != null){
            switch(activeMessage.getTask().getType()){
                case 6:
                    fragmentId = R.id.taskType6Fragment;
                    break;
                case 7:
                    fragmentId = R.id.taskType7Fragment;
                    break;
                case 3:
                    fragmentId = R.id.taskType3Fragment;
                    break;
            }
        }

        return fragmentId;
    }

    private void sendBarcodeToAssetLookup(String barcode){
        Log.d(TAG,"sendBarcodeToAssetLookup");
        fragmentManager = getParentFragmentManager();
        // Cleared before the lookup fragment is searched for, so even when that fragment is absent
        // the next scan goes to registration.
        isLookup = false;
        RetrieveAssetFragment retFragment = (RetrieveAssetFragment) fragmentManager.findFragmentByTag(String.valueOf(R.id.retrieveAssetFragment));
        if(retFragment != null){
            // Decoding stops before the pop so further camera frames cannot start a second fetch
            // for the same code.
            barcodeScanner.stopDecoding();
            fragmentManager.popBackStack();
            retFragment.sendDataFetchForBarcode(barcode);
            retFragment.setFirstTimeShowed(false);
        }
    }

    private void sendBarcodeToAssetRegistration(String barcode){
        Log.d(TAG,"sendBarcodeToAssetRegistration");
        fragmentManager = getParentFragmentManager();

        // The preference picks the registration screen that receives the barcode; a missing value
        // counts as "Sams", and any other value goes to the post-registration fragment.
        String targetSystem = AppContext.getInstance().getAppTypeSharedPreferences().getString("targetSystem", "Sams");

        if("Sams".equals(targetSystem)) {

            AssetRegistrationSamsFragment assetRegistrationSamsFragment = (AssetRegistrationSamsFragment) fragmentManager.findFragmentByTag(String.valueOf(R.id.registerAssetSamsFragment));
            if(assetRegistrationSamsFragment != null){
                barcodeScanner.stopDecoding();
                fragmentManager.popBackStack();
                assetRegistrationSamsFragment.addBarcode(barcode);
            }
        }else{
            PostRegistrationFragment postRegistrationFragment = (PostRegistrationFragment) fragmentManager.findFragmentByTag(String.valueOf(R.id.postRegisterFragment));
            if(postRegistrationFragment != null){
                // Here the barcode is added before decoding stops, the reverse of the Sams branch;
                // in both branches, if the target fragment is not found by its tag, nothing is
                // handed over and scanning continues.
                postRegistrationFragment.addBarcode(barcode);
                barcodeScanner.stopDecoding();
                fragmentManager.popBackStack();
            }
        }

    }

    /* ------------------------------------------------------------------------
	 * Overridden Methods
	 * ------------------------------------------------------------------------ */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.barcode_layout, container, false);

        messageLayout = view.findViewById(R.id.message_const_layout);
        messageTitle = view.findViewById(R.id.message_text_view);

        barcodeScanner = view.findViewById(R.id.barcode_scanner);
        viewfinderView = view.findViewById(R.id.view_finder);
        // The viewfinder overlay draws over the scanner's preview, so it is linked to the same
        // BarcodeView instance.
        viewfinderView.setCameraPreview(barcodeScanner);

        torchButton = view.findViewById(R.id.torch_button);
        torchButton.setOnClickListener(this);

        confirmButton = view.findViewById(R.id.confirm_button);
        barcodeTextView = view.findViewById(R.id.barcode_text_view);

        // With an active message, the title comes from the message and the confirm button keeps
        // its layout state. Without one, the button starts hidden and disabled until a scan
        // reveals it, and only this branch attaches its click listener.
        if (activeMessage != null) {
            updateFromActiveMessage();
        } else {
            messageTitle.setText("");
            confirmButton.setVisibility(View.INVISIBLE);
            confirmButton.setEnabled(false);

            barcodeTextView.setVisibility(View.VISIBLE);
            barcodeTextView.setText("");

            confirmButton.setOnClickListener(this);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Register mMessageReceiver to receive messages.
        IntentFilter filter = new IntentFilter();
        // addBroadcastActions reads activeMessage, so a message set after onStart adds no action
        // until the next start; with no message the filter has no actions and the receiver hears
        // nothing.
        this.addBroadcastActions(filter);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, filter);
    }

    @Override
    public void onResume() {
        ((DrawerActivity)getActivity()).setDrawerEnabled(false);
        barcodeScanner.resume();
        super.onResume();

        // The callback is attached again on every resume. Each path ends by popping this screen, with
        // decoding stopped first so later frames of the same code are not delivered again, or by
        // updating the confirm row; onPause stops decoding.
        barcodeScanner.decodeContinuous(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                String barcode = result.getText();

                Log.d("BARCODE", barcode);
                // A message with a task takes priority over the lookup flag; any pending no-match
                // toast is dismissed before the barcode is handed off.
                if(activeMessage!=null && activeMessage.getTask()!=null) {
                    if (noMatchToast != null) {
                        noMatchToast.cancel();
                        noMatchToast = null;
                    }
                    barcodeScanner.stopDecoding();
                    barcodeMatched(barcode);
                }else if(isLookup) {
                    sendBarcodeToAssetLookup(barcode);
                }else{
                    sendBarcodeToAssetRegistration(barcode);
                    // On the registration path the scanned text is also shown and the confirm
                    // button is enabled, so the user can accept it as lastScannedBarcode.
                    barcodeTextView.setText(barcode);
                    confirmButton.setVisibility(View.VISIBLE);
                    confirmButton.setEnabled(true);
                }
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {

            }
        });
    }

    @Override
    public void onPause() {
        // The torch is switched off before the camera pauses so the flash does not stay lit while
        // the screen is not shown.
        barcodeScanner.setTorch(false);
        barcodeScanner.pause();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    /* ------------------------------------------------------------------------
     * Methods
     * ------------------------------------------------------------------------ */

    // create a list of intent filter actions
    // we will register the broadcast receiver with those actions
    protected void addBroadcastActions(IntentFilter filter) {

        // only listen for responses when there is an active message
        if (activeMessage != null) {

            // to know if a message has been responded
            filter.addAction("com.solletia.MESSAGE_RESPONDED");
        }
    }

    // what to do when we receive the intent
    protected void onBroadcastReceived(BroadcastReceiver receiver, Intent intent) {
        Log.d(TAG, "onBroadcastReceived");

        // Get extra data included in the Intent
        String action = intent.getAction();

        // sanity check
        if (action != null) {

            Log.d(TAG, "Broadcast Received: " + action);

            switch (action) {

                // Message has been responded or updated.  Check for completed messages
                case "com.solletia.MESSAGE_RESPONDED":
                    // The status workflow runs first and may already pop this screen; the message
                    // reload below still goes ahead.
                    onBroadcastMessageRespondedWorkflow(intent);
                    Long messageEntityId = null;

                    // use an AsyncTask to get the message from the message entity ID
                    AsyncTaskUtil.GetMessageTask t = new AsyncTaskUtil.GetMessageTask(new MessageRespondedCallback(this), receiver.goAsync());
                    // A device ID is preferred; the server ID is used only when the device ID is
                    // absent, and the task is told which kind it got. With neither extra the task
                    // is not run, and because hasExtra is checked first, the 0 defaults are never
                    // returned.
                    if (intent.hasExtra("DEVICE_MESSAGE_ID")) {
                        messageEntityId = intent.getLongExtra("DEVICE_MESSAGE_ID", 0);
                    } else if (intent.hasExtra("SERVER_MESSAGE_ID")) {
                        messageEntityId = intent.getLongExtra("SERVER_MESSAGE_ID", 0);
                        t.setUsingServerMessageID(true);
                    }
                    if (messageEntityId != null) {
                        runningTasks.executeTask(t, messageEntityId);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Log.d(TAG,"Back stack popped");
                fragmentManager.popBackStack();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    public String getLastScannedBarcode(){
        return lastScannedBarcode;
    }

    /**
     * Call this before the view is created and before onStart, since both read the message to set
     * the title and build the broadcast filter.
     */
    public void setActiveMessage(Message aMessage) {
        this.activeMessage = aMessage;
    }

    public void updateFromActiveMessage() {
        if (activeMessage != null) {

            Task t = activeMessage.getTask();
            messageTitle.setText(activeMessage.getText());
            if (t != null) {
                switch (t.getType()) {

                    case 3:
                        t.getStatus();
                        break;
                }
            }
        }
    }

    // method to do the actions when a message has been responded to
    public void onMessageResponded(Message aMessage) {
        // Only the message on screen is handled, matched by Message.equals; the fresh copy then
        // replaces the stored one, so later reads see the new response.
        if (aMessage.equals(activeMessage)) {

            this.activeMessage = aMessage;
            // getActivity is null once the fragment is detached; the field then keeps its earlier
            // manager, and the final pop is skipped if no manager was ever stored.
            if (getActivity() != null) {
                fragmentManager = getActivity().getSupportFragmentManager();
            }

            int taskType;
            boolean forceRemove = false;
            if (activeMessage.getTask() == null) {
                // A message without a task counts as type 0, which matches no case and leaves the
                // screen open.
                taskType = 0;
            } else {
                taskType = activeMessage.getTask().getType();
            }

            // handle the response based on the type of task associated to it

            int eventType = aMessage.getResponse();
            // Example: for a type 1 task accepted by user 42 while user 42 is signed in, this is
            // true, forceRemove stays false and the screen stays; the same acceptance by user 7
            // makes forceRemove true and the screen is popped.
            boolean respondingUserIsCurrentUser =
                    (activeMessage.getUserIDResponded() == CurrentUser.getCurrentInstance().getUserID());
            switch (taskType) {

                case 1:
                    if (eventType == Status.StatusInt.ACCEPTED) {
                        // a response 0 only removes the fragment when another user responded
                        forceRemove = !respondingUserIsCurrentUser;
                    } else if (eventType == Status.StatusInt.COMPLETED) {
                        forceRemove = true;
                    }
                    break;

                // for an alert, a response 0 from the current user goes to the alert screen
                case 2:
                    if (eventType == Status.StatusInt.ACCEPTED) {
                        if (respondingUserIsCurrentUser) {
                            AlertFragmentSupport aFrag = new AlertFragmentSupport();
                            aFrag.setActiveMessage(aMessage);
                            Log.d(TAG, "Back Stack popped");
                            // This screen is popped first; the alert fragment then replaces the
                            // content frame under its own tag and goes on the back stack, so Back
                            // leaves the alert.
                            fragmentManager.popBackStack();
                            fragmentManager.
                                    beginTransaction().
                                    replace(R.id.content_frame, aFrag, String.valueOf(R.id.alertFragment)).
                                    setTransition(FragmentTransaction.TRANSIT_NONE).
                                    addToBackStack(null).
                                    commit();
                        } else {
                            forceRemove = true;
                        }
                    } else if (eventType == Status.StatusInt.COMPLETED) {
                        forceRemove = true;
                    }
                    break;

                // for a general task, remove the fragment on response 1 or 2
                case 3:
                    if ((eventType == Status.StatusInt.IN_PROGRESS) || (eventType == Status.StatusInt.COMPLETED)) {
                        forceRemove = true;
                    }
                    break;
            }

            // if a general forceRemove is necessary, do it out here
            if (forceRemove) {
                Log.d(TAG, "Back Stack popped");
                if (fragmentManager != null) {
                    fragmentManager.popBackStack();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.torch_button){

            ImageButton imageButton = (ImageButton)view;
            // The icon changes together with the torch: turning the torch off shows the flash-on
            // icon, and turning it on shows the flash-off icon.
            if(barcodeScanner.getTorchOn()){
                imageButton.setImageResource(R.drawable.ic_flash_on_white_48dp);
                barcodeScanner.setTorch(false);
            }else{
                imageButton.setImageResource(R.drawable.ic_flash_off_white_48dp);
                barcodeScanner.setTorch(true);
            }
        }else if(view.getId() == R.id.confirm_button){
            // The confirm button appears only after a registration-path scan has written the
            // barcode into barcodeTextView, so this stores that value before the screen closes.
            lastScannedBarcode = (String) barcodeTextView.getText();

            Log.d(TAG,"Back Stack popped");
            fragmentManager.popBackStack();
            
        }
    }

    /**
     * As a static nested class it holds no implicit reference to the fragment; the weak reference
     * lets a destroyed fragment be collected while the lookup task is still running.
     */
    private static class MessageRespondedCallback implements AsyncTaskUtil.SmartAsyncTask.OnPostExecuteCallback<Message> {

        private WeakReference<BarcodeFragment> fragmentRef;

        public MessageRespondedCallback(BarcodeFragment aFragment) {
            setFragment(aFragment);
        }

        public void setFragment(BarcodeFragment aFragment) {
            fragmentRef = new WeakReference<>(aFragment);
        }

        @Override
        public void onPostExecute(Message m) {

            // need to do a null check since the fragment could have been destroyed before
            // the async task has completed
            if (fragmentRef != null) {
                BarcodeFragment frag = fragmentRef.get();
                if (frag != null) {
                    frag.onMessageResponded(m);
                }
            }
        }
    }

    // the runningTasks should be unique to this particular fragment
    private AsyncTaskUtil.AsyncTaskSet runningTasks = new AsyncTaskUtil.AsyncTaskSet();

    // broadcast receiver for messages
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG,"BarcodeFragment: Received broadcast");
            // make sure the broadcast and its action are not null before doing anything
            if (intent != null) {
                if (intent.getAction() != null) {
                    // The receiver passes itself so that onBroadcastReceived can call goAsync on
                    // it.
                    onBroadcastReceived(this, intent);
                }
            }
        }
    };

    private void onBroadcastMessageRespondedWorkflow(Intent intent) {
        Log.d(TAG, "onBroadcastMessageRespondedWorkflow");
        // A broadcast without a server ID reads as 0 here, so it matches only an active message
        // whose server ID is also 0. activeMessage is read directly, because the action is only in
        // the filter when a message was set before onStart.
        long currentServerMessageID = intent.getLongExtra("SERVER_MESSAGE_ID", 0);
        // only act when the broadcast is about the active message
        if (currentServerMessageID == activeMessage.getServerMessageID()) {

            String messageStatus = intent.getStringExtra("MESSAGE_STATUS");
            // Status text is compared ignoring case. For "Cancelled" or "Completed", the task
            // fragment, if found by tag, is told the task ended, and this screen is popped whether
            // or not that fragment was found.
            if ("Cancelled".equalsIgnoreCase(messageStatus) || "Completed".equalsIgnoreCase(messageStatus)){
                // need to check by tag instead of resource ID
                fragmentManager = getActivity().getSupportFragmentManager();
                int fragmentId = findFragmentId();
                TaskFragmentInterface tfi = (TaskFragmentInterface) fragmentManager.findFragmentByTag(String.valueOf(fragmentId));
                if(tfi != null){
                    tfi.taskCancelled();
                }
                fragmentManager.popBackStack();
            }
        }
    }

}
