/*
 * Shows the scanned AssetRegistry entries handed in by a TaskType6Fragment and lets the user swipe
 * a row left or right to remove it. The host calls setAssets and setCallingFragment, and
 * onCreateView then wraps that same list in an AssetListAdapter with a SwipeToDeleteCallBack
 * attached. A swipe posts deleteAt to the UI thread. deleteAt removes the entry from the shared
 * list and passes the shortened list and the removed asset's first barcode back to the calling
 * fragment.
 */
package com.solletia.mmessanger;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solletia.model.AssetRegistry;

import java.util.ArrayList;

public class AssetListFragment extends Fragment {
    private String TAG="AssetListFragment";
    private RecyclerView assetRecyclerView;
    private AssetListAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Starts empty so onCreateView can build an adapter even if setAssets was never called.
     */
    private  ArrayList<AssetRegistry> scannedAssets= new ArrayList<>();
    private TaskType6Fragment callingFragment;

    /**
     * Only replaces the reference, so it must run before onCreateView; an adapter that already
     * exists keeps showing the old list object.
     */
    public void setAssets(ArrayList<AssetRegistry> assets){
        this.scannedAssets = assets;
    }

    /**
     * Must be set before any row is swiped, because deleteAt calls into this fragment
     * unconditionally.
     */
    public void setCallingFragment(TaskType6Fragment fragment){
        this.callingFragment=fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG,"onCreateView");
        View view = inflater.inflate(R.layout.asset_list_layout, container, false);
        assetRecyclerView=view.findViewById(R.id.asset_list);
        layoutManager = new LinearLayoutManager(getContext());
        assetRecyclerView.setLayoutManager(layoutManager);

        // The title is set only when the fragment is attached and the activity has a support
        // action bar; the cast assumes the host is an AppCompatActivity.
        if (getActivity()!= null && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.assets);
        }
        Log.d(TAG,"assets: "+scannedAssets.size());
        // The adapter holds scannedAssets itself, so a removal in the adapter also shortens this
        // fragment's list.
        adapter = new AssetListAdapter(scannedAssets);
        assetRecyclerView.setAdapter(adapter);

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SwipeToDeleteCallBack(adapter));
        itemTouchHelper.attachToRecyclerView(assetRecyclerView);
        return view;
    }

    public class SwipeToDeleteCallBack extends ItemTouchHelper.SimpleCallback {
        private final AssetListAdapter adapter;

        public SwipeToDeleteCallBack(AssetListAdapter adapter) {

            // A drag flag of zero turns off reordering; only horizontal swipes in either direction
            // reach onSwiped.
            super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
            this.adapter = adapter;
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            // The position is read while the holder is still bound and is captured by the runnable
            // below.
            int position = viewHolder.getBindingAdapterPosition();

            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.deleteAt(position);
                        // A full refresh redraws every row after the removal.
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    public void setBarcodes(ArrayList<String> barcodes){
    }

    public class AssetListAdapter extends RecyclerView.Adapter<AssetListAdapter.AssetViewHolder> {
        private ArrayList<AssetRegistry> assets;

        public void deleteAt(int position) {
            Log.d(TAG,"deleteAt "+position);
            // The barcode must be read before the remove, or the index would point at the next
            // asset; the asset needs at least one barcode, or get(0) throws.
            String barcode=assets.get(position).getBarcodes().get(0);
            assets.remove(position);
            callingFragment.setAssetList(assets);
            callingFragment.deleteFromAlreadyScanned(barcode);
        }

        public class AssetViewHolder extends RecyclerView.ViewHolder {
            private TextView title;
            private TextView label;

            public AssetViewHolder(View v) {
                super(v);
                title = v.findViewById(R.id.asset_title);
                label = v.findViewById(R.id.asset_label);
            }
        }
        public AssetListAdapter(ArrayList<AssetRegistry> assetList) {
            this.assets=assetList;
        }

        @Override
        public AssetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.asset_row, parent, false);
            return new AssetViewHolder(v);
        }

        @Override
        public void onBindViewHolder(AssetViewHolder holder, int position) {
            TextView tv_title=holder.title;
            TextView tv_label=holder.label;
            AssetRegistry assetRegistry=assets.get(position);

            // An unnamed asset hides the title; a named one shows its type title and estate ID,
            // not the name itself.
            if(assetRegistry.getAssetName()==null || assetRegistry.getAssetName().equals(""))
                tv_title.setVisibility(View.GONE);
            else {
                // recycled holders may have been hidden for an unnamed asset
                tv_title.setVisibility(View.VISIBLE);
                tv_title.setText(assetRegistry.getTypeTitle() + " with Trust ID " + assetRegistry.getEstateID());
            }

            // The label text is changed only when the asset has at least one barcode.
            if(!assetRegistry.getBarcodes().isEmpty())
                tv_label.setText(assetRegistry.barcodesToString());
        }

        @Override
        public int getItemCount() {
            // The count comes from the shared list, so it drops by one after each deleteAt.
            return assets.size();
        }
    }
}
