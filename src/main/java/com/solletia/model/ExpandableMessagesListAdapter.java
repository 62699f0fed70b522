/*
 * Shows messages as groups, each with exactly one child that repeats the same message. The group
 * row shows the text and the task status with the last-update date. The child row shows who
 * answered and both times. addMessage edits the list passed to setRows in place, so that list must
 * allow changes.
 */
package com.solletia.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.solletia.mmessanger.R;
import com.solletia.util.Util;

import java.util.Collections;
import java.util.List;

/**
 * The answered tasks: a group per message showing its text and status, with one child row that
 * says who answered it and when.
 */
public class ExpandableMessagesListAdapter extends BaseExpandableListAdapter {

    /**
     * An immutable empty list until setRows is called, so addMessage before setRows throws
     * UnsupportedOperationException.
     */
    private List<Message> rows = Collections.emptyList();

    /**
     * Keeps the caller's list, which addMessage changes.
     */
    public void setRows(List<Message> rows) {
        this.rows = rows;
    }

    public List<Message> getRows() {
        return rows;
    }

    /**
     * Newest first; a message already listed is replaced.
     */
    public void addMessage(Message message) {
        // remove relies on Message equality by device id, so an updated copy of a message already
        // listed replaces it and moves to the top.
        rows.remove(message);
        rows.add(0, message);
    }

    @Override
    public int getGroupCount() {
        return rows.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public Message getGroup(int groupPosition) {
        return rows.get(groupPosition);
    }

    @Override
    public Message getChild(int groupPosition, int childPosition) {
        return rows.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The device message id serves as the group id, which gives the stable ids that
        // hasStableIds promises.
        return rows.get(groupPosition).getDeviceMessageID();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_row_layout, parent, false);
        Message message = getGroup(groupPosition);
        ((TextView) view.findViewById(R.id.messageTextMessageRow)).setText(message.getText());
        // A message without a task is shown with the completed status.
        int status = message.getTask() != null ? message.getTask().getStatus() : Status.StatusInt.COMPLETED;
        ((TextView) view.findViewById(R.id.dateTV)).setText(Status.getLocaleStrFromStatus(status) + " "
                + Util.getShortDate(message.getTimestampLastUpdated(), false));
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        Message message = getChild(groupPosition, childPosition);
        // When nobody is recorded as responder, the row starts with an empty name before the
        // dates.
        String who = message.getUsernameResponded() == null ? "" : message.getUsernameResponded();
        ((TextView) view.findViewById(android.R.id.text1)).setText(who + " " + Util.getShortDate(message.getTimestampLastUpdated(), true)
                + "\n" + Util.getShortDate(message.getTimestamp(), true));
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
