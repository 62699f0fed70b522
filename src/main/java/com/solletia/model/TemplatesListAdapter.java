/*
 * Supplies Template rows to an Android list view, inflating a template row and filling its
 * heading, body text, quick-reply label and speech icon. The list given to setRows is used
 * directly, and addMessage puts new templates at its front.
 */
package com.solletia.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solletia.mmessanger.R;

import java.util.ArrayList;
import java.util.List;

public class TemplatesListAdapter extends BaseAdapter {

    /**
     * Null until setRows is called, so getCount and getView need setRows to run first.
     */
    private List<Template> rows;


    public void setRows(ArrayList<Template> templates) {
        this.rows = templates;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Template getItem(final int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public int getItemViewType(final int position) {
        // Always 0, because 0 % 2 is 0, so the early return in getView is never taken.
        return (0 % getViewTypeCount());
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        if (getItemViewType(position) != 0)
            return convertView;
        View v = null;
        LayoutInflater layoutInflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (getItem(position) != null) {
            Template template = rows.get(position);
            // A new row is inflated on every call; convertView is not reused.
            v = layoutInflater.inflate(R.layout.template_row_layout, parent, false);

            TextView headingTV = v.findViewById(R.id.headingTextTemplateRow);
            TextView textTV = v.findViewById(R.id.textTemplateRow);
            TextView quickReplyTV = v.findViewById(R.id.quickReplyTemplateRow);
            ImageView speechImageView = v.findViewById(R.id.speechIconTemplateRow);

            headingTV.setText(template.getHeading());
            textTV.setText(template.getContentText());

            // The quick-reply label is hidden for ordinary templates. The speech icon is made
            // visible only when the template carries audio bytes.
            if (!template.isQuickReply()) {
                quickReplyTV.setVisibility(View.GONE);
            }

            if (template.getAudioInBytes() != null) {
                speechImageView.setVisibility(View.VISIBLE);
            }
        }
        // Returns null when the item at this position is null.
        return v;

    }

    public void addMessage(Template template) {
        rows.add(0, template);
    }

    public List<Template> getRows() {
        return rows;
    }
}
