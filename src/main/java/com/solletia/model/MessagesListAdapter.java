/*
 * Supplies Message rows to an Android list view. For each message it inflates either a team row or
 * a regular row and fills it with the message text, a status-and-date line and a background colour
 * chosen by priority. The list passed to setRows is used directly, so addMessage and any caller
 * holding getRows read and change the same list. Messages whose getInboxOutboxCloud is 2 are
 * appended and the list is re-sorted; all others go to the top.
 */
package com.solletia.model;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solletia.mmessanger.R;
import com.solletia.service.tcp.Parameter;
import com.solletia.util.DbUtil;
import com.solletia.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessagesListAdapter extends BaseAdapter {

    private static final String TAG = "MsgAdapter";
    /**
     * Backing list shown by the adapter. It stays null until setRows is called, so getCount and
     * getView need setRows to run first.
     */
    private List<Message> rows;
    private List<Row> originalData;
    private ArrayList<Row> filteredData;


    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Message getItem(final int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public int getItemViewType(final int position) {
        // Always 0, because 0 % 2 is 0, so every row uses the first of the two declared view
        // types.
        return (0 % getViewTypeCount());
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // An out-of-range position returns the recycled view instead of throwing from rows.get.
        if (position >= rows.size() || getItemViewType(position) != 0)
            return convertView;
        View v = null;
        LayoutInflater layoutInflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (getItem(position) != null) {
            Message msg = rows.get(position);
            // Message types 1 and 2 get the team row layout; any other type gets the regular one.
            if (msg.getMessageType() == 1 || msg.getMessageType() == 2) {
                v = layoutInflater.inflate(R.layout.message_row_layout_team, parent, false);
            } else {
                v = layoutInflater.inflate(R.layout.message_row_layout, parent, false);
            }

            TextView toMessageTextView = v.findViewById(R.id.messageTextMessageRow);
            TextView dateTextView = v.findViewById(R.id.dateTV);
            if (dateTextView != null) {
                // A message without a task is shown as ACCEPTED. Statuses at or above ACCEPTED (0)
                // show the last-updated time instead of the original timestamp; a NOT_RESPONDED
                // task (-1) keeps msg.getTimestamp().
                int status = (msg.getTask() != null) ? msg.getTask().getStatus() : Status.StatusInt.ACCEPTED;
                long timestamp = msg.getTimestamp();
                if (status >= Status.StatusInt.ACCEPTED)
                    timestamp = msg.getTimestampLastUpdated();
                // When someone other than the current user has ACCEPTED the task, that responder's
                // name goes in front, as in "<name> <accepted label> <short date>".
                if (status == Status.StatusInt.ACCEPTED && msg.getUserIDResponded() != CurrentUser.getCurrentInstance().getUserID())
                    dateTextView.setText(msg.getUsernameResponded()+ " " + Status.getLocaleStrFromStatus(status) + " " + Util.getShortDate(timestamp, false));
                else
                    dateTextView.setText(Status.getLocaleStrFromStatus(status) + " " + Util.getShortDate(timestamp, false));
            }
            toMessageTextView.setText(msg.getText(false));
            int backgroundColour;
            int textColour = ContextCompat.getColor(parent.getContext(), R.color.material_black);
            DbUtil.getDbUtil().getSkinForPriority(msg.getPriority());
            // Each known priority picks its own background colour, and unknown priorities use the
            // normal-priority colour. The text stays black in every case.
            switch (msg.getPriority()) {
                case Parameter.MSG_PRIORITY_EMERGENCY:
                    backgroundColour = ContextCompat.getColor(parent.getContext(), R.color.emergency_priority_alert_bg);
                    break;
                case Parameter.MSG_PRIORITY_HIGH:
                    backgroundColour = ContextCompat.getColor(parent.getContext(), R.color.high_priority_alert_bg);
                    break;
                case Parameter.MSG_PRIORITY_NORMAL:
                    backgroundColour = ContextCompat.getColor(parent.getContext(), R.color.normal_priority_alert_bg);
                    break;
                case Parameter.MSG_PRIORITY_LOW:
                    backgroundColour = ContextCompat.getColor(parent.getContext(), R.color.low_priority_alert_bg);
                    break;
                default:
                    backgroundColour = ContextCompat.getColor(parent.getContext(), R.color.normal_priority_alert_bg);
            }
            v.setBackgroundColor(backgroundColour);
            toMessageTextView.setTextColor(textColour);
            dateTextView.setTextColor(textColour);
            return v;
        }
        return convertView;

    }

    public void addMessage(Message msg) {
        // Value 2 appends the message and re-sorts the whole list by Message's natural order. Any
        // other value inserts at index 0 without sorting, so the newest message appears first.
        if (msg.getInboxOutboxCloud() == 2) {
            rows.add(msg);
            Collections.sort(rows);
        } else {
            Log.i(TAG, "Adding new message to the list . to:" + msg.getSendee());
            rows.add(0, msg);
        }

    }

    public List<Message> getRows() {
        return rows;
    }

    /**
     * Stores the caller's list itself, not a copy. Nothing here tells the view that the data has
     * changed.
     */
    public void setRows(List<Message> newMessages) {
        this.rows = newMessages;
    }
}
