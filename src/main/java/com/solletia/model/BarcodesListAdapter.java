/*
 * Shows a list of barcode texts in a list view with action rows around them, and lets the
 * fragments add, remove, replace or clear barcodes in the same list it displays. A row position
 * maps to a list index by subtracting one, and the action rows are the positions outside the
 * barcode range. The action rows' words come from string resources through the last context seen
 * in getView.
 */
package com.solletia.model;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solletia.mmessanger.AppContext;
import com.solletia.mmessanger.R;

import java.util.ArrayList;

/**
 * The scanned barcodes of an asset. Row 0 is the "Scan barcode" action row, then one row per
 * barcode, then, with withClearRow, a last "Clear all barcodes" action row. The fragments handle
 * the clicks. The adapter keeps and changes the caller's list object.
 */
public class BarcodesListAdapter extends BaseAdapter {

    private ArrayList<String> barcodes;
    private final boolean withClearRow;
    private Context context; ///<taken from the list view, for the action rows' text

    public BarcodesListAdapter(ArrayList<String> barcodes, boolean withClearRow) {
        this.barcodes = barcodes != null ? barcodes : new ArrayList<>();
        this.withClearRow = withClearRow;
    }

    @Override
    public int getCount() {
        // One extra row for the scan action, two with the clear row: three barcodes give 4 rows,
        // or 5 with withClearRow.
        return barcodes.size() + (withClearRow ? 2 : 1);
    }

    /**
     * The row's text: the barcode for a barcode row, the action's words for an action row.
     */
    @Override
    public String getItem(int position) {
        if (position == 0) {
            return text(R.string.scan_new_barcode, "Scan barcode");
        }
        // Positions 1 to size are barcodes at index position - 1; with two barcodes, position 2
        // gives index 1.
        if (position <= barcodes.size()) {
            return barcodes.get(position - 1);
        }
        // Every position past the barcodes gets the clear row's words.
        return text(R.string.clear_barcodes, "Clear all barcodes");
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // With a single view type, a recycled view may come from either kind of row, so getView
        // sets both the text and the typeface every time.
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Remembered for text(); before the first getView, text() falls back to the application
        // instance, and then to the English fallback words.
        context = parent.getContext();
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        TextView textView = view.findViewById(android.R.id.text1);
        textView.setText(getItem(position));
        // action rows in bold, barcodes in plain text
        textView.setTypeface(null, isActionRow(position) ? Typeface.BOLD : Typeface.NORMAL);
        return view;
    }

    private boolean isActionRow(int position) {
        // With three barcodes, positions 0 and 4 are action rows and positions 1 to 3 are
        // barcodes.
        return position == 0 || position > barcodes.size();
    }

    private String text(int resId, String fallback) {
        Context c = context != null ? context : AppContext.getInstance();
        return c != null ? c.getString(resId) : fallback;
    }

    public void addBarcode(String barcode) {
        barcodes.add(barcode);
    }

    /**
     * Removes the barcode at index in the barcode list (not the row); an index out of range is
     * ignored.
     */
    public void removeBarcode(int index) {
        // Takes a list index, so a click on row r removes index r - 1.
        if (index >= 0 && index < barcodes.size()) {
            barcodes.remove(index);
        }
    }

    public void clearAllBarcodes() {
        barcodes.clear();
    }

    /**
     * Clears the list and fills it with the new barcodes, keeping the same list object.
     */
    public void replaceBarcodes(ArrayList<String> newBarcodes) {
        // a copy first, in case newBarcodes is the list itself
        ArrayList<String> copy = newBarcodes != null ? new ArrayList<>(newBarcodes) : new ArrayList<>();
        barcodes.clear();
        barcodes.addAll(copy);
    }

    public ArrayList<String> getBarcodes() {
        return barcodes;
    }

    /**
     * Uses the given list object from now on.
     */
    public void setBarcodes(ArrayList<String> barcodes) {
        this.barcodes = barcodes != null ? barcodes : new ArrayList<>();
    }

    public boolean isDuplicateBarcode(String barcode) {
        // An exact match through equals, so "abc" and "ABC" count as different barcodes.
        return barcodes.contains(barcode);
    }
}
