/*
 * Shows one attribute's values as a plain list. The tapped value is written back into the
 * AssetRegistrationSamsFragment found under its fragment tag, and the back stack is then popped to
 * reveal that form. The caller must set the attribute name and the values before the fragment is
 * displayed, because onViewCreated reads them once. Choosing a higher-level attribute clears the
 * ones that depend on it, so the form never keeps a model that belongs to another manufacturer.
 */
package com.solletia.mmessanger;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

//region documentation tags
/**
 * Fragment listing the values of one attribute (Type, Manufacturer or Model) of the SAMS
 * registration form. A tap hands the value back to the form and returns to it.
 */
//endregion
public class AssetRegistrationsSamsListFragment extends Fragment
{
    private String TAG = "AssetRegistrationsSamsListFragment"; ///<debugging purposes

    private String attributeType = ""; ///<"Type", "Manufacturer" or "Model"
    private ArrayList<String> attributeValues = new ArrayList<>(); ///<the values to choose from

    //region required empty constructor
    /**Required empty public constructor
     */
    public AssetRegistrationsSamsListFragment()
    {
    }
    //endregion

    /**
     * Sets the attribute listed, shown as the heading. Called before the fragment is shown.
     */
    public void setAttributeType(String attributeType)
    {
        Log.d(TAG, "setAttributeType " + attributeType);
        // Mapping null to an empty string keeps the String switch in onValueSelected from
        // throwing, since a switch on a null String fails.
        this.attributeType = attributeType != null ? attributeType : "";
    }

    /**
     * Sets the values to choose from. Called before the fragment is shown.
     */
    public void setAttributeValues(ArrayList<String> attributeValues)
    {
        Log.d(TAG, "setAttributeValues");
        // The list is kept as given, not copied, and the adapter shows it directly.
        this.attributeValues = attributeValues != null ? attributeValues : new ArrayList<>();
    }

    //region life cycle methods
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreateView");
        return inflater.inflate(R.layout.sams_list_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        TextView heading = view.findViewById(R.id.sams_list_heading);
        heading.setText(attributeType);

        ListView listView = view.findViewById(R.id.sams_list_values);
        listView.setAdapter(new ArrayAdapter<>(view.getContext(),
                android.R.layout.simple_list_item_1, attributeValues));
        listView.setOnItemClickListener((parent, itemView, position, id) ->
                onValueSelected(attributeValues.get(position)));
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d(TAG, "onResume");

        // the up arrow leads back to the form
        if (getActivity() instanceof DrawerActivity)
            ((DrawerActivity) getActivity()).setDrawerEnabled(false);
    }
    //endregion

    /**
     * Hands the chosen value to the form and returns to it
     *
     * @param value the chosen value
     */
    private void onValueSelected(String value)
    {
        Log.d(TAG, "onValueSelected " + attributeType + " " + value);
        // The fragment may already be detached when the tap is handled; then nothing is changed.
        if (getActivity() == null)
            return;

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        AssetRegistrationSamsFragment form = (AssetRegistrationSamsFragment)
                fragmentManager.findFragmentByTag(String.valueOf(R.id.registerAssetSamsFragment));

        // When no form is found under its tag nothing is written, but the back stack is still
        // popped.
        if (form != null)
        {
            // a new type clears manufacturer and model, a new manufacturer clears the model
            switch (attributeType)
            {
                case "Type":
                    form.setSelectedType(value);
                    form.setSelectedManufacturer("");
                    form.setSelectedModel("");
                    break;
                // Example: with Type X, Manufacturer Y and Model Z chosen, picking Manufacturer W
                // leaves Type X, sets W and empties the model.
                case "Manufacturer":
                    form.setSelectedManufacturer(value);
                    form.setSelectedModel("");
                    break;
                case "Model":
                    form.setSelectedModel(value);
                    break;
                default:
                    // An unknown attribute changes nothing on the form.
                    Log.d(TAG, "unknown attribute type " + attributeType);
                    break;
            }
        }

        // the form's onViewCreated shows the new values
        fragmentManager.popBackStack();
    }
}
