/*
 * Lists the asset types offered for registration, taken from a form XML that the server returns
 * for a data fetch with an empty barcode. onAttach registers a local broadcast receiver and then
 * sends the fetch with a new id. onDataReceived keeps a reply only if its id matches the latest
 * one, stores the raw XML and refills the list that the adapter shares. A tap passes the chosen
 * type and the stored XML to a new PostRegistrationFragment, so the form needs no fetch of its
 * own.
 */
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
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solletia.model.AssetRegistry;
import com.solletia.service.tcp.TCPConnectionManager;
import com.solletia.util.WorkflowUtils;
import com.solletia.util.XmlUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

//region documentation tags
/**
 * Fragment listing the asset types of the store for every target system but SAMS. It fetches the
 * form data on attach; a tap on a type opens PostRegistrationFragment for that type.
 */
//endregion
public class AssetRegistrationStoreListFragment extends Fragment
{
    private String TAG = "AssetRegistrationStoreListFragment"; ///<debugging purposes
    private String xmlRaw = ""; ///<the form xml sent from the server

    private final ArrayList<String> assetTypes = new ArrayList<>(); ///<types listed on screen
    private ArrayAdapter<String> adapter; ///<adapter of the types list, null without a view

    /**
     * Static, so one counter serves every instance. Pre-increment, so the first fetch sends 701;
     * only the reply carrying the latest value is used.
     */
    private static int FETCH_ID = 700;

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
                // Local broadcasts are delivered on the main thread, so onDataReceived may touch
                // the list and the adapter directly.
                onDataReceived(intent);
            }
        }
    };

    //region required empty constructor
    /**Required empty public constructor
     */
    public AssetRegistrationStoreListFragment()
    {
    }
    //endregion

    //region life cycle methods
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.d(TAG, "onAttach");
        // registered before the fetch goes out, so its reply cannot arrive unheard
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.solletia.ASSET_DATA_RECEIVED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, mIntentFilter);

        // an empty barcode asks for the form data
        TCPConnectionManager.getTcpManager().sendMsg_dataFetchFieldID(getFetchID(), "");
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        Log.d(TAG, "onDetach");
        // Pairs with the registration in onAttach; a reply that arrives after this point is no
        // longer heard.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreateView");
        return inflater.inflate(R.layout.asset_registration_store_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        ListView listView = view.findViewById(R.id.store_list_types);
        // The adapter wraps assetTypes itself rather than a copy, so onDataReceived only has to
        // change that list and notify. Types that arrived before the view existed show up at once.
        adapter = new ArrayAdapter<>(view.getContext(), android.R.layout.simple_list_item_1, assetTypes);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, itemView, position, id) ->
                openPostRegistration(assetTypes.get(position)));
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");
        // Dropped together with the view, so a late reply does not notify an adapter bound to a
        // destroyed list.
        adapter = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d(TAG, "onResume");

        // This list serves every target system but SAMS, mirror of the SAMS form's check
        if (WorkflowUtils.usingSamsTargetSystem())
        {
            // Under the SAMS target system this list is replaced through WorkflowUtils instead of
            // being shown.
            WorkflowUtils.replaceRegistrationFragment(
                    getActivity().getSupportFragmentManager(), true);
        } else
        {
            //enable the drawer
            if (getActivity() instanceof DrawerActivity)
                ((DrawerActivity) getActivity()).setDrawerEnabled(true);
        }
    }
    //endregion

    /**
     * Opens the registration form for the chosen type
     *
     * @param type the asset type chosen
     */
    private void openPostRegistration(String type)
    {
        Log.d(TAG, "openPostRegistration " + type);
        PostRegistrationFragment post = new PostRegistrationFragment();
        post.setAssetType(type);
        // The XML already fetched goes along, so the form can look up manufacturers and models
        // without another request.
        post.setFormXml(xmlRaw);

        // on the back stack, so Back returns to this list
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, post, String.valueOf(R.id.postRegisterFragment))
                .addToBackStack(null)
                .commit();
    }

    /**
     * Pre-increment, so the value returned is the one onDataReceived compares against.
     */
    private static int getFetchID()
    {
        return ++FETCH_ID;
    }

    private void onDataReceived(Intent response)
    {
        Log.d(TAG, "onDataReceived");
        AssetRegistry asset = XmlUtil.parseDataFetchResponse(response);

        // only the reply to this list's latest fetch is used
        if (asset.getDeviceFetchID() != FETCH_ID)
        {
            Log.d(TAG, "fetch id expected " + FETCH_ID + ", received: " + asset.getDeviceFetchID());
            return;
        }
        // A non-zero error code leaves the previous types and XML as they are.
        if (asset.getErrorCode() != 0)
        {
            Log.d(TAG, "form fetch failed: " + asset);
            return;
        }

        xmlRaw = extractDataFetchResponse(response);
        assetTypes.clear();
        // Clearing first keeps a repeated reply from doubling the list.
        assetTypes.addAll(XmlUtil.getAssetTypes(xmlRaw));
        // Null while there is no view; the list is still updated and shows once onViewCreated
        // builds the adapter.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * The form xml of the response, {"DataFetchResponse": {"data": "<xml>"}}; "" when unreadable
     *
     * @param response the intent holding the json response
     */
    private String extractDataFetchResponse(Intent response)
    {
        Log.d(TAG, "extractDataFetchResponse");
        String jsonString = response.getStringExtra("data");
        if (jsonString == null)
            return "";
        try
        {
            JSONObject jsonObject = new JSONObject(jsonString);
            // getJSONObject throws when the DataFetchResponse key is missing, and the catch turns
            // that into an empty string. A missing inner data key also gives an empty string,
            // through optString.
            return jsonObject.getJSONObject("DataFetchResponse").optString("data", "");
        } catch (JSONException e)
        {
            e.printStackTrace();
            return "";
        }
    }
}
